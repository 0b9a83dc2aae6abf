/*
 * Hosts the onboarding flow as a navigation container that steps from login to region choice to
 * push settings, driven by its Back and Next buttons. A shared preference flag records that the
 * flow is finished, and only Next on the push page sets it. updateOnboardingState reads the flag,
 * either on resume once the app state exists or when the evAppInitDone event arrives. It then
 * either dismisses onboarding or hides the splash view. Child pages call back through
 * onNavigationChanged and setScrollArrowVisible to update the buttons and the scroll arrow.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;

import de.oblelia.epaper.R;

public class OnboardingFragment extends NavigationFragment implements View.OnClickListener, EventReceiver {
	/**
	 * Preference key read by updateOnboardingState and isOnboardingShown and written only by
	 * markOnboardingShown; a missing value counts as false.
	 */
	private static final String PREF_ONBOARDING_SHOWED = "prefOnboardingShowed";

	private View scrollArrow;
	private View splashView;
	private Button nextButton;

	/**
	 * If the flag is already set, this dismisses onboarding; otherwise it hides the splash view to
	 * reveal the flow. With animate true, either action runs after 1000 ms on the view's message
	 * queue, so getView() must be non-null then. The delayed dismissal checks getMainActivity
	 * again because the fragment may be detached by the time it runs.
	 */
	private void updateOnboardingState(boolean animate) {
		if(App.getPrefs().getBoolean(PREF_ONBOARDING_SHOWED, false)) {
			if(!animate) {
				getMainActivity().dismissOnboarding(true);
				return;
			}

			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(getMainActivity() != null) {
						getMainActivity().dismissOnboarding(true);
					}
				}
			}, 1000);
		}
		else {
			if(!animate) {
				splashView.setVisibility(View.INVISIBLE);
				return;
			}

			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					splashView.setVisibility(View.INVISIBLE);
				}
			}, 1000);
		}
	}

	@Override
	public boolean onEvent(String name, Object payload) {
		// Returns false while not attached; any other event, matched or not, returns true.
		if(!isAdded() || isDetached()) {
			return false;
		}

		if (name != null) {
			if (name.equalsIgnoreCase("evAppInitDone")) {
				updateOnboardingState(true);
			}
		}

		return true;
	}

	@Nullable
	@Override
	public Fragment createRootFragment() {
		return new OnboardingLoginFragment();
	}

	@Override
	public void onNavigationChanged() {
		// INVISIBLE rather than GONE keeps the button's space, so the header does not shift
		// between pages.
		if(hasChildFragments()) {
			backButton.setVisibility(View.VISIBLE);
		}
		else {
			backButton.setVisibility(View.INVISIBLE);
		}

		// The login page, or no current page at all, gets the skip-login label; every later page
		// shows plain Next.
		if(getNavigationFragment() != null && !(getNavigationFragment() instanceof OnboardingLoginFragment)) {
			nextButton.setText(R.string.next);
		}
		else {
			nextButton.setText(R.string.onboarding_next_without_login);
		}

		// On the region page Next stays hidden until a region is selected;
		// OnboardingRegionsFragment calls back here whenever the region changes.
		if(getNavigationFragment() instanceof OnboardingRegionsFragment && BaseApp.getInstance().getRegionManager().getSelectedRegion() == null) {
			nextButton.setVisibility(View.INVISIBLE);
		}
		else {
			nextButton.setVisibility(View.VISIBLE);
		}

		// The arrow is only ever hidden here; on the region page its visibility is left to
		// setScrollArrowVisible.
		if(!(getNavigationFragment() instanceof OnboardingRegionsFragment)) {
			scrollArrow.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == backButton) {
			// When handleBackPress returns false, Back finishes the activity instead.
			if(!handleBackPress()) {
				getMainActivity().finish();
			}
		}
		else if(v == nextButton) {
			Fragment currentFragment = getNavigationFragment();
			if(currentFragment != null) {
				BaseChildFragment nextFragment = null;
				if(currentFragment instanceof OnboardingLoginFragment) {
					((OnboardingLoginFragment) currentFragment).login();
					nextFragment = new OnboardingRegionsFragment();
				}
				else if(currentFragment instanceof OnboardingRegionsFragment) {
					nextFragment = new OnboardingPushFragment();
				}
				else if(currentFragment instanceof OnboardingPushFragment) {
					// The last page ends onboarding and stores the flag that isOnboardingShown and
					// updateOnboardingState read.
					getMainActivity().dismissOnboarding(true);
					markOnboardingShown();
				}

				if(nextFragment != null) {
					showFragment(nextFragment, currentFragment, true);
				}
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// backButton is an inherited field; both buttons send their clicks to onClick, and the
		// splash starts visible until updateOnboardingState hides it.
		View view = inflater.inflate(R.layout.onboarding_fragment, container, false);

		backButton = view.findViewById(R.id.onboarding_backBtn);
		backButton.setOnClickListener(this);

		nextButton = view.findViewById(R.id.onboarding_nextBtn);
		nextButton.setOnClickListener(this);

		splashView = view.findViewById(R.id.onboarding_splash);
		splashView.setVisibility(View.VISIBLE);

		scrollArrow = view.findViewById(R.id.onboarding_scrollarrow);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Updates without animation only if the app state already exists; otherwise the
		// evAppInitDone event registered below triggers the delayed update.
		if(App.get().getAppState() != null) {
			if(getView() != null) {
				updateOnboardingState(false);
			}
		}

		EventBus.register("evAppInitDone", this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hands each child that fits system windows its own insets: the header loses its bottom
		// inset, the navigation container loses its top inset and has its bottom inset shortened
		// by the bottom bar height, and other children get the insets unchanged.
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
				boolean consumed = false;
				if(view instanceof ViewGroup) {
					ViewGroup group = (ViewGroup) view;
					for(int i = 0; i < group.getChildCount(); i++) {
						View child = group.getChildAt(i);
						if(child.getFitsSystemWindows()) {
							WindowInsets insets = windowInsets;

							if(child.getId() == R.id.onboarding_headerLayout) {
								insets = windowInsets.replaceSystemWindowInsets(
										windowInsets.getSystemWindowInsetLeft(),
										windowInsets.getSystemWindowInsetTop(),
										windowInsets.getSystemWindowInsetRight(),
										0
								);
							}
							else if(child.getId() == R.id.navigationContainerLayout) {
								final int bottomLineHeight = getResources().getDimensionPixelSize(R.dimen.onboarding_bottom_bar_height);
								// Example: a 120 px bottom inset over a 48 px bar leaves 72; a 40
								// px inset under a 48 px bar is kept whole at 40.
								if(windowInsets.getSystemWindowInsetBottom() > bottomLineHeight) {
									insets = windowInsets.replaceSystemWindowInsets(
											windowInsets.getSystemWindowInsetLeft(),
											0,
											windowInsets.getSystemWindowInsetRight(),
											windowInsets.getSystemWindowInsetBottom() - bottomLineHeight
									);
								}
								else {
									insets = windowInsets.replaceSystemWindowInsets(
											windowInsets.getSystemWindowInsetLeft(),
											0,
											windowInsets.getSystemWindowInsetRight(),
											windowInsets.getSystemWindowInsetBottom()
									);
								}
							}

							WindowInsets modifiedInsets = child.dispatchApplyWindowInsets(insets);
							if(modifiedInsets.isConsumed()) {
								consumed = true;
							}
						}
					}
				}

				// If any child consumed its copy, the insets are returned with system window
				// insets consumed; otherwise they go back untouched.
				if(consumed) {
					return windowInsets.consumeSystemWindowInsets();
				}
				else {
					return windowInsets;
				}
			}
		});

		// Asks for a new insets pass so the listener above runs for the freshly created view.
		ViewCompat.requestApplyInsets(view);
	}

	public void setScrollArrowVisible(boolean visible) {
		if(visible) {
			scrollArrow.setVisibility(View.VISIBLE);
		}
		else {
			scrollArrow.setVisibility(View.INVISIBLE);
		}
	}

	public static boolean isOnboardingShown() {
		return App.getPrefs().getBoolean(PREF_ONBOARDING_SHOWED, false);
	}

	public static void markOnboardingShown() {
		// apply() writes to disk in the background, but the in-memory value is visible to
		// isOnboardingShown at once.
		App.getPrefs().edit().putBoolean(PREF_ONBOARDING_SHOWED, true).apply();
	}
}
