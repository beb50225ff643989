/*
 * Renders the preview bitmap for one excerpt row off the UI thread and places it in that row.
 * onPreExecute requests layout. doInBackground parses the text currently shown in the row's note
 * TextView into an ExcerptNote and draws it through WallpaperBuilder with the veil flag.
 * onPostExecute sets the bitmap, animates the row in and lays it out again. Because the text is
 * read from the view, ExcerptAdapter.getView sets it before starting the task.
 */
package fun.ralrovex.excerpts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.LogFacade;

class NoteImageTask extends AsyncTask<Void, Void, Void> {
	final View rootView;
	final Context context;
	final boolean veiled;
	final String moduleUid;
	final String season;
	/**
	 * Written by doInBackground and read by onPostExecute.
	 */
	private Bitmap image;

	NoteImageTask(final View rootView, final Context context,
	              final boolean veil, final String moduleUid, final String season) {
		super();
		this.rootView = rootView;
		this.context = context;
		this.veiled = veil;
		this.moduleUid = moduleUid;
		this.season = season;
	}

	@Override
	protected Void doInBackground(Void... params) {
		LogFacade.debug("UpdateNoteImageTask() doInBackground()");
		String textNote = (String) ((TextView) rootView.findViewById(R.id.excerpt_row_note)).getText();
		ExcerptNote note = new ExcerptNote(textNote);

		image = new WallpaperBuilder(context, note, veiled,
				moduleUid, season, -1).createScreenExcerptImage(false);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ImageView imageView = rootView.findViewById(R.id.excerpt_row_note_image);
		imageView.setImageBitmap(image);

		LogFacade.debug("UpdateNoteImageTask() onPostExecute() createImageForWallpaper()"
		                + " imageView %d x %d", imageView.getWidth(), imageView.getHeight());
		LogFacade.debug("UpdateNoteImageTask() onPostExecute() createImageForWallpaper()"
		                + " imageExcerpt %d x %d", image.getWidth(), image.getHeight());

		ViewUtils.showAnimated(context, rootView, null);
		rootView.requestLayout();
	}

	@Override
	protected void onPreExecute() {
		LogFacade.debug("UpdateNoteImageTask() onPreExecute()");
		// Will be called before doInBackground();
		rootView.requestLayout();
	}
}
