/*
 * Builds a category screen with a tab strip over a ViewPager, a drop-down sub-menu toggled from
 * the title, and a pull-to-refresh product list fetched page by page. initMenuProduct fills the
 * sub-menu with an "All" entry followed by the given items. Picking "All" shows the home layout;
 * any other item shows the list and puts its name in the title. requestGetListDataByCategory
 * fetches the current pageNumber, and responseDataByCategory appends the parsed products, advances
 * pageNumber and stops pull refreshing once past the last page. listDataCategory and
 * dataCategoryAdapter must be assigned before a response arrives.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.model.HomeModel;
import org.galnedor.galnedor.app.model.ProductModel;
import org.galnedor.galnedor.app.model.SubMenuModel;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.view.adapter.ProductAdapter;
import org.galnedor.galnedor.app.view.adapter.SubMenuAdapter;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class ProductCategoryScreen extends FragmentScreen {
    @ViewById(R.id.tvnTitle)
    TextView tvnTitle;
    @ViewById(R.id.tabs)
    PagerSlidingTabStrip tabs;
    @ViewById(R.id.pager)
    ViewPager pager;
    @ViewById(R.id.lvnSubMenu)
    ListView lvnSubMenu;
    @ViewById(R.id.lnSubMenu)
    LinearLayout lnSubMenu;
    @ViewById(R.id.imvUp)
    ImageView imvUp;

    //Data By Category
    @ViewById(R.id.linearHome)
    LinearLayout linearHome;

    @ViewById(R.id.pullLvnDocument)
    PullToRefreshListView pullLvnDocument;

    ListView lvnContentForSubMenu;

    /**
     * Shared with dataCategoryAdapter; each loaded page is appended here before the adapter is
     * notified.
     */
    public List<HomeModel> listDataCategory;
    ProductAdapter dataCategoryAdapter;
    /**
     * The next page to request. It advances only after a page parses to a non-null list.
     */
    int pageNumber;

    /**
     * Shown in the header when "All" is picked and passed to the slide menu on resume.
     */
    String title;
    @AfterViews
    void setupUI(){
    }

    void showHome(){
        linearHome.setVisibility(View.VISIBLE);
        pullLvnDocument.setVisibility(View.GONE);
    }

    void showContentForSubMenu(SubMenuModel subMenuModel){
        linearHome.setVisibility(View.GONE);
        pullLvnDocument.setVisibility(View.VISIBLE);
    }

    //Begin: Data By Category
    void requestGetListDataByCategory(int categoryId){
        showLoading(getString(R.string.msg_loading));

        mRPC.getListDataByCategory(categoryId, pageNumber, new RPCListener() {
            @Override
            public void onError(int errorType, String message) {
                hideLoading();
                // mContext is checked first; the message box is shown in either case.
                if (mContext != null) onRefreshComplete();

                showMessageBox(message, null);
            }

            @Override
            public void onSuccess(Object object) {
                hideLoading();

                JSONObject dataJson = (JSONObject) object;
                // Runs on the UI thread through the @UiThread annotation on
                // responseDataByCategory.
                responseDataByCategory(dataJson);
            }
        });
    }

    @UiThread
    void responseDataByCategory(JSONObject dataJson){
        try {
            // The loading indicator is hidden here only when pageNumber is 1 or less, meaning the
            // first page.
            if (pageNumber <= 1)
                hideLoading();
            onRefreshComplete();

            // "total" is treated as a page count. With total 3, loading page 3 raises pageNumber
            // to 4, which is greater than 3, so pulling to load more is switched off.
            int totalPage = dataJson.getInt("total");
            String strListProductJson = dataJson.getString("data");

            // An anonymous TypeToken subclass keeps the generic type List<ProductModel> so Gson
            // can build ProductModel items.
            Type listType = new TypeToken<List<ProductModel>>() {
            }.getType();
            List<ProductModel> listData = new Gson().fromJson(strListProductJson, listType);

            // Gson returns null when "data" is JSON null. An empty array still advances
            // pageNumber.
            if (listData != null) {
                for (ProductModel productModel : listData) {
                    listDataCategory.add(new HomeModel(mContext, productModel));
                }
                pageNumber++;
                dataCategoryAdapter.notifyDataSetChanged();
            }

            if (pageNumber > totalPage) {
                pullLvnDocument.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
            }

        } catch (JSONException e) {
            // On a JSON error, only the stack trace is printed; a failure at "total" or "data"
            // leaves pageNumber unchanged.
            e.printStackTrace();
        }
    }

    @UiThread
    void onRefreshComplete(){
        // Only ends a refresh that is actually running.
        if (pullLvnDocument.isRefreshing()) {
            pullLvnDocument.onRefreshComplete();
        }
    }

    @Click(R.id.tvnTitle)
    void doTitle(){
        if(lnSubMenu.getVisibility() == View.VISIBLE){
            hideSubMenu();
        }
        else{
            showSubMenu();
        }
    }

    @Override
    public void onResume() {
        // Highlights this screen's title in the slide menu and allows swiping the menu open.
        mContext.slideMenuScreen.setFocusMenu(title);
        mContext.enableSlideMenu(true);

        super.onResume();
    }

    void initMenuProduct(List<SubMenuModel> getListSubMenu){
        hideSubMenu();
        final List<SubMenuModel> subMenuModels = new ArrayList<>();
        // "All" is inserted first with id 0, so each list position is one more than the item's
        // index in getListSubMenu.
        subMenuModels.add(new SubMenuModel(0, getString(R.string.menu_all)));
        subMenuModels.addAll(getListSubMenu);

        SubMenuAdapter subMenuAdapter = new SubMenuAdapter(mContext, subMenuModels);
        lvnSubMenu.setAdapter(subMenuAdapter);
        lvnSubMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SubMenuModel subMenuModel = subMenuModels.get(position);
                String displayName = subMenuModel.displayName;
                // "All" is recognised by its display name, ignoring case. A sub-menu item with the
                // same name would also show the home layout.
                if(displayName.equalsIgnoreCase(getString(R.string.menu_all))){
                    showHome();
                    tvnTitle.setText(title);
                }
                else{
                    showContentForSubMenu(subMenuModel);
                    tvnTitle.setText(displayName);
                }
                hideSubMenu();
            }
        });
    }

    void initTab() {
        // getResources needs an attached fragment, so styling is skipped when detached.
        if (getActivity() == null || mContext == null) {
            return;
        }
        tabs.setIndicatorColor(getResources().getColor(R.color.bgr_tab_home_select));
        tabs.setShouldExpand(true);
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setTextColor(Color.WHITE);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.sp3));
        tabs.setUnderlineColor(Color.TRANSPARENT);
        tabs.setAllCaps(false);
        tabs.setBackgroundColor(getResources().getColor(R.color.bgr_tab_home));

        // Linked last, after styling. The pager must already have its adapter, because the tab
        // strip reads its pages from it.
        tabs.setViewPager(pager);
    }

    @Click(R.id.imbMenu)
    void doMenu(){
        // The sub-menu is closed before the sliding menu opens or the search screen is pushed.
        hideSubMenu();
        mContext.onOpenSlidingMenu();
    }

    @Click(R.id.imbHeaderSearch)
    void doSearch(){
        hideSubMenu();
        mContext.pushFragment(new SearchScreen_(), true, true);
    }

    @Click(R.id.lnBackgroundSubMenu)
    void doHideSubMenu(){
        hideSubMenu();
    }

    void showSubMenu(){
        lnSubMenu.setVisibility(View.VISIBLE);
        // The up arrow appears together with the panel.
        imvUp.setVisibility(View.VISIBLE);
    }

    void hideSubMenu(){
        // The panel uses GONE so it takes no space, while the arrow uses INVISIBLE so it keeps its
        // place in the layout.
        lnSubMenu.setVisibility(View.GONE);
        imvUp.setVisibility(View.INVISIBLE);
    }
}
