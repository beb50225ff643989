/*
 * Downloads a module's background images, one file per season listed in resources, and stores them
 * through the FileStore base. The constructor maps each file name to its candidate URLs. load()
 * starts a DownloadTask, which finds the module's row in the visible list and then tries each
 * file's URLs in turn on a worker thread. The first stream that opens is stored, and progress and
 * the outcome are shown in that row. resolveFolder() gives the pictures folder path that the
 * publishing pages also use for their output files.
 */
package fun.ralrovex.excerpts;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.varunest.loader.TheGlowingLoader;

import fun.ralrovex.excerpts.data.storage.PicturesDir;
import fun.ralrovex.excerpts.data.resources.FileStore;

import app.logging.LogFacade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class BackgroundSource extends FileStore {
    /**
     * Context captured at construction and used for resources, the folder path and the version
     * lookup; load() runs its task with the context passed to it instead.
     */
    private Context context;

    /**
     * Скачивает фоновые изображения модуля и показывает прогресс в его строке списка.
     * */
    private static class DownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Module whose entries are downloaded; its ready flag is set true in onPreExecute and
         * false again in onPostExecute.
         */
        private BackgroundSource module;

        private Context activity; // Для строковых ресурсов.
        private ViewUtils.Callback onSuccess, onFailure;

        private View rowView;
        private TheGlowingLoader loader;
        /**
         * totalCount is groupCount() plus fileCount(), both read in onPreExecute; progress is the
         * running sum of every value passed to publishProgress.
         */
        private int totalCount, progress;
        /**
         * Starts true in onPreExecute and is set false by the first entry that fails, which also
         * ends the download loop.
         */
        private boolean success;

        DownloadTask(BackgroundSource module, Context activity, ViewUtils.Callback onSuccess, ViewUtils.Callback onFailure) {
            this.module = module;
            this.activity = activity;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        /**
         * Compares the uid text of each of the ListView's current child views with the module name
         * and returns the first match; with no match it launches the error screen and returns
         * null.
         */
        private View findRowView() {
            ListView listView = ((ListActivity) activity).findViewById(R.id.list);

            final String uid = module.getName();
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                TextView uidView = child.findViewById(R.id.list_row_uid);
                String s = (String) uidView.getText();
                LogFacade.debug("getViewItem() look at child uid %s", s);
                if (s.equals(uid)) {
                    return child;
                }
            }

            FinishActivity.launchWithError(activity, uid, new IllegalArgumentException("getIViewItem() Not found a view by UID '" + uid + "'"));

            return null;
        }

        /**
         * Returns null, not an exception, when response.isSuccessful() is false or response.body()
         * is null. An IOException from execute() is logged and rethrown, so the caller moves on to
         * the next URL.
         */
        private InputStream openStream(String url) throws IOException {
            LogFacade.debug("%s DownloadModuleTask() loadBackgroundImage() url %s", module.getName(), url);

            InputStream inputStream = null;
            // A new client and request are built for every URL tried; only a successful response
            // hands its body stream on to the caller.
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                LogFacade.info(e, "loadBackground() client.newCall(request).execute()");
                throw e; // Возможно добавочное исключение.
            }

            if (response != null && response.isSuccessful()) {
                try {
                    inputStream = response.body() != null ? response.body().byteStream() : null;
                } catch (Exception e) {
                    LogFacade.info(e, "loadBackground() response.body().byteStream()");
                    throw e; // Возможно добавочное исключение.
                }
            } else if (response != null) {
                // A non-successful response is closed here because no stream from it is passed
                // back.
                response.close();
            }

            return inputStream;
        }

        /**
         * Дополнительно проверь на непрерываемость потока.
         * */
        @Override
        protected Void doInBackground(Void... voids) {
            final String source = module.getName() + " DownloadModuleTask() doInBackground()";
            LogFacade.debug(source);
            if (isCancelled()) {
                return null;
            }

            // Each entry is one file whose URLs are tried in order, and the first one that yields
            // a stream is used. For a file with three URLs where the second opens, the loop stops
            // after the second and the third is never requested.
            for (Map.Entry<String, String[]> e : module.getEntries().entrySet()) {
                String[] urls = e.getValue();
                InputStream inputStream = null;
                for (String url : urls) {
                    try {
                        inputStream = openStream(url);
                    } catch (Exception ex) {
                        LogFacade.info(ex, source);
                    }

                    if (inputStream != null) {
                        break;
                    }

                    LogFacade.info("%s Can't load a source by URL '%s'", source, url);
                }

                // Adds the entry's URL count to progress whether or not a stream was opened; a
                // stored file then adds 1 more.
                publishProgress(urls.length);

                if (inputStream != null) {
                    String fileName = e.getKey();
                    try {
                        // An IOException while storing marks failure and breaks the loop, so later
                        // entries are not downloaded.
                        module.storeFile(inputStream, fileName);
                    } catch (IOException exception) {
                        LogFacade.info(exception, source);
                        success = false;
                        break;
                    }

                    publishProgress(1);
                } else {
                    success = false;
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LogFacade.debug("%s DownloadModuleTask() onPostExecute()", module.getName());

            // Clears the ready flag set in onPreExecute and hides the loader before the outcome
            // message is shown.
            module.setReady(false);
            loader.setVisibility(View.GONE);

            Resources rs = activity.getResources();
            String msg;
            ListActivity la = (ListActivity) activity;
            // The message and callback follow success; each callback is optional and is skipped
            // when null.
            if (success) {
                msg = rs.getString(R.string.msg_ok_download_background_images);
                la.showCorrectDownloading(rowView, msg);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                msg = rs.getString(R.string.msg_error_download_background_images);
                la.showErrorDownloading(rowView, msg);
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The percentage is (progress + 1) / totalCount * 100, cut down to a multiple of 4 and
            // capped at 100. With totalCount 8 and progress 3, 4 / 8 * 100 is 50. Then 50 / 4 is
            // 12.5, which truncates to 12, and times 4 gives 48.
            progress += values[0];
            float percent = progress + 1;
            percent = percent / totalCount * 100;

            percent = percent / 4;
            percent = (int) percent; // Для кратности числу 4.
            percent = percent * 4;
            percent = percent > 100 ? 100 : percent;

            LogFacade.debug("%s DownloadModuleTask() onProgressUpdate() %d / %d is %f", module.getName(), progress, totalCount, percent);
            TextView textView = rowView.findViewById(R.id.list_row_loader_note);
            if (textView != null) {
                Resources rs = activity.getResources();
                String prefix = rs.getString(R.string.msg_downloading_background_images);
                textView.setText(prefix + " " + (int) percent + "%");
            }
        }

        @Override
        protected void onPreExecute() {
            LogFacade.debug("%s DownloadModuleTask() onPreExecute()", module.getName());

            // When the row is not found, the error screen has already been launched and the task is
            // cancelled, so nothing is downloaded and no progress or result reaches the missing row.
            rowView = findRowView();

            if (rowView == null) {
                cancel(false);
                return;
            }

            // The row's loader is shown before any progress update can arrive; onPostExecute hides
            // it again.
            loader = rowView.findViewById(R.id.list_row_loader_bar);
            ViewUtils.showView(activity, loader, null);

            int groupCount = module.groupCount();
            int fileCount = module.fileCount();

            // Set here on the UI thread before doInBackground runs, so the progress arithmetic has
            // its denominator and success starts true.
            totalCount = groupCount + fileCount;
            progress = 0;
            success = true;
            module.setReady(true);
        }
    }

    BackgroundSource(Context context, String name) {
        super(name);
        this.context = context;

        // Заполни параметры фона.
        Resources rs = context.getResources();

        // Derives a file name and a URL array resource name for each season. A module named forest
        // with the season summer gives the file forest_summer.jpg and the array
        // urls_forest_summer_jpg.
        String[] seasons = rs.getStringArray(R.array.seasons);
        for (String season : seasons) {
            String fileName = name + "_" + season + ".jpg";
            int urlsId = ViewUtils.getIdentifier(context, "array", "urls_" + name + "_" + season + "_jpg");
            String[] urls = rs.getStringArray(urlsId);

            putEntry(fileName, urls);
        }
    }

    /**
     * Return path ends with '/'.
     * */
    static String resolveFolder(Context context) {
        // Builds a PicturesDir for the folder named in resources; if that throws
        // IllegalAccessException, the error screen is launched and null is returned instead of a
        // path.
        final String folder = context.getString(R.string.folder);
        PicturesDir pd;
        try {
            pd = new PicturesDir(folder, context);
        } catch (IllegalAccessException e) {
            FinishActivity.launchWithError(context, "", e);
            return null;
        }

        String folderPath = pd.getPath();
        LogFacade.debug("getPath() %s", folderPath);

        // The trailing separator lets callers append a bare file name, for example path plus
        // background.jpg.
        folderPath += File.separator;

        return folderPath;
    }

    @Override
    public void load(Context context, ViewUtils.Callback onSuccess, ViewUtils.Callback onFailure) {
        LogFacade.debug("load() %s", getName());

        // A different context only logs a warning; the task still uses the context passed in here
        // for its list lookup and strings.
        if (context != this.context) {
            LogFacade.warn("Mismatch context.");
        }

        new DownloadTask(this, context, onSuccess, onFailure).execute();
    }

    @Override
    public String getDirectory() {
        return resolveFolder(context);
    }

    @Override
    public int getVersion() {
        String sizeKey = "size_" + getName();
        // The version is the integer resource named size_ plus the module name, so a module named
        // forest reads size_forest.
        return context.getResources().getInteger(ViewUtils.getIdentifier(context, "integer", sizeKey));
    }
}
