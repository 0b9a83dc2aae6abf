/*
 * Keeps the menu's screen stack in NavigationFragment and forwards action events to every child
 * fragment that implements ActionCallback. It wires an optional back button that either pops a
 * screen or closes the whole menu.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.NavigationFragment;

import de.oblelia.epaper.R;

/**
 * Navigation container for the menu screens. Its first screen is MenuMainFragment.
 */
public class MenuFragment extends NavigationFragment implements View.OnClickListener, ActionCallback  {

	private View topBar;

	@Override
	public void onAction() {
		// let children handle the action event
		for (final Fragment f : getChildFragmentManager().getFragments()) {
			if (f instanceof ActionCallback) {
				((ActionCallback) f).onAction();
			}
		}
	}

	@Override
	public boolean handleBackPress() {
		// When the shouldDismissMenu argument is true, a back press is not consumed, so onClick
		// closes the menu instead of popping a screen.
		if (getArguments() != null && getArguments().getBoolean("shouldDismissMenu", false)) {
			return false;
		} else {
			return super.handleBackPress();
		}
	}

	@Override
	public Fragment createRootFragment() {
		return new MenuMainFragment();
	}

	/**
	 * True when the layout holds a back button (set in onCreateView).
	 */
	public boolean hasBackButton() {
		return backButton != null;
	}

	@Override
	public void onClick(final View v) {
		if (v == backButton) {
			// A false result means there was nothing to pop or the dismiss flag is set, so the
			// main activity closes the menu.
			if (!handleBackPress()) {
				getMainActivity().closeMenu(true);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.menu_fragment, container, false);
		topBar = v.findViewById(R.id.menu_topbar);
		backButton = v.findViewById(R.id.menu_backBtn);
		// The layout may have no back button; in that case no listener is set and hasBackButton
		// reports false.
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}

		return v;
	}
}
