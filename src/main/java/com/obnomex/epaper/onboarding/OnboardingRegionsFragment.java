/*
 * Reuses the region menu with onboarding layouts and keeps the onboarding host's Next button and
 * scroll arrow in step with the region choice and the list's scroll position.
 */
package com.obnomex.epaper.onboarding;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.menu.RegionMenuFragment;

import de.oblelia.epaper.R;

public class OnboardingRegionsFragment extends RegionMenuFragment {
	@Override
	protected int getItemLayoutId() {
		return R.layout.onboarding_region_item;
	}

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_regions_fragment;
    }

	@Override
	protected void onRegionChanged() {
		if(getNavigationParent() != null) {
			// Lets the host re-check Next, which stays hidden until a region is selected, and only
			// then sets the arrow from canScroll(), since that call leaves the arrow alone on this
			// page.
			getNavigationParent().onNavigationChanged();

			if(getNavigationParent() instanceof OnboardingFragment) {
				((OnboardingFragment) getNavigationParent()).setScrollArrowVisible(canScroll());
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// View.setOnScrollChangeListener exists only from API 23, so on older versions the arrow
		// changes only when the region does.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if(getNavigationParent() instanceof OnboardingFragment) {
						((OnboardingFragment) getNavigationParent()).setScrollArrowVisible(canScroll());
					}
				}
			});
		}
	}
}
