package fun.ralrovex.excerpts;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import app.logging.LogFacade;

/**
 * Show callback for one ad display. The earned amount is stored in activity.reward and passed to
 * onRewardAdClosed when the ad closes.
 */
class RewardedShowCallback extends RewardedAdCallback
{
  final BaseActivity activity;

  final RewardedAdManager manager;


  RewardedShowCallback (BaseActivity activity, RewardedAdManager manager)
  {
    this.activity = activity;
    this.manager = manager;
  }


  /**
   * Called when an rewarded ad failed to show.
   */
  @Override
  public void
  onRewardedAdFailedToShow (int errorCode)
  {
    LogFacade.info ("onClickThanksSeeAd() callback onRewardedAdFailedToShow()");
    // A failed show loads a fresh ad, so the next click can have one ready.
    manager.loadAd ();
  }


  /**
   * Called when the ad is shown.
   */
  @Override
  public void
  onRewardedAdOpened ()
  {
    LogFacade.debug ("onClickThanksSeeAd() callback onRewardedAdOpened()");
  }


  /**
   * Called when the ad is closed.
   */
  @Override
  public void
  onRewardedAdClosed ()
  {
    LogFacade.debug ("onClickThanksSeeAd() callback onRewardedAdClosed()");
    // reward is 0 here unless onUserEarnedReward ran for this showing, because onClickThanksSeeAd
    // resets it before showing.
    activity.onRewardAdClosed (activity.reward);
  }


  /**
   * Called when the user should be rewarded for interacting with this ad.
   */
  @Override
  public void
  onUserEarnedReward (RewardItem reward)
  {
    LogFacade.debug ("onClickThanksSeeAd() callback onUserEarnedReward()");
    this.activity.reward = reward.getAmount ();
    // Reward the user.
  }
}
