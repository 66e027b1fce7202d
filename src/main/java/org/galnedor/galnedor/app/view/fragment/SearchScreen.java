/*
 * Keyword product search with paged results in a pull-to-refresh list. doSearch resets the
 * keyword, listData and pageNumber to 1, then requestGetListDataSearch asks mRPC for the current
 * page. responseDataByCategory runs on the UI thread: it wraps each returned ProductModel in a
 * HomeModel, appends it, advances pageNumber and refreshes the adapter. Pulling from the list end
 * requests the next page with the stored keyword, until pageNumber passes the reported total.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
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
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.model.HomeModel;
import org.galnedor.galnedor.app.model.ProductModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.view.adapter.ProductAdapter;
import org.json.JSONObject;

@EFragment(R.layout.screen_search)
public class SearchScreen extends FragmentScreen{
	
	@ViewById(R.id.edtSearch)
	EditText edtSearch;
	@ViewById(R.id.tvnCountSearch)
	TextView tvnCountSearch;
	@ViewById(R.id.pullLvnDocument)
	PullToRefreshListView pullLvnDocument;
	
	ListView lvnContent;
	/**
	 * Shared with dataAdapter by reference, so it is changed in place and followed by
	 * notifyDataSetChanged.
	 */
	public List<HomeModel> listData;
	ProductAdapter dataAdapter;
	String keyword;
	int pageNumber;
	@Pref
	SettingPrefs_ mSettingPrefs;
	
	@AfterViews
	void setupUI() {
		tvnCountSearch.setVisibility(View.GONE);
		// Stays manual-refresh-only until the first search, so pulling does nothing without a
		// keyword.
		pullLvnDocument.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
		pullLvnDocument.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Load more
				requestGetListDataSearch(keyword);
			}
		});
		pageNumber = 1;
		listData = new ArrayList<HomeModel>();
		dataAdapter = new ProductAdapter(mContext, listData);
		lvnContent = pullLvnDocument.getRefreshableView();
		lvnContent.setAdapter(dataAdapter);
		lvnContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Bundle bundle = new Bundle();
				// The data index is position minus one, so the row at position 1 opens
				// listData[0].
				bundle.putSerializable("document", listData.get(position-1).productModel);
				ProductDetailScreen productDetailScreen = new ProductDetailScreen_();
				productDetailScreen.setArguments(bundle);
				mContext.pushFragment(productDetailScreen , true, true);
			}
		});
		
		edtSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Fires on a hardware Enter key-down or on the keyboard's Done action. Returning
		        // false leaves the event unconsumed.
		        if ( (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId==EditorInfo.IME_ACTION_DONE) ) {
		           doSearch();
		        }
		        return false;
		    }
		});
		// When opened with "key_search", the field is filled and searched at once. Otherwise the
		// keyboard is raised.
		if(getArguments() != null && getArguments().containsKey("key_search")){
			String keySearch = getArguments().getString("key_search");
			edtSearch.setText(keySearch);
			doSearch();
		}else{
			showKeyboard(edtSearch);
		}
	}
	
	@Click(R.id.tvnSearch)
	void doSearch(){
		hideKeyBoard();
		String value = edtSearch.getText().toString();
		if(value.isEmpty()){
			mContext.showCroutonAlert(getString(R.string.search_err_input));
			return;
		}
		// Repeating the current keyword, ignoring case, does nothing while results exist, so
		// "Shoes" after "shoes" is skipped. A keyword whose last search returned nothing is
		// searched again.
		if( value.equalsIgnoreCase(keyword) && !listData.isEmpty() ){
			return;
		}
		 
		// Load-more is enabled once a search starts. The loading dialog covers only the first
		// page; later pages rely on the pull indicator.
		pullLvnDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		keyword = value;
		listData.clear();
		dataAdapter.notifyDataSetChanged();
		pageNumber = 1;
		
		showLoading();
		requestGetListDataSearch(value);
	}
	
	@Click(R.id.tvnHeaderBackLeft)
	void doBack(){
		onBackPress();
	}
	
	@UiThread
	void onRefreshComplete() {
		if (pullLvnDocument.isRefreshing()) {
			pullLvnDocument.onRefreshComplete();
		}
	}
	
	void requestGetListDataSearch(String keyword){
		mRPC.getListDataSearch(keyword, pageNumber, new RPCListener() {
			@Override
			public void onSuccess(Object obj) {
				final JSONObject json = (JSONObject) obj;
				responseDataByCategory(json);
			}
			@Override
			public void onError(int errorCode, final String error) {
				hideLoading();
				if (mContext != null) onRefreshComplete();
				showMessageBox(error, null);
			}
		});
	}
	
	@UiThread
	void responseDataByCategory(JSONObject json) {
		if (mContext != null) {
			try {
				hideLoading();
				onRefreshComplete();
				
				// total is compared with pageNumber below, so it acts as a page count. items is
				// the figure shown in the count label.
				int total = json.getInt("total");
				String data = json.getString("data");
				int items = json.getInt("items");
				String countSearch = String.format(getString(R.string.count_search), String.valueOf(items));
				
				tvnCountSearch.setVisibility(View.VISIBLE);
				tvnCountSearch.setText(countSearch);
				
				Type listType = new TypeToken<List<ProductModel>>() {}.getType();
				List<ProductModel> inpList = new Gson().fromJson(data, listType);
				if (inpList != null) {
					// This is checked before the increment, so the no-result message appears only
					// when the first page comes back empty.
					if(pageNumber <= 1 && inpList.isEmpty()){
						showMessageBox(getString(R.string.search_null_result), null);
					}
					for (ProductModel model : inpList) {
						listData.add(new HomeModel(mContext,model));
					}
					pageNumber++;
					dataAdapter.notifyDataSetChanged();
				}
				// With total 3, three successful pages take pageNumber from 1 to 4, and 4 > 3
				// turns further pulls off. A null list leaves pageNumber unchanged.
				if(pageNumber > total){
					pullLvnDocument.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
