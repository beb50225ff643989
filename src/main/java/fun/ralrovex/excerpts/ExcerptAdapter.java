package fun.ralrovex.excerpts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.logging.LogFacade;

import fun.ralrovex.excerpts.util.DisplayUtils;

import java.util.ArrayList;

class ExcerptAdapter implements ListAdapter {
	private BillingManager billingManager;
	private ArrayList<ExcerptNote> notes;
	private Context context;
	private ExcerptState state;

	ExcerptAdapter(Context activity, BillingManager billingManager,
	               ExcerptState state, ArrayList<ExcerptNote> notes) {
		context = activity;
		this.billingManager = billingManager;
		this.state = state;
		this.notes = notes;
	}

	static void updateNoteImage(final Context context, final View rootView, final boolean veil,
	                            final String moduleUid, final String season) {

		LogFacade.debug("updateNoteImage() %s %s", moduleUid, season);
		new NoteImageTask(rootView, context, veil, moduleUid, season).execute();
	}

	/**
	 * Добавить в строку выдержки обработчик нажатия - переход к оплате.
	 *
	 * @param excerptRow строка списка, {@link View}
	 * @param rowIndex   номер строки от нуля
	 */
	private void attachPaymentListener(View excerptRow, final int rowIndex) {
		// The context must be an Activity, as the cast below requires.
		Activity activity = (Activity) context;
		final String moduleUid = state.getUid();
		View.OnClickListener listener = view -> {
			LogFacade.debug("click: open a dialog for payment");
			Intent payment = new Intent(activity, PaymentActivity.class);
			payment.putExtra("uid", moduleUid);
			// Request code 2 marks the result coming back from PaymentActivity with the
			// "payment_selected" extra.
			activity.startActivityForResult(payment, 2);
		};
		excerptRow.setOnClickListener(listener);
	}

	/**
	 * Добавить в строку выдержки обработчик нажатия - публикацию.
	 * Передаёт текст выдержки и её отступ сверху в {@link PublishActivity}.
	 *
	 * @param excerptRow строка списка, {@link View}
	 * @param rowIndex   номер строки от нуля
	 */
	private void attachPublishListener(View excerptRow, final int rowIndex) {
		final Activity activity = (Activity) context;
		final String moduleUid = state.getUid();
		final String season = state.getSeason();

		View.OnClickListener listener = view -> {
			LogFacade.debug("click: set to wallpaper with excerpt");

			// The margin is computed at click time, so it uses the first visible position recorded
			// at that moment.
			int realTopMargin = getExcerptMarginTop(rowIndex);
			ExcerptNote note = notes.get(rowIndex);
			Intent publishIntent = new Intent(activity, PublishActivity.class);
			publishIntent.putExtra("uid", moduleUid);
			publishIntent.putExtra("season", season);
			publishIntent.putExtra("excerpt", note.getRawText());
			publishIntent.putExtra("excerpt_margin_top", realTopMargin);
			activity.startActivity(publishIntent);
		};
		excerptRow.setOnClickListener(listener);
	}

	/**
	 * Вычислить количество страниц списка.
	 *
	 * @return количество страниц
	 */
	public int getPageCount() {
		// One page holds two items per column. Example: 15 columns give 30 items, and 95 notes
		// give 95 / 30 - 1 = 2.
		int countItems =
				ExcerptConfig.getInstance().getColumnCount() * 2;
		return getCount() / countItems - 1;
	}

