/*
 * Save-to-gallery page. Its prepare task renders the background and the wallpaper with text,
 * writes both as JPEG files and shows them. Its operation task writes nothing more and only
 * finishes with code 1.
 */
package fun.ralrovex.excerpts;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.logging.LogFacade;

/**
 * This page prepares the background and the wallpaper images and saves them to files.
 * */
public class SaveToGalleryFragment extends PublishFragment {
    @Override
    protected PublishTask createOperationTask() {
        return new SaveToGalleryOperation(this);
    }

    @Override
    protected PublishTask createPrepareTask() {
        return new SaveToGalleryPrepare(this);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.publish_save_to_gallery_2;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_save_to_gallery;
    }

    @Override
    protected String getName() {
        return "save_to_gallery";
    }

    static class SaveToGalleryOperation extends PublishTask {
        SaveToGalleryOperation(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The files were already written by the prepare task, so success is set
            // unconditionally and onPostExecute passes code 1.
            LogFacade.debug("OperationTask() doInBackground()");

            success = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LogFacade.debug("OperationTask() onPostExecute()");

            unlockResources();

            finishOperation(success ? 1 : 0);
        }

        @Override
        protected void onPreExecute() {
            LogFacade.debug("OperationTask() onPreExecute()");

            lockResources();

            hideControls();
        }
    }

    static class SaveToGalleryPrepare extends PublishTask {
        SaveToGalleryPrepare(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogFacade.debug("PrepareTask() doInBackground()");
            // Reset so that an early return on a rendering failure leaves success false for
            // showPrepared.
            success = false;

            // One JPEG quality from the configuration is used for both files.
            int quality = ExcerptConfig.getJpegQuality();

            // Пересоздай изображение фона и запиши его в файл.
            try {
                // On a failure the error screen is launched and the task returns before any file
                // is written.
                fragment.bgBitmap = model.createImageForBackground(false);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }
            // The background is written before the wallpaper is composed, so it is on disk even
            // when a later step fails.
            ViewUtils.saveBitmap(fragment.activity, backgroundPath, fragment.bgBitmap, Bitmap.CompressFormat.JPEG, quality);

            Bitmap txtBitmap;
            try {
                // Наложи изображение текста на копию фона.
                txtBitmap = model.createScreenExcerptImage(false);
                // The wallpaper is drawn on a mutable copy, so bgBitmap itself is not handed to
                // createImageForWallpaper and can still be shown in image_bg.
                Bitmap dstBitmap = fragment.bgBitmap.copy(fragment.bgBitmap.getConfig(), true);
                fragment.wallpaperBitmap = model.createImageForWallpaper(dstBitmap, txtBitmap, false);
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }
            ViewUtils.saveBitmap(fragment.activity, wallpaperPath, fragment.wallpaperBitmap, Bitmap.CompressFormat.JPEG, quality);

            // Only the composite is kept, so the text layer is recycled after composing.
            if (txtBitmap != null) {
                txtBitmap.recycle();
            }

            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            unlockResources();

            // On failure showPrepared has already launched the error screen, so no image is shown.
            if (!showPrepared()) {
                return;
            }

            View rootView = fragment.getView();
            if (rootView != null) {
                ImageView imageView = rootView.findViewById(R.id.image_bg);
                imageView.setImageBitmap(fragment.bgBitmap);

                imageView = rootView.findViewById(R.id.image_wp);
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
