/*
 * Renders wallpaper images for one excerpt and theme variant: a background scaled and cropped to
 * the screen, the excerpt text as a stroked bitmap with optional season and detail lines, the two
 * composited, or a circular badge built from both. Each create method first tries a disk cache
 * under cacheDir, using a key built from the theme, variant, screen rotation, language and the
 * config values that affect the pixels. On a miss it renders and saves the result, as PNG for text
 * and badge and as JPEG for background and wallpaper. createCircleBadge calls
 * createImageForBackground and createImageForExcerpt itself. setWallpaperToScreen hands a finished
 * bitmap to WallpaperManager. context must be an Activity, because rotation lookups cast it.
 */
package fun.ralrovex.excerpts;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import app.logging.LogFacade;

import fun.ralrovex.excerpts.util.DisplayUtils;

/** Wallpaper builder. */
class WallpaperBuilder {

    private Context context;
    /**
     * Cache folder from config; when null, results are still rendered but never saved.
     */
    private String cacheDir;
    private ExcerptNote excerptData;
    /**
     * Pixel offset of the excerpt from the top of the wallpaper; -1 means place it two fifths down
     * the free space.
     */
    private int topMargin;
    private boolean useEmoji;

    // Theme
    private String themeName;
    private String variant;

    /**
     * Per-kind key prefixes, so that excerpt, background, wallpaper and badge entries never share
     * a cache name.
     */
    private static String excerptPrefix = "excerpt";
    private static String backgroundPrefix = "background";
    private static String wallpaperPrefix = "wallpaper";
    private static String badgePrefix = "circle-badge";

    WallpaperBuilder(
            Context context,
            ExcerptNote excerptData,
            boolean useEmoji,
            String themeName,
            String variant,
            int topMargin) {

        this.context = context;
        this.excerptData = excerptData;
        this.useEmoji = useEmoji;
        this.themeName = themeName;
        this.variant = variant;
        this.topMargin = topMargin;

        cacheDir = ExcerptConfig.getInstance().getCacheDirectory();
        LogFacade.debug("Wallpaper() cacheDir %s", cacheDir);
    }

    /**
     * Draws the layout twice on a transparent bitmap, first as a stroke in strokeColor and then
     * filled in color on top, so the outline shows only outside the glyphs. The bitmap is the text
     * size plus padding on both sides. The translate works out to padH/2 and padV/2: text 100 wide
     * with padH 10 gives a 120 wide bitmap and a 5 px shift. textPaint is left in FILL style with
     * stroke width 0.
     */
    private static Bitmap drawTextBitmap(
            StaticLayout staticLayout,
            float padH,
            float padV,
            TextPaint textPaint,
            float strokeWidthPixel,
            int strokeColor,
            int color) {

        int textW = staticLayout.getWidth();
        int textH = staticLayout.getHeight();

        Bitmap bmp = Bitmap.createBitmap(
                (int) (textW + 2 * padH),
                (int) (textH + 2 * padV),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bmp);

        canvas.translate(
                (int) ((bmp.getWidth() - textW - padH) / 2f),
                (int) ((bmp.getHeight() - textH - padV) / 2f)
        );

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(strokeColor);
        textPaint.setStrokeWidth(strokeWidthPixel);
        staticLayout.draw(canvas);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        textPaint.setStrokeWidth(0f);
        staticLayout.draw(canvas);

        return bmp;
    }

    /**
     * Badge key: the background key and the full excerpt key combined, then hashed, so a change to
     * either one gives a new badge.
     */
    private String badgeCacheName(int widthText, int heightText) {
        final String badgeKey = backgroundCacheKey() + excerptCacheKey(widthText, heightText);
        return badgePrefix + "-" + appendHash(badgeKey);
    }

