/*
 * Shows one module's notes in a list over a season background, with season thumbnails, palette
 * color buttons and font size buttons. onCreate, configuration changes and some payment results
 * run initialize, which builds the views and the padded note list, then after a delay calls
 * selectSeason for the current season. selectSeason cross-fades in the season's background and
 * passes it to updatePalette, whose asynchronous callback recolors the buttons. ExcerptState
 * carries season, scroll position and palette colors between these steps, while the ExcerptConfig
 * singleton holds the saved font size and colors that the button listeners write before rebuilding
 * the notes.
 */
package fun.ralrovex.excerpts;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import app.logging.LogFacade;

public class ExcerptActivity extends BaseActivity {

  /**
   * Created only while null, so a rerun of initialize keeps the season, scroll position and
   * palette colors chosen earlier.
   */
  ExcerptState state;

  private ExcerptResources excerptResources;
  /**
   * Rebuilt by updateNotes; computeScrollPosition reads its size, so the list must exist before
   * any call to that method.
   */
  private ArrayList<ExcerptNote> noteItems;
  private BillingManager payments;

  /**
   * Resets the buttons to the saved colors first, so a null palette or one without a usable swatch
   * leaves them on those defaults. With a swatch, the one colors take its main RGB and the two
   * colors its body-text color.
   */
  private void applyPalette(final Palette palette) {
    LogFacade.debug("updatePaletteButtons()");
    restorePalette();
    if (palette == null) {
      LogFacade.warn("updatePaletteButtons() Null palette");
      return;
    }
    Palette.Swatch swatch = ViewUtils.pickSwatch(palette.getSwatches());
    if (swatch != null) {
      // OR with 0xff000000 forces full opacity, so 0x40336699 becomes 0xff336699.
      state.setFillOne(swatch.getRgb() | 0xff000000);
      state.setStrokeOne(swatch.getRgb() | 0xff000000);
      state.setFillTwo(swatch.getBodyTextColor() | 0xff000000);
      state.setStrokeTwo(swatch.getBodyTextColor() | 0xff000000);
      applyPaletteButtons(true);
    } else {
      LogFacade.warn("updatePaletteButtons() Undefined any swatches,"
              + " use default colors");
    }
  }


  /**
   * Buttons and colors are paired by index as one, two and default; both the fill and the stroke
   * row take their color from the fill values.
   */
  private void applyPaletteButtons(boolean animation) {
    LogFacade.debug("defaultPaletteButtons()");
    int[] fillColors = new int[]{
            state.getFillOne(),
            state.getFillTwo(),
            state.getFillDefault()
    };
    Button[] fills = new Button[]{
            findViewById(R.id.excerpt_palette_fill_one),
            findViewById(R.id.excerpt_palette_fill_two),
            findViewById(R.id.excerpt_palette_fill_default)
    };
    Button[] strokes = new Button[]{
            findViewById(R.id.excerpt_palette_stroke_one),
            findViewById(R.id.excerpt_palette_stroke_two),
            findViewById(R.id.excerpt_palette_stroke_default)
    };
    ExcerptConfig config = ExcerptConfig.getInstance();
    for (int i = 0; i < fillColors.length; i++) {
      // Replaces the alpha byte with config.getPaletteAlpha(). A value of 0x80 with 0xff336699
      // gives 0x80336699. Only the low 8 bits of the alpha survive the shift.
      int storedColor = (config.getPaletteAlpha() << 24) |
              (fillColors[i] & 0x00ffffff);
      LogFacade.debug("updatePaletteButtons() color #%s",
              Integer.toHexString(storedColor));
      GradientDrawable fillDraw = (GradientDrawable) fills[i].getBackground();
      // mutate gives this button its own drawable state, so recoloring it does not carry over to
      // other drawables loaded from the same resource.
      fillDraw.mutate();
      fillDraw.setColor(storedColor);
      GradientDrawable strokeDraw = (GradientDrawable) strokes[i]
              .getBackground();
      strokeDraw.mutate();
      strokeDraw.setStroke(-1, storedColor);
    }
    // restorePalette passes false, so resetting to defaults never reveals the palette rows; only a
    // found swatch shows them, animated.
    if (animation) {
      ViewUtils.showAnimated(this, findViewById(R.id.excerpt_layout_palette_fill), null);
      ViewUtils.showAnimated(this, findViewById(R.id.excerpt_layout_palette_stroke), null);
    }
  }

