/*
 * Lists the logged-in user's payment history, with pull down to reload. loadData asks for all
 * transactions by account id. responseData turns each book or premium transaction into a display
 * row in listData and skips other types. There is no paging, so a reload clears the list and
 * fetches it whole.
 */
package org.galnedor.galnedor.app.view.fragment;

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
import org.galnedor.galnedor.app.model.PaymentHistoryModel;
import org.galnedor.galnedor.app.model.TransactionHistoryModel;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.view.adapter.PaymentHistoryAdapter;
import org.json.JSONObject;

@EFragment(R.layout.screen_payment_history)
public class PaymentHistoryScreen extends FragmentScreen {

	@ViewById(R.id.tvnHeaderTitle)
	TextView tvnHeaderTitle;

	@ViewById(R.id.pullLvnDocument)
	PullToRefreshListView pullLvnDocument;

	PaymentHistoryAdapter mAdapter;
	ListView lvnContent;

	public List<PaymentHistoryModel> listData;

	public static PaymentHistoryScreen newInstance() {
		PaymentHistoryScreen fragment = new PaymentHistoryScreen_();
		return fragment;
	}

	@AfterViews
	void setupUI() {
		initHeader();

		// Only pulling from the start is enabled, so the empty pull up handler is not reached in
		// this mode.
		pullLvnDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				showLoading();
				listData.clear();
				mAdapter.notifyDataSetChanged();
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		};

		pullLvnDocument.setOnRefreshListener(onRefreshListener);

		listData = new ArrayList<PaymentHistoryModel>();
		mAdapter = new PaymentHistoryAdapter(mContext, listData);
		lvnContent = pullLvnDocument.getRefreshableView();
		lvnContent.setAdapter(mAdapter);

		showLoading();
		loadData();
	}

	void loadData() {
		// Needs a logged-in account, since the id is read from getAccountModel().
		mRPC.requestGetPaymentHistory(mApplication.getAccountModel().id, new RPCListener() {

			@Override
			public void onSuccess(Object data) {
				hideLoading();

				JSONObject response = (JSONObject) data;
				responseData(response);
			}

			@Override
			public void onError(int errorCode, String msg) {
				hideLoading();
				showMessageBox(msg, null);
			}
		});
	}

	@UiThread
	void responseData(JSONObject response) {
		if (mContext != null) {
			try {
				hideLoading();
				// This ends the pull down animation when the load was started by a refresh.
				onRefreshComplete();

				String data = response.getString("data");

				Type type = new TypeToken<List<TransactionHistoryModel>>() {
				}.getType();
				List<TransactionHistoryModel> inpList = new Gson().fromJson(data, type);

				if (null != inpList) {
					for (TransactionHistoryModel history : inpList) {
						PaymentHistoryModel model = null;
						// paymentType is matched ignoring case. A book payment of amount 5 for a
						// book displayed as "Atlas" gives "You charge $5 for book: Atlas" with the
						// book's thumbnail; a premium payment names the package and uses the VIP
						// icon.
						if (history.paymentType.equalsIgnoreCase("book-payment")) {
							model = new PaymentHistoryModel("Buy a book", String.format("You charge $%s for book: %s", history.amount, history.bookInfo.displayName), history.creatAt,
									history.bookInfo.mobileThumbnail);
						} else if (history.paymentType.equalsIgnoreCase("user-premium")) {
							model = new PaymentHistoryModel("Update to premium", String.format("You charge $%s for update to premium package: %s", history.amount, history.packageInfo.getName()),
									history.creatAt, R.drawable.icon_vip);
						}

						// Any other payment type leaves model null and is not added.
						if (null != model)
							listData.add(model);
					}

					// The adapter is notified once after all rows are added; a null list adds
					// nothing and skips the notify.
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// A parse error ends the loop early; rows added before it stay in listData without
				// a notify.
				e.printStackTrace();
			}
		}
	}

	@UiThread
	void onRefreshComplete() {
		if (pullLvnDocument.isRefreshing()) {
			pullLvnDocument.onRefreshComplete();
		}
	}

	void initHeader() {
		tvnHeaderTitle.setText("Payment History");
	}

	@Click(R.id.tvnHeaderBack)
	void doBack() {
		onBackPress();
	}
}