    /**
     * Prefixes every hashed key with language, theme and variant, so switching any of these never
     * reuses an image. The string's hash is added only when the string is non-empty.
     */
    private String appendHash(String string) {
        final ExcerptConfig config = ExcerptConfig.getInstance();

        String hash;
        hash = config.loadLanguage()
                + "-" + themeName
                + "-" + variant;

        if (!string.isEmpty()) {
            hash += "-" + Math.abs(string.hashCode());
        }
        return hash;
    }

    /**
     * Name of the preset background file, e.g. theme "sea", variant "2" gives "sea_2.jpg".
     */
    static String jpgFileName(String themeName, String variant) {
        return themeName + "_" + variant + ".jpg";
    }

    /**
     * Collects every input that changes the text image's pixels. The font scale is stored in
     * tenths and truncated, so scales 1.25 and 1.29 both give 12 and share one cache entry.
     */
    private String excerptCacheKey(int widthText, int heightText) {
        int rotation = ViewUtils.getRotationAngle((Activity) context);

        final ExcerptConfig config = ExcerptConfig.getInstance();
        final int minFontSize = config.getMinFontSize();
        final int maxFontSize = config.getMaxFontSize();
        final int strokeColor = config.loadStrokeColor();
        final int color = config.loadFillColor();
        final float realTimeK = config.loadFontSize();

        String s = rotation +
                "-" + widthText +
                "-" + heightText +
                "-" + minFontSize +
                "-" + maxFontSize +
                "-" + Math.abs(strokeColor) +
                "-" + Math.abs(color) +
                "-" + (int) (realTimeK * 10) +
                "-" + excerptData.getHash();

        LogFacade.debug("getCacheKeyForExcerpt() s %s", s);
        return excerptPrefix + "-" + appendHash(s);
    }

    /**
     * The excerpt part is keyed by the excerpt bitmap's size passed in as the box, not by the box
     * used to render it.
     */
    private String wallpaperCacheKey(int w, int h) {
        String s = backgroundCacheKey() + excerptCacheKey(w, h);
        return wallpaperPrefix + "-" + appendHash(s);
    }

    /**
     * Not passed through appendHash, so it has no language part, e.g. "background-sea-2-90" for
     * rotation 90.
     */
    private String backgroundCacheKey() {
        int rotation = ViewUtils.getRotationAngle((Activity) context);

        String s = themeName + "-" + variant + "-" + rotation;
        s = backgroundPrefix + "-" + s;
        return s;
    }

    /**
     * Builds a round badge: the background is cropped to a centered square, the excerpt is drawn
     * in its center, and the result is cut to a circle. The text box is the square inscribed in a
     * circle as wide as the short screen side, scaled to 97%. For a 1080x1920 screen:
     * 1080*sqrt(2)/2 = 763, and 763*97/100 = 740 px.
     */
    Bitmap createCircleBadge() {

        final int wScreen = DisplayUtils.getScreenWidth(context);
        final int hScreen = DisplayUtils.getScreenHeight(context);
        LogFacade.debug("createCircleBadge() screen size %d x %d", wScreen, hScreen);

        final int roundedSizeScreen = wScreen > hScreen ? wScreen : hScreen;
        final int safeSize = wScreen >= hScreen ? hScreen : wScreen;
        final int diagSafeScreen = (int) ((safeSize * Math.sqrt(2)) / 2d);

        final int sc = 97; // Scale
        final int sizeBadge = diagSafeScreen * sc / 100;
        final String cacheKey = badgeCacheName(sizeBadge, sizeBadge);

        Bitmap bm;
        // Cached images are loaded bounded by the longer screen side on both axes.
        bm = ViewUtils.loadCachedBitmap(cacheDir, cacheKey, roundedSizeScreen, roundedSizeScreen);

        if (bm != null) {
            LogFacade.debug("createCircleBadge() Found in cache.");
            return bm;
        }

        LogFacade.debug("createCircleBadge() Not found in cache.");

        Bitmap bg = createImageForBackground(false);
        int w = bg.getWidth();
        int h = bg.getHeight();
        // Keeps the largest centered square of the background, e.g. 1080x1920 becomes 1080x1080 at
        // y=420.
        int s = Math.min(w, h);
        int x = (w - s) / 2;
        int y = (h - s) / 2;
        Bitmap nbg = Bitmap.createBitmap(bg, x, y, s, s);
        if (bg != null) {
            bg.recycle();
        }

        Bitmap ex = createImageForExcerpt(sizeBadge, sizeBadge, false);

        x = (nbg.getWidth() - ex.getWidth()) / 2;
        y = (nbg.getHeight() - ex.getHeight()) / 2;
        ViewUtils.drawOver(nbg, ex, x, y);
        if (ex != null) {
            ex.recycle();
        }

        // Pixel padding passed to cropCircle around the circular cut.
        final int px = 38; // Padding
        Bitmap restrictedBadge = ViewUtils.cropCircle(nbg, px);

        if (cacheDir != null && restrictedBadge != null) {
            LogFacade.debug("createCircleBadge() Save to cache.");
            int maxQuality = 100;
            ViewUtils.saveToCache(cacheDir, cacheKey, restrictedBadge, Bitmap.CompressFormat.PNG, maxQuality);
        }

        return restrictedBadge;
    }

