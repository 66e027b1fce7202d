/*
 * Story variant of the product category screen. It sets the story title and sub-menus, makes sure
 * the shared DataManager exists, and installs a two-tab pager of newest and feature story lists
 * before handing over to the parent setup. When a sub-menu is chosen, it builds a fresh paged list
 * for that category, loads the first page, and loads more on a pull from the bottom. Tapping a row
 * opens the product detail screen.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.SubMenuModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.DataManager;
import org.galnedor.galnedor.app.view.adapter.ProductAdapter;

@EFragment(R.layout.screen_product_category)
public class StoryScreen extends ProductCategoryScreen {

    private MyPagerAdapter adapter;
    @Pref
    SettingPrefs_ settingPrefs;

    @Override
    void setupUI() {
        // Without an attached context or application there is nothing to set up, so the parent
        // setup is skipped as well.
        if (mContext == null || mApplication == null) return;

        title = getString(R.string.menu_story);
        tvnTitle.setText(title);
        showHome();
        initMenuProduct(mApplication.getListSubMenuStory());
        if (mApplication.getDataManager() == null) {
            mApplication.setDataManager(new DataManager(mContext, settingPrefs));
        }

        // The pager uses the child fragment manager, so its tab fragments belong to this screen.
        adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        initTab();
        // The parent setup runs last, after the title, sub-menus and pager are ready.
        super.setupUI();
    }

    @Override
    void showContentForSubMenu(final SubMenuModel subMenuModel) {
        super.showContentForSubMenu(subMenuModel);
        // Pulling from the end only, so a pull at the bottom requests the next page for the same
        // category id.
        pullLvnDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullLvnDocument.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestGetListDataByCategory(subMenuModel.id);
            }
        });

        // Each sub-menu change starts again at page 1 with an empty list and a new adapter, so
        // rows from the previous category are not kept.
        pageNumber = 1;
        listDataCategory = new ArrayList<>();
        dataCategoryAdapter = new ProductAdapter(mContext, listDataCategory);
        lvnContentForSubMenu = pullLvnDocument.getRefreshableView();
        lvnContentForSubMenu.setAdapter(dataCategoryAdapter);
        lvnContentForSubMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // List positions run one ahead of listDataCategory indexes, so tapping position 1
                // opens element 0.
                bundle.putSerializable("document", listDataCategory.get(position - 1).productModel);
                ProductDetailScreen productDetailScreen = new ProductDetailScreen_();
                productDetailScreen.setArguments(bundle);
                mContext.pushFragment(productDetailScreen, true, true);
            }
        });

        showLoading();
        requestGetListDataByCategory(subMenuModel.id);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled only when the fragment is attached to an activity at construction; getCount is
         * always 2.
         */
        String[] TITLES = new String[2];

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            if (getActivity() != null) {
                TITLES[0] = getString(R.string.menu_story_new);
                TITLES[1] = getString(R.string.menu_most_story);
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

        @Override
        public Fragment getItem(int position) {
            // Tabs are chosen by comparing their title with the story strings, not by index; a
            // title that matches neither falls back to the newest list.
            if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_story_new))) {
                return NewestScreen.newInstance(AppEnum.SUB_MENU_TYPE.STORY);
            }
            else if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_most_story))) {
                return FeatureScreen.newInstance(AppEnum.SUB_MENU_TYPE.STORY);
            }
            return NewestScreen.newInstance(AppEnum.SUB_MENU_TYPE.STORY);
        }
    }
}
