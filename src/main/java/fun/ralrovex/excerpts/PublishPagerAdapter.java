/*
 * Feeds the publishing pages to a ViewPager, taking each page and its title from PublishActivity
 * by position.
 */
package fun.ralrovex.excerpts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.logging.LogFacade;

class PublishPagerAdapter extends FragmentPagerAdapter {
    final PublishActivity activity;

    PublishPagerAdapter(PublishActivity activity, FragmentManager fm) {
        super(fm);

        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Number of the publishing pages.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        LogFacade.debug("getPageTitle() position %d", position);

        CharSequence title = "";

        // When the activity has no fragment at this position, the title stays empty.
        PublishFragment fragment = activity.getFragment(position);

        if (fragment != null) {
            int titleId = fragment.getTitleRes();
            title = activity.getResources().getString(titleId);
        }

        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // The page comes straight from the activity for this position.
        return activity.getFragment(position);
    }
}