  /**
   * Position 0 means unset. It is replaced by 4/5 of two rows of columns, and that value is saved.
   * For unpaid users, a position at or past firstVeilItem is pulled back by 5/4 of those rows.
   * With 3 columns, visibleCount is 6, the default is 4 (24/5) and the pull-back is 7 (30/4).
   */
  private int computeScrollPosition() {
    int i = state.getScrollPosition();
    int iLimitFreeList = BillingManager.firstVeilItem(noteItems.size());
    int visibleCount = ExcerptConfig.getInstance().getColumnCount() * 2;
    if (i == 0) {
      i = visibleCount * 4 / 5;
      // Saving the default makes later calls see a non-zero position and reach the unpaid check
      // instead of recomputing the default.
      state.setScrollPosition(i);
    } else if (payments.isUnpaid() && i >= iLimitFreeList) {
      // This pulled-back value is returned but not stored, so the state keeps the position at or
      // past the limit.
      i = iLimitFreeList - visibleCount * 5 / 4;
    }
    return i;
  }

  /**
   * Inflates the layout anew and reattaches every listener on each run; onCreate,
   * onConfigurationChanged and a buy or see_ad payment result all call it.
   */
  void initialize() {
    LogFacade.debug("create()");
    setContentView(R.layout.excerpt_activity);

    Intent intent = getIntent();
    String uid = intent.getStringExtra("uid");
    final TextView titleExcerpt = findViewById(R.id.excerpt_uid);
    titleExcerpt.setText(uid);
    payments = BillingManager.getInstance();
    payments.init(this, uid);

    String seasonNew = intent.getStringExtra("season");
    if (state == null) {
      state = new ExcerptState(this, uid, seasonNew);
    }

    ExcerptConfig config = ExcerptConfig.getInstance();
    // Uses the state's season rather than the intent's, so after a rerun the config follows the
    // season the user last picked.
    config.init(this, uid, state.getSeason());
    config.createCacheDirectory();
    config.prepareCache();
    excerptResources = new ExcerptResources(this, uid);

    final TextView excerptTitle = findViewById(R.id.excerpt_title);
    excerptTitle.setText(excerptResources.getTitle());
    ViewUtils.showAnimated(this, excerptTitle, null);

    Resources res = getResources();
    String[] idsSeason = res.getStringArray(R.array.seasons);
    // Each thumbnail view is found by the name excerpt_image_ plus the season id, and its image by
    // the module uid plus the season.
    for (final String seasonId : idsSeason) {
      final String idName = "excerpt_image_" + seasonId;
      int idImageView = ViewUtils.getIdentifier(this, "id", idName);
      SelectableRoundedImageView imageView =
              findViewById(idImageView);
      int resId = excerptResources.getImageResourceId(seasonId);
      imageView.setOnClickListener(v -> {
        // Tapping the season already shown does nothing, which avoids reloading the same
        // background.
        if (!state.getSeason().equals(seasonId)) {
          selectSeason(seasonId);
        }
      });
      Bitmap bm = BitmapFactory.decodeResource(res, resId);
      Bitmap newBm = ViewUtils.prepareThumbnail(bm);
      imageView.setImageDrawable(new BitmapDrawable(res, newBm));
      ViewUtils.showAnimated(this, imageView, null);
    }
    // An empty season matches no thumbnail, so all of them stay gray until the delayed
    // selectSeason colors the current one.
    updateSeasonFilters("");
    updateNotes();


    //  -= add listeners =-
    View.OnClickListener lessFontSize = view -> {
      float ts = config.loadFontSize() - config.getFontSizeStep();
      LogFacade.debug("R.id.excerpt_box_font_size_addon_less %f", ts);
      // A step that would go below 0.5 is ignored rather than clamped: from 0.6 with a step of 0.2
      // the result 0.4 is rejected and the size stays 0.6.
      if (ts >= 0.5f) {
        config.saveFontSize(ts);
        updateNotes();
      }
    };
    Button addonLess = findViewById(R.id.excerpt_box_font_size_addon_less);
    addonLess.setOnClickListener(lessFontSize);

    View.OnClickListener moreFontSize = view -> {
      float ts = config.loadFontSize() + config.getFontSizeStep();
      LogFacade.debug("R.id.excerpt_box_font_size_addon_more %f", ts);
      // Same rule at the top: the size is saved only while it stays at or below 1.5, and the notes
      // are rebuilt to apply it.
      if (ts <= 1.5f) {
        config.saveFontSize(ts);
        updateNotes();
      }
    };
    Button addonMore = findViewById(R.id.excerpt_box_font_size_addon_more);
    addonMore.setOnClickListener(moreFontSize);

    // Each palette button saves its color as the config's fill or stroke color; restorePalette
    // later reloads these saved values as the defaults.
    View.OnClickListener onClickFillOne = (view) -> {
      config.saveFillColor(state.getFillOne());
      updateNotes();
    };

    Button fillOne = findViewById(R.id.excerpt_palette_fill_one);
    fillOne.setOnClickListener(onClickFillOne);

    View.OnClickListener onClickStrokeOne = (view) -> {
      config.saveStrokeColor(state.getStrokeOne());
      updateNotes();
    };

    Button strokeOne = findViewById(R.id.excerpt_palette_stroke_one);
    strokeOne.setOnClickListener(onClickStrokeOne);

    View.OnClickListener onClickFillTwo = (view) -> {
      config.saveFillColor(state.getFillTwo());
      updateNotes();
    };

    Button fillTwo = findViewById(R.id.excerpt_palette_fill_two);
    fillTwo.setOnClickListener(onClickFillTwo);

    View.OnClickListener onClickStrokeTwo = (view) -> {
      config.saveStrokeColor(state.getStrokeTwo());
      updateNotes();
    };

    Button strokeTwo = findViewById(R.id.excerpt_palette_stroke_two);
    strokeTwo.setOnClickListener(onClickStrokeTwo);

    View.OnClickListener onClickFillDefault = (view) -> {
      config.saveFillColor(state.getFillDefault());
      updateNotes();
    };

    Button fillDefault = findViewById(R.id.excerpt_palette_fill_default);
    fillDefault.setOnClickListener(onClickFillDefault);

    View.OnClickListener onClickStrokeDefault = (view) -> {
      config.saveStrokeColor(state.getStrokeDefault());
      updateNotes();
    };

    Button strokeDefault = findViewById(R.id.excerpt_palette_stroke_default);
    strokeDefault.setOnClickListener(onClickStrokeDefault);

    // selectSeason sizes the background from the list's width and height, which stay zero until
    // the list is laid out; the 900 ms delay runs it later.
    refreshListView(900);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 2 with RESULT_OK is handled; buy and see_ad fall through to a full
    // initialize, no_money only rescrolls, any other value opens FinishActivity.
    if (requestCode == 2 && resultCode == RESULT_OK) {
      String result = data.getStringExtra("payment_selected");
      LogFacade.debug("onActivityResult() has payment result '%s'"
              , result);
      if (result.equals("buy")) {
        LogFacade.debug("onActivityResult() update a list because %s"
                , result);
      } else if (result.equals("see_ad")) {
        LogFacade.debug("onActivityResult() update a list because %s"
                , result);
      } else if (result.equals("no_money")) {
        LogFacade.debug("onActivityResult() no money, do nothing");
        // The recomputed position applies the unpaid pull-back, moving the list back before the
        // first veiled item.
        int position = computeScrollPosition();
        LogFacade.debug("onActivityResult() i %d", position);
        ((ListView) findViewById(R.id.excerpt_list)).setSelection(position);
        return;
      } else {
        FinishActivity.launchWithError(this, state.getUid(),
                new IllegalArgumentException("onActivityResult()" +
                        " Unrecognized a payment request '" + result + "'"));
        return;
      }
      initialize();
    }
  }

