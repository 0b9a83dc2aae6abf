package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.menu.LoginFragment;

import de.oblelia.epaper.R;

public class OnboardingLoginFragment extends LoginFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.onboarding_login_fragment;
	}

	@Override
	protected boolean shouldFocusOnResume() {
		return false;
	}

	/**
	 * On success, runs login() and moves straight on to the region page.
	 */
	@Override
	protected void onLoginSuccess() {
		login();

		getNavigationParent().showFragment(new OnboardingRegionsFragment(), this, true);
	}
}
