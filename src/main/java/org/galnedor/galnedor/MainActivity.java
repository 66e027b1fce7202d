/*
 * Hosts every screen in a fragment stack inside the container view, plus a side-menu drawer, and
 * starts the app with the splash screen on top. On create it builds the one RPC and the thumbnail
 * size that screens read from the activity, attaches the menu fragment, locks the drawer and
 * pushes the splash. Screens unlock the drawer through enableSlideMenu. Back closes an open drawer
 * first, and otherwise goes to the top fragment's own onBackPress.
 */
package org.galnedor.galnedor;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.galnedor.galnedor.app.service.RPC;
import org.galnedor.galnedor.app.view.fragment.SlideMenuScreen;
import org.galnedor.galnedor.app.view.fragment.SlideMenuScreen_;
import org.galnedor.galnedor.app.view.fragment.SplashScreen_;
import org.galnedor.galnedor.std.base.STDFragment;
import org.galnedor.galnedor.std.base.STDFragmentActivity;

/** The launcher: a fragment container for the screens and a DrawerLayout side menu. */
public class MainActivity extends STDFragmentActivity {
    /** The thumbnail size the lists give to Picasso. */
    public int productWidth, productHeight;
    public SlideMenuScreen slideMenuScreen;
    public RPC mRPC;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Thumbnails are a quarter of the screen wide with a 3:4 shape, in integer math: a 1080 px
        // screen gives 270 by 360.
        productWidth = screenWidth / 4;
        productHeight = productWidth * 4 / 3;
        // Made before any fragment exists, since each FragmentScreen copies this RPC in its own
        // onCreate.
        mRPC = new RPC(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        initFragmentStackManager(R.id.container);

        slideMenuScreen = new SlideMenuScreen_();
        getSupportFragmentManager().beginTransaction().replace(R.id.slideMenu, slideMenuScreen).commit();
        // Runs the menu transaction now, so the menu fragment is in place before the splash is
        // pushed.
        getSupportFragmentManager().executePendingTransactions();
        // The drawer stays shut and cannot be swiped open until a screen enables it.
        enableSlideMenu(false);
        pushFragment(new SplashScreen_(), false, true);
    }

    public void enableSlideMenu(boolean enable) {
        drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** Opens the side menu, or closes it when open. */
    public void onOpenSlidingMenu() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** Croutons still queued for this activity would hold back those of the next one. */
    @Override
    protected void onDestroy() {
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity from here; with an empty stack
        // it does nothing.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragmentStackManager != null && fragmentStackManager.size() > 0) {
            ((STDFragment) fragmentStackManager.peek()).onBackPress();
        }
    }
}
