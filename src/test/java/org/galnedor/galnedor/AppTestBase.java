package org.galnedor.galnedor;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.galnedor.galnedor.backend.BackendServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in backend once, points AppConstant at it, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendServer server = BackendServer.start(0);

    static {
        System.setProperty("galnedor.server", server.getUrl());
    }

    protected MainActivity activity;

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper, letting time pass, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) {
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
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) return true;
        }
        return text.equals(ShadowToast.getTextOfLatestToast()) || contains(activity.getWindow().getDecorView(), text);
    }

    protected void waitShows(String text) {
        waitUntil(() -> shows(text));
    }

    private boolean contains(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
