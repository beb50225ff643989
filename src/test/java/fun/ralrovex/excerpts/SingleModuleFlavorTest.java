/*
 * Checks that a single-module build lists only the flavor's module and then moves on without a
 * tap, starting an ExcerptActivity for that module after its backgrounds have been fully
 * downloaded from the local image server.
 */
package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Runs under the Maven profile "single", where flavor_module names one module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleModuleFlavorTest {
    @Test
    public void theFlavorModuleAloneIsListedDownloadedAndOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.resetApp(app, "en");
        String module = app.getString(R.string.flavor_module);
        // With false the primary URLs answer, so the download behind the final check can succeed.
        HttpServer server = TestSupport.startImageServer(app, false);
        try {
            ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.list);
            // About two seconds of main-thread clock let the list fill before its rows are
            // counted.
            TestSupport.idle();
            assertEquals(1, list.getChildCount());
            assertEquals(module, ((TextView) list.getChildAt(0).findViewById(R.id.list_row_uid)).getText());

            // Peeking leaves the intent queued for the next line; the wait fails after thirty
            // seconds.
            TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(ExcerptActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(module, intent.getStringExtra("uid"));
            assertEquals(true, new BackgroundSource(app, module).isComplete());
        } finally {
            // Stopping without delay frees the port, which every test in this JVM binds.
            server.stop(0);
        }
    }
}
