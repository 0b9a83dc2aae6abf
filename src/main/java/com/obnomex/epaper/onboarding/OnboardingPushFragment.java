/*
 * Shows the push settings page with an onboarding layout and requests push permission each time
 * its view is created, after the parent class has set the view up.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.menu.PushSettingsFragment;
import com.obnomex.pushlib.PushUtil;

import de.oblelia.epaper.R;

public class OnboardingPushFragment extends PushSettingsFragment {
	@Override
	protected int getLayoutResId() {
		return R.layout.onboarding_push_fragment;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		PushUtil.getInstance().requestPushPermission(requireActivity());
	}
}
