/*
 * Holds the app's fixed values: result and payment status codes, network timeouts, the image
 * picker's request code, the premium packages, the PayPal setup and the server's endpoint
 * patterns.
 */
package org.galnedor.galnedor.app.constant;

import com.paypal.android.sdk.payments.PayPalConfiguration;

import java.util.Arrays;
import java.util.List;

import org.galnedor.galnedor.app.model.PremiumPackageModel;

public class AppConstant {
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 0;

    /**
     * Timeouts in milliseconds: 30 s, and 15 s for shorter calls. AppRestClient uses the longer
     * one.
     */
    public static final int NETWORK_TIME_OUT = 30000;
    public static final int NETWORK_TIME_OUT_SMALL = 15000;

    public static final int PAYMENT_STATUS_CREATED = 0;
    public static final int PAYMENT_STATUS_COMPLETED = 1;
    public static final int PAYMENT_STATUS_REFUNDED = 2;

    /**
     * Request code that marks the image picker's result when it comes back to the activity.
     */
    public static final int REQUEST_ALBUM_PIC = 2000;

    /**
     * Arrays.asList gives a fixed-size list, and packages are chosen by their index in it. Index 0
     * is one month at 4.99, 1 is six months at 24.99, and 2 is one year at 44.99. Prices are
     * decimal text.
     */
    public static final List<PremiumPackageModel> PREMIUM_PACKAGES = Arrays.asList(
            new PremiumPackageModel(1, "1 Month", "4.99"),
            new PremiumPackageModel(2, "6 Months", "24.99"),
            new PremiumPackageModel(3, "1 Year", "44.99"));

    /**
     * PayPal's no-network environment, in which the SDK runs payments without contacting PayPal.
     */
    public static final PayPalConfiguration PAYPAL_CONFIG = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK);

    public static final String FACEBOOK_PAGE_ID = "galnedor";
    public static final String URL_STORE_SHARE = "https://play.google.com/store/apps/details?id=org.galnedor.galnedor";
    public static final String URL_DONATE = "https://www.paypal.com/donate";

    /** The backend's address: the system property "galnedor.server", by default this machine. */
    public static final String URL_SERVER = System.getProperty("galnedor.server", "http://127.0.0.1:8080");

    /**
     * URL_SERVER is read when this class is first loaded, so the property must be set before then,
     * and every URL below is built from it at that moment. The patterns are filled with
     * String.format: URL_LIST_DATA_READ with 5 and 2 ends in /document/page?id=5&page=2.
     */
    public static final String URL_GET_CATEGORIES = URL_SERVER + "/category?type=%s";
    public static final String URL_GET_DATA_HOME = URL_SERVER + "/document/home";
    public static final String URL_GET_DATA_NEWEST = URL_SERVER + "/document/newest?type=%s&page=%d";
    public static final String URL_GET_DATA_FEATURE = URL_SERVER + "/document/featured?type=%s&page=%d";
    public static final String URL_LIST_DATA_CATEGORY = URL_SERVER + "/document/category?id=%d&page=%d";
    public static final String URL_LIST_DATA_SEARCH = URL_SERVER + "/document/search?keyword=%s&page=%d";
    public static final String URL_UPDATE_VIEW = URL_SERVER + "/document/view?id=%d";
    public static final String URL_LIST_DATA_READ = URL_SERVER + "/document/page?id=%d&page=%d";
    public static final String URL_AUTHENTIC = URL_SERVER + "/user/login?username=%s";
    public static final String URL_LOGIN_FACEBOOK = URL_SERVER + "/user/login-facebook";
    public static final String URL_REGISTER = URL_SERVER + "/user/register?username=%s&email=%s";
    public static final String URL_FORGOT_PASSWORD = URL_SERVER + "/user/forgot-password?email=%s";
    public static final String URL_CHANGE_PASSWORD = URL_SERVER + "/user/change-password";
    public static final String URL_UPDATE_PROFILE = URL_SERVER + "/user/update-profile";
    public static final String URL_CHANGE_AVATAR = URL_SERVER + "/user/avatar";
    public static final String URL_VERIFY_PAYMENT = URL_SERVER + "/payment/verify";
    public static final String URL_CHECK_PAYMENT = URL_SERVER + "/payment/check";
    public static final String URL_PREMIUM_DETAIL_BY_USER = URL_SERVER + "/payment/premium?user_id=%d";
    public static final String URL_PAYMENT_HISTORY = URL_SERVER + "/payment/history?user_id=%d";
    public static final String URL_PAYMENT_BOOK_HISTORY = URL_SERVER + "/payment/books?user_id=%d";
    public static final String URL_TERM_CONDITION = URL_SERVER + "/terms";
}
