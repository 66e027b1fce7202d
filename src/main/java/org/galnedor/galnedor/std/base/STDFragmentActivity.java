/*
 * Host activity that owns one STDStackManager and routes every fragment push, pop and clear
 * through it, plus UI-thread helpers for toasts, a shared loading dialog, message boxes and
 * Crouton alerts. Pushes and clears requested while the activity is paused are stored and replayed
 * in onResume, so fragment transactions are only committed while it is resumed.
 * initFragmentStackManager must be called before any navigation: pushes and clears are silently
 * ignored until then. onCreate also records the screen size into static fields and replaces the
 * thread policy with one that permits everything.
 */
package org.galnedor.galnedor.std.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.galnedor.galnedor.R;
import org.galnedor.galnedor.std.service.STDStackManager;
import org.galnedor.galnedor.std.util.Logger;

public class STDFragmentActivity extends FragmentActivity {

	protected STDStackManager fragmentStackManager;
	protected ProgressDialog progressDialog;
	/**
	 * Static and shared by all instances, holding 0 until the first onCreate fills them in.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * True from onPause until onResume, and while true, navigation requests are deferred instead
	 * of committed.
	 */
	boolean isPause;
	boolean clearAll = false;
	/**
	 * Pending push arguments, holding only one request: a second push while paused overwrites the
	 * first.
	 */
	boolean pShouldAdd;
	Fragment pFragment;
	Bundle pBundle;
	boolean pShouldAnimate;

	@Override
	protected void onCreate(Bundle arg0) {

		getScreenDimension();
		enableNetworkOnMainThread();
		super.onCreate(arg0);
	}

	@Override
	protected void onPause() {
		isPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Once dropped, later pushes and clears are ignored.
		fragmentStackManager = null;
		isPause = false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Cleared before the replays below so that they commit immediately instead of being
		// deferred again.
		isPause = false;
		if (clearAll) {
			// The clear is replayed before the push, so a fragment pushed after a clear lands on
			// an emptied stack.
			clearAllPreviousFragment();
		}
		if (pFragment != null) {
			pushFragment(pFragment, pBundle, pShouldAnimate, pShouldAdd);
		}
		super.onResume();
	}

	/**
	 * Must run once, with the id of the layout container, before any push, pop or clear. The
	 * callback only logs the new size and the class name of the top fragment.
	 */
	public void initFragmentStackManager(int containerId) {
		this.fragmentStackManager = STDStackManager.forContainer(getSupportFragmentManager(),
				containerId, new STDStackManager.Callback() {
					@Override
					public void onStackChanged(int stackSize, Fragment topFragment) {
						Logger.d("FragmentManager", "===FRAGMENT STACK MANAGER: STACK CHANGED : New Size: "
								+ stackSize + " . Current Fragment : " + topFragment.getClass().getSimpleName());
					}
				});

		// Set default animation with slide left
		fragmentStackManager.setDefaultAnimation(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_right, R.anim.slide_out_right);
	}

	public void clearAllPreviousFragment() {
		if (fragmentStackManager != null) {
			// Remembers the request while paused; when resumed it clears now and resets the flag
			// to false.
			clearAll = isPause;
			if (!isPause)
				fragmentStackManager.clearAllScreen();
		}
	}

	/**
	 * Animated and added to the back stack by default.
	 */
	public void pushFragment(Fragment fragment) {
		pushFragment(fragment, null, true, true);
	}

	public void pushFragment(Fragment fragment, Bundle bundle) {
		pushFragment(fragment, bundle, true, true);
	}

	public void pushFragment(Fragment fragment, Bundle bundle, boolean shouldAnimate) {
		pushFragment(fragment, bundle, shouldAnimate, true);
	}

	public void pushFragment(Fragment fragment, boolean shouldAnimate, boolean shouldAdd) {
		pushFragment(fragment, null, shouldAnimate, shouldAdd);
	}

