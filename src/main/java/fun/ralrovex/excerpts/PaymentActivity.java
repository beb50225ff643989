/*
 * Lets the user pick how to settle for a locked excerpt and reports the choice to the caller.
 * ExcerptAdapter starts it for a result with the module uid. onCreate initialises config and
 * billing for that uid and sets a per-module title when one exists. Buying, declaring no money or
 * earning an ad reward each record a choice and reveal the summary button. onFatherActivity then
 * returns that choice as payment_selected with RESULT_OK.
 */
package fun.ralrovex.excerpts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.logging.LogFacade;

/**
 * Активити для выбора методов расчёта.
 */
public class PaymentActivity extends BaseActivity {
	private BillingManager billingManager;

	private String moduleUid;
	/**
	 * Null until one of the choices is made; onFatherActivity sends it as it stands.
	 */
	private String selectedPayment;

	private void showPaymentChoice(final String paymentMethod) {
		selectedPayment = paymentMethod;
		Button summaryButton = findViewById(R.id.btn_father_activity);
		ViewUtils.showAnimated(this, summaryButton, null);
	}

	@Override
	protected void onRewardAdClosed(int rewardCount) {
		LogFacade.debug("whenOnRewardedAdClosed() rewardCount %d", rewardCount);
		// A new ad is requested after every close, whether or not a reward was earned.
		getAdManager().loadAd();
		TextView noteEarnedReward = findViewById(R.id.note_earned_reward);
		if (rewardCount > 0) {
			// The persisted ads counter grows only when at least one reward was earned.
			ExcerptConfig.getInstance().incrementViewedAdsCount();
			ViewUtils.showAnimated(this, noteEarnedReward, null);
			hideNoMoneyViews();
			showPaymentChoice("see_ad");
		} else {
			noteEarnedReward.setVisibility(View.GONE);
		}
	}

	void hideNoMoneyViews() {
		Button noMoneyButton = findViewById(R.id.btn_no_money);
		noMoneyButton.setVisibility(View.GONE);
		TextView thanksNoMoney = findViewById(R.id.thanks_no_money);
		thanksNoMoney.setVisibility(View.GONE);
	}

	public void onClickThanksBuy(View whichView) {
		LogFacade.debug("onClickThanksBuy()");
		billingManager.payment();
		showPaymentChoice("buy");
	}

	public void onClickThanksNoMoney(View whichView) {
		LogFacade.debug("onClickThanksNoMoney()");

		hideNoMoneyViews();
		Button noMoneyButton = findViewById(R.id.btn_no_money);
		noMoneyButton.setVisibility(View.GONE);

		TextView thanksNoMoney = findViewById(R.id.thanks_no_money);
		// hideNoMoneyViews hid this text just above; it is shown again here with animation, so
		// only the button stays gone.
		ViewUtils.showAnimated(this, thanksNoMoney, null);
		showPaymentChoice("no_money");
	}

	@Override
	public void onClickThanksSeeAd(View whichView) {
		super.onClickThanksSeeAd(whichView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_activity);

		Intent intent = getIntent();
		moduleUid = intent.getStringExtra("uid");
		LogFacade.debug("onCreate() uid module %s", moduleUid);
		final ExcerptConfig config = ExcerptConfig.getInstance();
		// No season is passed, so season-specific resource lookups fall back to the first season
		// in the seasons array that has a match.
		config.init(this, moduleUid, null);

		billingManager = BillingManager.getInstance();
		billingManager.init(this, moduleUid);

		String msgTitle = "msg_payment_title_" + moduleUid;
		int msgTitleId;

		try {
			msgTitleId = ViewUtils.requireResourceId(this, "string", msgTitle);
		} catch (Resources.NotFoundException e) {
			msgTitleId = 0;
			LogFacade.info("Resource with name %s not found.", msgTitle);
		}
		if (msgTitleId != 0) {
			// Если заголовка для модуля нет, остаётся заголовок из разметки.
			TextView titleView = findViewById(R.id.title);
			if (titleView != null)
				titleView.setText(msgTitleId);
			else
				LogFacade.info("TextView for title not found.");
		}
		initAdManager();
	}

	public void onFatherActivity(final View ignore) {
		Intent intent = new Intent();
		intent.putExtra("payment_selected", selectedPayment);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
