/*
 * Set-background page. Its prepare task renders the background, writes it as background.jpg and
 * shows it in image_bg. The operation sets that same bitmap as the screen wallpaper and finishes
 * with code 1 on success or 3 otherwise.
 */
package fun.ralrovex.excerpts;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.logging.LogFacade;

/**
 * This page prepares the background image and sets it as the wallpaper.
 * */
public class SetBackgroundFragment extends PublishFragment {
    @Override
    protected PublishTask createOperationTask() {
        return new SetBackgroundOperation(this);
    }

    @Override
    protected PublishTask createPrepareTask() {
        return new SetBackgroundPrepare(this);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.publish_set_bg_2;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_set_bg;
    }

    @Override
    protected String getName() {
        return "set_bg";
    }

    static class SetBackgroundOperation extends PublishTask {
        SetBackgroundOperation(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LogFacade.debug("OperationTask() doInBackground()");

            success = false;

            try {
                // success is whatever setWallpaperToScreen returns; a thrown error launches the
                // error screen, and onPostExecute still finishes with code 3.
                success = model.setWallpaperToScreen(fragment.bgBitmap);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LogFacade.debug("OperationTask() onPostExecute()");

            unlockResources();

            finishOperation(success ? 1 : 3);
        }

        @Override
        protected void onPreExecute() {
            LogFacade.debug("OperationTask() onPreExecute()");

            lockResources();

            // The controls are hidden here so the prepared view and the title take no more taps
            // while the wallpaper is set.
            hideControls();
        }
    }

    static class SetBackgroundPrepare extends PublishTask {
        SetBackgroundPrepare(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LogFacade.debug("PrepareTask() doInBackground()");
            // Reset so a failed render leaves success false and showPrepared launches the error
            // screen.
            success = false;

            int quality = ExcerptConfig.getJpegQuality();

            // Пересоздай изображение фона.
            try {
                // No text layer is drawn on this page; the background alone is the result.
                fragment.bgBitmap = model.createImageForBackground(false);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }

            // Запиши его в файл.
            ViewUtils.saveBitmap(fragment.activity, backgroundPath, fragment.bgBitmap, Bitmap.CompressFormat.JPEG, quality);

            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            unlockResources();

            // Returns without touching the image when preparing failed.
            if (!showPrepared()) {
                return;
            }

            View rootView = fragment.getView();
            if (rootView != null) {
                ImageView imageView = rootView.findViewById(R.id.image_bg);
                imageView.setImageBitmap(fragment.bgBitmap);
            }
        }

        @Override
        protected void onPreExecute() {
            LogFacade.debug("PrepareTask() onPreExecute()");

            lockResources();

            showProgress();
        }
    }
}
