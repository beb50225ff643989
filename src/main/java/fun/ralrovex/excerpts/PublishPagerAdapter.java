package fun.ralrovex.excerpts;

import android.support.v4.app.A;
import android.support.v4.app.j;
import android.support.v4.app.p;

import app.logging.LogFacade;

/**
 * Page count is fixed at 4. Pages and titles come from activity.getFragment(position).
 */
class PublishPagerAdapter extends A {
    final PublishActivity activity;

    PublishPagerAdapter(PublishActivity activity, p fm) {
        super(fm);

        this.activity = activity;
    }

    @Override
    public int a() {
        // Number of the publishing pages.
        return 4;
    }

    @Override
    public CharSequence a(int position) {
        LogFacade.debug("getPageTitle() position %d", position);

        // Stays empty when getFragment returns null for the position.
        CharSequence title = "";

        PublishFragment fragment = activity.getFragment(position);

        if (fragment != null) {
            int titleId = fragment.getTitleRes();
            title = activity.getResources().getString(titleId);
        }

        return title;
    }

    @Override
    public j c(int position) {
        return activity.getFragment(position);
    }
}