    /**
     * Renders the excerpt text fitted to a wndWidth x wndHeight box. Returns null when there is no
     * excerpt. On a cache miss it fits a font size, applies the user scale and the screen density,
     * draws the main text, and optionally stacks the season and detail lines below it. It rotates
     * the result to the screen only when asked, then saves it as PNG so transparency is kept.
     */
    Bitmap createImageForExcerpt(
            int wndWidth,
            int wndHeight,
            boolean useScreenOrientation) {

        LogFacade.debug("createImageForExcerpt()");

        if (excerptData == null) {
            return null;

        }

        final int wScreen = DisplayUtils.getScreenWidth(context);
        final int hScreen = DisplayUtils.getScreenHeight(context);
        LogFacade.debug("createImageForExcerpt() screen size %d x %d", wScreen, hScreen);

        final int sizeScreen = wScreen > hScreen ? wScreen : hScreen;
        final String cacheKey = excerptCacheKey(wndWidth, wndHeight);

        Bitmap bm;
        bm = ViewUtils.loadCachedBitmap(cacheDir, cacheKey, sizeScreen, sizeScreen);

        if (bm != null) {
            LogFacade.debug("createImageForExcerpt() Found in cache.");
            return bm;
        }

        LogFacade.debug("createImageForExcerpt() Not found in cache.");

        final ExcerptConfig config = ExcerptConfig.getInstance();
        LogFacade.debug(
                "createImageForExcerpt() boxWidth x boxHeight %d x %d", wndWidth, wndHeight);

        final int minFontSize = config.getMinFontSize();
        final int maxFontSize = config.getMaxFontSize();
        final int strokeColor = config.loadStrokeColor();
        final int color = config.loadFillColor();
        final float realTimeK = config.loadFontSize();

        final String fontName = config.getFontName();
        final float strokeDpWidth = DisplayUtils.dpToPx(config.getStrokeWidth(), context);
        final float infelicity = config.getAllowedInfelicityHeight();
        final float spacingMult = config.getLineSpacingMult();
        final float spacingAdd = config.getLineSpacingAdd();
        final int shadowColor = config.getShadowColor();
        final float shadowRadius = config.getShadowRadius();
        final float shadowDx = config.getShadowX();
        final float shadowDy = config.getShadowY();

        TextPaint tPaint = ViewUtils.createTextPaint(
                context,
                fontName,
                strokeColor,
                shadowColor,
                shadowRadius,
                shadowDx,
                shadowDy);

        // The fitted size is later multiplied by the user scale and by density, so it is treated
        // as a density-independent value.
        float textSize = ViewUtils.fitTextSize(
                context,
                excerptData.getText(),
                tPaint,
                wndWidth,
                wndHeight,
                minFontSize,
                maxFontSize,
                infelicity,
                spacingMult,
                spacingAdd,
                false);

        textSize *= realTimeK;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Padding is always 0, so the text bitmaps are exactly the size of the layouts.
        float px = 0 * metrics.density;

        float padH = px;
        float padV = px;

        textSize *= metrics.density;
        tPaint.setTextSize((int) textSize);

        // Text

        String mainText = excerptData.getText();
        String[] emoji = {"🌼", "🌻", "🍁", "❄️"}; // Весна лето осень зима

        if (useEmoji) {
            mainText = ViewUtils.insertEmoji(mainText, emoji, 1);
        }

        // The layout width is always wndWidth, so the bitmap width equals the box width. Height
        // follows the wrapped line count.
        StaticLayout staticLayout = new StaticLayout(
                mainText,
                tPaint,
                wndWidth,
                Layout.Alignment.ALIGN_CENTER,
                spacingMult,
                spacingAdd,
                false);

        Bitmap textBm = drawTextBitmap(
                staticLayout,
                padH,
                padV,
                tPaint,
                strokeDpWidth,
                strokeColor,
                color);

        bm = textBm;
        if (excerptData.hasSeason()) {

            // Secondary text is two thirds of the main pixel size, floored at minFontSize: 48
            // gives 32, but with a minimum of 36 it becomes 36.
            int smallTextSize = (int) textSize * 2 / 3;

            if (smallTextSize < minFontSize) {
                smallTextSize = minFontSize;
            }

            tPaint.setTextSize(smallTextSize);

            String text = excerptData.getSeason();
            // The detail line is added under the season only when it is non-empty.
            if (!excerptData.getDetail().isEmpty()) {
                text += "\n" + excerptData.getDetail();
            }

            if (useEmoji) {
                text = ViewUtils.insertEmoji(text, emoji, 1);
            }

            staticLayout = new StaticLayout(
                    text,
                    tPaint,
                    wndWidth,
                    Layout.Alignment.ALIGN_CENTER,
                    spacingMult,
                    spacingAdd,
                    false);

            padH = px;
            padV = px;

            Bitmap smallTextBm = drawTextBitmap(
                    staticLayout,
                    padH,
                    padV,
                    tPaint,
                    strokeDpWidth,
                    strokeColor,
                    color);

            // Vertical gap of half the small text size between the two blocks.
            int gap = smallTextSize / 2;

            // Width comes from the main text only. Both layouts are wndWidth wide with equal
            // padding, so the small block's left offset below works out to 0.
            Bitmap merged = Bitmap.createBitmap(
                    textBm.getWidth(),
                    textBm.getHeight() + gap + smallTextBm.getHeight(),
                    Bitmap.Config.ARGB_8888);

            int left = 0;
            int top = 0;
            ViewUtils.drawOver(merged, textBm, left, top);

            left = merged.getWidth() - smallTextBm.getWidth();
            // The small block is aligned to the bottom of the merged bitmap, which places it right
            // after the gap.
            top = merged.getHeight() - smallTextBm.getHeight();
            ViewUtils.drawOver(merged, smallTextBm, left, top);

            bm = merged;

            smallTextBm.recycle();
        }

        // Rotation
        if (useScreenOrientation) {
            int rotation = ViewUtils.getRotationAngle((Activity) context);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
        }

        LogFacade.debug("createImageForExcerpt() bm width x height %d x %d",
                bm.getWidth(), bm.getHeight());

        if (cacheDir != null && bm != null) {
            LogFacade.debug("createImageForExcerpt() Save to cache.");
            int maxQuality = 100;
            ViewUtils.saveToCache(cacheDir, cacheKey, bm, Bitmap.CompressFormat.PNG, maxQuality);
        }
        return bm;
    }

