/*
 * Exercises the module list screen: its rows, downloading and deleting each module's seasonal
 * pictures, opening excerpts, choosing the language, and the adapters' empty case. Tests launch
 * ListActivity, then read and tap views of a row found by its index in the ListView, so indexes
 * follow the order of R.array.uids. Downloads run in the background, so tests either poll a view
 * with TestSupport.waitUntil or drain the serial AsyncTask executor. When a test starts the local
 * image server, tearDown stops it. picturesStored decides whether a module's pictures are on disk
 * by looking for one file per season.
 */
package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that start the image server; it stays null otherwise, which tearDown
     * checks before stopping it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        TestSupport.resetApp(app, "en");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A zero-second delay stops the server at once, before the next test starts its own.
            server.stop(0);
        }
    }

    private ListActivity launch() throws Exception {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * getChildAt indexes the row views currently laid out, not adapter positions, and returns null
     * where no view exists.
     */
    private static View row(Activity activity, int position) {
        return ((ListView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * True only if every season in R.array.seasons has its jpg, named by
     * WallpaperBuilder.jpgFileName, in the background folder; a single missing season makes it
     * false.
     */
    private boolean picturesStored(String uid) {
        for (String season : app.getResources().getStringArray(R.array.seasons)) {
            if (!new File(BackgroundSource.resolveFolder(app) + WallpaperBuilder.jpgFileName(uid, season)).isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next start and
     * null once none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherShowsOneRowPerModuleWithItsTitleAndDescription() throws Exception {
        ListActivity activity = launch();

        ListView list = activity.findViewById(R.id.list);
        String[] uids = activity.getResources().getStringArray(R.array.uids);
        // One row per uid; each row's title and description must equal those ExcerptResources
        // gives for that uid.
        assertEquals(uids.length, list.getChildCount());
        for (int i = 0; i < uids.length; i++) {
            ExcerptResources module = new ExcerptResources(activity, uids[i]);
            assertEquals(uids[i], text(row(activity, i), R.id.list_row_uid));
            assertEquals(module.getTitle(), text(row(activity, i), R.id.list_row_title));
            assertEquals(module.getDescription(), text(row(activity, i), R.id.list_row_description));
            assertTrue(shown(row(activity, i), R.id.list_row_title));
        }
    }

    @Test
    public void downloadFetchesEverySeasonAndLeavesTheRowDownloaded() throws Exception {
        server = TestSupport.startImageServer(app, false);
        ListActivity activity = launch();
        View row = row(activity, 0);
        // Before any tap, the button label carries the module's size, 12 MB for m1.
        assertEquals("Download 12 MB", text(row, R.id.list_row_download));

        row.findViewById(R.id.list_row_download).performClick();
        // The loader bar and note show at once on the tap, before any picture has arrived.
        assertTrue(shown(row, R.id.list_row_loader_bar));
        assertTrue(shown(row, R.id.list_row_loader_note));
        // The lambda reads the row view captured before the tap, so it polls the same row until
        // the downloaded note appears.
        TestSupport.waitUntil(() -> shown(row, R.id.list_row_correct_downloading));

        assertTrue(picturesStored("m1"));
        assertEquals("Pictures downloaded", text(row, R.id.list_row_correct_downloading));
        // After completion the bar is hidden, but the note keeps its last text, 100%.
        assertEquals("Downloading 100%", text(row, R.id.list_row_loader_note));
        assertFalse(shown(row, R.id.list_row_loader_bar));
        assertTrue(shown(row, R.id.list_row_unload));
    }

    @Test
    public void aFailingUrlFallsThroughToTheNextUrlOfTheSameFile() throws Exception {
        // The server is started with true here. m2 must still end downloaded, with every season
        // stored.
        server = TestSupport.startImageServer(app, true);
        ListActivity activity = launch();
        View row = row(activity, 1);

        row.findViewById(R.id.list_row_download).performClick();
        TestSupport.waitUntil(() -> !shown(row, R.id.list_row_loader_bar));

        assertTrue(shown(row, R.id.list_row_correct_downloading));
        assertTrue(picturesStored("m2"));
    }

    @Test
    public void failedDownloadEndsOnItsErrorWhichOpensTheFinishScreen() throws Exception {
        // No server is started, so nothing can be fetched and the row must end on its error view,
        // with no pictures and no unload button.
        ListActivity activity = launch();
        View row = row(activity, 0);

        row.findViewById(R.id.list_row_download).performClick();
        TestSupport.waitUntil(() -> shown(row, R.id.list_row_error_downloading));
        assertFalse(picturesStored("m1"));
        assertFalse(shown(row, R.id.list_row_unload));

        // The error view opens the finish screen with code 2 and the module's uid.
        row.findViewById(R.id.list_row_error_downloading).performClick();
        Intent intent = nextStarted();
        assertEquals(FinishActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("error", 0));
        assertEquals("m1", intent.getStringExtra("uid"));
    }

    @Test
    public void unloadAsksWithTheSizeAndDeletesOnlyOnYes() throws Exception {
        // Pre-stores m1's pictures, so the row starts in the downloaded state and offers unload.
        TestSupport.seedPictures(app, "m1");
        ListActivity activity = launch();
        View row = row(activity, 0);
        assertTrue(shown(row, R.id.list_row_unload));

        row.findViewById(R.id.list_row_unload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 12 MB of pictures?", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        // The negative button dismisses without deleting, so every season file is still there.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(picturesStored("m1"));

        row.findViewById(R.id.list_row_unload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Checks one season's file, whose name follows the uid_season.jpg pattern.
        assertFalse(new File(BackgroundSource.resolveFolder(app) + "m1_spring.jpg").exists());
        assertEquals("12 MB of pictures deleted", text(row, R.id.list_row_correct_unloading));
        assertTrue(shown(row, R.id.list_row_correct_unloading));
    }

    @Test
    public void aDownloadedRowOpensItsExcerptsAndARowThatIsNotStartsItsDownload() throws Exception {
        TestSupport.seedPictures(app, "m1");
        ListActivity activity = launch();

        // A downloaded row opens ExcerptActivity for its uid; a season image on the row adds that
        // season to the intent.
        row(activity, 0).performClick();
        Intent intent = nextStarted();
        assertEquals(ExcerptActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("m1", intent.getStringExtra("uid"));

        row(activity, 0).findViewById(R.id.list_row_image_winter).performClick();
        assertEquals("winter", nextStarted().getStringExtra("season"));

        // m2 has no stored pictures, so tapping its row starts the download instead of opening a
        // screen.
        row(activity, 1).performClick();
        assertTrue(shown(row(activity, 1), R.id.list_row_loader_bar));
        assertEquals(null, nextStarted());
    }

    @Test
    public void firstStartAsksTheLanguageAndTheListFollowsThePick() throws Exception {
        // An empty language makes the list ask for one first, by starting LanguageActivity for a
        // result.
        TestSupport.resetApp(app, "");
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        Intent ask = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LanguageActivity.class.getName(), ask.getComponent().getClassName());

        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class, ask).setup().get();
        picker.findViewById(R.id.btn_ru).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is delivered by hand, since Robolectric does not pass one activity's
        // result to another.
        shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestSupport.idle();

        ListActivity list = controller.get();
        assertEquals("ru", ExcerptConfig.getInstance().loadLanguage());
        // After the pick, the stored language is ru and the rows are reloaded in Russian.
        assertEquals("Времена года", text(row(list, 0), R.id.list_row_title));

        list.findViewById(R.id.btn_language).performClick();
        assertEquals(LanguageActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aRowNoLongerInTheListEndsOnTheErrorScreenAndDownloadsNothing() throws Exception {
        server = TestSupport.startImageServer(app, false);
        ListActivity activity = launch();
        View row = row(activity, 0);
        ((ListView) activity.findViewById(R.id.list)).removeAllViewsInLayout();

        activity.startDownloading(row, null, null);
        // Queues an empty task behind the download on the serial executor. get() returns only
        // after every earlier task on it has run, so the download is done before idle delivers its
        // posted results.
        FutureTask<Void> afterDownload = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterDownload);
        afterDownload.get();
        TestSupport.idle();

        Intent intent = nextStarted();
        assertEquals(FinishActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("m1", intent.getStringExtra("uid"));
        assertFalse(picturesStored("m1"));
    }

    @Test
    public void aSecondCopyOnTopOfTheTaskClosesItself() {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class);
        // Marked as not the task root before creation, the activity must finish itself during
        // setup.
        shadowOf(controller.get()).setIsTaskRoot(false);
        assertTrue(controller.setup().get().isFinishing());
    }

    @Test
    public void checkingForDownloadedPicturesLeavesNoFileOpen() throws Exception {
        TestSupport.seedPictures(app, "m1");
        ListActivity activity = launch();
        // Counts this process's open file descriptors through the Linux /proc/self/fd listing.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            assertTrue(new BackgroundSource(activity, "m1").isComplete());
        }
        // Ten checks must add fewer than ten descriptors, which one left-open stream per check
        // would reach.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void emptyListsCanBeShown() throws Exception {
        ListActivity activity = launch();
        ListView list = new ListView(activity);
        // Each adapter gets an empty list; setting either on a list must not throw, and the count
        // stays zero.
        list.setAdapter(new ExcerptListAdapter(activity, new ArrayList<>(), null));
        list.setAdapter(new ExcerptAdapter(activity, null, null, new ArrayList<>()));
        assertEquals(0, list.getCount());
    }
}