  @Override
  protected void onLanguageChanged() {
    // Zeroing the position makes computeScrollPosition recompute and save the default 4/5 of two
    // rows.
    state.setScrollPosition(0);
    int i = computeScrollPosition();
    LogFacade.debug("reset() i %d", i);
    ListView list = findViewById(R.id.excerpt_list);
    list.invalidateViews();
    list.setSelection(i);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The whole screen is rebuilt; the existing state object carries season and scroll position
    // across.
    initialize();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    LogFacade.debug("onCreate()");
    super.onCreate(savedInstanceState);
    initialize();
  }

  private void selectSeason(String season) {
    LogFacade.debug("setSeasonView() season %s", season);
    // State and config take the new season before the list is redrawn and the thumbnails are
    // refiltered.
    state.setSeason(season);
    ExcerptConfig excerptConfig = ExcerptConfig.getInstance();
    excerptConfig.init(this, state.getUid(), season);
    final ListView listView = findViewById(R.id.excerpt_list);
    listView.invalidateViews();
    updateSeasonFilters(season);

    // The current background becomes the first layer so the new bitmap can fade in over it.
    Drawable drawableOld = listView.getBackground();
    int width = listView.getWidth();
    int height = listView.getHeight();
    String uid = state.getUid();
    String fileName = WallpaperBuilder.jpgFileName(uid, season);
    String pf = BackgroundSource.resolveFolder(this) + fileName;
    LogFacade.debug("setSeasonView() pf %s", pf);
    Bitmap bm;
    // Any failure while loading, including errors, sends the user to FinishActivity and stops
    // here; a null bitmap is reported separately below.
    try {
      bm = ViewUtils.loadBitmap(pf, width, height, Bitmap.Config.RGB_565);
    } catch (Throwable t) {
      FinishActivity.launchWithError(this, uid, t);
      return;
    }
    if (bm == null) {
      Resources.NotFoundException e =
              new Resources.NotFoundException("setSeasonView()" +
                      " Can't load a background from the file '" + pf + "'.");
      FinishActivity.launchWithError(this, uid, e);
      return;
    }
    Bitmap bm2;
    try {
      bm2 = ViewUtils.fitBitmap(bm, width, height);
    } catch (Throwable t) {
      FinishActivity.launchWithError(this, uid, t);
      return;
    }
    Drawable drawableNew = new BitmapDrawable(getResources(), bm2);
    Drawable[] layers = new Drawable[]{drawableOld, drawableNew};
    TransitionDrawable newDrawable = new TransitionDrawable(layers);
    listView.setBackground(newDrawable);
    // Cross-fades from the old background to the new one over 380 ms.
    newDrawable.startTransition(380);
    updatePalette(bm2);
    // Recycled only after updatePalette. Its isRecycled check would reject bm2 if fitBitmap
    // returned bm itself.
    bm.recycle();
  }

