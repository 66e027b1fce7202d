/* Stand-in for the simple-fb library (Facebook sign-in), which is not served: not the real library. */
package com.sromku.simple.fb.listeners;

import java.util.List;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener {
    void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions);

    void onCancel();

    void onFail(String reason);

    void onException(Throwable throwable);
}
