/*
 * Registration form: the header's right button checks username, email, password and its
 * confirmation in a fixed order, stops at the first failing field and moves focus there. Once
 * every check passes, mRPC.requestRegister is called. On success the username, password and a
 * SYSTEM login type are saved to settingPrefs. The returned account is stored in the application
 * and passed to customer listeners, and after a confirmation dialog the home screen is shown.
 * Server errors arrive as JSON keyed by field name.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.util.DataUtil;
import org.json.JSONObject;

@EFragment(R.layout.screen_register)
public class RegisterScreen extends FragmentScreen {
	
	@ViewById(R.id.edtUserName)
	EditText edtUserName;
	@ViewById(R.id.edtEmail)
	EditText edtEmail;
	@ViewById(R.id.edtPassword)
	EditText edtPassword;
	@ViewById(R.id.edtPasswordVerify)
	EditText edtPasswordVerify;
	@ViewById(R.id.tvnDieukhoan)
	TextView tvnDieukhoan;
	
	
	@Pref
	SettingPrefs_ settingPrefs;
	
	@ViewById(R.id.tvnHeaderTitle)
	TextView tvnHeaderTitle;
	@ViewById(R.id.tvnHeaderRight)
	TextView tvnHeaderRight;
	@ViewById(R.id.tvnTitle)
	TextView tvnTitle;
	
	@AfterViews
	void setupUI(){
		initHeader();
		tvnDieukhoan.setText(Html.fromHtml(getString(R.string.register_note_requiment)));
	}
	
	void initHeader() {
		tvnHeaderTitle.setText(getString(R.string.login_btn_register));
		tvnHeaderRight.setText(getString(R.string.cm_continuous));
	}
	
	@Click(R.id.tvnHeaderBackLeft)
	void doBack(){
		onBackPress();
	}
	@Click(R.id.tvnDieukhoan)
	void doDieukhoan(){
		Bundle bundle = new Bundle();
		bundle.putBoolean("isBackPress", true);
		mContext.pushFragment(new ConditionScreen_(), bundle, true, true);
	}
	@Click(R.id.tvnHeaderRight)
	void doContinuous() {
		String username = edtUserName.getText().toString();
		String email = edtEmail.getText().toString();
		String password = edtPassword.getText().toString();
		String passwordVerify = edtPasswordVerify.getText().toString();
		// Only the email branch raises its alert here. The password helpers show their own alerts,
		// and username feedback is left to DataUtil.
		if (!DataUtil.isValidUsername(mContext, username)) {
			edtUserName.requestFocus();
		} else if (!isValidEmail(email)) {
			edtEmail.requestFocus();
			mContext.showCroutonAlert(getString(R.string.login_err_email_not_true));
		} else if (!isValidPassword(password)) {
			edtPassword.requestFocus();
		} else if (!isValidVerifyPassword(password, passwordVerify)) {
			edtPasswordVerify.requestFocus();
		} else {
			request(username, email, password, passwordVerify);
		}
	}

	void request(final String username, final String email, final String password, String passwordVerify) {
		showLoading();
		mRPC.requestRegister(username, email, password, passwordVerify, new RPCListener() {
			@Override
			public void onSuccess(final Object object) {
				hideLoading();
				AccountModel accountModel = (AccountModel) object;
				// apply() writes the preferences asynchronously. This happens before
				// responseRegister is posted to the UI thread.
				settingPrefs.edit().username().put(username)
								   .password().put(password)
								   .stateLogin().put(AppEnum.LOGIN_TYPE.SYSTEM.toString()).apply();
				responseRegister(accountModel);
			}
			@Override
			public void onError(int errorCode, final String error) {
				hideLoading();
				try {
					// Fields are tested in the order username, email, password, password_verify,
					// and only the first array element is shown. For
					// {"email":["taken"],"password":["short"]} only "taken" appears. An object
					// with none of these keys shows a generic "Error".
					JSONObject jsonErrorMessage = new JSONObject(error);
					if(jsonErrorMessage.has("username")){
						String msg = jsonErrorMessage.getJSONArray("username").get(0).toString();
						showMessageBox(msg, null);
					} else if(jsonErrorMessage.has("email")){
						String msg = jsonErrorMessage.getJSONArray("email").get(0).toString();
						showMessageBox(msg, null);
					} else if(jsonErrorMessage.has("password")){
						String msg = jsonErrorMessage.getJSONArray("password").get(0).toString();
						showMessageBox(msg, null);
					} else if(jsonErrorMessage.has("password_verify")){
						String msg = jsonErrorMessage.getJSONArray("password_verify").get(0).toString();
						showMessageBox(msg, null);
					}else{
						showMessageBox("Error", null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMessageBox(error, null);
				}
			}
		});
	}

	boolean isValidEmail(String email) {
		if (email.isEmpty()) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
	}

	private boolean isValidPassword(String pass) {
		boolean result = false;
		// A null password, or one shorter than six characters, gets the length alert; "abc12"
		// fails here. A longer password that fails DataUtil.isValidPattern gets the character
		// alert instead, so at most one alert appears per call.
		if (pass != null && pass.length() >= 6) {
			if (DataUtil.isValidPattern("[_a-zA-Z0-9-!@#$%^&*()-+]+$", pass)) {
				result = true;
			} else {
				mContext.showCroutonAlert(getString(R.string.validation_pass_not_true));
			}
		} else {
			mContext.showCroutonAlert(getString(R.string.validation_pass_length));
		}
		return result;
	}

	private boolean isValidVerifyPassword(String pass1, String pass2) {
		boolean result;
		// The comparison is exact and case-sensitive: "Secret1" and "secret1" raise the verify
		// alert.
		if (pass1.equals(pass2)) {
			result = true;
		} else {
			mContext.showCroutonAlert(getString(R.string.login_err_pass_verify));
			result = false;
		}
		return result;
	}

	/**
	 * This runs on the UI thread because it is invoked from the RPC success callback.
	 */
	@UiThread
	void responseRegister(AccountModel accountModel) {
		hideKeyBoard();
		mApplication.setAccountModel(accountModel);
		CustomerListenerManager.getInstance().onCustomerInfoChanged(accountModel);
		// Navigation waits for the dialog's button. The slide menu is enabled,
		// clearAllPreviousFragment runs, and then HomeScreen_ is pushed.
		showMessageBox(getString(R.string.forgot_register_success), false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mContext.enableSlideMenu(true);
				mContext.clearAllPreviousFragment();
				mContext.pushFragment(new HomeScreen_(), true, true);
			}
		});
	}
}
