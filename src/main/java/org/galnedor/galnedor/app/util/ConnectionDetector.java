/*
 * Answers whether any network is connected, through NetworkUtility, for the context it was made
 * with.
 */
package org.galnedor.galnedor.app.util;

import android.content.Context;

import org.galnedor.galnedor.std.util.NetworkUtility;

public class ConnectionDetector {
    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        return NetworkUtility.isNetworkAvailable(context);
    }
}
