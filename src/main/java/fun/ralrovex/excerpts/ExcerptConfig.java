/*
 * Keeps one shared set of excerpt display settings for the current module and season. init must
 * run first: it stores the context and the default SharedPreferences, loads fill and stroke
 * colors, font size, language and the viewed-ads count, then calls prepareCache. Style values come
 * from string resources named base_uid_season. User choices are written back to preferences keyed
 * by module uid, and also by season for colors. Layout sizes are recomputed on every call from the
 * screen of the context passed to the latest init.
 */
package fun.ralrovex.excerpts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import app.logging.LogFacade;

import fun.ralrovex.excerpts.util.DisplayUtils;

import java.io.File;
import java.io.IOException;

class ExcerptConfig {
	/**
	 * The single instance returned by getInstance; every screen calls init on it, so its fields
	 * hold whatever the latest init loaded.
	 */
	private final static ExcerptConfig instance = new ExcerptConfig();
	/**
	 * Static and shared by all inits; it stays null until createCacheDirectory resolves a path,
	 * and remains null if that fails with an IOException.
	 */
	private static String cacheDirectory;
	/**
	 * Integer.MAX_VALUE >> 6 is 33554431; the load methods treat a stored value equal to it as no
	 * saved color.
	 */
	private int fillColor = Integer.MAX_VALUE >> 6, strokeColor = Integer.MAX_VALUE >> 6;
	/**
	 * Float.MAX_VALUE marks an unset font size; loadFontSize replaces it with 1.0.
	 */
	private float fontSize = Float.MAX_VALUE;
	private String language;
	private Context context;
	private SharedPreferences prefs;
	private String moduleUid;
	private String season;
	private int viewedAdsCount;

	private ExcerptConfig() {
	}

	static int getJpegQuality() {
		return 83;
	}

	private String fontSizeKey() {
		return "excerpt_box_font_size_k_" + moduleUid;
	}

	private String fillColorKey() {
		return "excerpt_text_fill_color_current_" + moduleUid + "_" + season;
	}

	private String strokeColorKey() {
		return "excerpt_text_stroke_color_current_" + moduleUid + "_" + season;
	}

	/**
	 * Получить строку ресурса по базовому имени.
	 * Имя ресурса должно иметь формат {@code базовоеИмя_UID_ИмяСезона}.
	 * Если для сезона строки нет, берётся первая найденная строка для другого сезона.
	 *
	 * @param fieldName базовое имя, {@link String}
	 * @param season    имя сезона, {@link String}
	 * @return строка или {@code null}, если ресурс не найден
	 */
	private String getLocalizedString(final String fieldName, final String season) {
		// For base name cfgExcerptTextFont, uid abc and season winter, the name looked up is
		// cfgExcerptTextFont_abc_winter. With a null season, as PaymentActivity passes, the name
		// ends in _null.
		String nameById = fieldName + "_" + moduleUid + "_" + season;
		Resources resources = context.getResources();
		int strId = getStringResourceId(nameById);
		if (strId != 0) {
			return resources.getString(strId);
		}
		// The fallback walks the seasons array in resource order and returns the first match, so
		// the result depends on that order.
		for (String currSeason : resources.getStringArray(R.array.seasons)) {
			strId = getStringResourceId(fieldName + "_" + moduleUid + "_" + currSeason);
			if (strId != 0)
				return resources.getString(strId);
		}
		LogFacade.info("getString() Not found field by name '%s'. Verify configure_%s.xml.", fieldName, moduleUid);
		return null;
	}

	static boolean isMultiColumn(final int countNotBlankItem) {
		// Called with ExcerptAdapter.getPageCount; a count of five or more counts as multi-column.
		return countNotBlankItem > 4;
	}

	private int getStringResourceId(final String name) {
		return ViewUtils.getIdentifier(context, "string", name);
	}

	private int getColorSetting(final String key) {
		// getStringSetting returns null when no resource matches, so this and the other parse
		// helpers need the resource to exist.
		return Color.parseColor(getStringSetting(key));
	}

