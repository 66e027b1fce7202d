package org.galnedor.galnedor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.galnedor.galnedor.app.view.fragment.HomeScreen;
import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.galnedor.galnedor.backend.BackendServer;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in backend once, points AppConstant at it, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every test in this JVM shares this one server; tests build addresses from getUrl() and never
     * from a fixed port.
     */
    protected static final BackendServer server = BackendServer.start(0);

    static {
        // This runs when the class loads, before any test launches MainActivity, so the app reads
        // this address from its first start.
        System.setProperty("galnedor.server", server.getUrl());
    }

    private static int userCount;
    protected MainActivity activity;
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    protected MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        activity = controller.get();
        return activity;
    }

    /** Destroys the activities, so their screens leave the app-wide listeners. */
    @After
    public void destroyActivities() {
        for (ActivityController<MainActivity> controller : controllers) {
            // Every launch in the test is kept, including activities a later launch() replaced in
            // the activity field. One that is already destroyed is skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Registers a new user on the server through its API; answers the user name (password "secret1"). */
    protected String registerUser() {
        String name = "user" + (++userCount) + "_" + System.nanoTime() % 100000;
        get("/user/register?username=" + name + "&email=" + name + "@mail.test&password=secret1&password_verify=secret1");
        return name;
    }

    protected String get(String path) {
        try (Scanner in = new Scanner(new URL(server.getUrl() + path).openStream(), "UTF-8")) {
            // "\A" matches only at the input's start, so the whole body comes back as one token.
            // An empty body makes next() throw, and that becomes an AssertionError like any other
            // failure.
            return in.useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app and logs in on the login screen; waits for home. */
    protected void login(String username, String password) {
        launch();
        waitFor(LoginScreen.class);
        type(R.id.edtUserName, username);
        type(R.id.edtPassWord, password);
        click(R.id.btnLogin);
        waitFor(HomeScreen.class);
    }

    /** Starts the app and skips the login, as a guest; waits for home. */
    protected HomeScreen guest() {
        launch();
        waitFor(LoginScreen.class);
        click(R.id.tvnOverlook);
        return waitFor(HomeScreen.class);
    }

    /** The text of the view on the top screen, or else in the activity (the side menu). */
    protected String text(int id) {
        View view = top().getView().findViewById(id);
        // Views outside the top fragment, such as the side menu's, are looked up in the activity.
        // If neither has the id, the cast or the call below fails.
        if (view == null) view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Presses the positive button of the latest dialog. */
    protected void press() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work the click posted, such as closing the dialog, run before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's pull-to-refresh list. */
    protected PullToRefreshListView pullList(Fragment screen) {
        return (PullToRefreshListView) screen.getView().findViewById(R.id.pullLvnDocument);
    }

    /**
     * A pull, as the library makes one when the finger lets go: only where the list's mode takes a
     * pull that way, the list turns to refreshing and the listener the screen set is called.
     */
    protected boolean pull(PullToRefreshListView list, boolean up) {
        PullToRefreshBase.Mode mode = list.getMode();
        // PULL_FROM_START takes only a pull-down (up false), PULL_FROM_END only a pull-up, BOTH
        // either. Any other mode answers false, so tests can assert there is nothing more to pull.
        boolean takes = mode == PullToRefreshBase.Mode.BOTH
                || mode == (up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
        if (!takes) return false;
        // The list is marked refreshing before the screen's listener runs, so callers can wait for
        // isRefreshing() to turn false when the screen's load ends.
        list.setRefreshing(false);
        Object one = field(list, "mOnRefreshListener"), two = field(list, "mOnRefreshListener2");
        // A plain OnRefreshListener wins if both are set, and it cannot tell up from down; only
        // OnRefreshListener2 gets the direction.
        if (one != null) {
            ((PullToRefreshBase.OnRefreshListener<ListView>) one).onRefresh(list);
        } else if (two != null) {
            PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) two;
            if (up) listener.onPullUpToRefresh(list);
            else listener.onPullDownToRefresh(list);
        } else {
            throw new AssertionError("the list has no refresh listener");
        }
        return true;
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField does not search superclasses, so the lookup is on
            // PullToRefreshBase, where these fields live, not on the list's own class.
            Field f = PullToRefreshBase.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A pull while offline: its message shows and is closed, and the list stops refreshing. */
    protected void failedPull(PullToRefreshListView list, boolean up) {
        assertTrue(pull(list, up));
        waitShows(activity.getString(R.string.cm_internet_connection_lost));
        press();
        // The list may stop refreshing only after the message is closed, so this waits instead of
        // checking once.
        waitUntil(() -> !list.isRefreshing());
    }

    /** The device loses its network, so the app's answers fail as offline. */
    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity check sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected void type(int id, String text) {
        ((TextView) top().getView().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        View view = top().getView().findViewById(id);
        if (view == null) view = activity.findViewById(id);
        view.performClick();
    }

    /** Taps the side menu's row that shows this title. */
    protected void tapMenuEntry(int title) {
        ListView menu = (ListView) activity.findViewById(R.id.lvnSlidingMenu);
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            // The adapter builds a fresh row here, not the one on screen; only its title is read.
            View row = menu.getAdapter().getView(p, null, menu);
            if (activity.getString(title).equals(((TextView) row.findViewById(R.id.tvnTitle)).getText().toString())) {
                // The position is passed as the row id as well.
                menu.performItemClick(row, p, p);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + activity.getString(title));
    }

    /** Runs the main looper, letting time pass, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) {
        // The limit is 20 s of wall-clock time. Each round sleeps 10 ms of real time for server
        // threads and then advances the main looper 50 ms of fake time, so both posted work and
        // delayed UI steps get to run. The condition is checked before the first idle.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(10);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out");
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T> T waitFor(final Class<T> screen) {
        waitUntil(() -> screen.isInstance(top()) && top().isResumed() && top().getView() != null);
        return (T) top();
    }

    /** True when a showing dialog, the latest toast, or a view on screen (a crouton) shows the text. */
    protected boolean shows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count; the list of shown dialogs can keep ones since
            // dismissed.
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) return true;
        }
        // Only the latest toast is compared, whether or not it still shows.
        return text.equals(ShadowToast.getTextOfLatestToast()) || contains(activity.getWindow().getDecorView(), text);
    }

    protected boolean loadingShows() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    protected void waitShows(String text) {
        waitUntil(() -> shows(text));
    }

    private boolean contains(View view, String text) {
        // The match is exact, not a substring, and hidden views never count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
