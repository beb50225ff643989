/*
 * Set-background-and-text page. Its prepare task renders the background and the text layer,
 * composes them into the wallpaper, writes only wallpaper.jpg and shows it. The operation sets
 * that composite as the screen wallpaper and finishes with code 1 or 3.
 */
package fun.ralrovex.excerpts;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.logging.LogFacade;

/**
 * This page prepares the background with the text and sets it as the wallpaper.
 * */
public class SetBackgroundAndTextFragment extends PublishFragment {
    @Override
    protected PublishTask createOperationTask() {
        return new SetBackgroundAndTextOperation(this);
    }

    @Override
    protected PublishTask createPrepareTask() {
        return new SetBackgroundAndTextPrepare(this);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.publish_set_bg_and_text_2;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_set_bg_and_text;
    }

    @Override
    protected String getName() {
        return "set_bg_and_text";
    }

    static class SetBackgroundAndTextOperation extends PublishTask {
        SetBackgroundAndTextOperation(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LogFacade.debug("OperationTask() doInBackground()");

            // success comes straight from setWallpaperToScreen; if that throws, the error screen
            // is launched and onPostExecute still runs with success false.
            success = false;
            try {
                success = model.setWallpaperToScreen(fragment.wallpaperBitmap);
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

            // Code 1 on success and 3 otherwise, including after a thrown error.
            finishOperation(success ? 1 : 3);
        }

        @Override
        protected void onPreExecute() {
            LogFacade.debug("OperationTask() onPreExecute()");

            lockResources();

            hideControls();
        }
    }

    static class SetBackgroundAndTextPrepare extends PublishTask {
        SetBackgroundAndTextPrepare(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogFacade.debug("PrepareTask() doInBackground()");
            // Reset so each early return leaves success false for showPrepared.
            success = false;

            int quality = ExcerptConfig.getJpegQuality();

            // Пересоздай изображение фона.
            try {
                // Each rendering step has its own try, and any Throwable launches the error screen
                // and stops the task before a file is written.
                fragment.bgBitmap = model.createImageForBackground(false);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }

            Bitmap txtBitmap;
            try {
                txtBitmap = model.createScreenExcerptImage(false);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }

            // Unlike the save-to-gallery page, bgBitmap itself is passed to
            // createImageForWallpaper here rather than a copy, and the background is not written
            // to a file.
            try {
                // Наложи изображение текста на фон.
                fragment.wallpaperBitmap = model.createImageForWallpaper(fragment.bgBitmap, txtBitmap, false);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }

            ViewUtils.saveBitmap(fragment.activity, wallpaperPath, fragment.wallpaperBitmap, Bitmap.CompressFormat.JPEG, quality);

            // The text layer is recycled once the composite has been written.
            if (txtBitmap != null) {
                txtBitmap.recycle();
            }

            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            unlockResources();

            if (!showPrepared()) {
                return;
            }

            // Only image_wp is filled, since this page shows just the composite.
            View rootView = fragment.getView();
            if (rootView != null) {
                ImageView imageView = rootView.findViewById(R.id.image_wp);
                imageView.setImageBitmap(fragment.wallpaperBitmap);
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
