package com.renrolio.birthdaystickers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric hosts the app as Android would. It launches the splash (MyApp
 * starting as the host starts it), lets the 2-second wait pass so the app opens the home screen,
 * prints each row of the home list and writes a PNG of the screen to target/home.png.
 * The README's start command runs it with the data server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        runFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, next).setup().get();
        runFor(Duration.ofSeconds(1));

        RecyclerView list = home.findViewById(R.id.sticker_pack_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.sticker_pack_title);
            TextView publisher = row.findViewById(R.id.sticker_pack_publisher);
            boolean ad = row.findViewById(R.id.stickers_layout).getVisibility() != View.VISIBLE;
            System.out.println(ad ? "(ad row)" : title.getText() + " | " + publisher.getText());
        }

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Fresco fades each image in over 300 ms from its first draw, so the screen is drawn
        // once, a second passes, and it is drawn again.
        screen.draw(new Canvas(bitmap));
        runFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }

    /** Lets the main looper and the app's network threads run, as the host would, for a while. */
    private static void runFor(Duration duration) throws InterruptedException {
        for (long waited = 0; waited < duration.toMillis(); waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
