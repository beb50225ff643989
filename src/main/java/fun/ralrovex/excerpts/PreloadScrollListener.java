/*
 * When scrolling settles, stores the first visible row through the activity state's
 * setFirstVisiblePosition. That is the position ExcerptAdapter.getExcerptMarginTop reads from
 * ExcerptState. It then requests views for the rows around it through ViewUtils.getViewByPosition.
 */
package fun.ralrovex.excerpts;

import android.widget.AbsListView;
import android.widget.ListView;

import app.logging.LogFacade;

class PreloadScrollListener implements AbsListView.OnScrollListener {
	final ExcerptActivity activity;
	final int preloadCount;
	final ListView listView;

	PreloadScrollListener(final ExcerptActivity activity, final int preloadCount, final ListView listView) {
		this.activity = activity;
		this.preloadCount = preloadCount;
		this.listView = listView;
	}

	private void preloadAround(final int firstVisibleItem) {
		int currPosition;
		// The window reaches one and a half times preloadCount in each direction, clamped to the
		// list. With preloadCount 4 and first visible row 10, it covers rows 4 to 16 and skips 10
		// itself.
		int leftPosition = firstVisibleItem - preloadCount * 3 / 2;
		if (leftPosition < 0) leftPosition = 0;
		int rightPosition = firstVisibleItem + preloadCount * 3 / 2;
		if (rightPosition >= listView.getCount()) rightPosition = listView.getCount() - 1;

		for (currPosition = leftPosition; currPosition <= rightPosition; currPosition++) {
			if (currPosition != firstVisibleItem)
				ViewUtils.getViewByPosition(currPosition, listView);
		}
	}

	@Override
	public void onScroll(AbsListView from, int visibleItem, int visibleGroup, int totalGroup) {
		// Completely ignored.
	}

	@Override
	public void onScrollStateChanged(AbsListView from, int scrollState) {
		int firstVisiblePosition = from.getFirstVisiblePosition();
		LogFacade.debug("excerpt_list onScrollStateChanged() firstVisiblePosition %d",
				firstVisiblePosition);
		activity.state.setFirstVisiblePosition(firstVisiblePosition);
		preloadAround(firstVisiblePosition);
	}
}
