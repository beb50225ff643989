/*
 * Base for the publishing pages. onCreateView reads the page arguments, builds the shared
 * WallpaperBuilder and inflates the page layout, and onStart then runs a prepare task. Each page
 * supplies a prepare task and an operation task built on PublishTask, whose constructor works out
 * the output file paths in the pictures folder and finds the state views. Prepare tasks fill the
 * fragment's bitmaps and attach tap handlers through showPrepared. A tap then runs the operation
 * task, which reads those bitmaps and on most pages ends in finishOperation.
 */
package fun.ralrovex.excerpts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.logging.LogFacade;

import com.tompee.funtablayout.FunTabLayout;

import java.util.concurrent.Semaphore;

/**
 * Base of a publishing page. onStart() starts a prepare task. After a successful prepare, taps on
 * the prepared view or the title start the operation task.
 */
public abstract class PublishFragment extends Fragment {
    /**
     * Set through setActivity and needed before onCreateView, which uses it for the model, the
     * layout lookup and the error screen.
     */
    protected PublishActivity activity;

    protected WallpaperBuilder model; // for all fragments

    /**
     * Это свойство нужно тут, чтобы все оперативные задачи получили фоновое изображение.
     * */
    protected Bitmap bgBitmap;
    /**
     * Filled by a prepare task on its worker thread and read later by the operation task of the
     * same page.
     */
    protected Bitmap wallpaperBitmap;
    protected Bitmap shareBitmap;

    abstract static class PublishTask extends AsyncTask<Void, Void, Void> {
        protected boolean success = false;
        /**
         * Each task holds its own fair semaphore with one permit; lockResources in onPreExecute
         * and unlockResources in onPostExecute bracket that task's run.
         */
        protected final Semaphore lock = new Semaphore(1, true);

        protected PublishFragment fragment;
        protected WallpaperBuilder model;
        protected String uid, backgroundPath, wallpaperPath, badgePath;
        protected View progressView, preparedView, okView, errorView, titleView;

        protected PublishTask(PublishFragment fragment) {
            this.fragment = fragment;
            model = fragment.model;
            uid = model.getThemeName();

            // All three file paths sit in the same pictures folder, and resolveFolder's trailing
            // separator lets the names be appended directly.
            String dirPath = BackgroundSource.resolveFolder(fragment.activity);

            backgroundPath = dirPath + "background.jpg";
            wallpaperPath = dirPath + "wallpaper.jpg";
            badgePath = dirPath + "circle-badge.png";

            View rootView = fragment.getView();
            // Without a root view, every state view field stays null.
            if (rootView == null) {
                LogFacade.warn("Task() onPreExecute() Not found a view for this fragment.");
                return;
            }

            progressView = rootView.findViewById(R.id.state_progress);
            preparedView = rootView.findViewById(R.id.state_prepared);
            okView = rootView.findViewById(R.id.state_operation_ok);
            errorView = rootView.findViewById(R.id.state_operation_error);
            titleView = rootView.findViewById(R.id.title);
        }

        private void finishWithError(int error) {
            // Opens the finish screen with the uid, the model's variant as season and the error
            // code, then fades the publishing page out and leaves it invisible.
            Intent intent = new Intent(fragment.activity, FinishActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("season", model.getVariant());
            intent.putExtra("error", error);
            fragment.activity.startActivity(intent);

            View parentView = fragment.activity.findViewById(R.id.publish_activity);
            ViewUtils.hideView(fragment.activity, parentView, () -> parentView.setVisibility(View.INVISIBLE));
        }

        /**
         * Finishes the operation: code 1 goes straight to the finish screen,
         * any other code shows the error state first.
         * */
        protected void finishOperation(int error) {
            // The cache is prepared before either branch, so it runs for every finish code; the
            // subclasses pass 1 on success.
            ExcerptConfig.getInstance().prepareCache();

            if (error == 1) {
                finishWithError(error);
            } else {
                ViewUtils.showView(fragment.activity, errorView, () -> finishWithError(error));
            }
        }

        protected void lockResources() {
            try {
                lock.acquire();
            } catch (InterruptedException exception) {
                // An interrupt is only logged, and the task goes on without holding the permit.
                LogFacade.info(exception, "lockResources()");
            }
        }

        protected void hideControls() {
            // Listeners are removed first so no tap can start another operation while the views
            // fade out.
            preparedView.setOnClickListener(null);
            titleView.setOnClickListener(null);
            FunTabLayout tabLayout = fragment.activity.findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.INVISIBLE);
            ViewUtils.hideView(fragment.activity, preparedView, () -> preparedView.setVisibility(View.GONE));
            ViewUtils.hideView(fragment.activity, titleView, () -> titleView.setVisibility(View.GONE));
        }

