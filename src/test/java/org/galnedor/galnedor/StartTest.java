/*
 * Checks where the start-up sequence, from SplashScreen to LoginScreen, gets the book and story
 * submenus. A first start fetches them from the server and saves them in SettingPrefs_. A later
 * start reuses the saved copy until the saved load time is more than seven days old, when the
 * server is asked again. With the network off, a start still reaches LoginScreen, using whatever
 * menus were saved, or an empty list when none were.
 */
package org.galnedor.galnedor;

import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.galnedor.galnedor.app.view.fragment.SplashScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsMenusFromServerThenFromPrefsForSevenDays() {
        launch();
        // SplashScreen comes first and must give way to LoginScreen once loading ends.
        assertTrue(top() instanceof SplashScreen);
        waitFor(LoginScreen.class);
        MainApplication app = (MainApplication) activity.getApplication();
        SettingPrefs_ prefs = new SettingPrefs_(activity);
        assertTrue(prefs.listSubMenuBook().get().contains("Novels"));
        assertEquals("Fairy Tales", app.getListSubMenuStory().get(0).displayName);
        assertNotNull(app.getDataManager());

        // A changed saved menu shows up on the next start only if that start reads prefs instead
        // of the server.
        prefs.edit().listSubMenuBook().put("[{\"id\":9,\"display_name\":\"Saved\"}]").apply();
        launch();
        waitFor(LoginScreen.class);
        assertEquals("Saved", app.getListSubMenuBook().get(0).displayName);

        // Moves the last load time back 8 × 86,400,000 ms = 691,200,000 ms, eight days, past the
        // seven-day limit, so the server's "Novels" replaces "Saved".
        prefs.edit().timeLoadSubMenu().put(System.currentTimeMillis() - 8 * 86400000L).apply();
        launch();
        waitFor(LoginScreen.class);
        assertEquals("Novels", app.getListSubMenuBook().get(0).displayName);
    }

    @Test
    public void failedLoadsStillReachLogin() {
        offline();
        launch();
        waitFor(LoginScreen.class);
        MainApplication app = (MainApplication) activity.getApplication();
        // With no saved menu and no network, the list ends up empty but not null, and the start is
        // not blocked.
        assertTrue(app.getListSubMenuBook().isEmpty());

        // Saved menus due for a reload: both loads fail, and both saved menus are used.
        new SettingPrefs_(activity).edit().listSubMenuBook().put("[{\"id\":9,\"display_name\":\"Saved\"}]")
                .listSubMenuStory().put("[{\"id\":8,\"display_name\":\"Saved story\"}]").apply();
        launch();
        waitFor(LoginScreen.class);
        assertEquals("Saved", app.getListSubMenuBook().get(0).displayName);
        assertEquals("Saved story", app.getListSubMenuStory().get(0).displayName);
    }
}
