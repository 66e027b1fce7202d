package org.galnedor.galnedor.std.service;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Stack;

import org.galnedor.galnedor.std.base.STDFragment;

/**
 * Simple replacement for the {@link FragmentManager Activity's FragmentManager}
 * back stack. provide navigation stack operation such as push/pop or clear
 * stack while providing your own animation for each operation.
 */
public final class STDStackManager {

	/**
	 * Stores the fragments it has pushed and pairs each change with a FragmentManager transaction,
	 * without using the FragmentManager back stack.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private Callback callback;
	private int containerId;

	// Define animation of fragment
	private int enterAnimation;
	private int exitAnimation;
	private int popStackEnterAnimation;
	private int popStackExitAnimation;

	public Stack<Fragment> stack = new Stack<Fragment>();

	public static STDStackManager forContainer(FragmentManager fragmentManager, int containerId,
			Callback callback) {
		return new STDStackManager(fragmentManager, containerId, callback);
	}

	private STDStackManager(FragmentManager fragmentManager, int containerId, Callback callback) {
		this.stack = new Stack<Fragment>();
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		this.callback = callback;
	}

	/**
	 * Clear all of fragments in stack.
	 */
	public void clearAllScreen() {
		if (fragmentManager != null && stack != null)
			clearSelectScreen(0);
	}

	/**
	 * Clear fragment starting from a given index to the top.
	 * 
	 * @param indexToClear The index to begin clearing the stack at.
	 */
	public void clearSelectScreen(int indexToClear) {
		if (fragmentManager != null && stack != null) {
			fragmentTransaction = fragmentManager.beginTransaction();
			Fragment fragmentToRemove;

			// Indices outside 0..size-1 fall back to 0, which clears the whole stack.
			if (indexToClear >= 0 && indexToClear < stack.size()) {
			} else {
				indexToClear = 0;
			}
			// Remove fragments from the top down to index indexToClear.
			for (int i = stack.size() - 1; i >= indexToClear; i--) {
				fragmentToRemove = stack.get(i);
				fragmentTransaction.remove(fragmentToRemove);
				stack.remove(fragmentToRemove);
			}
			fragmentTransaction.commit();

		}
	}

	/**
	 * @return The current size of this stack.
	 */
	public int size() {
		return stack.size();
	}

	/**
	 * Fragment at the top (last element) of this stack.
	 */
	public Fragment peek() {
		return stack.peek();
	}

	/**
	 * Pushes a new fragment onto the stack. During the transaction, if there
	 * are any fragments currently on the stack,that fragment will have its
	 * onPause callback called and its view will be hidden. However, the
	 * fragment will still be active.
	 * 
	 * @param newFragment New fragment to push onto the stack.
	 * @param args Arguments to set on the fragment.
	 * @param isAnimation True if switching to the pushed fragment should be
	 *            animated; else false.
	 * @param isAddToBackStack True if pushing the current fragment required to
	 *            be add back stack; else false.
	 */
	public void push(Fragment newFragment, Bundle args, boolean isAnimation, boolean isAddToBackStack) {
		Fragment fragmentToHide = null;
		fragmentTransaction = fragmentManager.beginTransaction();

		if (isAnimation) {
			fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);
		}
		fragmentTransaction.add(containerId, newFragment);

		if (!stack.isEmpty()) {
			// Hide the current top fragment.
			fragmentToHide = peek();
			// Calls onPause by hand because hide() alone does not pause a fragment.
			fragmentToHide.onPause();
			fragmentTransaction.hide(fragmentToHide);
		}
		// Commit comes before setArguments; this works only because commit runs asynchronously,
		// before the fragment is attached.
		fragmentTransaction.commit();

		if (args != null) {
			newFragment.setArguments(args);
		}
		// When false, the fragment stays in the container but is not tracked, so pop and clear
		// never remove it.
		if (isAddToBackStack) {
			stack.add(newFragment);
		}
		// A push without adding to the back stack leaves an empty stack with no top to report.
		if (!stack.isEmpty()) {
			callback.onStackChanged(size(), peek());
		}
	}

	/**
	 * Removes the fragment on top of the stack. During the transaction, the
	 * top fragment is removed and the fragment below it is shown again.
	 * 
	 * @param isSlideBack True if popping back to the fragment below the
	 *            currently popped one requires a animation; else false.
	 */
	public boolean pop(boolean isSlideBack) {
		return pop(isSlideBack, null);
	}

	public boolean pop(boolean isSlideBack, Bundle data) {

		// Remove top fragment and update stack manager.
		if (!stack.isEmpty() && stack.size() > 1) {

			fragmentTransaction = fragmentManager.beginTransaction();
			if (isSlideBack) {
				fragmentTransaction.setCustomAnimations(popStackEnterAnimation, popStackExitAnimation);
			}
			fragmentTransaction.remove(stack.pop());

			// Get last fragment and show it
			STDFragment newTopmostFragment = (STDFragment) stack.lastElement();
			newTopmostFragment.reActive(data);
			// Show the now current top fragment.
			fragmentTransaction.show(stack.lastElement());
			fragmentTransaction.commit();

			callback.onStackChanged(size(), peek());
			return true;
		}
		return false;
	}

	/**
	 * Set default animation of fragments operation.
	 * 
	 * @param enterAnim The animation of enter in push operation.
	 * @param exitAnim The animation of exit in push operation.
	 * @param popEnterAnim The animation of enter in pop operation.
	 * @param popExitAnim The animation of exit in pop operation.
	 */
	public void setDefaultAnimation(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
		this.enterAnimation = enterAnim;
		this.exitAnimation = exitAnim;
		this.popStackEnterAnimation = popEnterAnim;
		this.popStackExitAnimation = popExitAnim;
	}

	/**
	 * Listener of fragments stack changes.
	 */
	public interface Callback {

		public void onStackChanged(int newSize, Fragment currentFragment);

	}

}
