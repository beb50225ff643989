/*
 * Turns a list of ExcerptResources into rows for ListActivity's ListView and routes row clicks to
 * open, download or unload a module group held in the ResourceRegistry. getView builds each row
 * once, filling in its uid, season images, title and description, and asks ListActivity to show
 * the downloaded or not-downloaded state. A click on a row or season image opens ExcerptActivity
 * when the group is complete and otherwise may start a download. The unload button asks for
 * confirmation in a dialog before ListActivity clears the data. The context must be a ListActivity
 * because several paths cast it.
 */
package fun.ralrovex.excerpts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;

import app.logging.LogFacade;

import fun.ralrovex.excerpts.data.resources.ResourceRegistry;

import java.util.ArrayList;

class ExcerptListAdapter implements ListAdapter
{
  private ArrayList<ExcerptResources> items;

  private Context context;

  private ResourceRegistry modules;


  ExcerptListAdapter (Context context, ArrayList<ExcerptResources> items, ResourceRegistry modules)
  {
    this.context = context;
    this.items = items;
    this.modules = modules;
  }


  @Override
  public int
  getCount ()
  {
    return this.items.size ();
  }


  @Override
  public int
  getItemViewType (int position)
  {
    // Each position is its own view type, so the ListView hands a recycled row back only to the
    // same position. This matters because getView fills a row only when it is first created.
    return position;
  }


  @Override
  public int
  getViewTypeCount ()
  {
    // At least 1, because ListView needs a positive type count even when the list is empty.
    return Math.max (1, this.items.size ());
  }


  @Override
  public boolean
  hasStableIds ()
  {
    return true;
  }


  @Override
  public boolean
  isEmpty ()
  {
    return this.items.isEmpty ();
  }


  @Override
  public boolean
  areAllItemsEnabled ()
  {
    return false;
  }


  @Override
  public boolean
  isEnabled (int position)
  {
    return true;
  }


  @Override
  public void
  registerDataSetObserver (DataSetObserver observer)
  {
  }


  @Override
  public void
  unregisterDataSetObserver (DataSetObserver observer)
  {
  }


  private void
  onItemClick (String uid, String season)
  {
    LogFacade.debug ("handleClickItem() uid '%s' season '%s'", uid, season);

    // Only a fully downloaded group opens; for any other group the call does nothing.
    if (this.modules.isGroupComplete (uid))
      openExcerpt (uid, season);
  }


  private void
  openExcerpt (String uid, String season)
  {
    Intent intent = new Intent (context, ExcerptActivity.class);
    intent.putExtra ("uid", uid);
    intent.putExtra ("season", season);
    this.context.startActivity (intent);
  }


  private void
  onSeasonClick (String uid,
                 String season,
                 View view)
  {
    // Three cases. A complete group opens, a group that is ready but not complete is left as is,
    // and any other group starts downloading for this row.
    if (this.modules.isGroupComplete (uid))
      onItemClick (uid, season);
    else if (this.modules.isGroupReady (uid))
      ;
    else
      ((ListActivity)context).startDownloading (view, null, null);
  }


  @Override
  public View
  getView (int position, View view, ViewGroup parent)
  {
    ExcerptResources item = this.items.get (position);
    String uid = item.getUid ();

    // A row passed in is returned untouched; with one view type per position it already holds this
    // item's content.
    if (view == null)
    {
      view = LayoutInflater.from (context).inflate (R.layout.list_row, null);
      final View row = view;
      // A click on the row itself passes an empty season.
      view.setOnClickListener (v -> onSeasonClick (uid, "", row));

      TextView uiUid = view.findViewById (R.id.list_row_uid);
      uiUid.setText (uid);

      Resources res = this.context.getResources ();
      String[] seasons = res.getStringArray (R.array.seasons);
      for (String season: seasons)
      {
        String elementId = "list_row_image_" + season;

        // fragile assumption of prefixes
        int imageViewId = ViewUtils.getResourceId (context, "id", elementId);

        SelectableRoundedImageView uiSeason =
          view.findViewById (imageViewId);

        uiSeason.requestLayout ();

        int imageId = item.getImageResourceId (season);
        uiSeason.setOnClickListener (v -> onSeasonClick (uid, season, row));
        // The bitmap is decoded from the item's own resource id for this season.
        Bitmap bmp = BitmapFactory.decodeResource (res, imageId);
        uiSeason.setImageDrawable (new BitmapDrawable (res, bmp));
        ViewUtils.applyFont (context, uiSeason, null);
      }

      TextView title = view.findViewById (R.id.list_row_title);
      title.setText (item.getTitle ());
      ViewUtils.applyFont (context, title, null);

      TextView description = view.findViewById (R.id.list_row_description);
      description.setText (item.getDescription ());
      ViewUtils.applyFont (context, description, null);

      ListActivity listActivity = (ListActivity)this.context;
      boolean isGroupComplete = this.modules.isGroupComplete (uid);
      // The initial state depends only on whether the group is complete at the moment the row is
      // built.
      if (isGroupComplete) listActivity.doDownloadedState (view);
      else listActivity.doUnloadedState (view);

      Button btnDownload = view.findViewById (R.id.list_row_download);
      btnDownload.setOnClickListener (v -> listActivity.startDownloading (row, null, null));

      Button btnUnload = view.findViewById (R.id.list_row_unload);
      btnUnload.setOnClickListener (v -> showUnloadDialog (uid, row));

      TextView ui = view.findViewById (R.id.list_row_error_downloading);
      // Tapping the error text opens FinishActivity in a new, cleared task and passes the uid and
      // an error extra.
      ui.setOnClickListener (v ->
      {
        Intent intent = new Intent (this.context, FinishActivity.class);
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK
                         | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra ("uid", uid);
        intent.putExtra ("error", 2);
        this.context.startActivity (intent);
      });
    }

    return view;
  }


  @Override
  public Object
  getItem (int pos)
  {
    // Returns the position itself, not the ExcerptResources item.
    return pos;
  }


  @Override
  public long
  getItemId (int pos)
  {
    return pos;
  }


  //
  // Show the confirmation dialog to remove all data of Group
  //
  private void
  showUnloadDialog (String uid, View row)
  {
    ListActivity activity = (ListActivity)this.context;
    AlertDialog.Builder b = new AlertDialog.Builder (context, R.style.DialogTheme);
    // The message is formatted with the group's version number.
    String fmt = context.getResources ()
                 .getString (R.string.msg_unload_n_mb_confirm,
                             modules.getGroup (uid).getVersion ());
    b.setMessage (fmt);
    b.setPositiveButton (android.R.string.yes, (dialog, which) ->
    {
      // Confirming hands the row to doUnloadingState, which clears the group's files and shows the
      // result; declining does nothing.
      activity.doUnloadingState (row);
    });
    b.setNegativeButton (android.R.string.no, (dialog, which) ->
    {
    });
    b.create ().show ();
  }
}
