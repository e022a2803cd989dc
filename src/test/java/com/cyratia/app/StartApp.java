/*
 * Starts MyActivity under Robolectric with native graphics, prints the title and main text, and
 * draws the window's decor view into an ARGB bitmap saved as target/screen.png. The looper is
 * idled before reading, so text posted during start is included.
 */
package com.cyratia.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as Android would, prints its screen and saves it as target/screen.png (not a test: see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test public void start() throws Exception
    {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.text_title)).getText());
        System.out.println("text:  " + ((TextView) activity.findViewById(R.id.text_view)).getText());

        View screen = activity.getWindow().getDecorView();
        // The decor view's size after setup gives the bitmap's size. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
