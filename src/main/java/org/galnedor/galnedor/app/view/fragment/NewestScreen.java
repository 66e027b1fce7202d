/*
 * Shows a paged list of products for one submenu type, where pulling down reloads from the first
 * page and pulling up loads the next. pageNumber holds the next page to ask for. responseData
 * appends each page's items to listData and advances pageNumber. Tapping an item opens its product
 * detail screen.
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
public class NewestScreen extends FragmentScreen {
	@ViewById(R.id.pullLvnDocument)
	PullToRefreshListView pullLvnDocument;

	private ListView lvnContent;
	ProductAdapter adapter;
	public List<HomeModel> listData;

	AppEnum.SUB_MENU_TYPE type;
	int pageNumber;

	/**
	 * The type goes into the arguments under "type", which setupUI reads back; a fragment created
	 * another way has no arguments there.
	 */
	public static NewestScreen newInstance(AppEnum.SUB_MENU_TYPE type) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("type", type);
		NewestScreen fragment = new NewestScreen_();
		fragment.setArguments(bundle);
		return fragment;
	}

	@AfterViews
	void setupUI() {
		// BOTH turns on the pull down reload and the pull up next page.
		pullLvnDocument.setMode(PullToRefreshBase.Mode.BOTH);

		PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A reload resets to page 1 and empties the list before asking, so old rows are
				// not mixed with the fresh first page.
				pageNumber = 1;
				listData.clear();
				adapter.notifyDataSetChanged();
				showLoading();
				requestGetListData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestGetListData();
			}
		};

		pullLvnDocument.setOnRefreshListener(onRefreshListener);

		lvnContent = pullLvnDocument.getRefreshableView();
		type = (AppEnum.SUB_MENU_TYPE) getArguments().getSerializable("type");

		listData = new ArrayList<HomeModel>();
		adapter = new ProductAdapter(mContext, listData);
		lvnContent.setAdapter(adapter);

		lvnContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The position is shifted by one, so row 1 opens listData.get(0).
				bundle.putSerializable("document", listData.get(position - 1).productModel);
				ProductDetailScreen documentDetail = new ProductDetailScreen_();
				documentDetail.setArguments(bundle);

				mContext.pushFragment(documentDetail, true, true);
			}
		});

		pageNumber = 1;
		showLoading();
		requestGetListData();
	}

	@UiThread
	void onRefreshComplete() {
		if (pullLvnDocument.isRefreshing()) {
			pullLvnDocument.onRefreshComplete();
		}
	}

	void requestGetListData() {
		mRPC.getListDataNewest(type, pageNumber, new RPCListener() {
			@Override
			public void onError(int errorCode, String msg) {
				hideLoading();
				// The refresh animation is stopped only when a context is present.
				if (mContext != null) onRefreshComplete();
				showMessageBox(msg, null);
			}

			@Override
			public void onSuccess(Object data) {
				JSONObject response = (JSONObject) data;
				responseData(response);
			}
		});
	}

	@UiThread
	void responseData(JSONObject response) {
		if (mContext != null) {
			try {
				hideLoading();
				onRefreshComplete();

				String data = response.getString("data");

				// A TypeToken keeps the List<ProductModel> element type that Gson needs, which a
				// plain List.class would lose to erasure.
				Type type = new TypeToken<List<ProductModel>>() {
				}.getType();
				List<ProductModel> inpList = new Gson().fromJson(data, type);

				// pageNumber advances only on a non-empty page; an empty or null result keeps it,
				// so the next pull up asks for the same page again. For example, pages 1 and 2
				// with items leave pageNumber at 3.
				if (null != inpList && !inpList.isEmpty()) {
					for (ProductModel document : inpList) {
						listData.add(new HomeModel(mContext, document));
					}

					pageNumber++;
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Parse errors are printed and dropped; the list keeps the rows it already had.
				e.printStackTrace();
			}
		}
	}
}
