/*
 * Gives each screen fragment shortcuts to toasts, loading dialogs, message boxes and back
 * navigation by forwarding them to the hosting STDFragmentActivity, which it captures in onCreate.
 * Every forwarding helper therefore works only after onCreate has run. Back presses always hide
 * the soft keyboard first, then pop this fragment off the host's stack unless back handling was
 * turned off.
 */
package org.galnedor.galnedor.std.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class STDFragment extends Fragment {

	/**
	 * Set in onCreate by casting the host, so it stays null before then, and a host of another
	 * type throws ClassCastException.
	 */
	private STDFragmentActivity stdContext;
	/**
	 * Starts true. When false, onBackPress only hides the keyboard and leaves the stack as it is.
	 */
	private boolean isOnBackEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		stdContext = (STDFragmentActivity) getActivity();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Empty hook that STDStackManager.pop calls when this fragment becomes the top again, passing
	 * the bundle given to that pop.
	 */
	public void reActive(Bundle bundle) {
	}

	protected void setOnBackEnabled(boolean isOnBackEnabled) {
		this.isOnBackEnabled = isOnBackEnabled;
	}

	protected boolean isOnBackEnabled() {
		return isOnBackEnabled;
	}

	/**
	 * The stdContext null check keeps a back press before onCreate from failing, while still
	 * hiding the keyboard.
	 */
	public void onBackPress() {
		hideKeyBoard();
		if (stdContext != null && isOnBackEnabled)
			stdContext.popFragment();
	}

	protected void showToast(int idString) {
		stdContext.showToast(getString(idString), Toast.LENGTH_SHORT);
	}

	protected void showToast(String message) {
		stdContext.showToast(message, Toast.LENGTH_SHORT);
	}

	protected void showToast(String message, int timeDisplay) {
		stdContext.showToast(message, timeDisplay);
	}

	/**
	 * An empty message makes the activity fall back to its default loading text.
	 */
	public void showLoading() {
		stdContext.showLoading("");
	}
	public void showLoading(String message) {
		stdContext.showLoading(message);
	}

	public void hideLoading() {
		stdContext.hideLoading();
	}

	/**
	 * Uses the given field's window token with no null checks, unlike hideKeyBoard, which uses the
	 * fragment's root view.
	 */
	protected void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	protected void showKeyboard(EditText edit) {
		InputMethodManager imm = (InputMethodManager) stdContext
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
	}

	protected void hideKeyBoard() {
		// Skipped when the fragment is detached or has no view yet, since there is no window token
		// to use.
		if (getActivity() != null && getView() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	protected void showMessageBox(String message,
			DialogInterface.OnClickListener positiveButtonListener) {
		stdContext.showMessageBox(message, positiveButtonListener);
	}

	/**
	 * isBackPress decides whether the dialog can be cancelled with the back key.
	 */
	protected void showMessageBox(String message, boolean isBackPress,
			DialogInterface.OnClickListener positiveButtonListener) {
		stdContext.showMessageBox(message, isBackPress, positiveButtonListener);
	}

}
