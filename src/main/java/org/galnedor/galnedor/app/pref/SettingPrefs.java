/*
 * Stored settings, generated by AndroidAnnotations into SettingPrefs_: the cached side-menu
 * categories with their load time, the login state, and the saved credentials or Facebook token.
 */
package org.galnedor.galnedor.app.pref;

import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface SettingPrefs {
    String listSubMenuBook();

    String listSubMenuStory();

    @DefaultLong(0)
    long timeLoadSubMenu();

    /** A LOGIN_TYPE name. */
    @DefaultString("NOT_LOGIN")
    String stateLogin();

    String username();

    String password();

    String accessTokenFacebook();
}
