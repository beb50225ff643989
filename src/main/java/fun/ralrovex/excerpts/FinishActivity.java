/*
 * Shows the closing screen for a module, either after an error or at the end of a session.
 * launchWithError starts it in a fresh task carrying the uid, error code 0 and an optional stack
 * trace. onCreate reads these extras, sets up the config and billing, and picks the free layout
 * with rewarded ads only for the allFree flavor when the user has not paid; otherwise it shows the
 * paid layout. The error code selects which title and note views appear, and button handlers send
 * an error email, start a payment, show ads or exit the process.
 */
package fun.ralrovex.excerpts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.LogFacade;

public class FinishActivity extends BaseActivity {

  private String moduleUid;
  private String season;
  private BillingManager payments;
  private int errorCode;
  private String exceptionText;

  /**
   * NEW_TASK with CLEAR_TASK makes this screen the only activity of a new task, and NEW_TASK also
   * lets a non-activity context start it. Error code 0 selects the undefined title and the general
   * note; no season extra is added.
   */
  public static void launchWithError(Context context, String uid, Throwable t) {
    LogFacade.info("openWithUnknownError()");
    Intent finishIntent = new Intent(context, FinishActivity.class);
    finishIntent
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    LogFacade.debug("uidModule %s", uid);
    finishIntent.putExtra("uid", uid);
    finishIntent.putExtra("error", 0);
    // Without a throwable no exception extra is sent, so the error email carries no stack trace.
    if (t != null) {
      String exceptionText = Log.getStackTraceString(t);
      LogFacade.info(exceptionText);
      finishIntent.putExtra("exception", exceptionText);
    }
    context.startActivity(finishIntent);
  }


  /**
   * Code 1 maps to the no-error note; 2, 3 and every other code, including 0, share the general
   * note.
   */
  private TextView getNoteView() {
    int idTextView;
    switch (errorCode) {
      case 1:
        idTextView = R.id.note_error_none;
        break;
      case 2:
      case 3:
      default:
        idTextView = R.id.note_error_any;
    }
    return findViewById(idTextView);
  }

  /**
   * Codes 1 to 3 each have their own title; any other code, including 0 from launchWithError,
   * shows the undefined one.
   */
  private TextView getTitleView() {
    int idTextView;
    switch (errorCode) {
      case 1:
        idTextView = R.id.title_error_none;
        break;
      case 2:
        idTextView = R.id.title_error_download_module;
        break;
      case 3:
        idTextView = R.id.title_error_set_wallpaper;
        break;
      default:
        idTextView = R.id.title_error_undefined;
    }
    return findViewById(idTextView);
  }

  private void showFreeVersion() {
    LogFacade.debug("drawFree()");

    TextView titleView = getTitleView();
    TextView noteView = getNoteView();

    ViewUtils.showAnimated(this, titleView, null);
    LogFacade.debug("drawFree() error %d", errorCode);
    // For code 1 the thank-you layout takes the place of the note view.
    if (1 == errorCode) {
      LinearLayout layoutNoteThanks =
              findViewById(R.id.layout_note_thanks);
      ViewUtils.showAnimated(this, layoutNoteThanks, null);
    } else {
      ViewUtils.showAnimated(this, noteView, null);
    }
  }

  private void showPaidVersion() {
    LogFacade.debug("drawWerePaid()");

    TextView titleView = getTitleView();
    TextView noteView = getNoteView();

    ViewUtils.showAnimated(this, titleView, null);
    ViewUtils.showAnimated(this, noteView, null);

    String name = "app_name_" + moduleUid;
    // Zero marks a missing name, whether the lookup returned 0 or threw, and skips setting the app
    // name.
    int idName = 0;
    try {
      idName = ViewUtils.getIdentifier(this, "string", name);
    } catch (Resources.NotFoundException e) {
      LogFacade.info("Resource with name %s not found.", name);
    }
    if (0 != idName) {
      TextView textAppName = findViewById(R.id.app_name);
      if (textAppName != null) {
        textAppName.setText(idName);
      } else {
        LogFacade.info("TextView for app name not found.");
      }
    }
  }