  /**
   * Rejects a null or recycled bitmap before Palette reads it; generate with a listener returns at
   * once and the callback applies the palette and font button colors later.
   */
  private void updatePalette(final Bitmap bitmap) {
    LogFacade.debug("updatePalette()");
    String uid = state.getUid();
    if (bitmap == null || bitmap.isRecycled()) {
      IllegalArgumentException e =
              new IllegalArgumentException("updatePalette()" +
                      " Bitmap is not valid.");
      FinishActivity.launchWithError(this, uid, e);
      return;
    }

    try {
      Palette.from(bitmap).generate(palette -> {
        applyPalette(palette);
        updateFontSizeButtons();
      });
    } catch (IllegalArgumentException e) {
      FinishActivity.launchWithError(this, uid, e);
    }
  }

  /**
   * Reloads the saved fill and stroke colors into the state as defaults, then repaints the buttons
   * without showing the palette rows.
   */
  private void restorePalette() {
    LogFacade.debug("defaultPaletteButtons()");
    ExcerptConfig config = ExcerptConfig.getInstance();
    final int fill = config.loadFillColor();
    final int stroke = config.loadStrokeColor();
    state.setFillDefault(fill);
    state.setStrokeDefault(stroke);
    applyPaletteButtons(false);
  }

  /**
   * The Handler binds to the calling thread's looper, so the posted work runs on that thread after
   * the delay.
   */
  void refreshListView(int delay) {
    LogFacade.debug("updateListView()");
    //delay
    final Handler handler = new Handler();
    handler.postDelayed(() -> {
      // Reapplies the current season, which loads the background and palette, then scrolls to the
      // computed position.
      selectSeason(state.getSeason());
      int iScroll = computeScrollPosition();
      LogFacade.debug("updateListView() postDelayed() Handler i %d", iScroll);
      ((ListView) findViewById(R.id.excerpt_list)).setSelection(iScroll);
    }, delay);
  }

