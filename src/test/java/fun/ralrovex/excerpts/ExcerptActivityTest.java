/*
 * Robolectric tests of the excerpt screen for module m1, run with native graphics so bitmaps hold
 * real pixels that can be sampled. setUp resets the app in English and seeds the m1 pictures, then
 * each test opens the screen through open. The helpers read the second layer of the list
 * background, compare colours channel by channel within a tolerance, and find notes by skipping
 * the adapter's null blank items. The tests click seasons, palette buttons, font size buttons and
 * rows, then check the ExcerptConfig instance, the activity state, started intents and the billing
 * manager.
 */
package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcerptActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExcerptConfig config = ExcerptConfig.getInstance();

    @Before
    public void setUp() throws Exception {
        // Every test opens m1, so that module's pictures are seeded before each one.
        TestSupport.resetApp(app, "en");
        TestSupport.seedPictures(app, "m1");
    }

    /** Opens the module as the list does, and waits for the picture, its palette and the notes. */
    static ExcerptActivity open(Application app, String uid) throws Exception {
        // ExcerptState turns an empty season into the default, spring, and the spring pictures and
        // preference keys checked below rely on that.
        Intent intent = new Intent(app, ExcerptActivity.class).putExtra("uid", uid).putExtra("season", "");
        ExcerptActivity activity = Robolectric.buildActivity(ExcerptActivity.class, intent).setup().get();
        // The fill palette becoming visible is the condition taken as the end of loading.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.excerpt_layout_palette_fill).getVisibility() == View.VISIBLE);
        TestSupport.idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.excerpt_list);
    }

    private static Bitmap backgroundPicture(Activity activity) {
        // Layer 1 of the TransitionDrawable is the picture; the casts fail if the list background
        // is anything else.
        TransitionDrawable background = (TransitionDrawable) list(activity).getBackground();
        return ((BitmapDrawable) background.getDrawable(1)).getBitmap();
    }

    private static int backgroundPixel(Activity activity) {
        // Sampled at (2, 2), the same spot as picturePixel; assertNear's tolerance absorbs the
        // difference that cropping and scaling make.
        return backgroundPicture(activity).getPixel(2, 2);
    }

    private static int picturePixel(String name) {
        return BitmapFactory.decodeFile(new File(TestSupport.BACKGROUNDS, name).getPath()).getPixel(2, 2);
    }

    private static void assertNear(int expected, int actual) {
        // Compares only the three colour channels, blue at shift 0, green at 8 and red at 16;
        // alpha is never compared. 0xff262626 against 0xff2f2a20 passes with differences 6, 4 and
        // 9, each within 12.
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
            assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), Math.abs(difference) <= 12);
        }
    }

    private static int buttonColor(Activity activity, int id) {
        // getColor returns a ColorStateList, and only its default colour is compared.
        return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    /** The position of the n-th note in the list, blanks counted. */
    static int notePosition(Activity activity, int n) {
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The null check comes first, so n counts down only on notes: with n = 1 and items
            // [null, A, null, B], the result is 3.
            if (adapter.getItem(i) != null && n-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no note " + n);
    }

    @Test
    public void showsTheModuleItsSeasonsAndTheSeasonPictureBehindTheNotes() throws Exception {
        ExcerptActivity activity = open(app, "m1");

        assertEquals("Four Seasons", ((TextView) activity.findViewById(R.id.excerpt_title)).getText());
        // The selected season's image has no colour filter, and the other three each carry one.
        assertNull(((ImageView) activity.findViewById(R.id.excerpt_image_spring)).getColorFilter());
        for (String grey : new String[]{"summer", "autumn", "winter"}) {
            int id = ViewUtils.getIdentifier(activity, "id", "excerpt_image_" + grey);
            assertNotNull(((ImageView) activity.findViewById(id)).getColorFilter());
        }
        assertNear(picturePixel("m1_spring.jpg"), backgroundPixel(activity));
        assertEquals(list(activity).getWidth(), backgroundPicture(activity).getWidth());
        assertEquals(list(activity).getHeight(), backgroundPicture(activity).getHeight());
    }

    @Test
    public void anotherSeasonSwitchesThePictureItsSettingsAndThePalette() throws Exception {
        ExcerptActivity activity = open(app, "m1");

        activity.findViewById(R.id.excerpt_image_winter).performClick();
        // The wait ends once the background's red channel is within 12 of 0x26, which means the
        // winter picture has replaced spring.
        TestSupport.waitUntil(() -> Math.abs(Color.red(backgroundPixel(activity)) - 0x26) < 12);
        TestSupport.idle();

        assertEquals("winter", activity.state.getSeason());
        assertNull(((ImageView) activity.findViewById(R.id.excerpt_image_winter)).getColorFilter());
        assertNotNull(((ImageView) activity.findViewById(R.id.excerpt_image_spring)).getColorFilter());
        // After the switch, the saved fill colour equals the default fill, the same RGB that the
        // default button shows in line with it.
        assertEquals(0xFFE3F2FD, config.loadFillColor());
        // The biggest swatch of the winter picture is its ground.
        assertNear(picturePixel("m1_winter.jpg"), activity.state.getFillOne());
        // Buttons show their colour at alpha 170: the RGB of the colour is kept and the top byte
        // replaced, so 0xFF112233 becomes 0xAA112233.
        assertEquals((170 << 24) | (activity.state.getFillOne() & 0xffffff), buttonColor(activity, R.id.excerpt_palette_fill_one));
        assertEquals((170 << 24) | 0xE3F2FD, buttonColor(activity, R.id.excerpt_palette_fill_default));
        assertEquals(activity.state.getFillTwo(),
                ((Button) activity.findViewById(R.id.excerpt_box_font_size_addon_more)).getCurrentTextColor());
    }

    @Test
    public void eachNoteIsADrawnRowWithBlankRowsBetween() throws Exception {
        ExcerptActivity activity = open(app, "m1");
        ListAdapter adapter = list(activity).getAdapter();
        String[] notes = new ExcerptResources(activity, "m1").getNotes();
        int columns = config.getColumnCount();
        // The count is columns*3/2 + notes*(2*columns+1) + columns; with 2 columns and 10 notes
        // that gives 3 + 50 + 2 = 55.
        assertEquals(columns * 3 / 2 + notes.length * (2 * columns + 1) + columns, adapter.getCount());

        int position = notePosition(activity, 0);
        assertNull(adapter.getItem(position - 1));
        assertNull(adapter.getItem(position + 1));
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted; this works only while the first note is on screen.
        View row = list(activity).getChildAt(position - list(activity).getFirstVisiblePosition());
        assertEquals(notes[0], ((TextView) row.findViewById(R.id.excerpt_row_note)).getText());
        assertEquals(View.VISIBLE, row.getVisibility());
        Bitmap image = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.excerpt_row_note_image)).getDrawable()).getBitmap();
        // The note image is as wide as the configured row height.
        assertEquals(config.getRowHeight(), image.getWidth());
    }

    @Test
    public void aNoteWithASeasonGetsASecondLine() throws Exception {
        ExcerptActivity activity = open(app, "m1");
        Bitmap plain = new WallpaperBuilder(activity, new ExcerptNote("A lamp in a window"), false, "m1", "spring", -1)
                .createScreenExcerptImage(false);
        Bitmap twoLines = new WallpaperBuilder(activity, new ExcerptNote("A lamp in a window @ winter, January"), false,
                "m1", "spring", -1).createScreenExcerptImage(false);

        assertEquals(plain.getWidth(), twoLines.getWidth());
        // Text with an " @ " part must give a taller image of the same width.
        assertTrue(twoLines.getHeight() > plain.getHeight());
    }

    @Test
    public void fontSizeStepsStayWithinHalfToOneAndAHalfAndRedrawTheNotes() throws Exception {
        ExcerptActivity activity = open(app, "m1");
        View more = activity.findViewById(R.id.excerpt_box_font_size_addon_more);
        View less = activity.findViewById(R.id.excerpt_box_font_size_addon_less);

        ListAdapter before = list(activity).getAdapter();
        more.performClick();
        // One step up from 1.0 gives 1.12. Five more would reach 1.72, but the size stops at 1.48,
        // four steps up. Ten steps down stop at 0.52, four steps below 1.0.
        assertEquals(1.12f, config.loadFontSize(), 1e-4);
        // A new adapter object, not the same one, is what these tests take as a redraw of the
        // notes.
        assertNotSame(before, list(activity).getAdapter());

        for (int i = 0; i < 5; i++) {
            more.performClick();
        }
        assertEquals(1.48f, config.loadFontSize(), 1e-4);
        for (int i = 0; i < 10; i++) {
            less.performClick();
        }
        assertEquals(0.52f, config.loadFontSize(), 1e-4);
    }

    @Test
    public void paletteButtonsSaveTheirColourForTheModuleAndSeasonAndRedrawTheNotes() throws Exception {
        ExcerptActivity activity = open(app, "m1");

        ListAdapter before = list(activity).getAdapter();
        activity.findViewById(R.id.excerpt_palette_fill_two).performClick();
        activity.findViewById(R.id.excerpt_palette_stroke_one).performClick();

        assertEquals(activity.state.getFillTwo(), config.loadFillColor());
        assertEquals(activity.state.getStrokeOne(), config.loadStrokeColor());
        // The preference key ends in the module and season, m1_spring, so each pair keeps its own
        // colour.
        assertEquals(activity.state.getFillTwo(), BaseActivity.preferences.getInt("excerpt_text_fill_color_current_m1_spring", 0));
        assertNotSame(before, list(activity).getAdapter());
    }

    @Test
    public void aFreeNoteOpensPublishingAndAVeiledNoteOpensPayment() throws Exception {
        ExcerptActivity activity = open(app, "m1");
        ListView list = list(activity);
        BillingManager payments = BillingManager.getInstance();

        int free = notePosition(activity, 0);
        // getViewByPosition hands back a fresh adapter row when the position is off screen, so the
        // click reaches a row either way.
        ViewUtils.getViewByPosition(free, list).performClick();
        Intent publish = shadowOf(app).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("m1", publish.getStringExtra("uid"));
        assertEquals("spring", publish.getStringExtra("season"));
        assertEquals(new ExcerptResources(activity, "m1").getNotes()[0], publish.getStringExtra("excerpt"));
        assertTrue(publish.getIntExtra("excerpt_margin_top", -1) >= config.getIconMarginPx());

        int veiled = notePosition(activity, 14);
        // needVeil is checked before the click, so a change in the veil rule fails here rather
        // than at the payment intent.
        assertTrue(payments.needVeil(veiled, list.getCount()));
        ViewUtils.getViewByPosition(veiled, list).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        // The payment result comes back under request code 2.
        assertEquals(2, payment.requestCode);

        ListAdapter before = list.getAdapter();
        // A no_money result keeps the same adapter, while a buy result replaces it.
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("payment_selected", "no_money"));
        assertSame(before, list(activity).getAdapter());
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("payment_selected", "buy"));
        assertNotSame(before, list(activity).getAdapter());
    }

    @Test
    public void billingSetupFetchesTheSkuDetailsAndAnUnpaidModuleStaysUnpaid() throws Exception {
        open(app, "m1");
        BillingManager payments = BillingManager.getInstance();

        // Billing setup runs during open: BillingStateListener stores the response code and, on
        // OK, queries the SKU details.
        assertEquals(BillingClient.BillingResponse.OK, payments.lastResponseCode);
        // skuDetailsMap is not exposed, so it is read by reflection; module_m1 is the key expected
        // for this module.
        Map<String, ?> details = ReflectionHelpers.getField(payments, "skuDetailsMap");
        assertTrue(details.containsKey("module_m1"));
        assertTrue(payments.isUnpaid());
    }

    @Test
    public void redrawnNoteImagesAreKeptInTheCacheDirectory() throws Exception {
        ExcerptActivity activity = open(app, "m1");
        // The cache folder must be set, because ViewUtils skips cache writes when it is null.
        String cache = config.getCacheDirectory();
        assertNotNull(cache);

        activity.findViewById(R.id.excerpt_box_font_size_addon_more).performClick();
        // The redraw after the font size click must write at least one image into the cache
        // folder.
        TestSupport.waitUntil(() -> new File(cache).list().length > 0);
    }
}
