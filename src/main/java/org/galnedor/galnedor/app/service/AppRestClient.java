package org.galnedor.galnedor.app.service;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.galnedor.galnedor.app.constant.AppConstant;

/** The one loopj client, for the multipart uploads AQuery does not make. */
public class AppRestClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // Every post shares this client, so the 30-second timeout set here applies to all of them.
        client.setTimeout(AppConstant.NETWORK_TIME_OUT);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Returns at once; the handler is called later, when the request ends.
        client.post(url, params, responseHandler);
    }
}
