/*
 * Builds the home tabs from data fetched through the application's DataManager. The first load
 * calls getDataHome, and its reply goes to responseDataHome, which creates the pager adapter and
 * attaches the tab strip. Each page gets the shared listener, so a pull-down in any page calls
 * requestDataHome. On success that stores the new data and raises reloadCount, then
 * notifyDataSetChanged makes the adapter build every page again from the stored data. Loading and
 * refresh indicators are cleared on both the success and error paths.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.model.DataHomeModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.RPCListener;

/**
 * Tabbed home screen. It loads the home data and then shows three ProductScreen pages built from
 * it; a pull-down reloads them.
 */
@EFragment(R.layout.screen_home)
public class HomeScreen extends FragmentScreen {
    @Pref
    SettingPrefs_ mSettingPrefs;

    @ViewById(R.id.pager)
    ViewPager pager;
    @ViewById(R.id.tabs)
    PagerSlidingTabStrip tabs;

    private MyPagerAdapter adapter;
    DataHomeModel dataHomeModel;
    /**
     * One listener is shared by every ProductScreen page, and only its pull-down does anything.
     */
    PullToRefreshBase.OnRefreshListener2 listener;
    /** Counts the reloads, so reloaded pages get new ids and are made from the new data. */
    int reloadCount;

    @AfterViews
    void setupUI() {
        // Nothing is set up unless both mContext and mApplication are present, and each callback
        // below checks them again before touching the UI.
        if (mContext != null && mApplication != null) {
            listener = new PullToRefreshBase.OnRefreshListener2() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                    if (mContext != null && mApplication != null) {
                        requestReLoadData(refreshView);
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase refreshView) {

                }
            };

            showLoading(getString(R.string.msg_loading));

            mApplication.getDataManager().getDataHome(new RPCListener() {
                @Override
                public void onError(int errorCode, String message) {
                    if (mContext != null && mApplication != null) {
                        hideLoading();
                        showMessageBox(message,null);
                    }
                }

                @Override
                public void onSuccess(Object obj) {
                    if (mContext != null && mApplication != null) {
                        hideLoading();
                        // This local variable shadows the field, and responseDataHome is what
                        // copies it into this.dataHomeModel.
                        DataHomeModel dataHomeModel = (DataHomeModel) obj;
                        responseDataHome(dataHomeModel);
                    }
                }
            });
        }
    }

    private void requestReLoadData(final PullToRefreshBase refreshView) {
        showLoading(getString(R.string.msg_loading));
        mApplication.getDataManager().requestDataHome(new RPCListener() {
            @Override
            public void onError(int errorCode, String message) {
                // On error the refresh ends and the message shows, while the data and the pages
                // already shown stay as they were.
                onRefreshComplete(refreshView);
                showMessageBox(message, null);
            }

            @Override
            public void onSuccess(Object obj) {
                // The new data is kept first; notifyDataSetChanged then makes every page again
                // (see MyPagerAdapter.getItemPosition and getItemId).
                reloadData((DataHomeModel) obj);
                onReloadData(refreshView);
            }
        });
    }

    @UiThread
    void onReloadData(PullToRefreshBase refreshView) {
        // adapter is already set here, because the listener only reaches ProductScreen pages that
        // this adapter's getItem created.
        adapter.notifyDataSetChanged();
        onRefreshComplete(refreshView);
    }

    @UiThread
    void onRefreshComplete(PullToRefreshBase refreshView) {
        hideLoading();
        // The refresh is ended only if the view is still refreshing.
        if (refreshView.isRefreshing()) {
            refreshView.onRefreshComplete();
        }
    }

    @UiThread
    void reloadData(DataHomeModel dataHomeModel) {
        this.dataHomeModel = dataHomeModel;
        // Each reload shifts every page id by TITLES.length; for example, after two reloads the
        // three pages get ids 6, 7 and 8.
        reloadCount++;
    }

    @UiThread
    void responseDataHome(DataHomeModel dataHomeModel) {
        this.dataHomeModel = dataHomeModel;
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        initTab();
    }

    @Override
    public void onResume() {
        mContext.slideMenuScreen.setFocusMenu(getString(R.string.menu_home));
        mContext.enableSlideMenu(true);
        super.onResume();
    }

    void initTab() {
        if (getActivity() != null) {
            tabs.setIndicatorColor(getResources().getColor(R.color.bgr_tab_home_select));
            tabs.setShouldExpand(true);
            // A color of 0 is fully transparent, so the divider here and the underline below do
            // not show.
            tabs.setDividerColor(0);
            tabs.setTextColor(Color.WHITE);
            tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.sp3));//chieu cao cua indivator
            tabs.setUnderlineColor(0);
            tabs.setAllCaps(false);
            tabs.setBackgroundColor(getResources().getColor(R.color.bgr_tab_home));
            tabs.setViewPager(pager);
        }
    }

    @Click(R.id.btnMenu)
    void doMenu() {
        mContext.onOpenSlidingMenu();
    }

    @Click(R.id.btnSearch)
    void doSearch() {
        mContext.pushFragment(new SearchScreen_(),true,true);
    }

    /**
     * Const adapter return list fragment
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The titles also decide the content in getItem, so their order sets the tab order:
         * menu_story_new, menu_book_new, then menu_most_read.
         */
        String TITLES[] = new String[3];

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            if (getActivity() != null) {
                TITLES[0] = getString(R.string.menu_story_new);
                TITLES[1] = getString(R.string.menu_book_new);
                TITLES[2] = getString(R.string.menu_most_read);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /** A FragmentPagerAdapter keeps the page it made for an id: a reload gives new ids. */
        @Override
        public long getItemId(int position) {
            // For example, with reloadCount 1 the positions 0 to 2 get ids 3 to 5, none of which
            // equals the first load's ids 0 to 2.
            return position + TITLES.length * reloadCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every current page is gone after
            // notifyDataSetChanged, so it calls getItem again for each position.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // The page's list is chosen by comparing its title with the string resources, ignoring
            // case; a title that matches none of them gives a null fragment.
            if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_book_new))) {
                // Each page receives the shared listener, so a pull-down in it reloads the whole
                // home data set.
                return ProductScreen.newInstance(dataHomeModel.listSachMoi, listener);
            } else if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_story_new))) {
                return ProductScreen.newInstance(dataHomeModel.lisTruyenMoi, listener);
            } else if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_most_read))) {
                return ProductScreen.newInstance(dataHomeModel.listDocNhieuNhat, listener);
            }
            return null;
        }
    }
}