        /**
         * @return true if success - view `prepared` has showed or else - false.
         * */
        protected boolean showPrepared() {
            // Progress is swapped for the prepared view before success is checked, so the swap
            // also happens on failure.
            ViewUtils.hideView(fragment.activity, progressView, () -> {
                progressView.setVisibility(View.GONE);
                ViewUtils.showView(fragment.activity, preparedView, null);
            });

            if (!success) {
                FinishActivity.launchWithError(fragment.activity, model.getThemeName(), new IllegalThreadStateException("Something wrong by publishing."));
                return false;
            }

            View rootView = fragment.getView();
            if (rootView != null) {
                // Both the prepared view and the title start a new operation task on each tap.
                preparedView.setOnClickListener(v -> fragment.runOperation());
                titleView.setOnClickListener(v -> fragment.runOperation());
            }

            return true;
        }

        protected void showProgress() {
            ViewUtils.showView(fragment.activity, progressView, null);
        }

        protected void unlockResources() {
            lock.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LogFacade.debug("onStart()");
        // Every start creates and runs a new prepare task, once onCreateView has made the model.
        if (model != null) {
            runPrepare();
        }
    }

    /**
     * Inflates the layout of this publishing page.
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogFacade.debug("onCreateView()");

        // Возьми стандартный дизайн.
        View rootView = inflater.inflate(R.layout.publish_save_to_gallery, container, false);

        // Each missing argument launches the error screen and returns the default layout with
        // model still null, so onStart then runs no prepare task.
        Bundle arguments = getArguments();
        if (arguments == null) {
            FinishActivity.launchWithError(activity, "", new IllegalArgumentException("Not found the arguments for this fragment."));
            return rootView;
        }

        String uid = arguments.getString("uid");
        if (uid == null) {
            FinishActivity.launchWithError(activity, "", new IllegalArgumentException("Not found the argument `uid` for this fragment."));
            return rootView;
        }

        String season = arguments.getString("season");
        if (season == null) {
            FinishActivity.launchWithError(activity, uid, new IllegalArgumentException("Not found the argument `season` for this fragment."));
            return rootView;
        }

        String excerpt = arguments.getString("excerpt");
        if (excerpt == null) {
            FinishActivity.launchWithError(activity, uid, new IllegalArgumentException("Not found the argument `excerpt` for this fragment."));
            return rootView;
        }

        // Defaults to 0 when the argument is absent.
        int yPosition = arguments.getInt("excerpt_margin_top", 0);

        // Передай исходный текст в модель обоев.
        ExcerptNote noteModel = new ExcerptNote(excerpt);
        model = new WallpaperBuilder(activity, noteModel, false, uid, season, yPosition);

        // The page name picks the layout, so a page named share gives publish_share. An id of 0
        // means there is no such layout and is handled as an error.
        String layoutName = getLayoutName();
        LogFacade.debug("onCreateView() layout %s", layoutName);

        int layoutId = ViewUtils.getIdentifier(activity, "layout", layoutName);
        if (layoutId == 0) {
            FinishActivity.launchWithError(activity, uid, new IllegalArgumentException("Undefined a fragment."));
            return rootView;
        }

        // Configuration is set up only after every check has passed, just before the page layout
        // is inflated.
        ExcerptConfig.getInstance().init(activity, uid, season);

        // Иначе установи свой дизайн - для публикации.
        return inflater.inflate(layoutId, container, false);
    }

    public void setActivity(PublishActivity activity) {
        this.activity = activity;
    }

    protected abstract PublishTask createOperationTask();

    protected abstract PublishTask createPrepareTask();

    protected abstract int getIconRes();

    protected String getLayoutName() {
        return "publish_" + getName();
    }

    protected abstract int getTitleRes();

    protected abstract String getName();

    protected void runOperation() {
        // A new task is created each time, because an AsyncTask instance can execute only once.
        PublishTask task = createOperationTask();
        task.execute();
    }

    protected void runPrepare() {
        PublishTask task = createPrepareTask();
        task.execute();
    }
}
