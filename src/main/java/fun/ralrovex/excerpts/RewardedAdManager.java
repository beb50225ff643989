/*
 * Holds one rewarded ad for an activity. Loading starts in the constructor, and each loadAd call
 * replaces the ad object with a new one; RewardedShowCallback calls it after a failed show. Load
 * results go to the callback given at construction.
 */
package fun.ralrovex.excerpts;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public
class RewardedAdManager
{
  private RewardedAd rewardedAd;

  private Activity activity;

  private RewardedAdLoadCallback callback;


  RewardedAdManager (Activity activity, RewardedAdLoadCallback callback)
  {
    this.activity = activity;
    this.callback = callback;
    loadAd ();
  }


  void
  showAd (RewardedAdCallback callback)
  {
    // rewardedAd is set by the loadAd call in the constructor, so it exists here.
    rewardedAd.show (activity, callback);
  }


  boolean
  isAdLoaded ()
  {
    return rewardedAd.isLoaded ();
  }


  /**
   * Load a rewarded video ad.
   */
  void
  loadAd()
  {
    String adUnitId = activity.getString (R.string.admob_rewarded_video_unit_id);
    rewardedAd = new RewardedAd (activity, adUnitId);
    rewardedAd.loadAd (new AdRequest.Builder ()
                        .build (), callback);
  }
}
