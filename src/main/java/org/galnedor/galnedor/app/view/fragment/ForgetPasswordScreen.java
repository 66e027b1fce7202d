/*
 * Asks the server to reset the password for an email address. The button validates the address
 * with checkForm and moves focus back to the field if it fails. Otherwise it sends the address
 * through mRPC.requestForgotPassword while a loading indicator shows. An error shows the server's
 * message, and success shows a note whose button returns to the previous screen.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.service.RPCListener;

@EFragment(R.layout.screen_forgot_password)
public class ForgetPasswordScreen extends FragmentScreen {
    @ViewById(R.id.edtEmail)
    TextView edtEmail;
    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;
    @ViewById(R.id.tvnHeaderRight)
    TextView tvnHeaderRight;
    @ViewById(R.id.tvnTitle)
    TextView tvnTitle;

    @AfterViews
    void setupUI() {
        initHeader();
    }

    void initHeader() {
        tvnHeaderTitle.setText(getString(R.string.login_btn_forgot_password));
        // INVISIBLE hides the right header item but keeps its space in the layout.
        tvnHeaderRight.setVisibility(View.INVISIBLE);
    }

    @Click(R.id.btnForgetPassword)
    void doRequestForgot() {
        String email = edtEmail.getText().toString();
        if (!checkForm(email)) {
            edtEmail.requestFocus();
        }else {
            showLoading();
            mRPC.requestForgotPassword(email, new RPCListener() {
                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                    showMessageBox(message, null);
                }

                @Override
                public void onSuccess(Object obj) {
                    hideLoading();
                    // The screen closes only from the dialog's click handler, so it stays open
                    // until the user answers the note.
                    showMessageBox(getString(R.string.forgot_note_success), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPress();
                        }
                    });
                }
            });
        }

    }

    /**
     * An empty email is reported first, and only after that is the format tested against
     * Patterns.EMAIL_ADDRESS; for example "abc" passes the first check and fails the second. Each
     * call shows at most one alert.
     */
    boolean checkForm(String email) {
        boolean isSuccess = false;

        if (TextUtils.isEmpty(email)) {
            mContext.showCroutonAlert(getString(R.string.msg_null_email));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mContext.showCroutonAlert(getString(R.string.login_err_email_not_true));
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