	public void pushFragment(Fragment fragment, Bundle bundle, boolean shouldAnimate,
			boolean shouldAdd) {
		if (fragmentStackManager != null) {
			if (isPause) {
				pFragment = fragment;
				pBundle = bundle;
				pShouldAdd = shouldAdd;
				pShouldAnimate = shouldAnimate;
			} else {
				// A committed push discards any pending one, so onResume does not push it a second
				// time.
				fragmentStackManager.push(fragment, bundle, shouldAnimate, shouldAdd);
				pFragment = null;
				pBundle = null;
				pShouldAnimate = false;
				pShouldAdd = false;
			}
		}
	}

	public void popFragment() {
		popFragment(true, null);
	}

	public void popFragment(Bundle bundle) {
		popFragment(true, bundle);
	}

	/**
	 * Returns false and changes nothing when the stack holds one fragment or none, so the root
	 * fragment is never popped this way. Needs initFragmentStackManager to have run first.
	 */
	public boolean popFragment(boolean isSlideBack, Bundle bundle) {
		return fragmentStackManager.pop(isSlideBack, bundle);
	}

	private void enableNetworkOnMainThread() {
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			// permitAll lifts every thread-policy check, which lets network and disk work run on
			// the main thread.
			StrictMode.setThreadPolicy(policy);
		}
	}

	public void showToast(final String message, final int timeDisplay) {
		STDFragmentActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// Toast.LENGTH_LONG is 1 and LENGTH_SHORT is 0, so passing LENGTH_LONG gives a
				// long toast, while 0 or any negative value gives a short one.
				if (timeDisplay > 0) {
					Toast.makeText(STDFragmentActivity.this, message, timeDisplay).show();
				} else {
					Toast.makeText(STDFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void showLoading(final String message) {
		STDFragmentActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing while a dialog is already showing, so a second call with a new
				// message does not update the visible text.
				if (progressDialog == null || !progressDialog.isShowing()) {
					try {
						if (progressDialog == null) {
							// Created once, not cancellable by the user, and reused for later
							// calls.
							progressDialog = new ProgressDialog(STDFragmentActivity.this);
							progressDialog.setCancelable(false);
						}
						// A null message throws here inside the try, so the exception is printed
						// and no dialog appears.
						if (message.isEmpty()) {
							progressDialog.setMessage(getString(R.string.cm_loading));
						} else {
							progressDialog.setMessage(message);
						}
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void hideLoading() {
		STDFragmentActivity.this.runOnUiThread(new Runnable() {
			public void run() {

				// Any exception from dismissing is printed and swallowed.
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void getScreenDimension() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
	}

	public void showMessageBox(final String message,
			final DialogInterface.OnClickListener positiveButtonListener) {
		// Defaults to a dialog that can be cancelled with back.
		showMessageBox(message, true, positiveButtonListener);
	}

	public void showMessageBox(String message, boolean isBackPress,
			DialogInterface.OnClickListener positiveButtonListener) {
		String msg = message;
		DialogInterface.OnClickListener okListener = positiveButtonListener;
		// A null message becomes an empty string and a null listener becomes a no-op, so the OK
		// button still closes the dialog.
		if (msg == null) {
			msg = "";
		}
		if (okListener == null) {
			okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// do nothing
				}
			};
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(msg);
		b.setPositiveButton("OK", okListener);
		b.setCancelable(isBackPress);
		AlertDialog alert = b.show();
		// The message view exists only after show(), so centering must come after it.
		TextView messageview = (TextView) alert.findViewById(android.R.id.message);
		messageview.setGravity(Gravity.CENTER);
	}

	public void showCroutonAlert(final String croutonText) {
		// Posted to the UI thread so that callers on any thread can raise the alert.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Style croutonStyle = Style.ALERT;
				Crouton crouton = Crouton.makeText(STDFragmentActivity.this, croutonText, croutonStyle);
				crouton.show();
			}
		});
	}
}
