/*
 * Receives load results for the ad that RewardedAdManager requests for a BaseActivity. A
 * successful load styles the activity's see-ad button if its current layout has one that is not
 * visible. A failure is only logged, and no new load is started here.
 */
package fun.ralrovex.excerpts;

import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.logging.LogFacade;

class RewardedLoadCallback extends RewardedAdLoadCallback
{
  final BaseActivity activity;


  RewardedLoadCallback (BaseActivity activity)
  {
    this.activity = activity;
  }


  /**
   * Called when a rewarded ad has loaded.
   */
  @Override
  public void
  onRewardedAdLoaded ()
  {
    LogFacade.debug ("initAd() callback onRewardedAdLoaded()");
    Button btn = this.activity.findViewById (R.id.btn_see_ad);
    // findViewById returns null when the current layout has no btn_see_ad, so null is checked
    // first.
    if (btn != null && btn.getVisibility () != View.VISIBLE)
      ViewUtils.applyFont (activity, btn, null);
  }


  /**
   * Called when an rewarded ad failed to load.
   */
  @Override
  public void
  onRewardedAdFailedToLoad (int errorCode)
  {
    LogFacade.info ("initAd() callback onRewardedAdFailedToLoad() errorCode %d",
             errorCode);
  }
}
