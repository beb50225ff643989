/*
 * Checks which title and note views the finish screen shows for each way an operation can end, and
 * what its buttons do. Each test builds the screen through the finish helper, which sets it up and
 * idles so that posted work has run before any view is read. The error extra picks the screen: 1
 * gives the thanks page, 2 the download error and 3 the wallpaper error. launchWithError starts
 * the undefined error with a mailable report. setUp resets the app to English before every test.
 */
package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The finish screen, started with the intents that the app starts it with. No test destroys it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishActivityTest {
    /**
     * Robolectric's application; both the intents built here and shadowOf(app), which records
     * every activity started from it, use it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp(app, "en");
    }

    /**
     * Creates, starts and resumes the activity for the given intent, then idles the loopers so the
     * caller sees views after posted work has settled.
     */
    private static FinishActivity finish(Intent intent) throws Exception {
        FinishActivity activity = Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** As a publishing operation ends. */
    private Intent operationEnd(int code) {
        // Carries the module uid, a season and the error code, as the end of a publishing
        // operation does; code 1 ends on thanks and 3 on the set-wallpaper error.
        return new Intent(app, FinishActivity.class).putExtra("uid", "m1").putExtra("season", "spring").putExtra("error", code);
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden; an id absent from the
     * layout makes findViewById return null and this throws.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void errorsShowTheirTitleAndTheReportCarriesTheStackTrace() throws Exception {
        // launchWithError starts the screen itself, so the test takes the intent it started from
        // the application's shadow rather than building one.
        FinishActivity.launchWithError(app, "m1", new IllegalStateException("the cause"));
        FinishActivity undefined = finish(shadowOf(app).getNextStartedActivity());
        assertTrue(shown(undefined, R.id.title_error_undefined));
        assertTrue(shown(undefined, R.id.note_error_any));

        // Tapping the note opens a chooser that wraps an email intent; the email's text must carry
        // the exception's class and message.
        undefined.findViewById(R.id.note_error_any).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(app.getString(R.string.contact_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: the cause"));

        // Unlike operationEnd this intent has no season extra, and code 2 still shows the
        // download-module title.
        Intent download = new Intent(app, FinishActivity.class).putExtra("uid", "m1").putExtra("error", 2);
        FinishActivity downloadError = finish(download);
        assertTrue(shown(downloadError, R.id.title_error_download_module));
        assertTrue(shown(downloadError, R.id.note_error_any));

        FinishActivity wallpaperError = finish(operationEnd(3));
        assertTrue(shown(wallpaperError, R.id.title_error_set_wallpaper));
        assertTrue(shown(wallpaperError, R.id.note_error_any));

        // An empty uid still reaches the undefined title and the report note.
        FinishActivity.launchWithError(app, "", new IllegalStateException("no module"));
        FinishActivity moduleless = finish(shadowOf(app).getNextStartedActivity());
        assertTrue(shown(moduleless, R.id.title_error_undefined));
        assertTrue(shown(moduleless, R.id.note_error_any));
    }

    @Test
    public void thanksForAnUnpaidModuleOfferBuyAdAndNoMoneyThenClose() throws Exception {
        // No paid_module_m1 preference is set, so m1 counts as unpaid. The thanks layout offers
        // buying and an ad, and close stays hidden until a choice is made.
        FinishActivity thanks = finish(operationEnd(1));
        assertTrue(shown(thanks, R.id.title_error_none));
        assertTrue(shown(thanks, R.id.layout_note_thanks));
        assertTrue(shown(thanks, R.id.btn_buy));
        assertTrue(shown(thanks, R.id.btn_see_ad));
        assertEquals(View.GONE, thanks.findViewById(R.id.btn_close).getVisibility());

        // After the buy tap, close appears even though the purchase leaves the module unpaid.
        thanks.findViewById(R.id.btn_buy).performClick();
        TestSupport.idle();
        assertTrue(shown(thanks, R.id.btn_close));
        assertTrue(BillingManager.getInstance().isUnpaid());

        // Choosing no money hides its own button and shows the thanks text in its place.
        thanks.findViewById(R.id.btn_no_money).performClick();
        TestSupport.idle();
        assertEquals(View.GONE, thanks.findViewById(R.id.btn_no_money).getVisibility());
        assertTrue(shown(thanks, R.id.thanks_no_money));

        // A fresh screen shows the ad button again; watching the ad adds exactly one to the stored
        // viewed-ads count.
        FinishActivity afterAd = finish(operationEnd(1));
        int viewed = ExcerptConfig.getInstance().loadViewedAdsCount();
        afterAd.findViewById(R.id.btn_see_ad).performClick();
        TestSupport.idle();
        assertEquals(viewed + 1, ExcerptConfig.getInstance().loadViewedAdsCount());
        assertTrue(shown(afterAd, R.id.note_earned_reward));
        assertTrue(shown(afterAd, R.id.btn_close));
    }

    @Test
    public void thanksForAPaidModuleNameItsApp() throws Exception {
        // Marks m1 paid under the preference key the app reads, committing synchronously before
        // the screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("paid_module_m1", true).commit();

        FinishActivity thanks = finish(operationEnd(1));
        assertTrue(shown(thanks, R.id.title_error_none));
        assertTrue(shown(thanks, R.id.note_error_none));
        assertEquals(View.GONE, thanks.findViewById(R.id.layout_note_thanks).getVisibility());
        assertEquals("Excerpts: Four Seasons", ((TextView) thanks.findViewById(R.id.app_name)).getText());
    }
}