  private void updateFontSizeButtons() {
    // Fill two holds the swatch's body-text color after a palette is found; without a swatch it
    // keeps its earlier value.
    int color = state.getFillTwo();
    LogFacade.debug("updateBoxFontSizeButtons() color #%s", Integer.toHexString(color));
    ((Button) findViewById(R.id.excerpt_box_font_size_addon_less)).setTextColor(color);
    ((Button) findViewById(R.id.excerpt_box_font_size_addon_more)).setTextColor(color);
  }

  /**
   * Pads the list with null blanks: columns times 3/2 at the start, columns before and after each
   * non-empty note, and columns at the end. With 3 columns and notes a, empty, b this gives 4 + 7
   * + 7 + 3 = 21 items.
   */
  private void updateNotes() {
    ExcerptConfig c = ExcerptConfig.getInstance();
    LogFacade.debug("updateNotes() boxHeight %d", c.getHeaderHeight());
    LogFacade.debug("updateNotes() blankViewHeight %d", c.getSpacingPx());

    int countBlank = c.getColumnCount();


    ListView list = findViewById(R.id.excerpt_list);
    String[] arrayNotes = excerptResources.getNotes();
    noteItems = new ArrayList<>();

    // Blank items (null) pad the list and surround every non-empty note.
    for (int i = 0; i < countBlank * 3 / 2; ++i) {
      noteItems.add(null);
    }
    for (int i = 0; i < arrayNotes.length; ++i) {
      String note = arrayNotes[i];
      // Empty notes are skipped entirely, so they add no blanks either.
      if (note.isEmpty()) continue;
      for (int j = 0; j < countBlank; ++j) {
        noteItems.add(null);
      }

      noteItems.add(new ExcerptNote(note));

      for (int j = 0; j < countBlank; ++j) {
        noteItems.add(null);
      }
    }
    for (int j = 0; j < countBlank; ++j) {
      noteItems.add(null);
    }
    // The adapter shares the billing manager and state, and the new list replaces any previous
    // adapter.
    ExcerptAdapter adapter =
            new ExcerptAdapter(this, payments, state, noteItems);
    list.setAdapter(adapter);

    PreloadScrollListener listener =
            new PreloadScrollListener(this, countBlank, list);
    list.setOnScrollListener(listener);
    // Computed after noteItems is replaced, so firstVeilItem works from the new list size.
    int iScroll = computeScrollPosition();
    LogFacade.debug("updateNotes() i %d", iScroll);
    list.setSelection(iScroll);
  }

  /**
   * Shows the image of the given season in color and desaturates the others.
   */
  private void updateSeasonFilters(String selectedSeason) {
    Resources res = getResources();
    String[] seasons = res.getStringArray(R.array.seasons);
    for (String season : seasons) {
      final String idSeason = "excerpt_image_" + season;

      int idImageView = ViewUtils.getIdentifier(this, "id", idSeason);
      ImageView imageView = findViewById(idImageView);

      // A season matching none of these ids, such as the empty string, leaves every thumbnail
      // grayscale.
      if (season.equals(selectedSeason)) {
        imageView.clearColorFilter();
      } else {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the unselected thumbnails gray.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
      }
    }
  }

}