    /**
     * Draws the excerpt onto imageBg, centered horizontally. It is placed vertically at topMargin,
     * or at two fifths of the free height when topMargin is -1: a 1920 high background with a 600
     * high excerpt gives (1320)*2/5 = 528. The returned bitmap is imageBg itself unless rotation
     * creates a new one. It is cached as JPEG.
     */
    Bitmap createImageForWallpaper(
            Bitmap imageBg,
            Bitmap imageExcerpt,
            boolean useScreenOrientation) {

        LogFacade.debug("createImageForWallpaper()");
        LogFacade.debug(
                "createImageForWallpaper() imageBg %d x %d", imageBg.getWidth(), imageBg.getHeight());

        // Check cached result
        final int wScreen = DisplayUtils.getScreenWidth(context);
        final int hScreen = DisplayUtils.getScreenHeight(context);
        LogFacade.debug("createImageForWallpaper() screen size %d x %d", wScreen, hScreen);

        final int roundedSizeScreen = wScreen > hScreen ? wScreen : hScreen;
        final String cacheKey = wallpaperCacheKey(imageExcerpt.getWidth(), imageExcerpt.getHeight());

        Bitmap bm;
        bm = ViewUtils.loadCachedBitmap(cacheDir, cacheKey, roundedSizeScreen, roundedSizeScreen);

        if (bm != null) {
            LogFacade.debug("createImageForWallpaper() Found in cache.");
            return bm;
        }

        LogFacade.debug("createImageForWallpaper() Not found in cache.");

        if (imageExcerpt != null) {

            int w = imageExcerpt.getWidth();
            int h = imageExcerpt.getHeight();

            LogFacade.debug("createImageForWallpaper() imageExcerpt %d x %d", w, h);

            int left = (imageBg.getWidth() - w) / 2;

            int d = 0;
            if (topMargin == -1) {
                // 2/5
                d = (imageBg.getHeight() - h) * 2 / 5;
            } else {
                d = topMargin;
            }

            LogFacade.debug("createImageForWallpaper() topMargin %d", d);

            ViewUtils.drawOver(imageBg, imageExcerpt, left, d);
        }

        bm = imageBg;

        // Rotation
        if (useScreenOrientation) {
            int rotation = ViewUtils.getRotationAngle((Activity) context);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
            LogFacade.debug(
                    "createImageForWallpaper() bm rotated %d x %d", bm.getWidth(), bm.getHeight());
        }

        if (cacheDir != null && bm != null) {
            LogFacade.debug("createImageForWallpaper() Save to cache.");
            int quality = ExcerptConfig.getJpegQuality();
            ViewUtils.saveToCache(cacheDir, cacheKey, bm, Bitmap.CompressFormat.JPEG, quality);
        }
        return bm;
    }