	/**
	 * Получить отступ сверху для элемента списка с заданным номером.
	 *
	 * @param i номер элемента списка
	 * @return отступ от верха экрана или -1 в случае ошибки
	 */
	public int getExcerptMarginTop(final int i) {
		int activeTopY;

		// A null entry is a blank row. An index outside the list throws here before any check.
		ExcerptNote item = notes.get(i);
		String uid = state.getUid();

		if (item == null) {
			FinishActivity.launchWithError(context, uid,
					new IllegalArgumentException("Found an empty item by i #" + i));
			return -1;
		}
		final int firstVisible = state.getFirstVisiblePosition();

		// Precondition: the row must not be above the first visible row, or the error screen is
		// launched and -1 returned.
		if (firstVisible > i) {
			FinishActivity.launchWithError(context, uid,
					new IllegalArgumentException(
							"First visible " + firstVisible + " should be before i #" + i));
			return -1;
		}
		final ExcerptConfig config = ExcerptConfig.getInstance();
		final int previewSpaceY = config.getIconMarginPx();
		final int spacingY = config.getSpacingPx();

		int dirtMarginTop = 0;
		// One spacing is added per row strictly between the first visible row and this one.
		// Example: first visible 3 and row 7 add rows 4 to 6, giving 3 * 42 = 126 px.
		for (int j = firstVisible + 1; j < i; j++) {
			LogFacade.debug("getExcerptMarginTop() item for j #%d", j);
			getItem(j);
			dirtMarginTop += spacingY;
		}
		activeTopY = dirtMarginTop;
		LogFacade.debug("getExcerptMarginTop() dirt marginTop for i #%d is %d px",
				i, dirtMarginTop);

		// Example: height 2000, header 760 and icon margin 42 give an upper limit of 1198 px.
		final int overflowLength = DisplayUtils.getScreenHeight(context) - config.getHeaderHeight()
		                           - previewSpaceY;
		// Выдержка не выходит за нижнюю границу и не поднимается выше минимального отступа.
		if (activeTopY > overflowLength)
			activeTopY = overflowLength;
		if (activeTopY < previewSpaceY) activeTopY = previewSpaceY;

		LogFacade.debug("getExcerptMarginTop() marginTop for i #%d is %d px and fits on screen",
				i, activeTopY);
		return activeTopY;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, and the type count equals the list size, so a
		// recycled view always belongs to the same position.
		return position;
	}

	/**
	 * Получить view для строки списка.
	 * Пустой элемент списка становится пустой строкой высотой в отступ. Для выдержки назначается
	 * обработчик публикации или оплаты, и строка обновляется, если сменился сезон.
	 *
	 * @param rowIndex  позиция строки
	 * @param view      переиспользуемая строка или {@code null}
	 * @param viewGroup родитель
	 * @return настроенная строка {@link View}
	 */
	@Override
	public View getView(int rowIndex, View view, ViewGroup viewGroup) {
		ExcerptNote note = notes.get(rowIndex);
		// A recycled blank row is returned as is.
		if (view != null && note == null) return view;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.excerpt_row, null);
		Activity activity = (Activity) context;
		final String moduleUid = state.getUid();
		String season = state.getSeason();

		final ExcerptConfig config = ExcerptConfig.getInstance();
		boolean isEnd = (note == null);
		// Blank rows only get an image height equal to one spacing, with no text and no click
		// handler.
		if (isEnd) {
			ImageView accessoryView = view.findViewById(R.id.excerpt_row_note_image);
			int rowHeight = config.getSpacingPx();
			accessoryView.requestLayout();
			accessoryView.getLayoutParams().height = rowHeight;
		} else {
			TextView seasonView = view.findViewById(R.id.excerpt_row_season);
			String oldSeason = (String) seasonView.getText();
			// The season view records the season the row was last built for. The row is rebuilt
			// only when the current season differs.
			boolean needUpdate = !season.equals(oldSeason);

			LogFacade.debug("getView() needUpdate %b", needUpdate);
			if (needUpdate) {
				boolean veil = billingManager.needVeil(rowIndex, getCount());
				LogFacade.debug("getView() veil %b", veil);
				int countNotBlankItem = getPageCount();

				LogFacade.debug("getView() countNotBlankItem %d", countNotBlankItem);
				// Publishing is offered only when the page count is above 4 and the row is not
				// veiled; otherwise the click leads to payment.
				if (ExcerptConfig.isMultiColumn(countNotBlankItem) && !veil) {
					attachPublishListener(view, rowIndex);
				} else {
					attachPaymentListener(view, rowIndex);
				}

				TextView textView = view.findViewById(R.id.excerpt_row_note);
				textView.setText(note.getRawText());
				seasonView.setText(season);
				season = state.getSeason();
				// The image is built asynchronously and the row is shown when it is ready.
				updateNoteImage(context, view, veil, moduleUid, season);
			}
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, notes.size());
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return notes.isEmpty();
	}

	/**
	 * Строка доступна, если её элемент в списке не пуст.
	 *
	 * @param i номер строки списка
	 * @return {@code true}, если строка доступна
	 */
	@Override
	public boolean isEnabled(final int i) {
		// Blank rows, stored as null entries, cannot be clicked.
		return notes.get(i) != null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
	}
}
