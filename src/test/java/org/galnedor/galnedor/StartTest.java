package org.galnedor.galnedor;

import android.content.Context;
import android.net.ConnectivityManager;

import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.galnedor.galnedor.app.view.fragment.SplashScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsMenusFromServerThenFromPrefsForSevenDays() {
        launch();
        assertTrue(top() instanceof SplashScreen);
        waitFor(LoginScreen.class);
        MainApplication app = (MainApplication) activity.getApplication();
        SettingPrefs_ prefs = new SettingPrefs_(activity);
        assertTrue(prefs.listSubMenuBook().get().contains("Novels"));
        assertEquals("Fairy Tales", app.getListSubMenuStory().get(0).displayName);
        assertNotNull(app.getDataManager());

        prefs.edit().listSubMenuBook().put("[{\"id\":9,\"display_name\":\"Saved\"}]").apply();
        launch();
        waitFor(LoginScreen.class);
        assertEquals("Saved", app.getListSubMenuBook().get(0).displayName);

        prefs.edit().timeLoadSubMenu().put(System.currentTimeMillis() - 8 * 86400000L).apply();
        launch();
        waitFor(LoginScreen.class);
        assertEquals("Novels", app.getListSubMenuBook().get(0).displayName);
    }

    @Test
    public void failedLoadsStillReachLogin() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        waitFor(LoginScreen.class);
        assertTrue(((MainApplication) activity.getApplication()).getListSubMenuBook().isEmpty());
    }
}
