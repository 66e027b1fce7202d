/*
 * Shows a paged list of featured products for the sub-menu type passed in the fragment arguments.
 * setupUI sets up a pull-to-refresh list that works in both directions. A pull-down resets
 * pageNumber to 1 and empties the list, and a pull-up asks for the current page; both go through
 * requestGetListData. Each reply's JSON "data" text is parsed with Gson into ProductModel objects,
 * wrapped in HomeModel and appended to listData. pageNumber moves forward only when a page held
 * items. Tapping a row opens ProductDetailScreen for that product.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.HomeModel;
import org.galnedor.galnedor.app.model.ProductModel;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.view.adapter.ProductAdapter;
import org.json.JSONObject;

@EFragment(R.layout.screen_home_content)
public class FeatureScreen extends FragmentScreen {
    /**
     * The plain ListView inside pullLvnDocument, taken from getRefreshableView in setupUI.
     */
    private ListView lvnContent;

    /**
     * This is the same list instance that the ProductAdapter displays, and it is changed in place
     * followed by notifyDataSetChanged, so it must not be replaced after setupUI.
     */
    public List<HomeModel> listData;
    ProductAdapter adapter;
    AppEnum.SUB_MENU_TYPE type;
    /**
     * The next page to request, starting at 1; for example, after pages 1 and 2 both return items
     * it is 3.
     */
    int pageNumber;

    @ViewById(R.id.pullLvnDocument)
    PullToRefreshListView pullLvnDocument;

    /**
     * setupUI reads the type back under the "type" key, so a screen made without these arguments
     * cannot start.
     */
    public static FeatureScreen newInstance(AppEnum.SUB_MENU_TYPE type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        FeatureScreen screen = new FeatureScreen_();
        screen.setArguments(bundle);
        return screen;
    }


    @AfterViews
    void setupUI() {
        pullLvnDocument.setMode(PullToRefreshBase.Mode.BOTH);
        PullToRefreshBase.OnRefreshListener2 l = new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Reset before the request so that the reply is appended as page 1 to a list
                // emptied on the next lines.
                pageNumber = 1;
                listData.clear();
                adapter.notifyDataSetChanged();
                showLoading();
                requestGetListData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // A pull-up requests the current pageNumber, which the last non-empty reply
                // already advanced.
                requestGetListData();
            }
        };

        pullLvnDocument.setOnRefreshListener(l);
        lvnContent = pullLvnDocument.getRefreshableView();

        Bundle arguments = getArguments();
        type = (AppEnum.SUB_MENU_TYPE) arguments.getSerializable("type");
        listData = new ArrayList<>();
        adapter = new ProductAdapter(mContext, listData);
        lvnContent.setAdapter(adapter);
        lvnContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Train position because header view
                Bundle bundle = new Bundle();
                // ProductDetailScreen receives the product under the key "document".
                bundle.putSerializable("document", listData.get(position - 1).productModel);
                ProductDetailScreen productDetailScreen = new ProductDetailScreen_();
                productDetailScreen.setArguments(bundle);
                mContext.pushFragment(productDetailScreen, true, true);
            }
        });

        // First load on creation; it uses the same path as a pull-down, but without clearing the
        // list, which is still empty.
        pageNumber = 1;
        showLoading();
        requestGetListData();
    }

    /**
     * Runs on the UI thread so the RPC callbacks can call it, and it ends the refresh only when
     * one is running, because the first load is not started by a pull.
     */
    @UiThread
    void onRefreshComplete() {
        if (pullLvnDocument.isRefreshing()) {
            pullLvnDocument.onRefreshComplete();
        }
    }

    void requestGetListData() {
        mRPC.getListDataFeatured(type, pageNumber, new RPCListener() {
            @Override
            public void onError(int errorCode, String message) {
                hideLoading();
                // The refresh is ended only while mContext is non-null.
                if (mContext != null) onRefreshComplete();
                showMessageBox(message,null);
            }

            @Override
            public void onSuccess(Object obj) {
                JSONObject json = (JSONObject) obj;
                responseData(json);
            }
        });
    }

    @UiThread
    void responseData(JSONObject json) {
        if (mContext != null){
            try{
                hideLoading();
                onRefreshComplete();
                // json.getString returns the data field as JSON text, and the TypeToken gives Gson
                // the generic List<ProductModel> type to build.
                String strData = json.getString("data");
                Type listType = new TypeToken<List<ProductModel>>() {
                }.getType();
                List<ProductModel> inpList = new Gson().fromJson(strData, listType);
                // An empty or null page adds nothing and leaves pageNumber as it is, so the next
                // pull-up asks for that same page again.
                if (inpList != null && !inpList.isEmpty()) {
                    for (ProductModel productModel : inpList) {
                        listData.add(new HomeModel(mContext, productModel));
                    }
                    pageNumber += 1;
                    //Refresh data
                    adapter.notifyDataSetChanged();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
