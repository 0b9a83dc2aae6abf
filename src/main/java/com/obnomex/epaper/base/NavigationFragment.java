/*
 * Container that keeps a stack of child fragments in navigationContainerLayout. onResume installs
 * a root fragment tagged "navigationRoot" when the container is empty and registers a back-stack
 * listener, which onPause removes. showFragment pushes children onto the back stack, while
 * navigateBack, popFragment and clearChildStack unwind it. onNavigationChanged is a hook called
 * after a push, on each back-stack change and on resume.
 */
package com.obnomex.epaper.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.oblelia.epaper.R;

public abstract class NavigationFragment extends BaseChildFragment {

	private boolean navigationEnabled = true;
	public boolean isNavigationEnabled() {
		return this.navigationEnabled;
	}
	public abstract Fragment createRootFragment();
	protected View backButton;

	public Fragment getNavigationFragment() {
		// Both lookups return null until the view containing the container exists.
		if(getView() != null && getView().findViewById(R.id.navigationContainerLayout) != null)
    		return getChildFragmentManager().findFragmentById(R.id.navigationContainerLayout);
    	return null;
    }

	public Fragment getRootFragment() {
		if(getView() != null && getView().findViewById(R.id.navigationContainerLayout) != null)
			return getChildFragmentManager().findFragmentByTag("navigationRoot");
		return null;
	}


	public void navigateBack() {
		// Sends the back press through the activity, so child back handling runs as usual.
		getActivity().onBackPressed();
	}

	/**
	 * navigationEnabled takes the value of animated while popping; with false, children use
	 * zero-length animations. It is always re-enabled afterwards.
	 */
	public synchronized void clearChildStack(boolean animated) {
		// popBackStackImmediate runs synchronously, so each popped child reads this flag in
		// onCreateAnimation during the loop.
		this.navigationEnabled = animated;
		while(getChildFragmentManager().getBackStackEntryCount() > 0) {
			this.getChildFragmentManager().popBackStackImmediate();
		}
		this.navigationEnabled = true;
	}

	/**
	 * With a parent, the child is added on top and the parent is hidden, which keeps the parent's
	 * state. Without one, the container content is replaced. With animated false, only the enter
	 * animation is removed.
	 */
	public void showFragment(final BaseChildFragment child, final Fragment parent, boolean animated) {
		if (child == null || !this.isAdded() || this.isRemoving())
			return;
		FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
		if(animated)
			transaction.setCustomAnimations(R.anim.frag_push_in, R.anim.frag_push_out, R.anim.frag_pop_in, R.anim.frag_pop_out);
		else
			transaction.setCustomAnimations(R.anim.no_anim, R.anim.frag_push_out, R.anim.frag_pop_in, R.anim.frag_pop_out);

		if(parent != null) {
			transaction.add(R.id.navigationContainerLayout, child, child.getClass().getName());
			transaction.hide(parent);
		} else {
			transaction.replace(R.id.navigationContainerLayout, child, child.getClass().getName());
		}

		// Tags are class names, so the listener cannot tell apart two children of the same class.
		this.currentTag = child.getClass().getName();
		transaction.addToBackStack(null);
		transaction.commit();
		onNavigationChanged();
	}
	private String currentTag = null;

	private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// After a back-stack change, the visible child gets onResume called directly unless
			// its tag matches the last pushed class. currentTag is not updated on pops.
			if(NavigationFragment.this.getFragmentManager() != null) {
				Fragment child = getNavigationFragment();
				if(child != null && (child.getTag() == null || currentTag == null || !child.getTag().equals(currentTag)))
					child.onResume();
			}

			onNavigationChanged();
		}
	};

	public void onNavigationChanged() {

	}

	@Override
	public void onPause() {
		super.onPause();
		this.getChildFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The root transaction is not added to the back stack, so popping never removes the root.
		if(this.getNavigationFragment() == null && getRootFragment() == null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.navigationContainerLayout, createRootFragment(), "navigationRoot");
			transaction.commit();
		}

		this.getChildFragmentManager().addOnBackStackChangedListener(this.backStackListener);
		onNavigationChanged();
	}

	/** Goes back to the screen below the current one. */
	public void popFragment() {
		// Unlike clearChildStack, this pop is asynchronous.
		if(getChildFragmentManager().getBackStackEntryCount() > 0)
			getChildFragmentManager().popBackStack();
	}
}
