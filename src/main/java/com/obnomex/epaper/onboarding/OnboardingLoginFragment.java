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
	 * On success, runs login() (nothing more once this user is logged in) and moves on to the
	 * region page, unless Next has already moved on while the login ran.
	 */
	@Override
	protected void onLoginSuccess() {
		login();

		if(getNavigationParent() != null && getNavigationParent().getNavigationFragment() == this) {
			getNavigationParent().showFragment(new OnboardingRegionsFragment(), this, true);
		}
	}
}
