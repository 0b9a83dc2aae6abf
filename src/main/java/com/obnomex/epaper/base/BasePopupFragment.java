/*
 * Dialog-fragment base for popups with a title view and a back button. onViewCreated binds those
 * views and spreads window insets. onResume refreshes the title and the navigation, or dismisses
 * the dialog again if it was already dismissed. Subclasses supply resolveTitle and may override
 * canGoBack and handleBackPress. The title bar back button and system back both pass through these
 * hooks before falling back to parent navigation or dismiss.
 */
package com.obnomex.epaper.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.AppDialogFragment;

import androidx.core.view.ViewCompat;

import de.oblelia.epaper.R;

public abstract class BasePopupFragment extends AppDialogFragment implements BackPressHandler {

	protected View backButton;
	protected TextView titleView;
	protected abstract String resolveTitle();

	public MainActivity getMainActivity() {
		if(getActivity() instanceof MainActivity)
			return (MainActivity) getActivity();
		return null;
	}

	/**
	 * The order is: the fragment's own handling, then the enclosing NavigationFragment, then
	 * dismissing the dialog.
	 */
	protected void handleBack() {
		if(handleBackPress())
			return;
		else if(getNavigationParent() != null)
			getNavigationParent().navigateBack();
		else
			dismiss();
	}

	protected View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			handleBack();
		}
	};
	protected NavigationFragment getNavigationParent() {
		if(getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
			return (NavigationFragment) getParentFragment();
		}
		return null;
	}

	protected void updateNavigation() {
		if(backButton != null)
			backButton.setVisibility(View.VISIBLE);
	}

	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean handleBackPress() {
		return false;
	}

	@Override
	public int getTheme() {
		return R.style.AppTheme_DialogPopupFragmentTheme;
	}

	public int getStatusBarColorRes() {
		return R.color.colorPrimary;
	}

	private Dialog dialog = null;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// If canGoBack is false, the dialog's default back runs at once. Otherwise handleBackPress
		// runs, and the default runs only if it returns false.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				if(!canGoBack() || !handleBackPress())
					super.onBackPressed();
			}
		};
		// The status bar colour is set only on API 23 and newer.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			dialog.getWindow().setStatusBarColor(getContext().getResources().getColor(getStatusBarColorRes()));
		this.dialog = dialog;
		return dialog;
	}

	/**
	 * Set by onDismiss and read in onResume, so a fragment resumed after its dialog was dismissed
	 * closes that dialog again.
	 */
	private boolean dismissed = false;
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		dismissed = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(dismissed && dialog != null) {
			try {
				// Returning skips refreshing views of a dismissed popup. If dismiss throws, the
				// code falls through and refreshes them.
				dialog.dismiss();
				return;
			} catch (Throwable e) {
				// dismiss failed, refresh the views instead
			}
		}
		if(titleView != null)
			titleView.setText(resolveTitle());
		updateNavigation();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.backButton = view.findViewById(R.id.navigation_BackButton);
		if(backButton != null)
			backButton.setOnClickListener(this.backClickListener);

		this.titleView = view.findViewById(R.id.navigation_TitleTextView);

		// Every direct child gets the same full insets. If any child consumes them, the system
		// window insets are reported as consumed to the parent.
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				boolean consume = false;
				if (v instanceof ViewGroup) {
					WindowInsets innerInsets = insets;
					ViewGroup group = (ViewGroup) v;
					for (int i = 0; i < group.getChildCount(); i++) {
						WindowInsets tmpInsets = group.getChildAt(i).dispatchApplyWindowInsets(innerInsets);
						if(tmpInsets.isConsumed())
							consume = true;
					}
				}
				if(consume)
					return insets.consumeSystemWindowInsets();
				return insets;
			}
		});
		// Requests a fresh insets pass so the listener runs for the newly created view.
		ViewCompat.requestApplyInsets(view);
	}
}
