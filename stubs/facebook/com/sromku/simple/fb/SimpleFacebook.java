/* Stand-in for the simple-fb library (Facebook sign-in), which is not served: not the real library. */
package com.sromku.simple.fb;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;

import com.sromku.simple.fb.entities.Like;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

/**
 * No Facebook app or account is reachable here: a sign-in answers through the listeners, and hands
 * an access token only where a test's own call to setAccessToken gave one.
 */
public class SimpleFacebook {
    private static final SimpleFacebook INSTANCE = new SimpleFacebook();
    private static String accessToken;
    private boolean loggedIn;

    public static SimpleFacebook getInstance(Activity activity) {
        return INSTANCE;
    }

    /** A test's own call: the token the next sign-in hands on (null for none). */
    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public void login(OnLoginListener listener) {
        if (accessToken == null) {
            listener.onFail("No Facebook account on this device");
        } else {
            loggedIn = true;
            listener.onLogin(accessToken, Arrays.asList(Permission.EMAIL), Collections.<Permission>emptyList());
        }
    }

    /**
     * This stub grants every requested permission without asking, where the real library asks the
     * user.
     */
    public void requestNewPermissions(Permission[] permissions, OnNewPermissionsListener listener) {
        if (accessToken == null) {
            listener.onFail("No Facebook account on this device");
        } else {
            listener.onSuccess(accessToken, Arrays.asList(permissions), Collections.<Permission>emptyList());
        }
    }

    public void publish(String url, Like like, OnPublishListener listener) {
        listener.onThinking();
        if (loggedIn) {
            listener.onComplete(url);
        } else {
            listener.onFail("Not logged in to Facebook");
        }
    }

    public void logout(OnLogoutListener listener) {
        loggedIn = false;
        listener.onLogout();
    }
}
