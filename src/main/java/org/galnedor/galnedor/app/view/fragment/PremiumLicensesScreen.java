/*
 * Shows a bundled HTML page in a WebView and gives that page a JavaScript bridge named "Android"
 * that starts the premium purchase. The bridge checks login and premium status, then opens a
 * single-choice dialog built from AppConstant.PREMIUM_PACKAGES. Confirming a choice stores it in
 * premiumPackageSelected and launches the PayPal payment activity with request code 1000. The
 * returned confirmation id is sent to the server together with the user and package ids, and the
 * transaction status that comes back decides which message is shown and whether the account
 * becomes premium. A package must be selected before payment and verification, because both read
 * premiumPackageSelected.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.PremiumPackageModel;
import org.galnedor.galnedor.app.model.TransactionModel;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.util.DialogUtil;
import org.galnedor.galnedor.std.util.Logger;
import org.json.JSONException;

@EFragment(R.layout.screen_premium_licenses)
public class PremiumLicensesScreen extends FragmentScreen  {
    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;

    @ViewById(R.id.webView)
    WebView webView;

    /**
     * Set only when OK is pressed with a valid index. onPayPremium does nothing while it is null,
     * and verifyPaymentPackageOnServer reads its id after the payment returns.
     */
    PremiumPackageModel premiumPackageSelected;
    public static PremiumLicensesScreen newInstance(){
        PremiumLicensesScreen fragment = new PremiumLicensesScreen_();
        return fragment;
    }

    @AfterViews
    void setupUI(){
        initHeader();

        // The page is read from the APK assets folder. This runs in @AfterViews because
        // startWebView uses the injected webView.
        startWebView("file:///android_asset/premium_account.html");
    }

    @Override
    public void onResume() {
        mContext.slideMenuScreen.setFocusMenu(getString(R.string.menu_info));
        // Resumes WebView work paused in onPause. The null check covers a resume before views are
        // injected.
        if(webView != null){
            webView.onResume();
        }

        super.onResume();
    }

    private void startWebView(String url) {
        // The page cannot call the bridge unless JavaScript is enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods of WebAppInterface to the page as
        // window.Android, so the page calls Android.showPremiumPackage(). It is registered before
        // loadUrl because injected objects only appear on the next page load.
        webView.addJavascriptInterface(new WebAppInterface(mContext), "Android");
        webView.loadUrl(url);
    }

    /**
     * An inner class, so bridge calls can reach the fragment's mApplication and
     * onCreateDialogSingleChoice. Its own mContext field hides the fragment's field inside this
     * class.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Called from the web page to pick a premium package */
        @JavascriptInterface
        @SuppressLint("AddJavascriptInterface")
        public void showPremiumPackage() {
            // There are three outcomes: logged out gives a login request, already premium gives a
            // notice, and otherwise the package picker opens.
            if(mApplication.isLogin()){
                if(mApplication.getAccountModel().isPremium){
                    DialogUtil.showMessageBox(mContext, "Currently, your account is premium");
                }
                else{
                    onCreateDialogSingleChoice();
                }
            }
            else{
                DialogUtil.showMessageBox(mContext, getString(R.string.msg_request_login));
            }
        }
    }

    //Choose Premium package
    int mClickedDialogEntryIndex = -1;
    /**
     * Builds one label per package in the form "name - $price", so a package gold priced 9.99
     * reads "gold - $9.99". mClickedDialogEntryIndex starts at -1, so nothing is preselected the
     * first time. Because it is a field, the previous choice is preselected when the dialog
     * reopens.
     */
    public void onCreateDialogSingleChoice(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String [] items = new String[AppConstant.PREMIUM_PACKAGES.size()];

        for (int i = 0; i < AppConstant.PREMIUM_PACKAGES.size(); i++) {
            PremiumPackageModel premiumPackageModel = AppConstant.PREMIUM_PACKAGES.get(i);
            String text = String.format("%s - $%s", premiumPackageModel.getName(), premiumPackageModel.getPrice());
            items[i] = text;
        }

        builder.setTitle("Select premium package ")
                .setSingleChoiceItems(items, mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice; the purchase starts on OK.
                        mClickedDialogEntryIndex = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK with no selection just shows a toast, since get(-1) would throw.
                        if(mClickedDialogEntryIndex < 0){
                            Toast.makeText(mContext, "Please choose a premium package", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            premiumPackageSelected = AppConstant.PREMIUM_PACKAGES.get(mClickedDialogEntryIndex);
                            onPayPremium();
                        }
                    }
                })
                .setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onPayPremium(){
        if(premiumPackageSelected != null){
            // Uppercases both names, so user user1 buying gold gives "User USER1 update to premium
            // package GOLD".
            String description = String.format("User %s update to premium package %s", mApplication.getAccountModel().username.toUpperCase(), premiumPackageSelected.getName().toUpperCase());

            // The amount is in USD, and the "sale" intent asks PayPal for an immediate payment.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(premiumPackageSelected.getPrice()), "USD", description, "sale");

            Intent intent = new Intent(mContext, PaymentActivity.class);

            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.PAYPAL_CONFIG);

            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

            // Request code 1000 must match the check in onActivityResult.
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            // Only a RESULT_OK result is handled. A cancelled or rejected payment falls through
            // without any message.
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Logger.i("paymentExample", confirm.toJSONObject().toString(4));

                        // The id comes from the nested response object, so a confirmation JSON of
                        // {"response":{"id":"X"}} sends X to the server.
                        String paymentId = confirm.toJSONObject().getJSONObject("response").getString("id");
                        verifyPaymentPackageOnServer(paymentId);


                    } catch (JSONException e) {
                        // If parsing fails, only a log entry is written and no server verification
                        // happens.
                        Logger.e("paymentExample", "an extremely unlikely failure occurred: ");
                    }
                }
            }
        }

        if (requestCode ==  AppConstant.REQUEST_ALBUM_PIC && resultCode == Activity.RESULT_OK) {

        }
    }

    /**
     * Needs premiumPackageSelected to be non-null, so it is called only after a chosen package was
     * paid. A loading indicator stays visible until either callback hides it.
     */
    private void verifyPaymentPackageOnServer(String paymentId){
        int userID = mApplication.getAccountModel().id;
        int packageId = premiumPackageSelected.getId();

        showLoading("Verifying payment...");
        mRPC.requestVerifyPremiumPayment(userID, paymentId, packageId, new RPCListener() {
            @Override
            public void onError(int errorType, String message) {
                hideLoading();

                DialogUtil.showMessageBox(mContext, message);
            }

            @Override
            public void onSuccess(Object object) {
                hideLoading();

                // The server result is expected to be a TransactionModel.
                TransactionModel transactionModel = (TransactionModel)object;

                // Only the three known statuses produce a message. Any other status just hides the
                // loading indicator.
                if(transactionModel.status == AppConstant.PAYMENT_STATUS_CREATED){
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_not_completed));
                }
                else if(transactionModel.status == AppConstant.PAYMENT_STATUS_REFUNDED){
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_refunded));
                }
                else if(transactionModel.status == AppConstant.PAYMENT_STATUS_COMPLETED){
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_successfully));
                    // Only a completed payment updates the account's premium detail. The updated
                    // account is then broadcast so other listeners can refresh.
                    mApplication.getAccountModel().setPremiumDetail(transactionModel);

                    CustomerListenerManager.getInstance().onPremiumChanged(mApplication.getAccountModel());
                }
            }
        });
    }

    void initHeader() {
        tvnHeaderTitle.setText("Premium Account");
    }

    @Click(R.id.imbHeaderHome)
    void doBack() {
        // The header home button behaves like the back action.
        onBackPress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy. The null check covers a fragment whose
        // views were never injected.
        if(webView != null){
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null){
            // Pauses WebView processing while the fragment is not visible; onResume restarts it.
            webView.onPause();
        }
    }
}
