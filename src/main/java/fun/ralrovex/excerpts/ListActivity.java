/*
 * Main screen that lists the module groups and drives each row through its download states.
 * setupList registers a BackgroundSource in a ResourceRegistry for each uid the build flavor
 * allows, and hands the matching ExcerptResources to ExcerptListAdapter. Each state method finds
 * the row's group by reading its uid text, calls hideAllStates, and then sets up the widgets of
 * its own state. On start it asks for a language if none is saved. For a single-module flavor it
 * opens that module, downloading it first if needed.
 */
package fun.ralrovex.excerpts;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.varunest.loader.TheGlowingLoader;

import app.logging.LogFacade;

import fun.ralrovex.excerpts.data.resources.FileStore;
import fun.ralrovex.excerpts.data.resources.ResourceRegistry;

import java.util.ArrayList;

public
class ListActivity extends BaseActivity
{
  private ResourceRegistry moduleManager;


  /**
   * Reads back the uid that ExcerptListAdapter wrote into the row, which is how each state method
   * finds the group for that row.
   */
  private String
  getUid (View view)
  {
    TextView tv = view.findViewById (R.id.list_row_uid);
    return (String)tv.getText ();
  }


  /**
   * Called at the start of the state methods so no widget from the previous state is left showing;
   * the message texts are also emptied.
   */
  private void
  hideAllStates (View view)
  {
    LogFacade.debug ("hideAllStates() %s", this.getUid (view));

    Button b;
    TextView tv;

    b = view.findViewById (R.id.list_row_download);
    b.setVisibility (View.GONE);

    tv = view.findViewById (R.id.list_row_loader_note);
    tv.setVisibility (View.GONE);

    TheGlowingLoader loader =
      view.findViewById (R.id.list_row_loader_bar);
    loader.setVisibility (View.GONE);

    tv = view.findViewById (R.id.list_row_correct_downloading);
    tv.setText ("");
    tv.setVisibility (View.GONE);

    tv = view.findViewById (R.id.list_row_error_downloading);
    tv.setText ("");
    tv.setVisibility (View.GONE);

    tv = view.findViewById (R.id.list_row_correct_unloading);
    tv.setText ("");
    tv.setVisibility (View.GONE);

    b = view.findViewById (R.id.list_row_unload);
    b.setVisibility (View.GONE);
  }


  /**
   * Requires exactly one registered group; otherwise, or when there is no current group,
   * FinishActivity opens with the error. A complete group opens at once. An incomplete one starts
   * downloading through its list row after delayMillis, with OpenExcerptAction run on success.
   */
  private void
  autoLoadAndOpen (final int delayMillis)
  {
    LogFacade.debug ("autoLoadAndOpen()");

    int count = this.moduleManager.groupCount ();
    if (count != 1)
    {
      Exception ex = new Resources.NotFoundException ("Must be 1 module. Found " + count
                                                      + ".");
      FinishActivity.launchWithError (this, "", ex);
      return;
    }

    FileStore fs = this.moduleManager.getCurrent ();
    if (fs == null)
    {
      Exception ex = new Resources.NotFoundException ("Not found a first module.");
      FinishActivity.launchWithError (this, "", ex);
      return;
    }

    String uid = fs.getName ();
    OpenExcerptAction action = new OpenExcerptAction (uid);

    if (fs.isComplete ())
      action.run ();
    else
    {
      // The row is looked up only after the delay. If the ListView does not yet hold exactly one
      // child, for example count 1 and viewCount 0, the checks below report an error instead of
      // downloading.
      Handler handler = new Handler ();
      handler.postDelayed (() ->
      {
        ListView listView = this.findViewById (R.id.list);
        if (listView == null)
        {
          Exception ex = new Resources.NotFoundException ("Not found ListView"
                                                          + " with ID 'list'.");
          FinishActivity.launchWithError (this, "", ex);
          return;
        }
        int viewCount = listView.getChildCount ();
        if (count != viewCount)
        {
          Exception ex = new IllegalArgumentException ("Mismatch modules for loader and"
                                                       + " view. Found " + count
                                                       + " modules and " + viewCount
                                                       + " items.");
          FinishActivity.launchWithError (this, "", ex);
          return;
        }
        View view = listView.getChildAt (0);
        if (view == null)
        {
          Exception ex = new Resources.NotFoundException ("Not found item"
                                                          + " in the ListView.");
          FinishActivity.launchWithError (this, "", ex);
          return;
        }
        this.startDownloading (view, action, null);
      }, delayMillis);
    }
  }


