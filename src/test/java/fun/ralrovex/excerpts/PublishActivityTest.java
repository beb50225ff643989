/*
 * Tests the publish screen's four pages: setting text over the background as wallpaper, setting
 * the background alone, sharing a round badge, and saving both pictures to the gallery. setUp
 * seeds m1's pictures, registers a content provider under the media authority that records scanned
 * paths, and resets the shadowed wallpaper manager's static fields. Each test opens the screen
 * from the first free note, waits for a page's prepared view and taps it. The results arrive
 * asynchronously and are polled with TestSupport.waitUntil. Outcomes are read from the recorded
 * bitmap, the scanned paths and the finish screen's code: 1 on success, 3 when the wallpaper is
 * refused.
 */
package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PublishActivityTest.RecordingWallpaperManager.class)
public class PublishActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static because the provider instance Robolectric creates writes to it; setUp clears it so
     * each test sees only its own scans.
     */
    private static final List<String> scanned = new ArrayList<>();

    /** The device's media store, as far as the media scanner uses it: it records what it scans. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned.add(path);
            return new Bundle();
        }

        /**
         * The remaining operations do nothing: queries return null and deletes and updates touch
         * zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The wallpaper service: it keeps the picture set, or refuses it. (Robolectric 4.18.1's own
     * shadow can't load on SDK 35: its methods name WallpaperDescription, an SDK 36 class.)
     */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        /**
         * The last bitmap accepted, or null; static so tests read it without a shadow instance,
         * and reset in setUp.
         */
        static Bitmap wallpaper;
        /**
         * When true, setBitmap throws SecurityException and stores nothing.
         */
        static boolean refuse;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect cropHint, boolean allowBackup, int which) {
            if (refuse) {
                throw new SecurityException("refused");
            }
            wallpaper = bitmap;
            return 1;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp(app, "en");
        TestSupport.seedPictures(app, "m1");
        // Registered under the authority media, the one the media scanner calls.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        scanned.clear();
        RecordingWallpaperManager.wallpaper = null;
        RecordingWallpaperManager.refuse = false;
    }

    /** Opens the publish screen as a tap on the first, free note does. */
    private ActivityController<PublishActivity> publishScreen() throws Exception {
        ExcerptActivity excerpts = ExcerptActivityTest.open(app, "m1");
        // notePosition with index 0 gives the first note, which is free, so its tap starts
        // PublishActivity directly rather than payment.
        int first = ExcerptActivityTest.notePosition(excerpts, 0);
        ViewUtils.getViewByPosition(first, excerpts.findViewById(R.id.excerpt_list)).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PublishActivity.class, intent).setup();
    }

    private PublishActivity openPublish() throws Exception {
        return publishScreen().get();
    }

    private static View prepared(PublishFragment page) throws Exception {
        // The page may not have a view yet, so getView is checked for null before its prepared
        // state is read.
        TestSupport.waitUntil(() -> page.getView() != null
                && page.getView().findViewById(R.id.state_prepared).getVisibility() == View.VISIBLE);
        return page.getView().findViewById(R.id.state_prepared);
    }

    /**
     * The code of the finish screen that the operation ends on. A failure also starts the error
     * report (code 0) from the task's thread, which Robolectric may record out of order.
     */
    private int finishCode() throws Exception {
        // A one-slot array lets the lambda hand back the intent it finds.
        Intent[] end = new Intent[1];
        TestSupport.waitUntil(() -> {
            // Drains every started intent on each poll and keeps the last one whose error code is
            // not zero. Code-0 starts such as the error report are skipped in whatever order they
            // were recorded.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getIntExtra("error", 0) != 0) {
                    end[0] = next;
                }
            }
            return end[0] != null;
        });
        assertEquals(FinishActivity.class.getName(), end[0].getComponent().getClassName());
        return end[0].getIntExtra("error", 0);
    }

    private static Bitmap wallpaper() {
        return RecordingWallpaperManager.wallpaper;
    }

    /** Rows holding white, the colour of the note's text: the ground and shape of the picture are not white. */
    private static boolean whiteBetween(Bitmap bitmap, int top, int bottom) {
        // Clamps the rows to the bitmap, so a negative top or a bottom past its height reads only
        // existing rows; bottom is exclusive.
        for (int y = Math.max(top, 0); y < Math.min(bottom, bitmap.getHeight()); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Counts a pixel as white when blue, green and red each exceed 0xf0; alpha, the
                // top byte, is ignored.
                if ((pixel & 0xff) > 0xf0 && ((pixel >> 8) & 0xff) > 0xf0 && ((pixel >> 16) & 0xff) > 0xf0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void backgroundAndTextBecomesTheWallpaperWithTheNoteAtItsMargin() throws Exception {
        PublishActivity activity = openPublish();
        // The top margin the excerpt screen passed for the note, or -1 if the extra is absent.
        int margin = activity.getIntent().getIntExtra("excerpt_margin_top", -1);

        prepared(PublishActivity.backgroundAndTextFragment).performClick();
        TestSupport.waitUntil(() -> wallpaper() != null);

        Bitmap wallpaper = wallpaper();
        assertEquals(320, wallpaper.getWidth());
        assertEquals(470, wallpaper.getHeight());
        // No white above the margin and some below it: the note's text starts at the margin.
        assertFalse(whiteBetween(wallpaper, 0, margin));
        assertTrue(whiteBetween(wallpaper, margin, wallpaper.getHeight()));
        assertEquals(1, finishCode());
    }

    @Test
    public void backgroundAloneBecomesTheWallpaper() throws Exception {
        PublishActivity activity = openPublish();

        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        prepared(PublishActivity.backgroundFragment).performClick();
        TestSupport.waitUntil(() -> wallpaper() != null);

        assertEquals(470, wallpaper().getHeight());
        // With no text drawn, no row of the wallpaper may contain white.
        assertFalse(whiteBetween(wallpaper(), 0, wallpaper().getHeight()));
        assertEquals(1, finishCode());
    }

    @Test
    public void aRefusedWallpaperEndsOnTheSetWallpaperErrorInBothSetOperations() throws Exception {
        // Both set operations must end on code 3 and leave no wallpaper recorded.
        RecordingWallpaperManager.refuse = true;
        PublishActivity activity = openPublish();

        prepared(PublishActivity.backgroundAndTextFragment).performClick();
        assertEquals(3, finishCode());

        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        prepared(PublishActivity.backgroundFragment).performClick();
        assertEquals(3, finishCode());
        assertNull(wallpaper());
    }

    @Test
    public void shareSendsTheRoundBadgeThroughAChooserAndThePageStays() throws Exception {
        PublishActivity activity = openPublish();
        ViewGroup tabs = activity.findViewById(R.id.tab_layout);
        // Four tabs; the third, index 2, is Share, and selecting it deselects the first.
        assertEquals(4, tabs.getChildCount());
        assertEquals("Share", ((TextView) tabs.getChildAt(2)).getText());

        tabs.getChildAt(2).performClick();
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        prepared(PublishActivity.shareFragment).performClick();
        // peek leaves the intent queued for the getNextStartedActivity call that follows.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File badge = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The badge is written as circle-badge.png in the background folder and shared by that
        // file's path.
        assertEquals(new File(BackgroundSource.resolveFolder(app), "circle-badge.png"), badge);
        Bitmap round = BitmapFactory.decodeFile(badge.getPath());
        // A fully transparent corner (alpha 0) and an opaque centre (alpha 0xff) show the badge is
        // cut to a circle.
        assertEquals(0, round.getPixel(0, 0) >>> 24);
        assertEquals(0xff, round.getPixel(round.getWidth() / 2, round.getHeight() / 2) >>> 24);

        // After idling nothing more is started and the tabs stay visible, so sharing neither
        // closes the screen nor reaches the finish screen.
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void saveToGalleryWritesBothPicturesAndHasThemIndexed() throws Exception {
        PublishActivity activity = openPublish();
        String folder = BackgroundSource.resolveFolder(app);

        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
        // Merely opening the save page writes background.jpg and wallpaper.jpg and has both
        // scanned; the later tap ends on code 1.
        View page = prepared(PublishActivity.saveToGalleryFragment);
        TestSupport.waitUntil(() -> scanned.contains(folder + "wallpaper.jpg"));

        assertTrue(scanned.contains(folder + "background.jpg"));
        assertNotNull(BitmapFactory.decodeFile(folder + "background.jpg"));
        assertNotNull(BitmapFactory.decodeFile(folder + "wallpaper.jpg"));
        page.performClick();
        assertEquals(1, finishCode());
    }

    @Test
    public void leavingThePublishScreenClosesOnlyItAndTheNextOneHasItsOwnPages() throws Exception {
        ActivityController<PublishActivity> screen = publishScreen();
        prepared(PublishActivity.backgroundAndTextFragment);

        // A back press followed by full teardown, so the next screen must rebind the static page
        // fields to itself.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        assertTrue(screen.get().isDestroyed());

        PublishActivity next = openPublish();
        // The static page now refers to the new activity rather than the destroyed one, and it
        // reaches its prepared state again.
        assertSame(next, PublishActivity.backgroundAndTextFragment.activity);
        prepared(PublishActivity.backgroundAndTextFragment);
    }
}
