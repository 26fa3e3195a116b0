/*
 * Adds nothing to AppCompatTextView. Its three constructors pass the context, attributes and
 * default style straight to the base class, so it looks and behaves exactly like the base view,
 * for example when it shows DownloadTask's percentage.
 */
package com.renrolio.birthdaystickers.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that the app's layouts and screens use.
 */
public class CTextView extends AppCompatTextView {

    public CTextView(Context context) {
        super(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