  private void sendErrorEmail() {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");

    Resources res = getResources();
    String recipientEmail = res.getString(R.string.contact_email);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
    String title = res.getString(R.string.contact_email_title);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

    String text = res.getString(R.string.contact_email_body);
    // The stack trace is appended only when one was passed in the intent and is non-empty.
    if (exceptionText != null && !exceptionText.isEmpty()) {
      text += "\n\n" + res.getString(R.string.contact_email_exception)
              + "\n" + exceptionText;
    }
    emailIntent.putExtra(Intent.EXTRA_TEXT, text);
    try {
      startActivity(Intent.createChooser(emailIntent,
              getResources().getString(R.string.msg_send_email)));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(this, getResources()
              .getString(R.string.contact_email_body), Toast.LENGTH_SHORT)
              .show();
    }
  }

  /**
   * Loads the next ad first; a positive reward counts the viewed ad, hides the no-money views and
   * shows the close button, while zero hides the earned-reward note.
   */
  @Override
  protected void onRewardAdClosed(int rewardAmount) {
    LogFacade.debug("whenOnRewardedAdClosed() rewardCount %d", rewardAmount);

    RewardedAdManager adManager = getAdManager();
    adManager.loadAd();

    TextView noteForEarned = findViewById(R.id.note_earned_reward);
    if (rewardAmount > 0) {
      ExcerptConfig config = ExcerptConfig.getInstance();
      config.incrementViewedAdsCount();
      ViewUtils.showAnimated(this, noteForEarned, null);
      hideNoMoneyViews();
      showCloseButton();
    } else {
      noteForEarned.setVisibility(View.GONE);
    }
  }

  void hideNoMoneyViews() {
    Button btnNoMoney = findViewById(R.id.btn_no_money);
    btnNoMoney.setVisibility(View.GONE);

    TextView thanksNoMoney = findViewById(R.id.thanks_no_money);
    thanksNoMoney.setVisibility(View.GONE);
  }

  public void onClickErrorAny(View v) {
    sendErrorEmail();
  }

  public void onClickErrorNone(View v) {
    // finishAffinity closes this task's activities, and System.exit then ends the process.
    finishAffinity();
    System.exit(0);
  }

  public void onClickThanksBuy(View v) {
    payments.payment();
    showCloseButton();
  }

  public void onClickThanksNoMoney(View v) {
    // This also hides thanks_no_money, which is shown again right after with an animation, leaving
    // only the no-money button gone.
    hideNoMoneyViews();

    TextView thanksNoMoney = findViewById(R.id.thanks_no_money);
    ViewUtils.showAnimated(this, thanksNoMoney, null);
    showCloseButton();
  }

  @Override
  public void onClickThanksSeeAd(View v) {
    super.onClickThanksSeeAd(v);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.finish_activity);
    Intent intent = getIntent();
    moduleUid = intent.getStringExtra("uid");
    LogFacade.debug("onCreate() uid module `%s`", moduleUid);
    season = intent.getStringExtra("season");
    LogFacade.debug("onCreate() season `%s`", season);
    errorCode = intent.getIntExtra("error", 0);
    LogFacade.debug("onCreate() error %d", errorCode);
    exceptionText = intent.getStringExtra("exception");
    LogFacade.debug("onCreate() exception `%s`", exceptionText);
    ExcerptConfig config = ExcerptConfig.getInstance();
    config.init(this, moduleUid, season);

    // A missing or empty uid shows the paid layout and returns before billing is set up.
    if (moduleUid == null || moduleUid.isEmpty()) {
      showPaidVersion();
      return;
    }
    payments = BillingManager.getInstance();
    payments.init(this, moduleUid);
    String flavorModule = getString(R.string.flavor_module);
    LogFacade.debug("onCreate() flavorModule `%s`", flavorModule);
    // Only the allFree flavor with an unpaid user gets the free layout and the ad manager; every
    // other case shows the paid layout.
    boolean allFree = flavorModule.equals("allFree");
    if (allFree) {
      if (!payments.isPaid()) {
        showFreeVersion();
        initAdManager();
      } else {
        showPaidVersion();
      }
    } else {
      showPaidVersion();
    }
  }

  @Override
  protected void onDestroy() {
    LogFacade.debug("onDestroy()");
    super.onDestroy();
    // Ends the whole process whenever this activity is destroyed, so no other part of the app
    // keeps running after it.
    System.exit(0);
  }

  void showCloseButton() {
    Button btnClose = findViewById(R.id.btn_close);
    // Animates only when the button is not yet visible, so repeated calls do not replay the
    // animation.
    if (btnClose.getVisibility() != View.VISIBLE) {
      ViewUtils.showAnimated(this, btnClose, null);
    }
  }
}
