/*
 * Launches the list screen against the local image server, prints each shown text of its window
 * and draws that window into a PNG, so the start screen can be checked by reading and by eye.
 */
package fun.ralrovex.excerpts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): launches ListActivity, the launcher, with the image server up, prints the
 * texts that its screen shows and saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.resetApp(RuntimeEnvironment.getApplication(), "en");
        HttpServer server = TestSupport.startImageServer(RuntimeEnvironment.getApplication(), false);
        try {
            ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
            // Lets the list load its rows before its texts and pixels are read.
            TestSupport.idle();
            View screen = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            // Only shown views with non-empty text are kept, depth-first, so hidden rows and blank
            // labels drop out.
            TestSupport.collectTexts(screen, texts);
            System.out.println("The list screen shows:");
            texts.forEach(text -> System.out.println("  " + text));

            // The bitmap takes the decor view's laid-out size; a width or height of zero makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and opening the stream throws if the
            // target folder does not exist.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/start.png");
        } finally {
            server.stop(0);
        }
    }
}
