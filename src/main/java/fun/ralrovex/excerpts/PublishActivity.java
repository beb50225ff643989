/*
 * Hosts the four publishing tabs for one excerpt. onCreate reads uid, season, excerpt text and top
 * margin from the intent sent by ExcerptAdapter, and hands off to FinishActivity.launchWithError
 * when uid or text is missing. It then initialises config and billing and links a ViewPager to a
 * FunTabLayout whose icons come from the fragments. getFragment creates each tab fragment lazily,
 * caches it in a static field and copies the current field values into its arguments, so those
 * fields must be set before any fragment is requested.
 */
package fun.ralrovex.excerpts;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import app.logging.LogFacade;

import com.tompee.funtablayout.FunTabLayout;
import com.tompee.funtablayout.TabAdapter;

import java.lang.reflect.Method;

public class PublishActivity extends BaseActivity implements TabAdapter.IconSource {
	/**
	 * Static, so each fragment is created once per screen. Its arguments are set only at that
	 * creation, and onDestroy clears them for the next screen.
	 */
	static PublishFragment backgroundAndTextFragment;
	static PublishFragment backgroundFragment;
	static PublishFragment shareFragment;
	static PublishFragment saveToGalleryFragment;
	private BillingManager billingManager;
	// Параметры для создания фрагментов.
	private String moduleUid;
	private String season;
	private String excerpt;
	private int excerptMarginTop;

	private void setupPager(ViewPager pager) {
		pager.setAdapter(new PublishPagerAdapter(this, getSupportFragmentManager()));
	}

	/**
	 * Добавить фрагменту дополнительные аргументы и связать его с Activity.
	 *
	 * @param fragment фрагмент вкладки, {@link PublishFragment}
	 */
	private void attachFragment(PublishFragment fragment) {
		// The arguments are a snapshot of the fields at creation; later changes to the fields do
		// not reach a fragment that is already cached.
		fragment.setActivity(this);
		Bundle arguments = new Bundle();
		arguments.putString("uid", moduleUid);
		arguments.putString("season", season);
		arguments.putString("excerpt", excerpt);
		arguments.putInt("excerpt_margin_top", excerptMarginTop);
		fragment.setArguments(arguments);
	}

	final PublishFragment getFragment(final int position) {
		LogFacade.debug("getItem() position %d", position);

		PublishFragment fragment = null;
		// Positions 0 to 3 map to the four fragment types, matching the four visible tabs set in
		// onCreate.
		switch (position) {
			case 0: {
				if (backgroundAndTextFragment == null) {
					backgroundAndTextFragment = new SetBackgroundAndTextFragment();
					attachFragment(backgroundAndTextFragment);
				}
				fragment = backgroundAndTextFragment;
				break;
			}
			case 1: {
				if (backgroundFragment == null) {
					backgroundFragment = new SetBackgroundFragment();
					attachFragment(backgroundFragment);
				}
				fragment = backgroundFragment;
				break;
			}
			case 2: {
				if (shareFragment == null) {
					shareFragment = new ShareFragment();
					attachFragment(shareFragment);
				}
				fragment = shareFragment;
				break;
			}
			case 3: {
				if (saveToGalleryFragment == null) {
					saveToGalleryFragment = new SaveToGalleryFragment();
					attachFragment(saveToGalleryFragment);
				}
				fragment = saveToGalleryFragment;
				break;
			}
		}

		// Any position outside 0 to 3 is reported through FinishActivity.launchWithError and
		// yields null.
		if (fragment == null) {
			FinishActivity.launchWithError(this, moduleUid,
					new IllegalArgumentException("Not found a fragment by position."));
			return null;
		}

		return fragment;
	}

	private int getIconResource(final int fragmentIndex) {
		// The launcher icon is the fallback when getFragment returns null. Asking for an icon
		// creates and caches the fragment when none exists yet.
		int imageId = R.mipmap.ic_launcher;
		PublishFragment fragment = getFragment(fragmentIndex);
		if (fragment != null)
			imageId = fragment.getIconRes();
		return imageId;
	}

	@Override
	public int getSelectedIcon(final int position) {
		return getIconResource(position);
	}

	@Override
	public int getIcon(final int position) {
		return getIconResource(position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_activity);

		Intent intent = getIntent();
		moduleUid = intent.getStringExtra("uid");
		LogFacade.debug("onCreate() uid module %s", moduleUid);
		if (moduleUid == null || moduleUid.isEmpty()) {
			FinishActivity.launchWithError(this, "",
					new IllegalArgumentException("Unrecognized a module ID on the publish activity."));
			// Stops onCreate here, so nothing below runs without a module uid.
			return;
		}

		season = intent.getStringExtra("season");
		// A missing or empty season falls back to the default season rather than failing.
		if (season == null || season.isEmpty())
			season = ExcerptState.getDefaultSeason();

		excerpt =
				intent.getStringExtra("excerpt");
		if (excerpt == null || excerpt.isEmpty()) {
			FinishActivity.launchWithError(this, moduleUid,
					new IllegalArgumentException("Unrecognized a string for excerpt on the publish activity."));
			return;
		}

		// Defaults to 0 when absent; a -1 from ExcerptAdapter.getExcerptMarginTop arrives
		// unchanged.
		excerptMarginTop = intent.getIntExtra("excerpt_margin_top", 0);
		LogFacade.debug("onCreate() excerptMarginTop %d", excerptMarginTop);

		final ExcerptConfig config = ExcerptConfig.getInstance();
		// Initialised after the season is resolved, because color keys and resource names include
		// the season.
		config.init(this, moduleUid, season);

		billingManager = BillingManager.getInstance();
		billingManager.init(this, moduleUid);

		ActionBar actionBar =
				getSupportActionBar();
		if (actionBar != null) actionBar.setElevation(0.0f);

		ViewPager viewPager = findViewById(R.id.view_pager);
		setupPager(viewPager);

		FunTabLayout tabLayout = findViewById(R.id.tab_layout);
		tabLayout.setTabVisibleCount(4);
		// The tab text color follows the season.
		int colorText = ExcerptState.getSeasonColor(this, season);
		TabAdapter.Builder funTabLayoutBuilder =
				new TabAdapter.Builder(this);
		funTabLayoutBuilder.setViewPager(viewPager);
		funTabLayoutBuilder.setTabPadding(38, 38, 38, 38);
		funTabLayoutBuilder.setTabTextAppearance(R.style.PublishTabText);
		funTabLayoutBuilder.setTabTextColor(colorText);
		funTabLayoutBuilder.setIconSource(this);
		funTabLayoutBuilder.setIconSize(64);
		tabLayout.setUpWithAdapter(funTabLayoutBuilder.build());

		// Разрешить передачу file:// URI другим приложениям при публикации.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				// Looked up by name through reflection. The method is static, so it is invoked
				// with a null receiver, and any failure is only logged.
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				LogFacade.info(e, "onCreate() Can't use a hack for share");
			}
		}
	}

	@Override
	protected void onDestroy() {
		LogFacade.debug("onDestroy()");
		super.onDestroy();
		backgroundAndTextFragment = null;
		backgroundFragment = null;
		shareFragment = null;
		saveToGalleryFragment = null;
	}
}