  private void
  setupList ()
  {
    LogFacade.debug ("create()");

    String flavorModule = this.getString (R.string.flavor_module);
    LogFacade.debug ("onCreate() flavorModule %s", flavorModule);
    // The flavor value "allFree" includes every uid, and any other value keeps only the uid equal
    // to it. For example, with uids {a, b} and flavor b, one group is registered and one row is
    // listed.
    boolean isAll = flavorModule.equals ("allFree");

    Resources res = this.getResources ();
    // Each call replaces any earlier registry with a new one, because this method also runs on
    // configuration changes.
    this.moduleManager = new ResourceRegistry (this);

    String[] uids = res.getStringArray (R.array.uids);
    for (final String uid: uids)
      if (isAll || uid.equals (flavorModule))
      {
        BackgroundSource fs = new BackgroundSource (this, uid);
        this.moduleManager.register (fs);
      }

    this.setContentView (R.layout.list_activity);
    ListView listView = this.findViewById (R.id.list);

    // Rows use the same uid filter and order as the registered groups, so each row has a group in
    // the registry.
    ArrayList<ExcerptResources> excerptList = new ArrayList<> ();
    uids = res.getStringArray (R.array.uids);
    for (String uid: uids)
      if (isAll || uid.equals (flavorModule))
      {
        ExcerptResources excerptResources = new ExcerptResources (this, uid);
        excerptList.add (excerptResources);
      }

    listView.setAdapter (new ExcerptListAdapter (this, excerptList, this.moduleManager));
  }


  /**
   * Start downloading the content of the module.
   */
  public void
  startDownloading (View view,
                    ViewUtils.Callback onSuccess,
                    ViewUtils.Callback onFailure)
  {
    String uid = this.getUid (view);
    LogFacade.debug ("doDownloadingState() %s", uid);

    this.hideAllStates (view);

    TextView tv = view.findViewById (R.id.list_row_loader_note);
    ViewUtils.applyFont (this, tv, null);

    TheGlowingLoader loader = view.findViewById (R.id.list_row_loader_bar);
    ViewUtils.applyFont (this, loader, null);

    // Loading is handed to the registry together with the callbacks, which may be null, as the
    // adapter passes them.
    this.moduleManager.loadGroup (uid, onSuccess, onFailure);
  }


  //
  // Update downloading state after downloading.
  //
  public void
  showCorrectDownloading (View view, String msg)
  {
    LogFacade.debug ("doCorrectDownloadingState() %s", this.getUid (view));

    // Starts from the downloaded state and then adds the success message.
    this.doDownloadedState (view);

    TextView tv = view.findViewById (R.id.list_row_correct_downloading);
    tv.setText (msg);
    ViewUtils.applyFont (this, tv, null);
  }


  //
  // Update unloading state when all module data is removed.
  //
  public void
  showCorrectUnloading (View view, String msg)
  {
    LogFacade.debug ("doCorrectUnloadingState() %s", this.getUid (view));

    hideAllStates (view);

    TextView tv = view.findViewById (R.id.list_row_correct_unloading);
    tv.setText (msg);
    ViewUtils.applyFont (this, tv, null);
  }


  //
  // Update downloading state after downloading fail.
  //
  public void
  showErrorDownloading (View view, String msg)
  {
    LogFacade.debug ("doErrorDownloadingState() %s", this.getUid (view));

    this.hideAllStates (view);

    TextView tv = view.findViewById (R.id.list_row_error_downloading);
    tv.setText (msg);
    ViewUtils.applyFont (this, tv, null);
  }


