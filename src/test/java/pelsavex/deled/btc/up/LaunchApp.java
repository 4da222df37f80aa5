/*
 * Starts the app the way the launcher does, using MainActivityTest.launch, and lets all
 * main-thread work finish. It then prints the name of the screen shown and each visible text in
 * the view tree. Finally it draws the window into a bitmap and writes it out as a PNG for
 * inspection.
 */
package pelsavex.deled.btc.up;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start, as Android's launcher does it: mvn -B -q test -Dtest=LaunchApp (not part of the test run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Activity activity = MainActivityTest.launch();
        // Drains tasks posted during launch so that the screen is captured in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen shown: " + activity.getClass().getSimpleName());
        printTexts(screen);
        // The bitmap matches the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream fails.
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, because isShown is false for every
        // view under it as well.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so an empty field with hint "Name"
            // prints "[Name]", and a field with no hint prints "[null]".
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
