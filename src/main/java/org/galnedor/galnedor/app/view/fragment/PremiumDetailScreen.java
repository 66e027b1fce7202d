/*
 * Shows the logged-in account's current premium package: its start and end times, the package name
 * and price taken from the known package list, and the time left. It draws the cached premium
 * detail at once when the account has one. It then asks the server again, stores any new value on
 * the account and redraws from the account's detail.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.PremiumPackageModel;
import org.galnedor.galnedor.app.model.TransactionModel;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.util.DataUtil;

@EFragment(R.layout.screen_premium_detail)
public class PremiumDetailScreen extends FragmentScreen {

	@ViewById(R.id.tvnHeaderTitle)
	TextView tvnHeaderTitle;

	@ViewById(R.id.tvnStartAt)
	TextView tvnStartAt;

	@ViewById(R.id.tvnFinishAt)
	TextView tvnFinishAt;

	@ViewById(R.id.tvnPackageName)
	TextView tvnPackageName;

	@ViewById(R.id.tvnPackagePrice)
	TextView tvnPackagePrice;

	@ViewById(R.id.tvnRemain)
	TextView tvnRemain;

	public static PremiumDetailScreen newInstance() {
		PremiumDetailScreen fragment = new PremiumDetailScreen_();
		return fragment;
	}

	@AfterViews
	void setupUI() {
		initHeader();
		// The cached detail is shown right away, and the fetch below still runs to refresh it.
		if (null != mApplication.getAccountModel().getPremiumDetail()) {
			showViewData();
		}
		getPremiumDetail();
	}

	void getPremiumDetail() {
		int userId = mApplication.getAccountModel().id;
		mRPC.requestGetPremiumDetail(userId, new RPCListener() {

			@Override
			public void onSuccess(Object data) {

				hideLoading();
				hideKeyBoard();

				TransactionModel transactionModel = (TransactionModel) data;
				if (null != transactionModel) {
					mApplication.getAccountModel().setPremiumDetail(transactionModel);
				}
				showViewData();

			}

			@Override
			public void onError(int errorCode, String msg) {
				showMessageBox(msg, null);
			}
		});
	}

	void showViewData() {
		TransactionModel transactionModel = mApplication.getAccountModel().getPremiumDetail();

		tvnStartAt.setText(transactionModel.startAt);
		tvnFinishAt.setText(transactionModel.endAt);

		// The package id is compared with each entry of PREMIUM_PACKAGES; with no match, the name
		// and price views keep their previous text.
		for (PremiumPackageModel model : AppConstant.PREMIUM_PACKAGES) {
			if (transactionModel.packageId == model.getId()) {
				tvnPackageName.setText(model.getName());
				tvnPackagePrice.setText(String.format("$%s", model.getPrice()));
			}
		}

		// kk is the 1 to 24 hour field; if endAt does not fit this pattern, the remaining time is
		// left unset.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
		try {
			String remainTime = DataUtil.getTimeRemain(formatter.parse(transactionModel.endAt));
			tvnRemain.setText(remainTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	void initHeader() {
		tvnHeaderTitle.setText("Premium Detail");
	}

	@Click(R.id.tvnHeaderBack)
	void doBack() {
		onBackPress();
	}
}