    /**
     * Loads the preset JPEG for the theme and variant, scales it with fitBitmap and crops the
     * center to the screen size, optionally rotating it. If any step yields null, nothing is
     * cached and null is returned. Intermediate bitmaps are recycled only after a final bitmap
     * exists.
     */
    Bitmap createImageForBackground(boolean useScreenOrientation) {

        LogFacade.debug("createImageForBackground()");

        final int wScreen = DisplayUtils.getScreenWidth(context);
        final int hScreen = DisplayUtils.getScreenHeight(context);
        LogFacade.debug("createImageForBackground() screen size %d x %d", wScreen, hScreen);

        final int roundedSizeScreen = wScreen > hScreen ? wScreen : hScreen;
        final String cacheKey = backgroundCacheKey();
        Bitmap bm;
        // Uses a separate background loader rather than loadCachedBitmap, and the key has no
        // language part.
        bm = ViewUtils.loadCachedBackground(cacheDir, cacheKey, roundedSizeScreen, roundedSizeScreen);

        if (bm != null) {
            LogFacade.debug("createImageForBackground() Found in cache.");
            return bm;
        }

        LogFacade.debug("createImageForBackground() Not found in cache.");

        final String fileName = jpgFileName(themeName, variant);
        // Folder comes from BackgroundSource and is joined directly to the file name, so it must
        // end with a separator.
        final String presetFolder = BackgroundSource.resolveFolder(context);
        String pf = presetFolder + fileName;
        LogFacade.debug("createImageForBackground() pf %s", pf);

        Bitmap bmOriginal = ViewUtils.loadBitmap(
                pf,
                roundedSizeScreen,
                roundedSizeScreen,
                Bitmap.Config.ARGB_8888
        );

        if (bmOriginal != null) {
            LogFacade.debug("createImageForBackground() bmOriginal %d x %d",
                    bmOriginal.getWidth(), bmOriginal.getHeight());

            Bitmap bmFit = ViewUtils.fitBitmap(bmOriginal, wScreen, hScreen);

            if (bmFit != null) {
                LogFacade.debug("createImageForBackground() bmFit %d x %d",
                        bmFit.getWidth(), bmFit.getHeight());

                Bitmap bmGrab = ViewUtils.cropCenter(bmFit, wScreen, hScreen);

                if (bmGrab != null) {
                    LogFacade.debug("createImageForBackground() bmGrab %d x %d",
                            bmGrab.getWidth(), bmGrab.getHeight());

                    // Rotation
                    if (useScreenOrientation) {
                        int rotation = ViewUtils.getRotationAngle((Activity) context);

                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap rotated = Bitmap.createBitmap(
                                bmGrab, 0, 0,
                                bmGrab.getWidth(),
                                bmGrab.getHeight(),
                                matrix,
                                false);

                        if (rotated != null) {
                            bm = rotated;

                            LogFacade.debug("createImageForBackground() bm rotated %d x %d",
                                    bm.getWidth(), bm.getHeight());

                            bmOriginal.recycle();
                            bmFit.recycle();
                        }

                    } else {
                        bm = bmGrab;
                        bmOriginal.recycle();
                        bmFit.recycle();
                    }
                }
            }
        }

        if (cacheDir != null && bm != null) {
            LogFacade.debug("createImageForBackground() Save to cache.");
            int quality = ExcerptConfig.getJpegQuality();
            ViewUtils.saveToCache(cacheDir, cacheKey, bm, Bitmap.CompressFormat.JPEG, quality);
        }
        return bm;
    }

