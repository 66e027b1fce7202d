/*
 * Lists the logged-in user's purchased books in a pull-to-refresh list and opens
 * ProductDetailScreen for a tapped book. When no user is logged in, `setupUI` only shows a login
 * prompt and never creates the list, the adapter or the refresh listener. Otherwise it builds them
 * and starts the first load; each pull-down clears the list and loads again. `requestGetData`
 * calls `mRPC.getListBookPayment`, and `responseData` runs on the UI thread, parsing the "data"
 * JSON array with Gson and appending the results to `listData`.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.galnedor.galnedor.app.model.PurchasedBookModel;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.view.adapter.PurchasedBooksAdapter;
import org.json.JSONObject;

@EFragment(R.layout.screen_purchase_history)
public class PurchasedBooksScreen extends FragmentScreen {

    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;

    @ViewById(R.id.tvnMessage)
    TextView tvnMessage;

    @ViewById(R.id.pullLvnDocument)
    PullToRefreshListView pullLvnDocument;
    PurchasedBooksAdapter dataAdapter;
    ListView lvnContent;
    /**
     * The adapter is built on this same list object, so rows are added by appending here and
     * calling `notifyDataSetChanged`; replacing the list would detach it from the adapter.
     */
    public List<PurchasedBookModel> listData;

    public static PurchasedBooksScreen newInstance() {
        PurchasedBooksScreen fragment = new PurchasedBooksScreen_();
        return fragment;
    }

    @AfterViews
    void setupUI() {
        initHeader();
        if(!mApplication.isLogin()){
            tvnMessage.setVisibility(View.VISIBLE);
            pullLvnDocument.setVisibility(View.GONE);
            tvnMessage.setText(getString(R.string.msg_request_login));
        }else{
            pullLvnDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            PullToRefreshBase.OnRefreshListener2 listener = new PullToRefreshBase.OnRefreshListener2() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                    // The list is cleared before reloading because `responseData` appends, which
                    // would otherwise duplicate every book.
                    showLoading();
                    listData.clear();
                    dataAdapter.notifyDataSetChanged();
                    requestGetData();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase refreshView) {

                }
            };
            pullLvnDocument.setOnRefreshListener(listener);
            listData = new ArrayList<PurchasedBookModel>();
            dataAdapter = new PurchasedBooksAdapter(mContext, listData);
            lvnContent = pullLvnDocument.getRefreshableView();
            lvnContent.setAdapter(dataAdapter);

            lvnContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    // The header row shifts positions by one; for example, tapping the first book
                    // gives position 1, which maps to `listData.get(0)`.
                    bundle.putSerializable("document", listData.get(position - 1).productModel);
                    ProductDetailScreen productDetailScreen = new ProductDetailScreen_();
                    productDetailScreen.setArguments(bundle);
                    mContext.pushFragment(productDetailScreen, true, true);
                }
            });
            // Initial load; because no pull is in progress, `onRefreshComplete` does nothing for
            // this request.
            showLoading();
            requestGetData();
        }

    }

    void requestGetData() {
        // Needs the account model, and this method is reached only from the logged-in branch.
        int userId = mApplication.getAccountModel().id;
        // The empty-list message is hidden before every request and shown again only if the
        // response is empty.
        tvnMessage.setVisibility(View.GONE);
        mRPC.getListBookPayment(userId, new RPCListener() {
            @Override
            public void onError(int code, String error) {
                hideLoading();
                // `onRefreshComplete` is skipped when the fragment has no context, which happens
                // once it is detached.
                if (mContext != null) onRefreshComplete();
                showMessageBox(error, null);
            }

            @Override
            public void onSuccess(Object object) {
                JSONObject json = (JSONObject) object;
                responseData(json);
            }
        });
    }

    /**
     * Runs on the main thread whichever thread `onSuccess` is called on, because it touches views
     * and the adapter's list.
     */
    @UiThread
    void responseData(JSONObject json){
        if (mContext != null) {
            try{
                hideLoading();
                onRefreshComplete();
                String data = json.getString("data");
                // The anonymous `TypeToken` subclass keeps the generic element type, so Gson
                // builds `PurchasedBookModel` objects rather than plain maps.
                Type type = new TypeToken<List<PurchasedBookModel>>() {
                }.getType();
                List<PurchasedBookModel> inpList = new Gson().fromJson(data, type);
                // A null or empty result leaves the list unchanged and shows the "no book payment"
                // message.
                if (inpList != null && !inpList.isEmpty()) {
                    for(PurchasedBookModel model : inpList){
                        listData.add(model);
                    }
                    dataAdapter.notifyDataSetChanged();
                }else{
                    tvnMessage.setVisibility(View.VISIBLE);
                    tvnMessage.setText("You don't have book payment");
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @UiThread
    void onRefreshComplete() {
        // Completes only a refresh that a pull actually started, so calls made after the initial
        // load have no effect.
        if (pullLvnDocument.isRefreshing()) {
            pullLvnDocument.onRefreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights this screen's menu entry on every resume, not just on first display.
        mContext.slideMenuScreen.setFocusMenu(getString(R.string.menu_purchase_history));
    }

    void initHeader() {
        tvnHeaderTitle.setText(getString(R.string.menu_purchase_history));
    }

    @Click(R.id.imvMenu)
    void doMenu() {
        mContext.onOpenSlidingMenu();
    }


}
