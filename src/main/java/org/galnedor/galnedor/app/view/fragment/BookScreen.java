/*
 * Book category screen built on ProductCategoryScreen. It sets the book title, builds the sub menu
 * from the application's book sub-menu list, and hosts a two-tab pager of newest and most-read
 * books. When a sub menu is chosen, it swaps in a product list for that category. Pulling up at
 * the end of the list requests data again, and tapping a row opens ProductDetailScreen with that
 * product.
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.SubMenuModel;
import org.galnedor.galnedor.app.view.adapter.ProductAdapter;

@EFragment(R.layout.screen_product_category)
public class BookScreen extends ProductCategoryScreen {
    private MyPagerAdapter adapter;

    @AfterViews
    @Override
    void setupUI() {
        title = getString(R.string.menu_book);
        tvnTitle.setText(getString(R.string.menu_book));
        showHome();
        // The sub menu is built before the pager adapter is created, and super.setupUI runs last,
        // after the title, the adapter and the tabs are in place.
        initMenuProduct(mApplication.getListSubMenuBook());
        adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        initTab();
        super.setupUI();
    }

    @Override
    void showContentForSubMenu(final SubMenuModel subMenuModel) {
        super.showContentForSubMenu(subMenuModel);
        // PULL_FROM_END means only a pull at the bottom of the list fires onRefresh. The refresh
        // then calls requestGetListDataByCategory with the same sub-menu id.
        pullLvnDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        pullLvnDocument.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestGetListDataByCategory(subMenuModel.id);
            }
        });

        // The page number is reset to 1 and the list replaced with a new empty one, so a newly
        // chosen sub menu does not start from the previous category's items or page.
        pageNumber = 1;
        listDataCategory = new ArrayList<>();
        // The adapter and the click handler both work on this one list instance held in
        // listDataCategory.
        dataCategoryAdapter = new ProductAdapter(mContext, listDataCategory);
        lvnContentForSubMenu = pullLvnDocument.getRefreshableView();
        lvnContentForSubMenu.setAdapter(dataCategoryAdapter);
        lvnContentForSubMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The index is shifted by one, treating the first list row as a non-data row. A
                // tap at position 1 reads listDataCategory index 0.
                bundle.putSerializable("document", listDataCategory.get(position - 1).productModel);
                ProductDetailScreen productDetailScreen = new ProductDetailScreen_();
                productDetailScreen.setArguments(bundle);
                mContext.pushFragment(productDetailScreen, true, true);
            }
        });

        // The loading indicator is shown before the first request for the chosen category.
        showLoading();
        requestGetListDataByCategory(subMenuModel.id);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array always has two entries, so getCount returns 2 and positions 0 and 1 are the
         * only valid tabs.
         */
        String[] TITLES = new String[2];

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            // If the fragment has no activity yet, both titles stay null.
            if (getActivity() != null) {
                TITLES[0] = getString(R.string.menu_book_new);
                TITLES[1] = getString(R.string.menu_most_book);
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
            // The tab's fragment is chosen by matching its title text, ignoring case. Title 0
            // gives NewestScreen and title 1 gives FeatureScreen, both for BOOK. Any other title
            // falls back to NewestScreen.
            if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_book_new))) {
                return NewestScreen.newInstance(AppEnum.SUB_MENU_TYPE.BOOK);
            } else if (TITLES[position].equalsIgnoreCase(getString(R.string.menu_most_book))) {
                return FeatureScreen.newInstance(AppEnum.SUB_MENU_TYPE.BOOK);
            } else {
                return NewestScreen.newInstance(AppEnum.SUB_MENU_TYPE.BOOK);
            }
        }
    }
}
