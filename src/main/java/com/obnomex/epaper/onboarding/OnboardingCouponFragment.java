/*
 * Reuses the coupon fragment for onboarding, with an onboarding layout and false from
 * shouldFocusOnResume.
 */
package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.menu.CouponFragment;

import de.oblelia.epaper.R;

public class OnboardingCouponFragment extends CouponFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.onboarding_coupon_fragment;
	}

	@Override
	protected boolean shouldFocusOnResume() {
		return false;
	}
}
