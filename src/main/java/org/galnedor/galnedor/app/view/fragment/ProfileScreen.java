/*
 * Displays the current account's name, email, avatar and premium state, and routes taps to the
 * edit-profile, purchase-history, password, avatar and premium flows. On each resume the account
 * is reread from `mApplication`, and the fragment subscribes to `CustomerListenerManager`, so
 * account or premium updates broadcast from any screen refresh these views until `onDestroy`
 * unsubscribes. Buying premium runs as a fixed chain: the choice dialog sets
 * `premiumPackageSelected`, `onPayPremium` starts PayPal's `PaymentActivity` with request code
 * 1000, `onActivityResult` extracts the payment id, and `verifyPaymentPackageOnServer` checks it
 * through `mRPC` before broadcasting `onPremiumChanged`. Changing the avatar likewise picks an
 * image, uploads it and broadcasts `onCustomerInfoChanged`.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.model.ImageObj;
import org.galnedor.galnedor.app.model.PremiumPackageModel;
import org.galnedor.galnedor.app.model.TransactionModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.CustomerListener;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.util.DataUtil;
import org.galnedor.galnedor.app.util.DialogUtil;
import org.galnedor.galnedor.app.util.ImageUtil;
import org.galnedor.galnedor.std.util.Logger;
import org.galnedor.galnedor.std.util.STDIntentUtils;
import org.json.JSONException;

@EFragment(R.layout.screen_profile)
public class ProfileScreen extends FragmentScreen implements CustomerListener {
    /**
     * Replaced on every resume and by each listener callback; the click and payment handlers
     * dereference it directly, so they rely on `onResume` having found a logged-in account.
     */
    AccountModel customerModel;

    @ViewById(R.id.tvnVip)
    TextView tvnVip;
    @ViewById(R.id.tvnName)
    TextView tvnName;
    @ViewById(R.id.tvnEmail)
    TextView tvnEmail;
    @ViewById(R.id.imvAvatar)
    ImageView imvAvatar;
    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;
    @ViewById(R.id.tvnStatus)
    TextView tvnStatus;
    @ViewById(R.id.tvnPremiumState)
    TextView tvnPremiumState;

    // Update password
    @ViewById(R.id.edtConfirmPass)
    EditText edtConfirmPass;
    @ViewById(R.id.edtCurrentPass)
    EditText edtCurrentPass;
    @ViewById(R.id.edtNewPass)
    EditText edtNewPass;
    @Pref
    SettingPrefs_ settingPrefs;
    /**
     * Set when OK is pressed in the package dialog and read again in
     * `verifyPaymentPackageOnServer` after PayPal returns, so it must still hold the paid package
     * at that time.
     */
    PremiumPackageModel premiumPackageSelected;

    public static ProfileScreen newInstance() {
        ProfileScreen fragment = new ProfileScreen_();
        return fragment;
    }

    @AfterViews
    void setupUI() {
        initHeader();
        // Highlights the side-menu entry whose title matches this screen's header text.
        mContext.slideMenuScreen.setFocusMenu(getString(R.string.my_account_title));
    }

    /**
     * Picasso shows `img_avatar` while the image loads and if the URL fails to load.
     */
    void updateAccountInfoView() {
        if (customerModel != null) {
            tvnName.setText(customerModel.username);
            tvnEmail.setText(customerModel.email);

            Picasso.with(mContext).load(customerModel.urlAvata).error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar).into(imvAvatar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume so that changes made while this screen was hidden are shown.
        customerModel = mApplication.getAccountModel();
        if (customerModel != null) {
            updateAccountInfoView();
            updateViewPremium();
            CustomerListenerManager.getInstance().subscribeCustomerChanged(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CustomerListenerManager.getInstance().unSubscribeCustomerChanged(this);
    }

    /**
     * Refreshes only the name, email and avatar views; the premium views are handled by
     * `onPremiumChanged`.
     */
    @Override
    public void onCustomerInfoChanged(AccountModel accountModel) {
        customerModel = accountModel;
        if (customerModel != null) {
            updateAccountInfoView();
        }
    }

    /**
     * Refreshes only the premium badge and status text.
     */
    @Override
    public void onPremiumChanged(AccountModel accountModel) {
        customerModel = accountModel;
        if (customerModel != null) {
            updateViewPremium();
        }
    }

    void initHeader() {
        tvnHeaderTitle.setText(getString(R.string.my_account_title));
    }

    @Click(R.id.tvnEditInfo)
    void doChangeAccount() {
        mContext.pushFragment(EditProfileScreen.newInstance(), true, true);
    }

    @Click(R.id.tvnPurchaseHistory)
    void doPaymentHistory() {
        mContext.pushFragment(PaymentHistoryScreen.newInstance(), true, true);
    }

    @Click(R.id.tvnChangePass)
    void doChangePass() {
        mContext.pushFragment(ChangePasswordScreen.newInstance(), true, true);
    }

    @Click(R.id.tvnChangeAvatar)
    void doChooseAvatar() {
        // Nothing is launched unless the storage permission check passes; the picked image comes
        // back in `onActivityResult` under `REQUEST_ALBUM_PIC`.
        if (ImageUtil.verifyStoragePermissions(getActivity())) {
            Intent intent = STDIntentUtils.pickImage();
            startActivityForResult(intent, AppConstant.REQUEST_ALBUM_PIC);
        }
    }

    @Click(R.id.tvnUpdateToPremium)
    void doUpdateToPremium() {
        // Premium accounts go straight to the premium detail screen, and others get the package
        // choice dialog.
        if (customerModel.isPremium) {
            mContext.pushFragment(PremiumDetailScreen.newInstance(), true, true);
        } else {
            Dialog dialog = onCreateDialogSingleChoice();
            dialog.show();
        }
    }

    @Click(R.id.tvnPremiumQuestions)
    void doPremiumQuestions() {
        mContext.pushFragment(PremiumLicensesScreen.newInstance(), true, true);
    }

    @Click(R.id.imvMenu)
    void doMenu() {
        mContext.onOpenSlidingMenu();
    }

    /**
     * The two request-code checks are independent `if` blocks, so each result is routed only by
     * its own code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000: PayPal payment request
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // The payment id is taken from the confirmation JSON at `response.id`; a
                // `JSONException` there is only logged, so verification is skipped.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // `toString(4)` pretty-prints the JSON with an indent of four spaces.
                        Logger.i("paymentExample", confirm.toJSONObject().toString(4));
                        String paymentId = confirm.toJSONObject().getJSONObject("response").getString("id");
                        verifyPaymentPackageOnServer(paymentId);
                    } catch (JSONException e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.i("paymentExample", "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Logger.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }

        // `getData()` is the URI of the picked image; `ImageUtil` turns it into an `ImageObj`, and
        // `changeAvatar` ignores a null result.
        if (requestCode == AppConstant.REQUEST_ALBUM_PIC && Activity.RESULT_OK == resultCode) {
            ImageObj imageObj = ImageUtil.getOutputMediaFile(mContext, data.getData());
            changeAvatar(imageObj);
        }

    }

    void changeAvatar(ImageObj imageObj) {
        if (imageObj != null) {
            try {
                // The loading indicator is hidden on every exit path: `onError`, `onSuccess`, or
                // an exception thrown while sending the request.
                mContext.showLoading("Updating avatar...");
                mRPC.requestUpdateAvatar(customerModel.id, imageObj, new RPCListener() {
                    @Override
                    public void onError(int code, String error) {
                        mContext.hideLoading();
                    }

                    @Override
                    public void onSuccess(Object object) {
                        mContext.hideLoading();
                        String urlAvatar = (String) object;
                        if (!TextUtils.isEmpty(urlAvatar)) {
                            // The shared account model is updated in place, then every subscriber
                            // is notified, including this fragment, whose `onCustomerInfoChanged`
                            // reloads the avatar.
                            mApplication.getAccountModel().urlAvata = urlAvatar;
                            CustomerListenerManager.getInstance().onCustomerInfoChanged(mApplication.getAccountModel());
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                mContext.hideLoading();
            }
        }
    }

    /**
     * Index into `PREMIUM_PACKAGES`, where -1 means nothing is chosen; it persists between dialog
     * openings, so a reopened dialog shows the last choice already checked.
     */
    int mClickedDialogEntryIndex = -1;

    public Dialog onCreateDialogSingleChoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Labels are built in the same order as `PREMIUM_PACKAGES`, so the checked index maps
        // straight back to a package; for example, name "Monthly" with price 4.99 becomes "Monthly
        // - $4.99".
        String[] items = new String[AppConstant.PREMIUM_PACKAGES.size()];
        for (int i = 0; i < AppConstant.PREMIUM_PACKAGES.size(); i++) {
            PremiumPackageModel model = AppConstant.PREMIUM_PACKAGES.get(i);
            String name = String.format("%s - $%s", model.getName(), model.getPrice());
            items[i] = name;
        }

        builder.setTitle("Select premium package ")
                .setSingleChoiceItems(items, mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {

                    // Tapping a row only records the index; payment starts only when OK is
                    // pressed.
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedDialogEntryIndex = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no row chosen, OK only shows a toast, and the dialog still closes
                        // as a standard AlertDialog button does.
                        if (mClickedDialogEntryIndex < 0) {
                            Toast.makeText(mContext, "Please choose a premium package", Toast.LENGTH_SHORT).show();
                        } else {
                            premiumPackageSelected = AppConstant.PREMIUM_PACKAGES.get(mClickedDialogEntryIndex);
                            onPayPremium();
                        }

                    }
                })
                .setNegativeButton("Cancel", null);
        return builder.create();
    }

    /**
     * For premium accounts, the status shows the time remaining until the transaction's `endAt`;
     * otherwise it shows the upgrade prompt and hides the VIP badge.
     */
    public void updateViewPremium() {
        if (customerModel.isPremium) {
            tvnVip.setVisibility(View.VISIBLE);
            tvnPremiumState.setText(getString(R.string.premium_account_on));
            // `endAt` must match "yyyy-MM-dd kk:mm:ss", where kk is the hour of day from 1 to 24;
            // if parsing fails, the status text keeps its previous value.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
            try {
                TransactionModel transactionModel = customerModel.getPremiumDetail();
                String remain = DataUtil.getTimeRemain(formatter.parse(transactionModel.endAt));
                tvnStatus.setText(remain);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            tvnVip.setVisibility(View.GONE);
            tvnStatus.setText(getString(R.string.update_now));
            tvnPremiumState.setText(getString(R.string.premium_account_off));
        }
    }

    public void onPayPremium() {
        if (premiumPackageSelected != null) {
            // The username and package name are upper-cased into the payment description shown by
            // PayPal.
            String description = String.format("User %s update to premium package %s",
                    customerModel.username.toUpperCase(), premiumPackageSelected.getName().toUpperCase());
            // The amount comes from the package price, and the currency is fixed to USD; the sale
            // intent asks PayPal for an immediate payment rather than an authorization.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(premiumPackageSelected.getPrice()), "USD", description, PayPalPayment.PAYMENT_INTENT_SALE);
            Intent intent = new Intent(mContext, PaymentActivity.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.PAYPAL_CONFIG);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
            // Request code 1000 is the one `onActivityResult` checks for the PayPal result.
            startActivityForResult(intent, 1000);
        }
    }

    private void verifyPaymentPackageOnServer(String paymentId) {
        // Both ids are read when the PayPal result arrives, so they depend on `customerModel` and
        // `premiumPackageSelected` still being set.
        int userID = customerModel.id;
        int packageId = premiumPackageSelected.getId();
        showLoading("Verifying payment...");
        mRPC.requestVerifyPremiumPayment(userID, paymentId, packageId, new RPCListener() {
            @Override
            public void onError(int code, String error) {
                hideLoading();
                DialogUtil.showMessageBox(mContext, error);
            }

            @Override
            public void onSuccess(Object object) {
                hideLoading();
                TransactionModel model = (TransactionModel) object;
                // Only the completed status stores the transaction on the shared account and
                // broadcasts `onPremiumChanged`, which reruns `updateViewPremium` here; the
                // created and refunded statuses show a message, and any other status shows
                // nothing.
                if (model.status == AppConstant.PAYMENT_STATUS_CREATED) {
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_not_completed));
                } else if (model.status == AppConstant.PAYMENT_STATUS_REFUNDED) {
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_refunded));
                } else if (model.status == AppConstant.PAYMENT_STATUS_COMPLETED) {
                    Toast.makeText(mContext, getString(R.string.msg_payment_successfully), Toast.LENGTH_SHORT).show();
                    mApplication.getAccountModel().setPremiumDetail(model);
                    CustomerListenerManager.getInstance().onPremiumChanged(mApplication.getAccountModel());
                }

            }
        });
    }

}
