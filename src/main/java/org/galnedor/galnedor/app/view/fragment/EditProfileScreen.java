/*
 * Lets the user edit the stored account's first name, last name and email. setupUI fills the three
 * fields from the application's AccountModel, and only non-empty values are copied in. The save
 * button runs checkForm, then sends the account id and the typed values through
 * mRPC.requestUpdateProfile while a loading indicator shows. On success the returned AccountModel
 * replaces the one in the application, CustomerListenerManager is told of the change, and the
 * screen closes.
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
import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.service.RPCListener;

@EFragment(R.layout.screen_edit_account)
public class EditProfileScreen extends FragmentScreen {
    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;
    @ViewById(R.id.edtEmail)
    EditText edtEmail;
    @ViewById(R.id.edtFirstName)
    EditText edtFirstName;
    @ViewById(R.id.edtLastName)
    EditText edtLastName;
    @Pref
    SettingPrefs_ settingPrefs;

    public static EditProfileScreen newInstance() {
        EditProfileScreen screen = new EditProfileScreen_();
        return screen;
    }

    @AfterViews
    void setupUI() {
        initHeader();
        // When the application holds no account model, every field keeps what the layout gives it.
        AccountModel accountModel = mApplication.getAccountModel();
        if (accountModel != null) {
            if (!TextUtils.isEmpty(accountModel.email)) {
                edtEmail.setText(accountModel.email);
            }

            if (!TextUtils.isEmpty(accountModel.firstName)) {
                edtFirstName.setText(accountModel.firstName);
            }

            if (!TextUtils.isEmpty(accountModel.lastName)) {
                edtLastName.setText(accountModel.lastName);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void initHeader() {
        tvnHeaderTitle.setText(getString(R.string.login_change_profile));
    }

    @Click(R.id.btnEditProfile)
    void doEditProfile() {
        String firstName = edtFirstName.getText().toString();
        String lastName = edtLastName.getText().toString();
        String email = edtEmail.getText().toString();
        // checkForm already shows its own alert when it fails, so nothing else happens on a false
        // result.
        if (checkForm(firstName, lastName, email)) {
            hideKeyBoard();
            // The id sent comes from the stored account model, not from anything the user typed.
            int customerId = mApplication.getAccountModel().id;
            showLoading();
            mRPC.requestUpdateProfile(customerId, email, firstName, lastName, new RPCListener() {
                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                    showMessageBox(message,null);
                }

                @Override
                public void onSuccess(Object obj) {
                    hideLoading();
                    // The success message is shown before the cast, so a null result still shows
                    // it but leaves the stored account unchanged and keeps the screen open.
                    showMessageBox(getString(R.string.msg_change_profile_success),null);
                    AccountModel newCustomer = (AccountModel) obj;
                    if (newCustomer != null) {
                        // The new account is stored before the broadcast and before leaving, so
                        // any later getAccountModel call returns the updated values.
                        mApplication.setAccountModel(newCustomer);
                        //update ui
                        CustomerListenerManager.getInstance().onCustomerInfoChanged(newCustomer);
                        //close screen
                        onBackPress();
                    }
                }
            });
        }

    }

    /**
     * Fields are checked in the order first name, last name, email, and only the first empty one
     * is reported; for example an empty last name and an empty email give only the last-name
     * alert. It returns true only when all three are non-empty, and it does not check the email's
     * format.
     */
    boolean checkForm(String firstName, String lastName, String email) {
        boolean isSuccess = false;

        if (TextUtils.isEmpty(firstName)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_first_name));
        } else if (TextUtils.isEmpty(lastName)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_last_name));
        } else if (TextUtils.isEmpty(email)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_email));
        } else {
            isSuccess = true;
        }

        return isSuccess;
    }

    @Click(R.id.tvnHeaderLeft)
    void doBack() {
        onBackPress();
    }
}
