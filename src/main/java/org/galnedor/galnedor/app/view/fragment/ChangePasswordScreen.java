/*
 * Change-password form. On the button click it reads the current, new and confirm fields and
 * validates them locally with checkForm. If they pass, it sends the account id and both passwords
 * through mRPC. On success the new password is saved to SettingPrefs, the fields are cleared and
 * the screen goes back. On error, the server's message is shown in a message box.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.RPCListener;

@EFragment(R.layout.screen_change_password)
public class ChangePasswordScreen extends FragmentScreen {
    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;

    @ViewById(R.id.edtCurrentPass)
    EditText edtCurrentPass;
    @ViewById(R.id.edtNewPass)
    EditText edtNewPass;
    @ViewById(R.id.edtConfirmPass)
    EditText edtConfirmPass;

    @Pref
    SettingPrefs_ settingPrefs;

    public static ChangePasswordScreen newInstance() {
        ChangePasswordScreen fragment = new ChangePasswordScreen_();
        return fragment;
    }

    @AfterViews
    void setupUI() {
        initHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void initHeader() {
        tvnHeaderTitle.setText(getString(R.string.login_change_password));
    }

    @Click(R.id.btnChangePass)
    void doRequestForgot() {
        // The values are declared final so the anonymous RPCListener can capture newPass and save
        // it on success.
        final String currentPass = edtCurrentPass.getText().toString();
        final String newPass = edtNewPass.getText().toString();
        final String confirmPass = edtConfirmPass.getText().toString();

        if (checkForm(currentPass, newPass, confirmPass)) {
            // The keyboard is hidden and loading shown before the async call. Both the error and
            // success callbacks hide loading again.
            hideKeyBoard();
            int userId = mApplication.getAccountModel().id;
            showLoading();
            mRPC.requestChangePassword(userId, currentPass, newPass, new RPCListener() {
                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                    showMessageBox(message, null);
                }

                @Override
                public void onSuccess(Object object) {
                    hideLoading();
                    showMessageBox(getString(R.string.msg_change_pass_success), null);
                    // The stored password changes only after the server confirms, so a failed
                    // request leaves the saved value untouched.
                    settingPrefs.edit().password().put(newPass).apply();
                    // The fields are cleared before navigating back so the typed passwords do not
                    // stay in the views.
                    edtCurrentPass.setText("");
                    edtConfirmPass.setText("");
                    edtNewPass.setText("");
                    onBackPress();
                }
            });
        }
    }

    /**
     * The checks run in order, and only the first failure is shown as a crouton alert. For
     * example, a new password "abc" fails on length, while new "abcdef" with confirm "abcdeg"
     * fails on the mismatch. Only when every check passes does the result become true. The current
     * password is checked only for emptiness.
     */
    boolean checkForm(String currentPass, String newPass, String confirmPass) {
        boolean result = false;
        if (TextUtils.isEmpty(currentPass)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_current_pass));
        } else if (TextUtils.isEmpty(newPass)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_new_pass));
        } else if (TextUtils.isEmpty(confirmPass)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_confirm_pass));
        } else if (newPass != null && newPass.length() < 6) {
            mContext.showCroutonAlert(getString(R.string.validation_pass_length));
        } else if (!newPass.equals(confirmPass)) {
            mContext.showCroutonAlert(getString(R.string.login_err_pass_verify));
        } else {
            result = true;
        }
        return result;
    }

    @Click(R.id.imvHeaderLeft)
    void doBack() {
        onBackPress();
    }
}
