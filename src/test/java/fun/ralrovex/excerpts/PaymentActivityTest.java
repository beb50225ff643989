/*
 * Tests the payment screen that a veiled note opens, and what the excerpt screen does with the
 * choice that comes back. openPayment seeds a module's pictures, opens its excerpts, taps the last
 * note and builds PaymentActivity from the intent started for a result. summary taps the screen's
 * return button and hands its result back to that same excerpt screen. The excerpts and request
 * fields carry this state from one helper to the other, so summary works only after openPayment.
 * BillingClient.answerWith takes two response codes: tests vary the first to take billing away and
 * the second to pick a purchase's outcome.
 */
package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The billing singleton, read after each step for paid, unpaid and veil state.
     */
    private final BillingManager payments = BillingManager.getInstance();
    private ExcerptActivity excerpts;
    /**
     * The start-for-result request made by the excerpt screen; summary needs its intent to deliver
     * the result back.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp(app, "en");
    }

    private ListView list() {
        return excerpts.findViewById(R.id.excerpt_list);
    }

    /** The position of the last note of the module, blanks counted. */
    private int lastNote() {
        ListAdapter adapter = list().getAdapter();
        // Walks back from the final position past null items, the blanks at the list's end, to the
        // last real note.
        int position = adapter.getCount() - 1;
        while (adapter.getItem(position) == null) {
            position--;
        }
        return position;
    }

    /** Opens the payment screen as a tap on the module's last, veiled note does. */
    private PaymentActivity openPayment(String uid) throws Exception {
        TestSupport.seedPictures(app, uid);
        excerpts = ExcerptActivityTest.open(app, uid);
        // Confirms the note is veiled before the tap, so the tap must lead to payment rather than
        // publishing.
        assertTrue(payments.needVeil(lastNote(), list().getCount()));
        ViewUtils.getViewByPosition(lastNote(), list()).performClick();
        request = shadowOf(excerpts).getNextStartedActivityForResult();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, request.intent).setup().get();
        TestSupport.idle();
        return payment;
    }

    /** Taps the summary button and hands its result to the excerpt screen; returns the choice. */
    private String summary(PaymentActivity payment) throws Exception {
        payment.findViewById(R.id.btn_father_activity).performClick();
        // The result code and intent are read from the payment shadow after the tap and delivered
        // to the excerpt screen together with the original request intent.
        Intent result = shadowOf(payment).getResultIntent();
        shadowOf(excerpts).receiveResult(request.intent, shadowOf(payment).getResultCode(), result);
        TestSupport.idle();
        // The choice travels as the payment_selected extra: buy, see_ad or no_money in these
        // tests.
        return result.getStringExtra("payment_selected");
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void buyingRecordsThePurchaseAndTheExcerptScreenUnveilsTheNotes() throws Exception {
        // Both responses are OK, so the purchase succeeds and the module is recorded as paid.
        BillingClient.answerWith(BillingClient.BillingResponse.OK, BillingClient.BillingResponse.OK);
        PaymentActivity payment = openPayment("m1");
        assertEquals("Open all of Four Seasons", ((TextView) payment.findViewById(R.id.title)).getText());

        payment.findViewById(R.id.btn_buy).performClick();
        TestSupport.idle();
        assertTrue(payments.isPaid());

        assertEquals("buy", summary(payment));
        assertFalse(payments.needVeil(lastNote(), list().getCount()));
        ViewUtils.getViewByPosition(lastNote(), list()).performClick();
        // Once paid, the same last note opens the publish screen instead of payment.
        assertEquals(PublishActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The store still holds the purchase when the app has forgotten it: setup records it again.
        BaseActivity.preferences.edit().remove("paid_module_m1").commit();
        ExcerptActivityTest.open(app, "m1");
        assertTrue(payments.isPaid());
    }

    @Test
    public void aPurchaseFlowThatEndsUnpaidShowsTheDialogThatItsCodePicks() throws Exception {
        PaymentActivity payment = openPayment("m1");

        // With no answerWith call, buying shows no dialog and leaves the module unpaid, yet the
        // return button appears.
        payment.findViewById(R.id.btn_buy).performClick();
        TestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(payments.isUnpaid());
        assertTrue(shown(payment, R.id.btn_father_activity));

        // Each pair holds a purchase-flow response and the message its dialog must show.
        int[][] cases = {
                {BillingClient.BillingResponse.ERROR, R.string.payment_something_wrong},
                {BillingClient.BillingResponse.SERVICE_UNAVAILABLE, R.string.network_connection_is_down}};
        for (int[] flow : cases) {
            BillingClient.answerWith(BillingClient.BillingResponse.OK, flow[0]);
            payment.findViewById(R.id.btn_buy).performClick();
            TestSupport.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(flow[1]), ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Dismissed so that the next case reads its own dialog as the latest.
            dialog.dismiss();
        }
        assertTrue(payments.isUnpaid());
    }

    @Test
    public void withoutBillingBuyingOpensTheMarketPage() throws Exception {
        // With billing unavailable, buy opens the market page whose id is the package name plus
        // the uid; the module stays unpaid.
        BillingClient.answerWith(BillingClient.BillingResponse.BILLING_UNAVAILABLE, BillingClient.BillingResponse.OK);
        PaymentActivity payment = openPayment("m1");

        payment.findViewById(R.id.btn_buy).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=fun.ralrovex.excerpts.m1", market.getDataString());
        assertEquals("buy", summary(payment));
        assertTrue(payments.isUnpaid());
    }

    @Test
    public void seeingTheAdEarnsTheRewardAndOpensTheThanksPages() throws Exception {
        PaymentActivity payment = openPayment("m2");
        // The last note's position is taken before the ad, because the reward replaces the excerpt
        // list's adapter.
        int thanksNote = lastNote();
        ExcerptConfig config = ExcerptConfig.getInstance();
        int viewed = config.loadViewedAdsCount();
        assertTrue(shown(payment, R.id.btn_see_ad));

        payment.findViewById(R.id.btn_see_ad).performClick();
        TestSupport.idle();

        assertEquals(viewed + 1, config.loadViewedAdsCount());
        assertTrue(shown(payment, R.id.note_earned_reward));
        assertFalse(shown(payment, R.id.btn_no_money));
        assertFalse(shown(payment, R.id.thanks_no_money));
        ListAdapter before = list().getAdapter();
        assertEquals("see_ad", summary(payment));
        // see_ad makes the excerpt screen install a new adapter in which the former last note is
        // no longer veiled.
        assertTrue(before != list().getAdapter());
        assertFalse(payments.needVeil(thanksNote, list().getCount()));
    }

    @Test
    public void noMoneyShowsTheThanksTextAndTheExcerptScreenOnlyScrollsBack() throws Exception {
        PaymentActivity payment = openPayment("m1");

        payment.findViewById(R.id.btn_no_money).performClick();
        TestSupport.idle();
        assertFalse(shown(payment, R.id.btn_no_money));
        assertTrue(shown(payment, R.id.thanks_no_money));

        ListAdapter before = list().getAdapter();
        // Scrolls to the last note first, so that keeping the saved scroll position can be checked
        // after the result.
        list().setSelection(lastNote());
        TestSupport.idle();
        assertEquals("no_money", summary(payment));
        // no_money keeps the same adapter, and the first visible row equals the screen's saved
        // scroll position.
        assertSame(before, list().getAdapter());
        assertEquals(excerpts.state.getScrollPosition(), list().getFirstVisiblePosition());
    }
}
