/*
 * Shows one product's details, which arrive in the fragment arguments under "document", and keeps
 * a priced product from being read until the user is logged in and has paid. setupUI fills the
 * views and reports a view to the server. For a priced product it also asks the server whether the
 * logged-in user has paid, keeps the answer in isPayment, and disables the read button until the
 * reply arrives. doRead checks login and isPayment and, when the product is unpaid, offers a
 * PayPal purchase through onBuyPressed. The PayPal result returns in onActivityResult and is
 * checked on the server by verifyPaymentOnServer; a completed status sets isPayment and calls
 * doRead again, which opens the reader screen with the same arguments.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.widget.LikeView;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.squareup.picasso.Picasso;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Like;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.ProductModel;
import org.galnedor.galnedor.app.model.TransactionModel;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.util.DialogUtil;
import org.galnedor.galnedor.app.util.NetworkUtils;
import org.galnedor.galnedor.std.util.Logger;
import org.galnedor.galnedor.std.util.STDIntentUtils;
import org.json.JSONException;

@EFragment(R.layout.screen_product_detail)
public class ProductDetailScreen extends FragmentScreen {
    /**
     * Links startActivityForResult in onBuyPressed to the check in onActivityResult; results that
     * carry any other request code are ignored.
     */
    private static final int REQUEST_CODE_PAYMENT = 1000;

    @ViewById(R.id.imvThumb)
    ImageView imvThumb;
    @ViewById(R.id.tvnTitle)
    TextView tvnTitle;
    @ViewById(R.id.tvnPrice)
    TextView tvnPrice;
    @ViewById(R.id.tvnAuthor)
    TextView tvnAuthor;
    @ViewById(R.id.tvnDescription)
    TextView tvnDescription;
    @ViewById(R.id.tvnTag)
    TextView tvnTag;
    @ViewById(R.id.btnRead)
    Button btnRead;
    @ViewById(R.id.linearTag)
    LinearLayout linearTag;
    @ViewById(R.id.like_view)
    LikeView mLikeView;
    @ViewById(R.id.tvnPremiumState)
    TextView tvnPremiumState;

    /**
     * Deserialized from the arguments in setupUI and read by every handler, so all of them rely on
     * setupUI having run first.
     */
    ProductModel productModel;
    TransactionModel model;
    /**
     * True when the logged-in user may read a priced product, either through a premium account or
     * a completed payment. It starts false, checkPermissionRead and verifyPaymentOnServer set it,
     * and doRead reads it.
     */
    boolean isPayment;

    @AfterViews
    void setupUI() {
        // Precondition: the caller must store a ProductModel under "document", or the dereference
        // on the next line throws a NullPointerException.
        productModel = (ProductModel) getArguments().getSerializable("document");
        tvnTitle.setText(productModel.displayName);
        Picasso.with(mContext)
                .load(productModel.mobileThumbnail)
                .placeholder(R.drawable.ic_product_default)
                .error(R.drawable.ic_product_default)
                .resize(mContext.productWidth, mContext.productHeight)
                .into(imvThumb);
        // A price of zero or below shows the free label; otherwise the price's string form follows
        // a dollar sign.
        if (productModel.price > 0) {
            tvnPrice.setText(String.format("$%s", productModel.price));
        } else {
            tvnPrice.setText(getString(R.string.free));
        }
        String author = productModel.author;
        // A null or empty author shows the not-known string, and searchAuthor compares against
        // that same string to skip searching.
        if (author == null || author.isEmpty()) {
            author = getString(R.string.not_known);
        }
        tvnAuthor.setText(author);
        String tag = productModel.tag;
        // Without a tag the whole tag row is hidden, so the tag-search click cannot fire with a
        // null tag.
        if (tag == null || tag.isEmpty()) {
            linearTag.setVisibility(View.GONE);
        } else {
            tvnTag.setText(productModel.tag);
        }
        // The description is HTML; the movement method on the next line makes its links respond to
        // taps.
        tvnDescription.setText(Html.fromHtml(productModel.description));
        tvnDescription.setMovementMethod(LinkMovementMethod.getInstance());
        //setup facebook like
        mLikeView.setObjectIdAndType(AppConstant.FACEBOOK_PAGE_ID,
                LikeView.ObjectType.PAGE);
        mLikeView.setLikeViewStyle(LikeView.Style.STANDARD);
        mLikeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        mLikeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
        // Only priced products need the payment check; free products keep the read button enabled,
        // and doRead never reads isPayment for them.
        if (productModel.price > 0) {
            checkPermissionRead();
        }
        // The listener is null, so the server is told about the view and its reply is ignored.
        mRPC.requestUpdateView(productModel.id, null);
    }

    //region check premium account
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the premium label each time the screen comes back into view, not only when it
        // is first built.
        updateViewPremium();
    }

    void updateViewPremium() {
        // isLogin is checked first, so the account model is read only for a logged-in user; a
        // logged-out user sees the off label.
        if (mApplication.isLogin() && mApplication.getAccountModel().isPremium) {
            tvnPremiumState.setText(getString(R.string.premium_account_on));
        } else {
            tvnPremiumState.setText(getString(R.string.premium_account_off));
        }
    }
    //endregion

    //region confirm paypal payment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The payment id sits at response.id inside the confirmation JSON. It goes to the
                // server, which decides whether the payment counts.
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Logger.i("paymentExample", confirm.toJSONObject().toString(4));

                        String paymentId = confirm.toJSONObject()
                                .getJSONObject("response").getString("id");

                        verifyPaymentOnServer(paymentId);

                    } catch (JSONException e) {
                        // A parse failure is only logged; no verification runs and isPayment keeps
                        // its value.
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.i("paymentExample", "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Logger.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. " +
                        "Please see the docs.");
            }
        }
    }
    //endregion


    private boolean isSubcribe(List<String> subscribedChannels, ProductModel productModel) {
        // Returns true when any non-null entry equals the product's channel; a null or empty list
        // gives false.
        if (subscribedChannels == null || subscribedChannels.isEmpty()) {
            return false;
        }

        for (String channel : subscribedChannels) {
            if (channel != null && channel.equals(productModel.channel)) {
                return true;
            }
        }
        return false;
    }

    @Click(R.id.tvnTag)
    void searchTag() {
        Bundle bundle = new Bundle();
        bundle.putString("key_search", productModel.tag);
        mContext.pushFragment(new SearchScreen_(), bundle, true, true);
    }

    @Click(R.id.tvnAuthor)
    void searchAuthor() {
        // The author is read from the displayed text so it can be compared, ignoring case, with
        // the not-known placeholder; only a real author starts a search.
        String au = tvnAuthor.getText().toString();
        if (!au.equalsIgnoreCase(getString(R.string.not_known))) {
            Bundle bundle = new Bundle();
            bundle.putString("key_search", au);
            mContext.pushFragment(new SearchScreen_(), bundle, true, true);
        }
    }

    @Click(R.id.btnLike)
    void doLike() {
        // Publishes a plain Like to the product's URL. onThinking shows loading, each outcome
        // hides it, and failures are only logged.
        Like like = new Like.Builder()
                .build();
        // publish the like to the product url
        SimpleFacebook.getInstance(mContext).publish(productModel.url,
                like, new OnPublishListener() {
                    @Override
                    public void onException(Throwable throwable) {
                        hideLoading();
                    }

                    @Override
                    public void onFail(String reason) {
                        Logger.d("Like reason", reason);
                        hideLoading();
                    }

                    @Override
                    public void onThinking() {
                        showLoading();
                    }

                    @Override
                    public void onComplete(String response) {
                        Logger.d("Like " + productModel.url, response);
                        hideLoading();
                    }
                });

    }

    @Click(R.id.btnShare)
    void doShare() {
        // Shares the product name together with the store URL, not the product's own URL.
        Intent intent = STDIntentUtils.shareText(productModel.displayName, AppConstant.URL_STORE_SHARE);
        startActivity(intent);
    }

    @Click(R.id.btnBack)
    void doBack() {
        onBackPress();
    }

    @Click(R.id.btnRead)
    void doRead() {
        // The login and payment gates apply only to priced products; free products go straight to
        // the Wi-Fi check.
        if (productModel.price > 0) {
            if (!mApplication.isLogin()) {
                DialogUtil.showMessageBox(mContext, getString(R.string.msg_request_login));
                return;
            }

            // When unpaid, a dialog's button starts the PayPal flow; reading resumes only through
            // verifyPaymentOnServer once the payment completes.
            if (!isPayment) {
                DialogUtil.showMessagePayment(mContext, getString(R.string.msg_need_payment), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBuyPressed();
                    }
                });
                return;
            }
        }

        // Off Wi-Fi the reader opens only after the user accepts the notice; on Wi-Fi it opens at
        // once. Both paths pass this screen's arguments, so the reader gets the same "document".
        if (!NetworkUtils.isWifiConnected(mContext)) {
            DialogUtil.showMessageNoticeWifi(mContext, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProductReaderScreen readerScreen = new ProductReaderScreen_();
                    readerScreen.setArguments(getArguments());
                    mContext.pushFragment(readerScreen, true, true);
                }
            });
            return;
        }
        ProductReaderScreen readerScreen = new ProductReaderScreen_();
        readerScreen.setArguments(getArguments());
        mContext.pushFragment(readerScreen, true, true);
    }

    @Click(R.id.linearVIP)
    void doClickVip() {
        // Logged-out users and non-premium users both go to the licenses screen; only logged-in
        // premium users see the premium details.
        if (!mApplication.isLogin()) {
            mContext.pushFragment(PremiumLicensesScreen.newInstance(), true, true);
        } else {
            if (mApplication.getAccountModel().isPremium) {
                mContext.pushFragment(PremiumDetailScreen.newInstance(), true, true);
            } else {
                mContext.pushFragment(PremiumLicensesScreen.newInstance(), true, true);
            }
        }
    }

    @Click(R.id.btnSearch)
    void doSearch() {
        mContext.pushFragment(new SearchScreen_(), true, true);
    }

    //region paypal payment
    public void onBuyPressed() {
        // The amount is the product price in US dollars, the item name is the display name, and
        // "sale" is passed as the PayPal payment intent.
        PayPalPayment payment = new PayPalPayment(BigDecimal.valueOf(productModel.price), "USD", productModel.displayName, "sale");

        Intent intent = new Intent(mContext, PaymentActivity.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.PAYPAL_CONFIG);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

        // The outcome comes back in onActivityResult under REQUEST_CODE_PAYMENT.
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    private void verifyPaymentOnServer(String paymentId) {
        // Assumes a logged-in account; the purchase dialog is reached only after doRead's login
        // check.
        int userID = mApplication.getAccountModel().id;
        int bookID = productModel.id;
        showLoading("Verifying payment...");

        mRPC.requestVerifyBookPayment(userID, paymentId, bookID, new RPCListener() {
            @Override
            public void onError(int code, String error) {
                hideLoading();
                DialogUtil.showMessageBox(mContext, error);
            }

            @Override
            public void onSuccess(Object object) {
                hideLoading();
                TransactionModel model = (TransactionModel) object;
                // Only COMPLETED unlocks reading: it sets isPayment and calls doRead again, which
                // now passes the payment gate and moves on to the Wi-Fi check. CREATED and
                // REFUNDED show a message, and any other status does nothing.
                if (model.status == AppConstant.PAYMENT_STATUS_CREATED) {
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_not_completed));

                } else if (model.status == AppConstant.PAYMENT_STATUS_REFUNDED) {
                    DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_refunded));

                } else if (model.status == AppConstant.PAYMENT_STATUS_COMPLETED) {
                    Toast.makeText(mContext, getString(R.string.msg_payment_successfully), Toast.LENGTH_SHORT).show();
                    isPayment = true;
                    doRead();
                }
            }
        });
    }

    private void checkPermissionRead() {
        // When logged out no check runs, isPayment stays false, and doRead asks the user to log
        // in.
        if (mApplication.isLogin()) {
            // A premium account counts as paid without asking the server.
            isPayment = mApplication.getAccountModel().isPremium;
            if (isPayment) {
                btnRead.setEnabled(true);
            } else {
                int userID = mApplication.getAccountModel().id;
                int bookID = productModel.id;
                isPayment = false;
                // The button stays disabled while the check is pending, so doRead cannot act on an
                // unanswered check; both callbacks enable it again.
                btnRead.setEnabled(false);
                mRPC.requestCheckPayment(userID, bookID, new RPCListener() {
                    @Override
                    public void onError(int code, String error) {
                        // On error the button is enabled with isPayment false, so tapping read
                        // offers a purchase.
                        isPayment = false;
                        btnRead.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        model = (TransactionModel) object;
                        // Handles statuses the same way verifyPaymentOnServer does, except that
                        // COMPLETED only sets the flag and does not open the reader.
                        if (model.status == AppConstant.PAYMENT_STATUS_CREATED) {
                            DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_not_completed));
                            isPayment = false;
                        } else if (model.status == AppConstant.PAYMENT_STATUS_REFUNDED) {
                            DialogUtil.showMessageBox(mContext, getString(R.string.msg_payment_refunded));
                            isPayment = false;

                        } else if (model.status == AppConstant.PAYMENT_STATUS_COMPLETED) {
                            isPayment = true;
                        }
                        btnRead.setEnabled(true);
                    }
                });
            }
        }
    }
    //endregion
}