	private void saveViewedAdsCount(final int viewedAdsCount) {
		this.viewedAdsCount = viewedAdsCount;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("viewed_ads_count", this.viewedAdsCount);
		editor.apply();
	}

	private float getFloatSetting(final String key) {
		return Float.parseFloat(getStringSetting(key));
	}

	private int getIntSetting(final String key) {
		return Integer.parseInt(getStringSetting(key));
	}

	private String getStringSetting(final String fieldName) {
		return getLocalizedString(fieldName, season);
	}

	static ExcerptConfig getInstance() {
		return instance;
	}

	public int loadViewedAdsCount() {
		// Reads the count with default 0 and writes it straight back, so the key exists in
		// preferences after the first init.
		viewedAdsCount = prefs.getInt("viewed_ads_count", 0);
		saveViewedAdsCount(viewedAdsCount);
		return viewedAdsCount;
	}

	public void incrementViewedAdsCount() {
		// Reloads from preferences before adding one, so the stored value is the base rather than
		// the cached field: 3 stored becomes 4.
		saveViewedAdsCount(loadViewedAdsCount() + 1);
	}

	/**
	 * Преобразовать имя модуля в SKU ID товара.
	 * SKU ID соответствует шаблону 'market_sku_id_ИмяМодуля'.
	 * Если SKU ID не найден, то вернёт {@code null}.
	 *
	 * @param uidOfModule имя модуля, {@link String}
	 * @return SKU ID, {@link String}
	 */
	String getSkuId(final String uidOfModule) {
		String varName = "market_sku_id_" + uidOfModule;
		final String skuId;
		final int id;
		try {
			// A missing market_sku_id_<uid> string is reported through
			// FinishActivity.launchWithError and the method returns null, so callers must handle
			// null.
			id = ViewUtils.requireResourceId(context, "string", varName);
		} catch (Resources.NotFoundException e) {
			LogFacade.info("getSKUIDForModule() Resource with name %s not found.", varName);
			FinishActivity.launchWithError(context, uidOfModule, e);
			return null;
		}
		skuId = context.getResources().getString(id);
		LogFacade.debug("getSKUIDForModule() SKU ID '%s'", skuId);
		return skuId;
	}

	void prepareCache() {
		// Does nothing until a cache path is known. Once one is set, each init empties that
		// directory, and createCacheDirectory keeps the existing path.
		if (cacheDirectory == null) return;
		ViewUtils.cleanDirectory(cacheDirectory);
		createCacheDirectory();
	}

	void saveFontSize(final float fontSize) {
		this.fontSize = fontSize;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(fontSizeKey(), this.fontSize);
		editor.apply();
	}

	/**
	 * Order matters: context and prefs are set before any loader runs, and uid and season are set
	 * before the colors, because their preference keys and resource names embed both.
	 */
	void init(final Context context, final String uid, final String season) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

		moduleUid = uid;
		this.season = season;
		fillColor = loadFillColor();
		strokeColor = loadStrokeColor();
		fontSize = loadFontSize();
		language = loadLanguage();
		viewedAdsCount = loadViewedAdsCount();