  //
  // Update the state of the button after downloading.
  //
  public void
  doDownloadedState (View view)
  {
    LogFacade.debug ("doDownloadedState() %s", this.getUid (view));

    hideAllStates (view);

    Button b = view.findViewById (R.id.list_row_unload);
    // The unload label is used as is, while the download label in doUnloadedState is formatted
    // with the group's version.
    String txt = this.getResources ()
                 .getString (R.string.btn_unload_n_mb);
    b.setText (txt);
    ViewUtils.applyFont (this, b, null);
  }


  //
  // Update the state of the button after unloading.
  //
  public void
  doUnloadedState (View view)
  {
    String uid = this.getUid (view);
    LogFacade.debug ("doUnloadedState() %s", uid);

    this.hideAllStates (view);

    Button b = view.findViewById (R.id.list_row_download);
    // getGroup relies on the uid having been registered by setupList, which does this for every
    // listed row.
    String txt = this.getResources ()
                 .getString (R.string.btn_download_n_mb,
                             this.moduleManager.getGroup (uid).getVersion ());
    b.setText (txt);
    ViewUtils.applyFont (this, b, null);
  }


  /**
   * Start the process of clearing the disk from the module data.
   */
  public void
  doUnloadingState (View view)
  {
    String uid = this.getUid (view);
    LogFacade.debug ("doUnloadingState() %s", uid);

    this.hideAllStates (view);

    FileStore grp = this.moduleManager.getGroup (uid);
    // The files are cleared before the version-based message is built and shown.
    grp.clearFiles ();

    int version = grp.getVersion ();
    String fmt = this.getResources ()
                 .getString (R.string.msg_ok_unload_background_images,
                             version);
    this.showCorrectUnloading (view, fmt);
  }


  @Override
  public void
  onConfigurationChanged (Configuration cfg)
  {
    super.onConfigurationChanged (cfg);

    // Rebuilds the registry, layout and adapter on each configuration change, so each row is set
    // again from whether its group is complete.
    this.setupList ();
  }


  @Override
  protected void
  onCreate (Bundle state)
  {
    super.onCreate (state);

    // Set up only when this activity is the root of its task. A copy started on top of the task
    // closes itself.
    if (!isTaskRoot ())
    {
      finish ();
      return;
    }

    this.setupList ();

    String id = this.getString (R.string.admob_app_id);
    MobileAds.initialize (getApplicationContext (), id);

    LogFacade.debug ("onCreate() locale is '%s'", ViewUtils.describeLocale (this));

    ExcerptConfig config = ExcerptConfig.getInstance ();
    String lang = config.loadLanguage ();
    LogFacade.debug ("onCreate() memorized language is '%s'", lang);

    // An empty saved language means none has been chosen yet, so the picker opens. Its result
    // reaches BaseActivity.onActivityResult, which saves the choice and recreates this activity.
    if (lang.isEmpty ())
      onSelectLanguage (null);
    else
    {
      String flavorModule = this.getString (R.string.flavor_module);
      LogFacade.debug ("onCreate() flavorModule %s", flavorModule);

      // Single-module flavors open their module automatically after 2000 ms instead of waiting for
      // a click.
      if (!flavorModule.equals ("allFree"))
        autoLoadAndOpen (2000);
    }
  }


  // Opens the excerpt of the given module.
  private class OpenExcerptAction implements ViewUtils.Callback
  {
    private String uid;

    OpenExcerptAction (String uid)
    {
      this.uid = uid;
    }

    @Override
    public void run ()
    {
      // Only the uid is passed; unlike the adapter's openExcerpt, no season extra is set.
      Intent intent = new Intent (ListActivity.this, ExcerptActivity.class);
      intent.putExtra ("uid", uid);
      ListActivity.this.startActivity (intent);
    }
  }
}
