/*
 * Wraps the app's server API for MainActivity: each public request method fills an AppConstant URL
 * template (URL-encoding free-text values where it does so), optionally attaches a parameter map,
 * and sends it through AQuery with a timeout. Every AQuery callback first passes the response to
 * processResponse, which checks connectivity, the JSON "success" flag and any "errorMessage",
 * reporting failures to the RPCListener. Only when that check passes does the method pull out its
 * own payload: the raw "data" string, the whole JSON object, an AccountModel or a
 * TransactionModel. The avatar upload instead goes through AppRestClient with a file part and
 * parses the same success/data/errorMessage convention by hand.
 */
package org.galnedor.galnedor.app.service;

import android.content.pm.PackageManager;
import android.os.Build;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.galnedor.galnedor.MainActivity;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.model.ImageObj;
import org.galnedor.galnedor.app.model.TransactionModel;
import org.galnedor.galnedor.std.util.Logger;
import org.galnedor.galnedor.std.util.NetworkUtility;
import org.json.JSONException;
import org.json.JSONObject;

public class RPC {
    /**
     * Shared AQuery instance bound to the activity; every request method except the avatar upload
     * is sent through it.
     */
    public AQuery mAquery;
    private final String TAG = RPC.class.getSimpleName();
    /**
     * Used for string resources and for the connectivity check in processResponse, so it must stay
     * valid while requests are in flight.
     */
    private MainActivity context;
    /**
     * Built once in the constructor in the form name/version(Android :release,Model:model), for
     * example "MyApp/1.0(Android :13,Model:X)".
     */
    private StringBuilder customizeUserAgent;

