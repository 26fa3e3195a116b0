/*
 * Checks under Robolectric that WhitelistChecker.isWhitelisted returns false for the pack
 * "BirthdayCakes" before any WhatsApp package is installed, then true once the com.whatsapp.w4b
 * package is installed.
 */
package com.renrolio.birthdaystickers;

import android.content.Context;

import com.renrolio.birthdaystickers.utils.WhitelistChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhitelistCheckerTest {

    @Test
    public void noWhatsAppMeansNotAddedAndBusinessWhatsAppAloneIsAsked() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(WhitelistChecker.isWhitelisted(context, "BirthdayCakes"));
        // The same context is used for both checks, so the second call sees the package installed
        // here.
        TestSupport.installWhatsApp("com.whatsapp.w4b", true);
        assertTrue(WhitelistChecker.isWhitelisted(context, "BirthdayCakes"));
    }
}
