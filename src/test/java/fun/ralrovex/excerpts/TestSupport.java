package fun.ralrovex.excerpts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a clean app state, the image server, waiting for the app's work. */
final class TestSupport {
    static final File BACKGROUNDS = new File("stubs/backgrounds");

    /** Clears what the app keeps in statics between screens: one JVM runs every test. */
    static void resetApp(Context context, String language) {
        BaseActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ExcerptConfig.getInstance().saveLanguage(language);
        ReflectionHelpers.setStaticField(ExcerptConfig.class, "cacheDirectory", null);
        PublishActivity.backgroundAndTextFragment = null;
        PublishActivity.backgroundFragment = null;
        PublishActivity.shareFragment = null;
        PublishActivity.saveToGalleryFragment = null;
        BillingClient.answerWith(BillingClient.BillingResponse.OK, BillingClient.BillingResponse.USER_CANCELED);
    }

    /**
     * Serves stubs/backgrounds on the port of the URLs in the resources; with failPrimary, only
     * the backup URLs answer.
     */
    static HttpServer startImageServer(Context context, boolean failPrimary) throws Exception {
        int port = Uri.parse(context.getResources().getStringArray(R.array.urls_m1_spring_jpg)[0]).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(BACKGROUNDS, new File(path).getName());
            if ((failPrimary && !path.startsWith("/backup/")) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Puts the module's pictures where a download leaves them. */
    static void seedPictures(Context context, String uid) throws Exception {
        String folder = BackgroundSource.resolveFolder(context);
        for (String season : context.getResources().getStringArray(R.array.seasons)) {
            String name = WallpaperBuilder.jpgFileName(uid, season);
            Files.copy(new File(BACKGROUNDS, name).toPath(), new File(folder + name).toPath());
        }
    }

    /** Runs the main thread, with its clock, until done holds; background tasks run meanwhile. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The texts of the shown text views, in screen order. */
    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