    /**
     * Always rotates by the current screen angle before setting the image, whatever the caller
     * passed. Desired dimensions are the screen size, with offset steps 1 so there is a single
     * page. On API 24+ the image goes to both the lock and home screens. Any Throwable opens
     * FinishActivity with the error and returns false.
     */
    boolean setWallpaperToScreen(Bitmap bitmap) {
        LogFacade.debug("setWallpaperToScreen() like bitmap");
        int angle = ViewUtils.getRotationAngle((Activity) context);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        int desW = DisplayUtils.getScreenWidth(context);
        int desH = DisplayUtils.getScreenHeight(context);

        LogFacade.debug("setWallpaperToScreen() WallpaperManager desired %d x %d", desW, desH);
        wallpaperManager.setWallpaperOffsetSteps(1f, 1f);
        wallpaperManager.suggestDesiredDimensions(desW, desH);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);

            } else {
                wallpaperManager.setBitmap(bitmap);
            }
            return true;

        } catch (Throwable e) {
            FinishActivity.launchWithError(context, themeName, e);
            return false;
        }
    }

    /**
     * Renders the excerpt using the configured row height as the box width and header height as
     * the box height.
     */
    Bitmap createScreenExcerptImage(boolean useScreenOrientation) {
        LogFacade.debug("\ncreateImageForExcerpt(useScreenOrientation)");
        final ExcerptConfig config = ExcerptConfig.getInstance();
        return createImageForExcerpt(config.getRowHeight(), config.getHeaderHeight(), useScreenOrientation);

    }

    String getVariant() {
        return variant;
    }

    String getThemeName() {
        return themeName;
    }

}
