/*
 * Share page. Its prepare task renders a round badge, writes it as circle-badge.png and shows it.
 * Its operation checks that the file exists and offers it to other apps through the system
 * chooser. The share operation only releases its lock afterwards, so unlike the other pages it
 * neither hides the controls nor opens the finish screen.
 */
package fun.ralrovex.excerpts;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import app.logging.LogFacade;

import java.io.File;

/**
 * This page prepares a round badge and shares it with another application.
 * */
public class ShareFragment extends PublishFragment {
    @Override
    protected PublishTask createOperationTask() {
        return new ShareOperation(this);
    }

    @Override
    protected PublishTask createPrepareTask() {
        return new SharePrepare(this);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.publish_share_1;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_share;
    }

    @Override
    protected String getName() {
        return "share";
    }

    static class ShareOperation extends PublishTask {
        ShareOperation(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LogFacade.debug("OperationTask() doInBackground()");

            success = false;

            // The operation reads the badge file written by the prepare task, not shareBitmap; a
            // missing file launches the error screen and stops here.
            File image = new File(badgePath);
            if (!image.exists()) {
                FinishActivity.launchWithError(fragment.activity, uid, new Resources.NotFoundException("OperationTask() doInBackground() Can't found the file " + image));
                return null;
            }

            Intent shareIntent = new Intent();

            // Starts the receiving activity as a new document task.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // The stream is passed as a file URI pointing at the badge in the pictures folder.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));

            // A chooser with no title lets the user pick the receiving app on each share.
            fragment.startActivity(Intent.createChooser(shareIntent, null));

            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LogFacade.debug("OperationTask() onPostExecute()");

            // The page stays in its prepared state with its tap handlers, so the badge can be
            // shared again with another tap.
            unlockResources();
        }

        @Override
        protected void onPreExecute() {
            LogFacade.debug("OperationTask() onPreExecute()");

            lockResources();
        }
    }

    static class SharePrepare extends PublishTask {
        SharePrepare(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogFacade.debug("PrepareTask() doInBackground()");

            success = false;

            // Создай аватар и запиши его в файл.
            try {
                // A thrown error launches the error screen and returns before the file is written.
                fragment.shareBitmap = model.createCircleBadge();
            } catch (Throwable throwable) {
                FinishActivity.launchWithError(fragment.activity, uid, throwable);
                return null;
            }

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            ViewUtils.saveBitmap(fragment.activity, badgePath, fragment.shareBitmap, Bitmap.CompressFormat.PNG, 100);

            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            unlockResources();

            if (!showPrepared()) {
                return;
            }

            View rootView = fragment.getView();
            if (rootView != null) {
                ImageView imageView = rootView.findViewById(R.id.image_share);
                imageView.setImageBitmap(fragment.shareBitmap);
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