    public RPC(MainActivity context) {
        this.context = context;
        mAquery = new AQuery(context);
        customizeUserAgent = new StringBuilder();
        try {
            // The receiver chain runs before getPackageInfo, so if the package lookup throws
            // NameNotFoundException the builder is left holding only the app name and "/".
            customizeUserAgent.append(context.getString(R.string.app_name)).append("/").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                    .append("(Android :").append(Build.VERSION.RELEASE).append(",Model:").append(Build.MODEL).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.i(TAG, customizeUserAgent.toString());

    }

    /**
     * Fetches the category list for one menu type and hands the listener the "data" field as an
     * unparsed JSON string.
     */
    public void getListSubMenu(AppEnum.SUB_MENU_TYPE type, final RPCListener listener) {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    // processResponse returns true only for a non-null JSON body whose "success"
                    // equals RESULT_OK while the network is up. In every other case it has already
                    // reported the error, so nothing more is done here.
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        // getString throws JSONException if "data" is missing; the catch below
                        // turns that into onError.
                        String data = json.getString("data");
                        listener.onSuccess(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "Request GetListSubMenu Error Pasing Responsed");
                }
            }
        };
        // Most methods use NETWORK_TIME_OUT; only getListData and getListDataByCategory use
        // NETWORK_TIME_OUT_SMALL.
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_GET_CATEGORIES, type.toString());
        Logger.i(TAG, "getListSubMenu URL = " + url);
        // Null params, so AQuery issues a plain GET with everything carried in the URL.
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Logs in with email and password. The email is placed in the URL template, the password in
     * the params map, and success yields an AccountModel parsed from the full response.
     */
    public void requestAuthentic(String email, String password, final RPCListener listener) {

        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // A non-null params map makes AQuery send these values in a POST body instead of the query
        // string.
        params.put("password", password);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        // paserAccount receives the whole response object rather than the "data"
                        // field, unlike requestUpdateProfile, which reads "data" with Gson.
                        AccountModel accountModel = AccountModel.paserAccount(json);
                        listener.onSuccess(accountModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        // String.format substitutes the encoded email into the template's placeholder.
        final String url = String.format(AppConstant.URL_AUTHENTIC, email);
        Logger.i(TAG, "requestAuthentic URL = " + AppConstant.URL_AUTHENTIC);
        mAquery.ajax(url, params, JSONObject.class, cb);
    }

    /**
     * Exchanges a Facebook access token for an account by POSTing it to the fixed login URL.
     * Success yields an AccountModel parsed the same way as in requestAuthentic.
     */
    public void requestLoginFacebook(String accessToken, final RPCListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("access_token", accessToken);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        AccountModel accountModel = AccountModel.paserAccount(json);
                        listener.onSuccess(accountModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        Logger.d(TAG, "request URL = " + AppConstant.URL_LOGIN_FACEBOOK);
        mAquery.ajax(AppConstant.URL_LOGIN_FACEBOOK, params, JSONObject.class, cb);
    }

    /**
     * Asks the server to start password recovery for an email. On success the listener receives
     * only the RESULT_OK constant, not any server data.
     */
    public void requestForgotPassword(String email, final RPCListener listener) {

        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {
        }

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        // The response body is not read beyond the success check.
                        listener.onSuccess(AppConstant.RESULT_OK);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_FORGOT_PASSWORD, email);
        Logger.i(TAG, "requestForgotPassword URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * POSTs the user id with the old and new password. On success the listener receives Boolean
     * true.
     */
    public void requestChangePassword(int account_id, String current_pass, String new_pass, final RPCListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_id", account_id);
        params.put("new_password", new_pass);
        params.put("old_password", current_pass);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        mAquery.ajax(AppConstant.URL_CHANGE_PASSWORD, params, JSONObject.class, cb);
    }


    /**
     * POSTs the edited profile fields and returns the updated AccountModel that Gson builds from
     * the "data" string.
     */
    public void requestUpdateProfile(int account_id, String email, String fistName, String lastName, final RPCListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_id", account_id);
        params.put("first_name", fistName);
        params.put("last_name", lastName);
        params.put("email", email);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {

                        // Gson parses the "data" field as a JSON string; a shape mismatch raises a
                        // Gson exception, which is not the JSONException caught below.
                        AccountModel accountModel = new Gson().fromJson(json.getString("data"), AccountModel.class);
                        listener.onSuccess(accountModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        Logger.i(TAG, "requestUpdateProfile URL = " + AppConstant.URL_UPDATE_PROFILE);
        mAquery.ajax(AppConstant.URL_UPDATE_PROFILE, params, JSONObject.class, cb);
    }

    /**
     * Registers an account. The user name and email are encoded into the URL, while both password
     * fields go in the POST params.
     */
    public void requestRegister(String userName, String emailt, String password, String rePassword, final RPCListener listener) {

        try {
            userName = URLEncoder.encode(userName, "utf-8");
            emailt = URLEncoder.encode(emailt, "utf-8");
        } catch (Exception e) {
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("password", password);
        params.put("password_verify", rePassword);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {

                        AccountModel accountModel = AccountModel.paserAccount(json);
                        listener.onSuccess(accountModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Parsing Response");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        // The template takes two placeholders, filled in order with user name and then email.
        final String url = String.format(AppConstant.URL_REGISTER, userName, emailt);
        Logger.i(TAG, "requestRegister URL = " + AppConstant.URL_REGISTER);
        mAquery.ajax(url, params, JSONObject.class, cb);
    }

    /**
     * Premium purchase: sends the package id; the -1 document id is ignored because
     * requestVerifyPayment adds documentId only for BOOK_PAY.
     */
    public void requestVerifyPremiumPayment(int user_id, String payment_id, int package_id, final RPCListener listener) {
        requestVerifyPayment(AppEnum.PAY_PREMIUM.USER_PAY, package_id, payment_id, user_id, -1, listener);
    }

    /**
     * Single-book purchase: the 0 package id is ignored, since "package" is added only for
     * USER_PAY.
     */
    public void requestVerifyBookPayment(int user_id, String payment_id, int documentId, final RPCListener listener) {
        requestVerifyPayment(AppEnum.PAY_PREMIUM.BOOK_PAY, 0, payment_id, user_id, documentId, listener);
    }

    /**
     * Shared verification call for both payment kinds; the success result is a TransactionModel
     * parsed from "data".
     */
    public void requestVerifyPayment(AppEnum.PAY_PREMIUM typePay, int package_id, String payment_id, int user_id, int document_id, final RPCListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("paymentId", payment_id);
        params.put("user_id", user_id);
        // The enum constant itself is stored; how it is rendered in the request is left to
        // AQuery's handling of the map value.
        params.put("type", typePay);

        // Only one id is sent per type. For example, requestVerifyBookPayment(7, "P1", 42) yields
        // paymentId=P1, user_id=7, type=BOOK_PAY, documentId=42, and no "package".
        if (typePay == AppEnum.PAY_PREMIUM.USER_PAY) {
            params.put("package", package_id);
        } else if (typePay == AppEnum.PAY_PREMIUM.BOOK_PAY) {
            params.put("documentId", document_id);
        }

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        TransactionModel data_history = new Gson().fromJson(json.getString("data"), TransactionModel.class);
                        listener.onSuccess(data_history);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = AppConstant.URL_VERIFY_PAYMENT;
        Logger.i(TAG, "requestRegister URL = " + url);
        mAquery.ajax(url, params, JSONObject.class, cb);
    }

    /**
     * Asks whether the user already has a transaction for a document, POSTing both ids. Success
     * yields a TransactionModel.
     */
    public void requestCheckPayment(int user_id, int document_id, final RPCListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_id", user_id);
        params.put("documentId", document_id);

        Logger.d(TAG, params.toString());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        TransactionModel data_history = new Gson().fromJson(json.getString("data"), TransactionModel.class);
                        listener.onSuccess(data_history);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = AppConstant.URL_CHECK_PAYMENT;
        Logger.i(TAG, "requestRegister URL = " + url);
        mAquery.ajax(url, params, JSONObject.class, cb);
    }

    /**
     * Generic GET for a caller-supplied URL that returns the raw "data" string, with the shorter
     * timeout.
     */
    public void getListData(String url, final RPCListener listener) {
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        String data = json.getString("data");
                        listener.onSuccess(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        // Uses the shorter timeout, so a slow server produces an error sooner here than on other
        // calls.
        cb.timeout(AppConstant.NETWORK_TIME_OUT_SMALL);
        Logger.i(TAG, "getListData URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Pages through one category. The listener gets the whole JSONObject, so paging fields outside
     * "data" remain available to the caller.
     */
    public void getListDataByCategory(int categoryId, int pageNumber, final RPCListener listener) {
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT_SMALL);
        final String url = String.format(AppConstant.URL_LIST_DATA_CATEGORY, categoryId, pageNumber);
        Logger.i(TAG, "getListDataByCategory URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Paged keyword search. The keyword is encoded before formatting so spaces and symbols
     * survive, e.g. "a b" becomes "a+b".
     */
    public void getListDataSearch(String keyword, int pageNumber, final RPCListener listener) {

        try {
            keyword = URLEncoder.encode(keyword, "utf-8");
        } catch (Exception e) {
        }

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_LIST_DATA_SEARCH, keyword, pageNumber);
        Logger.i(TAG, "getListDataSearch URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Fetches the book-purchase history for an account and returns the whole JSONObject.
     */
    public void getListBookPayment(int account_id, final RPCListener listener) {
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_PAYMENT_BOOK_HISTORY, account_id);
        Logger.i(TAG, "getListDataSearch URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Fetches a page of newest items for a menu type; the enum's toString() fills the template's
     * first placeholder and the page number the second.
     */
    public void getListDataNewest(AppEnum.SUB_MENU_TYPE type, int pageNumber, final RPCListener listener) {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_GET_DATA_NEWEST, type.toString(), pageNumber);
        Logger.i(TAG, "getListDateNewest URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Same as getListDataNewest but against the featured-items template.
     */
    public void getListDataFeatured(AppEnum.SUB_MENU_TYPE type, int pageNumber, final RPCListener listener) {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_GET_DATA_FEATURE, type.toString(), pageNumber);
        Logger.i(TAG, "getListDateFeatured URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Reports a document view. The listener may be null here: both the success and error paths
     * check it, and processResponse does too.
     */
    public void requestUpdateView(int document_id, final RPCListener listener) {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData && listener != null) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_UPDATE_VIEW, document_id);
        Logger.i(TAG, "getListDataSearch URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Loads the user's premium details as a TransactionModel. A null listener is accepted, in
     * which case the response is checked but not parsed.
     */
    public void requestGetPremiumDetail(int account_id, final RPCListener listener) {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData && listener != null) {
                        TransactionModel model =
                                new Gson()
                                        .fromJson(json.getString("data"), TransactionModel.class);
                        listener.onSuccess(model);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_PREMIUM_DETAIL_BY_USER, account_id);
        Logger.i(TAG, "getListDataSearch URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Fetches the payment history for an account and returns the whole JSONObject.
     */
    public void requestGetPaymentHistory(int account_id, final RPCListener listener) {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    boolean checkData = processResponse(status, json, listener);
                    if (checkData) {
                        listener.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(AppConstant.RESULT_ERROR, "RequestAuthentic Error Pasing Responsed");
                }
            }
        };
        cb.timeout(AppConstant.NETWORK_TIME_OUT);
        final String url = String.format(AppConstant.URL_PAYMENT_HISTORY, account_id);
        Logger.i(TAG, "getListDataSearch URL = " + url);
        mAquery.ajax(url, null, JSONObject.class, cb);
    }

    /**
     * Uploads a new avatar file with the user id via AppRestClient rather than AQuery, so
     * processResponse and its connectivity check are not involved. Success yields the new avatar
     * URL string from "data".
     */
    public void requestUpdateAvatar(int accountID, ImageObj imageObj, final RPCListener listener) {

        RequestParams params = new RequestParams();
        params.put("user_id", accountID);

        try {
            String type = imageObj.getMimeType();
            // The file is attached with its MIME type from ImageObj. If the file cannot be opened,
            // the error is reported immediately and no request is sent.
            params.put("avatar", imageObj.getFile(), type);
        } catch (FileNotFoundException e) {
            listener.onError(AppConstant.RESULT_ERROR, e.getMessage());
            return;
        }

        // The handler's generic type is String because parseResponse below returns the raw body,
        // which is what arrives here as strResponse.
        AppRestClient.post(AppConstant.URL_CHANGE_AVATAR, params, new BaseJsonHttpResponseHandler<String>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String strResponse) {
                Logger.d("requestUpdateAvatar", strResponse);
                try {
                    JSONObject response = new JSONObject(strResponse);
                    int success = response.getInt("success");
                    // Applies the same success/data/errorMessage convention that processResponse
                    // checks for AQuery responses.
                    if (success == AppConstant.RESULT_OK) {
                        String urlAvatar = response.getString("data");
                        listener.onSuccess(urlAvatar);
                    } else {
                        String errorMessage = response.getString("errorMessage");
                        listener.onError(AppConstant.RESULT_ERROR, errorMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d("requestUpdateAvatar", e.getMessage());
                    listener.onError(AppConstant.RESULT_ERROR, "Error Parse Data");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
                Logger.d("requestUpdateAvatar", throwable.getMessage());
                // Unlike the other paths, which always pass RESULT_ERROR, this forwards the HTTP
                // status code as the error code.
                listener.onError(statusCode, throwable.getMessage());
            }

            @Override
            protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Returning the body unchanged skips JSON parsing in the handler, leaving it to
                // onSuccess.
                return rawJsonData;
            }
        });
    }

    /**
     * Central gate for every AQuery response. It returns true only on success and reports each
     * failure through the listener (when non-null) before returning false. A missing "success" or
     * "errorMessage" key throws JSONException to the caller's catch.
     */
    private boolean processResponse(AjaxStatus status, JSONObject json, RPCListener listener) throws JSONException {

        boolean result = false;
        // The status is logged for every response, successful ones included.
        showLogStatus(status);

        // Connectivity is checked when the response arrives. If the device is offline at that
        // moment, the lost-connection message is reported even if a body was received.
        if (!NetworkUtility.isNetworkAvailable(context)) {
            if (listener != null)
                listener.onError(AppConstant.RESULT_ERROR, context.getString(R.string.cm_internet_connection_lost));
        } else {
            if (json != null) {
                Logger.d(TAG, "JSON RESPONSE : " + json.toString());
                // getInt throws if the key is absent, so a body without "success" ends in the
                // caller's parse-error message, not here.
                int success = json.getInt("success");
                if (success == AppConstant.RESULT_OK) {
                    result = true;
                } else if (listener != null) {
                    String errorMessage = json.getString("errorMessage");
                    listener.onError(AppConstant.RESULT_ERROR, errorMessage);
                }

            } else if (listener != null) {
                // A null body means the request itself failed; checkStatus turns the AjaxStatus
                // into a message.
                listener.onError(AppConstant.RESULT_ERROR, checkStatus(status));
            }
        }

        return result;
    }

    /**
     * Produces a user-facing error text for a failed request, falling back to the timeout string
     * whenever the chosen source yields null.
     */
    private String checkStatus(AjaxStatus status) {

        String result = "";
        // For HTTP 408, the text is read from a response header whose name is the cm_timeout
        // string resource; any other code uses AQuery's error text.
        if (status.getCode() == 408) {
            // time out
            result = status.getHeader(context.getString(R.string.cm_timeout));
        } else {
            result = status.getError();
        }

        // For example, a 408 without that header, or an error status with no error text, both end
        // up with the cm_timeout message.
        if (result == null)
            result = context.getString(R.string.cm_timeout);

        return result;
    }

    /**
     * Logs at error level even for successful responses, where the error text is typically null.
     */
    private void showLogStatus(AjaxStatus status) {
        Logger.e(TAG, "RESPONSE Error :  " + status.getError());
        Logger.e(TAG, "RESPONSE Return code :  " + status.getCode());
    }
}
