/*
 * Signs a user in, either with a user name and password or with a Facebook access token, and then
 * opens the home screen. When the views are ready, the login type saved in the preferences decides
 * whether to retry automatically: SYSTEM resends the stored credentials and FACEBOOK resends the
 * stored token. Each login request shows a loading indicator. On success it saves its credentials
 * or token along with the login type, then hands the account to responseLogin, which publishes it
 * and moves on, fetching premium detail first for premium accounts. Errors hide the indicator and
 * show the server message.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;

import java.util.List;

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
import org.galnedor.galnedor.app.model.TransactionModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.service.RPCListener;

@EFragment(R.layout.screen_login)
public class LoginScreen extends FragmentScreen {
	@ViewById(R.id.edtUserName)
	EditText edtUserName;
	@ViewById(R.id.edtPassWord)
	EditText edtPassWord;

	@Pref
	SettingPrefs_ settingPrefs;

	@AfterViews
	void setupUI() {
		if (null != mContext) {
			// valueOf needs the stored text to match a LOGIN_TYPE constant name exactly and throws
			// otherwise; the success callbacks below store it with toString().
			AppEnum.LOGIN_TYPE state = AppEnum.LOGIN_TYPE.valueOf(settingPrefs.stateLogin().get());
			switch (state) {
			case SYSTEM:
				String un = settingPrefs.username().get();
				String pw = settingPrefs.password().get();
				// The saved values fill the form even when auto login is skipped, so the user can
				// edit and resend them.
				edtUserName.setText(un);
				edtPassWord.setText(pw);
				// Both values must be non-empty; with one missing the form is only prefilled and
				// nothing is sent.
				if (!TextUtils.isEmpty(un) && !TextUtils.isEmpty(pw)) {
					requestAutoLogin(un, pw);
				}
				break;

			case FACEBOOK:
				String accessToken = settingPrefs.accessTokenFacebook().get();
				if (!TextUtils.isEmpty(accessToken)) {
					requestLoginFacebook(accessToken);
				}
				break;
			default:
				break;
			}

			// Log in on the Enter key or the Done action
			edtPassWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter is matched only on key down, so one press does not log in twice; the
					// Done action is checked on its own because event may be null.
					if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
						doLogin();
					}

					// Returning false leaves the action unconsumed, so the default editor handling
					// still runs.
					return false;
				}
			});
		}
	}

	@Click(R.id.btnLogin)
	void doLogin() {
		String username = edtUserName.getText().toString();
		String password = edtPassWord.getText().toString();

		// Nothing is sent unless checkLoginField passes; it shows its own alert when it fails.
		if (checkLoginField(username, password))
			requestLogin(username, password);
	}

	public void loginFacebook() {
		OnLoginListener onLoginListener = new OnLoginListener() {
			// The fail, exception and cancel callbacks are empty, so those outcomes leave the
			// screen as it is.
			@Override
			public void onFail(String reason) {
			}

			@Override
			public void onException(Throwable throwable) {
			}

			@Override
			public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
				if (null != mContext) {
					// Without the email permission the login is not sent yet; the user is first
					// asked for it, and requestPermissionEmail continues with the token it gets
					// back.
					if (!acceptedPermissions.contains(Permission.EMAIL)) {
						requestPermissionEmail();
					} else {
						requestLoginFacebook(accessToken);
					}
				}
			}

			@Override
			public void onCancel() {
			}
		};

		SimpleFacebook.getInstance(mContext).login(onLoginListener);
	}

	void requestPermissionEmail() {
		Permission[] permissions = new Permission[] { Permission.EMAIL };

		OnNewPermissionsListener onNewPermissionsListener = new OnNewPermissionsListener() {
			@Override
			public void onSuccess(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
				requestLoginFacebook(accessToken);
			}

			@Override
			public void onFail(String reason) {
			}

			@Override
			public void onException(Throwable throwable) {
			}

			@Override
			public void onCancel() {
			}
		};

		SimpleFacebook.getInstance(mContext).requestNewPermissions(permissions, onNewPermissionsListener);
	}

	void requestLoginFacebook(final String accessToken) {
		// On success the indicator stays up until responseLogin or getPremiumDetail hides it.
		showLoading(getString(R.string.msg_loading));
		mRPC.requestLoginFacebook(accessToken, new RPCListener() {

			@Override
			public void onSuccess(Object data) {
				if (null != mContext) {
					final AccountModel accountModel = (AccountModel) data;
					// A missing avatar address is filled with the Graph API picture for the
					// account's username, sized 256 by 256 pixels.
					if (TextUtils.isEmpty(accountModel.urlAvata))
						accountModel.urlAvata = String.format("https://graph.facebook.com/%s/picture?width=256&height=256", accountModel.username);

					// Saving the token with state FACEBOOK makes the next setupUI retry this token
					// without user input.
					settingPrefs.edit().accessTokenFacebook().put(accessToken).stateLogin().put(AppEnum.LOGIN_TYPE.FACEBOOK.toString()).apply();
					responseLogin(accountModel);
				}
			}

			@Override
			public void onError(int errorCode, final String msg) {
				if (null != mContext) {
					hideLoading();
					showMessageBox(msg, null);
				}
			}
		});
	}

	void requestLogin(final String username, final String password) {
		showLoading(getString(R.string.msg_loading));
		mRPC.requestAuthentic(username, password, new RPCListener() {

			@Override
			public void onSuccess(Object data) {
				if (null != mContext) {
					final AccountModel accountModel = (AccountModel) data;
					// Saving username, password and SYSTEM lets the next setupUI log in again
					// automatically.
					settingPrefs.edit().username().put(username).password().put(password).stateLogin().put(AppEnum.LOGIN_TYPE.SYSTEM.toString()).apply();
					responseLogin(accountModel);
				}
			}

			@Override
			public void onError(int errorCode, final String msg) {
				if (null != mContext) {
					// A failed attempt clears only the password, so the user name stays for a
					// retry.
					edtPassWord.setText("");
					hideLoading();
					showMessageBox(msg, null);
				}
			}
		});
	}

	/**
	 * Sends the same authentication request as requestLogin with the stored values and handles
	 * success and error in the same way.
	 */
	void requestAutoLogin(final String username, final String password) {
		showLoading(getString(R.string.msg_loading));
		mRPC.requestAuthentic(username, password, new RPCListener() {

			@Override
			public void onSuccess(Object data) {
				if (null != mContext) {
					AccountModel accountModel = (AccountModel) data;
					settingPrefs.edit().username().put(username).password().put(password).stateLogin().put(AppEnum.LOGIN_TYPE.SYSTEM.toString()).apply();
					responseLogin(accountModel);
				}
			}

			@Override
			public void onError(int errorCode, final String msg) {
				if (null != mContext) {
					edtPassWord.setText("");
					hideLoading();
					showMessageBox(msg, null);
				}
			}
		});
	}

	@UiThread
	void responseLogin(AccountModel accountModel) {
		mApplication.setAccountModel(accountModel);
		mContext.enableSlideMenu(true);
		CustomerListenerManager.getInstance().onCustomerInfoChanged(accountModel);

		if (accountModel.isPremium) {
			getPremiumDetail();
		} else {
			hideLoading();
			hideKeyBoard();
			nextScreen();
		}
	}

	void nextScreen() {
		// Earlier fragments are cleared before home is pushed, so this login screen is not left
		// behind it.
		mContext.clearAllPreviousFragment();
		mContext.pushFragment(new HomeScreen_(), true, true);
	}

	/**
	 * Home opens on both outcomes: a failure shows the message but still navigates, just without
	 * premium detail attached to the account.
	 */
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
				nextScreen();
			}

			@Override
			public void onError(int errorCode, String msg) {
				hideLoading();
				hideKeyBoard();
				showMessageBox(msg, null);
				nextScreen();
			}
		});
	}

	@Click(R.id.tvnOverlook)
	void doOverlook() {
		hideKeyBoard();
		mContext.enableSlideMenu(true);
		mApplication.setAccountModel(null);
		CustomerListenerManager.getInstance().onCustomerInfoChanged(null);
		mContext.clearAllPreviousFragment();
		mContext.pushFragment(new HomeScreen_(), true, true);
	}

	@Click(R.id.tvnForgotPass)
	void doForgotPass() {
		mContext.pushFragment(new ForgetPasswordScreen_(), true, true);
	}

	@Click(R.id.tvnRegister)
	void doRegister() {
		mContext.pushFragment(new RegisterScreen_(), true, true);
	}

	@Click(R.id.btnFacebook)
	void doFacebook() {
		loginFacebook();
	}

	boolean checkLoginField(String username, String password) {
		boolean isValid = false;

		// The user name is checked first, so with both empty only its alert is shown; whitespace
		// counts as filled because isEmpty does not trim.
		if (username.isEmpty()) {
			mContext.showCroutonAlert(getString(R.string.login_err_id_empty));
		} else if (password.isEmpty()) {
			mContext.showCroutonAlert(getString(R.string.login_err_password_empty));
		} else {
			isValid = true;
		}

		return isValid;
	}
}
