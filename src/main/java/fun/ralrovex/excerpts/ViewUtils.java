package fun.ralrovex.excerpts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.LogFacade;

import fun.ralrovex.excerpts.data.storage.MediaScanNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Helpers shared by the screens: resource lookups, showing and hiding views, bitmaps, files, the
 * image cache and text drawing.
 */
public class ViewUtils {
    private static final int FADE_MILLIS = 300;

    /**
     * An action to run later, for example once a view has been shown or hidden.
     */
    public interface Callback {
        void run();
    }

    /**
     * Returns 0 when there is no resource of that type and name.
     */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Throws Resources.NotFoundException when there is no resource of that type and name.
     */
    public static int getResourceId(Context context, String type, String name) {
        int id = getIdentifier(context, type, name);
        if (id == 0) {
            throw new Resources.NotFoundException(type + "/" + name);
        }
        return id;
    }

    public static int requireResourceId(Context context, String type, String name) {
        return getResourceId(context, type, name);
    }

    public static String describeLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT";
    }

    public static void applyWindowFlags(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showDialog(Activity activity, int stringId) {
        new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setMessage(stringId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void runCallback(Callback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    public static void showView(Context context, View view, Callback done) {
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        runCallback(done);
    }

    /**
     * Fades the view in, then runs done.
     */
    public static void showAnimated(Context context, View view, Callback done) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_MILLIS).withEndAction(() -> runCallback(done));
    }

    /**
     * Fades the view out; it is left INVISIBLE and opaque again, then done runs.
     */
    public static void hideView(Context context, View view, Callback done) {
        view.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(() -> {
            view.setVisibility(View.INVISIBLE);
            view.setAlpha(1f);
            runCallback(done);
        });
    }

    /**
     * Sets the app's font on a text view, then shows the view and runs done.
     */
    public static void applyFont(Context context, View view, Callback done) {
        if (view instanceof TextView) {
            String path = "fonts/" + context.getString(R.string.app_font);
            ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
        }
        showView(context, view, done);
    }

    /**
     * A square from the middle of the picture.
     */
    public static Bitmap prepareThumbnail(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return cropCenter(bitmap, side, side);
    }

    private static Bitmap decodeFile(String path, int width, int height, Bitmap.Config config, boolean mutable) {
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Halved while the picture still covers width x height.
        int sample = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the file no smaller than width x height when it is larger; null when it is missing.
     */
    public static Bitmap loadBitmap(String path, int width, int height, Bitmap.Config config) {
        return decodeFile(path, width, height, config, false);
    }

    /**
     * A new bitmap of width x height: the given one scaled, keeping its proportions, until it
     * covers width x height, with its middle cut out.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return cropCenter(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true), width, height);
    }

    /**
     * A new mutable bitmap of width x height cut from the middle of the given one.
     */
    public static Bitmap cropCenter(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f,
                (height - bitmap.getHeight()) / 2f, null);
        return result;
    }

    /**
     * The middle square of the bitmap inside a circle that keeps padding pixels from its edges;
     * outside the circle it is transparent.
     */
    public static Bitmap cropCircle(Bitmap bitmap, int padding) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f - padding, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, paint);
        return result;
    }

    /**
     * Draws src onto dst, which must be mutable, with its top left corner at left, top.
     */
    public static void drawOver(Bitmap dst, Bitmap src, int left, int top) {
        new Canvas(dst).drawBitmap(src, left, top, null);
    }

    public static int getRotationAngle(Activity activity) {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Deletes the files in the directory and keeps the directory.
     */
    public static void cleanDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                LogFacade.warn("cleanDirectory() can't delete %s", file);
            }
        }
    }

    /**
     * The folder sub of the app's cache on external storage, created when missing.
     */
    public static File getStorageDirectory(String sub) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), ".excerpts-cache" + File.separator + sub);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create the folder " + dir);
        }
        return dir;
    }

    private static boolean writeBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            LogFacade.info(e, "writeBitmap() %s", path);
            return false;
        }
    }

    /**
     * Writes the file and has the media scanner index it.
     */
    public static boolean saveBitmap(Context context, String path, Bitmap bitmap,
                                     Bitmap.CompressFormat format, int quality) {
        if (!writeBitmap(path, bitmap, format, quality)) {
            return false;
        }
        new MediaScanNotifier(context, new File(path));
        return true;
    }

    /**
     * A null folder means there is no cache: nothing is found.
     */
    public static Bitmap loadCachedBitmap(String cacheDir, String key, int width, int height) {
        return cacheDir == null ? null : decodeFile(cacheDir + key, width, height, Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Like loadCachedBitmap, but mutable, as a background is drawn over.
     */
    public static Bitmap loadCachedBackground(String cacheDir, String key, int width, int height) {
        return cacheDir == null ? null : decodeFile(cacheDir + key, width, height, Bitmap.Config.ARGB_8888, true);
    }

    public static void saveToCache(String cacheDir, String key, Bitmap bitmap,
                                   Bitmap.CompressFormat format, int quality) {
        if (cacheDir != null) {
            writeBitmap(cacheDir + key, bitmap, format, quality);
        }
    }

    /**
     * A paint of the font assets/fonts/fontName in strokeColor, with a shadow.
     */
    public static TextPaint createTextPaint(Context context, String fontName, int strokeColor, int shadowColor,
                                            float shadowRadius, float shadowDx, float shadowDy) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
        paint.setColor(strokeColor);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        return paint;
    }

    /**
     * The largest text size, in dp from minSize to maxSize, at which the text wrapped to width
     * stays within height. The search stops early once the text leaves less than infelicity (a
     * share of height) empty.
     */
    public static float fitTextSize(Context context, String text, TextPaint paint, int width, int height,
                                    int minSize, int maxSize, float infelicity,
                                    float spacingMult, float spacingAdd, boolean includePad) {
        float density = context.getResources().getDisplayMetrics().density;
        float low = minSize;
        float high = maxSize;
        while (high - low > 0.5f) {
            float size = (low + high) / 2;
            paint.setTextSize(size * density);
            int textHeight = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER,
                    spacingMult, spacingAdd, includePad).getHeight();
            if (textHeight > height) {
                high = size;
                continue;
            }
            low = size;
            if (height - textHeight <= height * infelicity) {
                break;
            }
        }
        return low;
    }

    /**
     * Puts one of the emoji, in turn, after every step words.
     */
    public static String insertEmoji(String text, String[] emoji, int step) {
        String[] words = text.split(" ");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(' ');
            }
            result.append(words[i]);
            if ((i + 1) % step == 0) {
                result.append(' ').append(emoji[(i / step) % emoji.length]);
            }
        }
        return result.toString();
    }

    /**
     * The swatch that covers most of the picture; null when there is none.
     */
    public static Palette.Swatch pickSwatch(List<Palette.Swatch> swatches) {
        Palette.Swatch best = null;
        for (Palette.Swatch swatch : swatches) {
            if (best == null || swatch.getPopulation() > best.getPopulation()) {
                best = swatch;
            }
        }
        return best;
    }

    /**
     * The row shown at position, or a new one from the adapter when it is off screen.
     */
    public static View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }
}