		prepareCache();
	}

	void createCacheDirectory() {
		if (cacheDirectory == null)
			try {
				cacheDirectory = ViewUtils.getStorageDirectory("").toString() + File.separator;
			} catch (IOException e) {
				cacheDirectory = null;
			}
	}

	void saveFillColor(final int fillColor) {
		this.fillColor = fillColor;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(fillColorKey(), this.fillColor);
		editor.apply();
	}

	void saveLanguage(final String language) {
		this.language = (language == null) ? "" : language;
		// Only a two-character code is kept in the field; anything else, including null, becomes
		// empty.
		if (this.language.length() != 2) this.language = "";
		SharedPreferences.Editor editor = BaseActivity.preferences.edit();
		editor.putString("language_selected", language);
		editor.apply();
	}

	int getPaletteAlpha() {
		return 170;
	}

	void saveStrokeColor(final int strokeColor) {
		this.strokeColor = strokeColor;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(strokeColorKey(), this.strokeColor);
		editor.apply();
	}

	String getCacheDirectory() {
		return cacheDirectory;
	}

	int getColumnCount() {
		// Takes the height left under the header, halves it, divides by the spacing and adds one.
		// For example, a 2000 px screen has a 760 px header, leaving 1240, half of which is 620;
		// with 42 px spacing at density 3 that gives 14 + 1 = 15.
		int heightOfGrid = DisplayUtils.getScreenHeight(context);
		heightOfGrid -= getHeaderHeight();
		heightOfGrid /= 2;

		return heightOfGrid / getSpacingPx() + 1;
	}

	int getSpacingPx() {
		return (int) DisplayUtils.dpToPx(14f, context);
	}

	int getIconMarginPx() {
		return (int) DisplayUtils.dpToPx(14f, context);
	}

	float loadFontSize() {
		// An absent key returns the sentinel, which is replaced by 1.0; the value is then saved so
		// the key is always written.
		fontSize = prefs.getFloat(fontSizeKey(), Float.MAX_VALUE);
		if (fontSize == Float.MAX_VALUE) {
			fontSize = 1.0f;
		}
		saveFontSize(fontSize);
		return fontSize;
	}

	float getFontSizeStep() {
		return 0.12f;
	}

	int getHeaderHeight() {
		// Multiplying before dividing keeps integer precision: a 2000 px screen gives 2000 * 38 /
		// 100 = 760.
		return DisplayUtils.getScreenHeight(context) * 38 / 100;
	}

	int getRowHeight() {
		// Integer math on the width: 1080 px gives 1080 * 17 / 24 = 765.
		return DisplayUtils.getScreenWidth(context) * 17 / 24;
	}

	float getAllowedInfelicityHeight() {
		return getFloatSetting("cfgExcerptTextAllowedInfelicityHeight");
	}

	int loadFillColor() {
		// The key includes the season, so each season keeps its own color. Without a saved one,
		// the resource value is parsed and then stored.
		fillColor = prefs.getInt(fillColorKey(), Integer.MAX_VALUE >> 6);
		if (fillColor == Integer.MAX_VALUE >> 6) {
			// Цвет заливки не сохранён, установлен по умолчанию в XML.
			fillColor = getColorSetting("cfgExcerptTextFillColor");
		}
		saveFillColor(fillColor);
		return fillColor;
	}

	String getFontName() {
		return getStringSetting("cfgExcerptTextFont");
	}

	int getMaxFontSize() {
		return getIntSetting("cfgExcerptTextMaxFontSize");
	}

	int getMinFontSize() {
		return getIntSetting("cfgExcerptTextMinFontSize");
	}

	int getShadowColor() {
		return getColorSetting("cfgExcerptTextShadowColor");
	}

	float getShadowRadius() {
		return getFloatSetting("cfgExcerptTextShadowRadius");
	}

	float getShadowX() {
		return getFloatSetting("cfgExcerptTextShadowX");
	}

	float getShadowY() {
		return getFloatSetting("cfgExcerptTextShadowY");
	}

	float getLineSpacingAdd() {
		return getFloatSetting("cfgExcerptTextSpacingAdd");
	}

	float getLineSpacingMult() {
		return getFloatSetting("cfgExcerptTextSpacingMult");
	}

	int loadStrokeColor() {
		strokeColor = prefs.getInt(strokeColorKey(), Integer.MAX_VALUE >> 6);
		if (strokeColor == Integer.MAX_VALUE >> 6) {
			// Цвет обводки не сохранён, установлен по умолчанию в XML.
			strokeColor = getColorSetting("cfgExcerptTextStrokeColor");
		}
		saveStrokeColor(strokeColor);
		return strokeColor;
	}

	float getStrokeWidth() {
		return getFloatSetting("cfgExcerptTextStrokeWidth");
	}

	String loadLanguage() {
		// The field survives across inits because the instance is shared, so once it holds a
		// two-letter code preferences are not read again. Reads go through
		// BaseActivity.preferences, not prefs.
		if (language == null || language.length() != 2) {
			language = BaseActivity.preferences.getString("language_selected", "");
			if (language == null || language.length() != 2) language = "";
			saveLanguage(language);
		}
		return language;
	}
}
