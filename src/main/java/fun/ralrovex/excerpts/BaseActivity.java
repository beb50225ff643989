/*
 * Base for the app's activities that applies the saved language to each activity's context and
 * shows a rewarded ad on request. attachBaseContext runs updateLocale before the activity is
 * built, so resources resolve in the language ExcerptConfig holds. Choosing a language goes
 * through onSelectLanguage, which starts LanguageActivity with request code 1. onActivityResult
 * then saves a changed choice and calls recreate, so attachBaseContext applies it. The ad manager
 * is created lazily on first use, and the reward field is reset before each show and read back
 * when the ad closes.
 */
package fun.ralrovex.excerpts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.logging.LogFacade;

import java.util.Locale;

/**
 * Base activity that applies the selected language and shows rewarded ads.
 */
public abstract
class BaseActivity extends AppCompatActivity
{
  /**
   * Static, so one instance is shared by every activity derived from this class; it is filled from
   * the first context attached and kept after that.
   */
  protected static SharedPreferences preferences;

  /**
   * Keeps rewarded ad.
   */
  private RewardedAdManager adManager;

  /**
   * Reward amount earned from the ad; 0 before viewing the ad.
   */
  int reward = 0;


  /**
   * Sets the JVM default locale and the context's configuration to the saved language. From
   * Android N up, the caller must use the returned context, which is a new configuration context.
   * Below N, the context's resources are changed in place and the same context is returned.
   */
  protected static Context
  updateLocale (Context context)
  {
    final String language = ExcerptConfig.getInstance ().loadLanguage ();
    LogFacade.debug ("updateBaseContextLocale() language is '%s'", language);

    final Locale locale = new Locale (language);
    Locale.setDefault (locale);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      context = applyLocale (context, locale);
    else
      applyLegacyLocale (context, locale);

    return context;
  }


  @TargetApi (Build.VERSION_CODES.N)
  private static Context
  applyLocale (Context context, Locale locale)
  {
    final Configuration configuration =
      context.getResources ().getConfiguration ();

    configuration.setLocale (locale);

    // createConfigurationContext builds a separate context that carries the changed configuration,
    // rather than updating the existing resources.
    return context.createConfigurationContext (configuration);
  }


  private static Context
  applyLegacyLocale (final Context context, final Locale locale)
  {
    final Resources resources = context.getResources ();
    final Configuration configuration = resources.getConfiguration ();
    configuration.locale = locale;
    resources.updateConfiguration (configuration, resources.getDisplayMetrics ());

    return context;
  }

  /**
   * Changes the locale before attaching the base context.
   */
  @Override
  protected void
  attachBaseContext (Context newBase)
  {
    // Only the first attachment fills the static preferences; later activities reuse that
    // instance.
    if (preferences == null)
      preferences = PreferenceManager.getDefaultSharedPreferences (newBase);

    LogFacade.debug ("attachBaseContext() Device locale before attachBaseContext is %s",
                     ViewUtils.describeLocale (newBase));
    // The locale is applied before super.attachBaseContext because on N and later only the
    // returned context carries the new configuration.
    super.attachBaseContext (updateLocale (newBase));
    LogFacade.debug ("attachBaseContext() Device locale after attachBaseContext is %s",
                     ViewUtils.describeLocale (newBase));
  }


  /**
   * Hook that RewardedShowCallback calls when the ad closes. It receives the amount stored by
   * onUserEarnedReward, or 0 if nothing was earned, and subclasses override it.
   */
  protected void
  onRewardAdClosed (int reward)
  {
    LogFacade.warn ("whenOnRewardedAdClosed() call with empty body %d", reward);
  }


  /**
   * The first call creates the manager, which also starts loading an ad, so the first caller may
   * find the ad not loaded yet.
   */
  protected RewardedAdManager
  getAdManager ()
  {
    if (adManager == null)
      initAdManager ();

    return adManager;
  }


  /**
   * Setup for viewing ad.
   */
  protected void
  initAdManager ()
  {
    adManager = new RewardedAdManager (this, new RewardedLoadCallback (this));
  }


  protected
  void onLanguageChanged () {}


  @Override
  protected void
  onActivityResult (int requestCode, int resultCode, Intent dataIn)
  {
    super.onActivityResult (requestCode, resultCode, dataIn);

    // Request code 1 matches the one onSelectLanguage passes. LanguageActivity attaches the
    // language_selected extra together with RESULT_OK, so dataIn is expected to be non-null here.
    if (requestCode == 1 && resultCode == RESULT_OK)
    {
      String sel = dataIn.getStringExtra ("language_selected");
      LogFacade.debug ("onActivityResult() language selected is '%s'", sel);
      ExcerptConfig config = ExcerptConfig.getInstance ();
      String curr = config.loadLanguage ();
      LogFacade.debug ("onActivityResult() language current is '%s'", curr);
      // Choosing the current language again returns without saving or recreating the activity.
      if (sel.equals (curr))
        return;

      LogFacade.debug ("onActivityResult() Update language to '%s'", sel);
      config.saveLanguage (sel);

      // Activity needs re-creation to apply the new setting.
      updateLocale (this);
      this.onLanguageChanged ();
      // recreate rebuilds the activity, and its attachBaseContext then reads the newly saved
      // language.
      recreate ();
    }
  }


  /**
   * Shows the rewarded ad if it has been loaded.
   */
  public void
  onClickThanksSeeAd (View view)
  {
    RewardedAdManager manager = getAdManager ();
    if (!manager.isAdLoaded ())
    {
      LogFacade.warn ("onClickThanksSeeAd() The rewarded ad wasn't loaded yet.");
      return;
    }

    // Cleared before each show, so a closed ad reports 0 unless onUserEarnedReward stores an
    // amount during this viewing.
    reward = 0;
    manager.showAd (new RewardedShowCallback (this, manager));
  }


  @Override
  public void
  onConfigurationChanged (Configuration cfg)
  {
    super.onConfigurationChanged (cfg);

    LogFacade.debug ("onConfigurationChanged()");
    LogFacade.debug ("onConfigurationChanged() SCREEN_ORIENTATION_%s",
      ViewUtils.getOrientation (this));
  }


  @Override
  protected void
  onCreate (Bundle state)
  {
    LogFacade.debug ("onCreate()");

    super.onCreate (state);
  }


  @Override
  public void
  onWindowFocusChanged (boolean hasFocus)
  {
    super.onWindowFocusChanged (hasFocus);
    // Window flags are reapplied each time the window regains focus, not only once at creation.
    if (hasFocus)
      ViewUtils.applyWindowFlags (this);
  }


  /**
   * Open activity for picking a language.
   */
  public void
  onSelectLanguage (View view)
  {
    LogFacade.debug ("onSelectLanguage()");

    Intent intentIn = new Intent (BaseActivity.this, LanguageActivity.class);
    startActivityForResult (intentIn, 1);
  }
}
