/*
 * Base for fragments that host their own child-fragment back stack. A back press goes first to the
 * topmost child and pops it only if that child does not handle it. Also finds an enclosing
 * NavigationFragment and drops transition animations while that parent has navigation disabled.
 */
package com.obnomex.epaper.base;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.AppFragment;

public abstract class BaseChildFragment extends AppFragment implements BackPressHandler {

	public boolean hasChildFragments() {
		return this.getChildFragmentManager().getBackStackEntryCount() > 0;
	}

	@Override
	public boolean handleBackPress() {
		if(this.getChildFragmentManager().getBackStackEntryCount() == 0)
			return false;
		FragmentManager manager = this.getChildFragmentManager();
		Fragment topFragment = manager.getFragments().get(manager.getFragments().size() - 1);
		if(topFragment != null && topFragment instanceof BaseChildFragment) {
			BaseChildFragment child = (BaseChildFragment) topFragment;
			if(!child.handleBackPress())
				manager.popBackStackImmediate();
		}
		return true;
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	public NavigationFragment getNavigationParent() {
		if(getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
			return (NavigationFragment) getParentFragment();
		}
		return null;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		NavigationFragment parent = getNavigationParent();
		if(parent != null && !parent.isNavigationEnabled()) {
			// A zero-duration animation replaces the transition, so the pops in
			// clearChildStack(false) finish without visible motion.
			Animation a = new Animation() {};
			a.setDuration(0);
			return a;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	protected void hideKeyboard(View view) {
		if(view != null && getContext() != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
