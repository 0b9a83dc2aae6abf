package com.obnomex.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.base.BackPressHandler;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.epaper.consent.ConsentManager;
import com.obnomex.epaper.service.AnalyticsTracker;
import com.obnomex.epaper.service.AutoDeleteTask;
import com.obnomex.epaper.service.RegionManager;
import com.obnomex.epaper.gui.FullDrawerLayout;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.gui.RateEmailDialog;
import com.obnomex.epaper.menu.AutoDeleteFragment;
import com.obnomex.epaper.menu.LoginFragment;
import com.obnomex.epaper.menu.MenuFragment;
import com.obnomex.epaper.menu.RegionMenuFragment;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppFragment;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AppMessages;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Profile;
import com.obnomex.p4p.tmgs.ArticleEntry;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.pdf.PdfSettings;
import com.obnomex.pushlib.PushHandler;
import com.obnomex.pushlib.PushManager;
import com.obnomex.uilib.RatingManager;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity
 */
public class MainActivity extends InjectableActivity implements OnClickListener, EventReceiver {
	private FullDrawerLayout drawerLayout;

	// view for the menu button in the top bar
	private View menuButton;

	// view for the kiosk button in the top bar
	private View kioskButton;

	// view for the archive button in the top bar
	private View archiveButton;

	// view for the search button in the top bar
	private View searchButton;

	// the kiosk fragment instance, null until the "getKioskFragment()" method was called
	private KioskFragment kioskFragment;

	// the archive fragment instance, null until the "getArchiveFragment()" method was called
	private ArchiveFragment archiveFragment;

	// holds the main fragment, it is the archive or kiosk, depending on what has been last active
	//
	protected MainFragment currentFragment = MainFragment.KIOSK_FRAGMENT;
	ConsentManager consentManager;

	/**
	 * Listener class for {@link FullDrawerLayout} The listener changes the value of {@link #menuButton} and the visibility of the views inside the top bar
	 * 
	 */
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerStateChanged(int i) {
		}

		@Override
		public void onDrawerSlide(View view, float slideOffset) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			// if the drawer is closed, the menu button is not activated and the search button is visible
			//
			menuButton.setActivated(false);
			searchButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			MenuFragment menuFragment = getMenuFragment();

			// The search button is hidden only while the menu is at its root. With a back button
			// shown, the menu button stays inactive and the search visibility is left unchanged.
			if (menuFragment != null && !menuFragment.hasBackButton()) {
				// if the menu fragment was found and has no back button, the menu button is activated and the search button is hidden
				//
				menuButton.setActivated(true);
				searchButton.setVisibility(View.INVISIBLE);
			} else {
				// if the menu fragment was not found or has a back button, the menu button is not activated
				//
				menuButton.setActivated(false);
			}
		}
	};

	/**
	 * Back listener for {@link FullDrawerLayout}
	 */
	private FullDrawerLayout.BackListener backListener = new FullDrawerLayout.BackListener() {
		@Override
		public boolean handleBack() {
			// if the menu is currently open, call the "handleBackPress()" method on the menu fragment
			//
			return isMenuOpen() && getMenuFragment().handleBackPress();
		}
	};

	/**
	 * Inset Listener to display the App under transparent Navigationbars; the top bar does not receive the bottom inset
	 */
	private View.OnApplyWindowInsetsListener insetsListener = new View.OnApplyWindowInsetsListener() {
		@Override
		public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

			// Each child is dispatched on its own, and the parent's own padding logic is never
			// run. This flag only records whether any child reported the insets as consumed.
			boolean consumed = false;
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View child = ((ViewGroup) v).getChildAt(i);

					if (child.getId() == R.id.main_topbar) {
						// The top bar gets a copy of the insets with the bottom inset set to 0, so
						// it never pads itself for a navigation bar at the bottom. Every other
						// child gets the full insets and can draw under a transparent navigation
						// bar.
						WindowInsets newInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);
						WindowInsets childConsumed = child.dispatchApplyWindowInsets(newInsets);
						if (childConsumed.isConsumed()) {
							consumed = true;
						}
					} else {
						WindowInsets childConsumed = child.dispatchApplyWindowInsets(insets);
						if (childConsumed.isConsumed()) {
							consumed = true;
						}
					}
				}
			}

			// The insets count as consumed for the parent if at least one child consumed them.
			// Otherwise the unchanged insets are passed on, so the default handling can still
			// apply them.
			return consumed ? insets.consumeSystemWindowInsets() : insets;
		}
	};

	private void showUpdatedDocPopup(final Document doc, final Object pdfBuilder) {
		if (doc == null) {
			return;
		}

		// show a popup offering the user to download the updated document or to open the existing one
		//
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupLayout = inflater.inflate(R.layout.updated_document_popup, null);
		View downloadBtn = popupLayout.findViewById(R.id.updatedDoc_downloadButton);
		View openBtn = popupLayout.findViewById(R.id.updatedDoc_openButton);

		DialogFactory.PopupBuilder builder = BaseApp.getInstance().getDialogFactory().newPopup(popupLayout, getResources().getDimensionPixelSize(R.dimen.updated_document_width), 0,
				getResources().getDimensionPixelSize(R.dimen.updated_document_margin), getResources().getDimensionPixelSize(R.dimen.updated_document_margin));
		final PopupWindow popup = builder.createPopup(this, null);

		// A tap anywhere on the popup dismisses it. Both buttons dismiss it before they act.
		popupLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				downloadDocument(doc, pdfBuilder);
			}
		});
		openBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				openDocument(doc, pdfBuilder);
			}
		});

		builder.showAtLocation(this, findViewById(R.id.main_mainLayout), Gravity.CENTER);
	}

	/**
	 * Set the activated state to the top bar button views (kiosk, archive)
	 * 
	 * @param buttonToActivate
	 */
	private void setActiveButton(View buttonToActivate) {
		// start Activate views
		//
		if (kioskButton != buttonToActivate) {
			deactivateView(kioskButton);
		}

		if (archiveButton != buttonToActivate) {
			deactivateView(archiveButton);
		}

		activateView(buttonToActivate);
	}

	/**
	 * Displays the subscription dialog with the longest trial period of all profiles.
	 */
	private void showSubscriptionDialog(){
		// This is the largest trial length among the profiles that have a PRA product. For
		// example, profiles with 14 and 30 days give 30. If no profile has such a product, the
		// value stays 0 and 0 is shown in the message.
		int praDays = 0;
		for (Profile profile : BaseApp.getInstance().getRegionManager().getIssueRegions()) {
			if(profile.getProduct(true) != null && profile.getPraInfo().getDays() > praDays){
				praDays = profile.getPraInfo().getDays();
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.probeabo_title).setMessage(getString(R.string.probeabo_message,praDays));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				BaseApp.getInstance().getRegionManager().setPraMessagePending(false);
			}
		});
		builder.setCancelable(true);
		// Cancelling clears the pending flag just as the OK button does, so both ways of leaving
		// the dialog end in the same state.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				BaseApp.getInstance().getRegionManager().setPraMessagePending(false);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showTrackingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tracking_title).setMessage(getString(R.string.tracking_message, getString(R.string.app_name)));
		// set the positive button if the user wants to enable tracking
		builder.setPositiveButton(R.string.tracking_positive_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BaseApp.getInstance().getAnalyticsTracker().setTrackingMessagePending(false);
						BaseApp.getInstance().getAnalyticsTracker().setAnalyticsEnabled(true);

						// The subscription dialog is only offered after the user has answered the
						// tracking dialog, so the two dialogs never appear at once.
						if (BaseApp.getInstance().getRegionManager().consumePraMessage()) {
							showSubscriptionDialog();
						}
					}
				});
		builder.setNegativeButton(R.string.tracking_negative_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BaseApp.getInstance().getAnalyticsTracker().setTrackingMessagePending(false);
						BaseApp.getInstance().getAnalyticsTracker().setAnalyticsEnabled(false);

						if (BaseApp.getInstance().getRegionManager().consumePraMessage()) {
							showSubscriptionDialog();
						}
					}
				});
		// The user must pick one of the two buttons. Both of them clear the pending tracking flag,
		// so the dialog does not come back.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updateOrientation() {
		// This is called from onCreate, onResume and onConfigurationChanged, so a change of the
		// portrait-only setting takes effect without restarting the activity.
		setRequestedOrientation(BaseApp.getInstance().isPortraitOnly() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * If the passed view is not null set the activated attribute on it with a value of "true".
	 * 
	 * @param viewToActivate
	 *            can be null
	 */
	private void activateView(View viewToActivate) {
		if (viewToActivate == null) {
			return;
		}
		viewToActivate.setActivated(true);
	}

	/**
	 * If the passed view is not null set the activated attribute on it with a value of "false".
	 * 
	 * @param viewToDeactivate
	 *            can be null
	 */
	private void deactivateView(View viewToDeactivate) {
		if (viewToDeactivate == null) {
			return;
		}
		viewToDeactivate.setActivated(false);
	}

	/**
	 * Show the archive view based on the value of 'action'
	 * 
	 * @param action
	 */
	public void showArchive(String action) {

		Bundle argBundle = new Bundle();
		argBundle.putString("extraAction", action);

		getArchiveFragment().setInitialLoad(true); // initial laden
		getArchiveFragment().setArguments(argBundle);

		// The arguments above are updated even when the archive is already shown. The transaction
		// only runs when it is not.
		if (!(getCurrentContent() instanceof ArchiveFragment)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getArchiveFragment()).commit();
		}
		setActiveButton(archiveButton);
		currentFragment = MainFragment.ARCHIVE_FRAGMENT;
		hideSearch(true);

		if (action != null && action.equalsIgnoreCase("showArchive")) {
			BaseApp.getInstance().getAnalyticsTracker().trackScreen("Meine Ausgaben");
		} else if (action != null && action.equalsIgnoreCase("showMerkzettel")) {
			BaseApp.getInstance().getAnalyticsTracker().trackScreen("Merkzettel");
		}
	}

	/**
	 * Display the kiosk fragment instance.
	 * <p/>
	 * If the kiosk is not the current content, show it, then activate the kiosk button in the top bar.
	 */
	public void showKiosk() {
		// The kiosk fragment is only put in place when it is not already the content. The button,
		// state and tracking below are updated in either case.
		if (!(getCurrentContent() instanceof KioskFragment)) {
			// show kiosk view
			//
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getKioskFragment()).commit();
		}
		setActiveButton(kioskButton);
		currentFragment = MainFragment.KIOSK_FRAGMENT;
		hideSearch(true);
		BaseApp.getInstance().getAnalyticsTracker().trackScreen("Kiosk");
	}

	/**
	 * Show the search view.
	 * <p/>
	 * If the search is not shown yet, add it.
	 */
	public void showSearch(String phrase, boolean animation) {
		// show search view
		//
		Fragment f = TmgsManager.getInstance().getConfig().getFilterSource().createSearchFragment();

		Bundle bundle = new Bundle();
		if (phrase != null) {
			bundle.putBoolean("CALLED_TO_ADD_TOPIC", true);
			bundle.putString("PHRASE_TO_FILL_IN", phrase);
		} else {
			bundle.putBoolean("CALLED_TO_ADD_TOPIC", false);
		}
		f.setArguments(bundle);

		// if the fragment is not shown yet, add it
		//
		if (getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment") == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			if (animation) {
				t.setCustomAnimations(R.anim.frag_push_in, R.anim.frag_no_anim);
			}
			t.add(R.id.main_fullscreenContainer, f, "TMGSSearchFragment");
			t.commit();
		}
		BaseApp.getInstance().getAnalyticsTracker().trackScreen("Suche");
	}

	public void removeOverlayFragments() {
		Fragment onboarding = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
		if (onboarding != null) {
			getSupportFragmentManager().beginTransaction().remove(onboarding).commitAllowingStateLoss();
		}

		Fragment bigPopup = getSupportFragmentManager().findFragmentByTag("bigPopup");
		if (bigPopup != null) {
			getSupportFragmentManager().beginTransaction().remove(bigPopup).commitAllowingStateLoss();
		}
	}

	/**
	 * Closes the menu view (always animated).
	 */
	public void closeMenu(boolean animation) {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT, true);
		}
	}

	/**
	 * Dismiss the onboarding view by removing it from the fragment manager.
	 * 
	 * @param animation
	 */
	public void dismissOnboarding(boolean animation) {
		Fragment onboarding = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
		if (onboarding != null) {
			// A failed removal is ignored. The pending consent and trial dialogs below are still
			// shown.
			try {
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				if (animation) {
					t.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_slide_out);
				}
				t.remove(onboarding);
				t.commit();
			} catch (Throwable t) {
			}
		}
		// This is the same precedence as in onResume. The subscription dialog is shown here only
		// when no tracking decision is pending. Otherwise it is chained from the tracking dialog's
		// buttons.
		if(BaseApp.getInstance().getAnalyticsTracker().isTrackingMessagePending()){
			showTrackingDialog();
		} else if(BaseApp.getInstance().getRegionManager().consumePraMessage()){
			showSubscriptionDialog();
		}

	}

	/**
	 * Hide the search view by removing it from the fragment manager.
	 * 
	 * @param animation
	 */
	public void hideSearch(boolean animation) { // remove search view
		//
		Fragment search = getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
		if (search != null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			if (animation) {
				t.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_pop_out);
			}
			t.remove(search);
			t.commit();
		}
	}

	/**
	 * Check if the menu is opened.
	 * 
	 * @return {@code true} if it is opened, else {@code false} is returned
	 */
	public boolean isMenuOpen() {
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * Opens the document directly when offline. Otherwise, if the document is already downloaded, a popup offers to
	 * download the updated document or to open the existing one; else the download is started.
	 * 
	 * @param docExtraAction
	 * @param doc
	 * @param pdfBuilder
	 * @return {@code true} if the popup was displayed
	 */
	protected boolean openIssueWithDialog(AppFragment docExtraAction, final Document doc, final Object pdfBuilder) {
		if (doc == null) {
			return false;
		}
		try {
			// When offline, the document is opened as it is, with no popup. The method returns
			// false because no popup was displayed.
			if (!AppSettings.isNetworkAvailable()) {
				openDocument(doc, pdfBuilder);
				return false;
			}

			// download completed
			if (App.get().getDownload(doc).getState() == ZipDownload.DONE) {
				showUpdatedDocPopup(doc, pdfBuilder);
				return true;
			}

			downloadDocument(doc, pdfBuilder);
		} catch (Throwable t) {
		}

		return false;
	}

	/**
	 * Opens the issue at the passed page. If the issue is not downloaded yet, its download is started.
	 * 
	 * @param doc
	 * @param docExtraPageIndex
	 * @param docExtraAction
	 * @return {@code true} if the download was started
	 */
	public boolean openIssue(Document doc, int docExtraPageIndex, AppFragment docExtraAction) {

		if (doc == null) { // check parameter
			return false;
		}

		// check if the document can be opened
		//
		if (!App.get().getAccessManager().hasAccess(doc)) {
			// Without access, cloud documents are loaded from the cloud. Any other document shows
			// a popup that carries only the issue id. Both paths return false.
			if (doc.isCloudDocument()) { // load it from the cloud
				App.get().loadFromCloud(doc, null, true, null);
			} else {

				// .. show dialog if not
				//
				Bundle bundle = new Bundle();
				bundle.putInt("issueId", doc.getId());

				BuyFragment buyDialog = new BuyFragment();
				buyDialog.setArguments(bundle);
				showPopup(buyDialog);
			}
			return false;
		}

		// get issue
		//
		Issue i;
		if (doc instanceof Issue) {
			i = (Issue) doc;
		} else {
			i = App.get().getIssueManager().findIssue(doc);
		}

		// check if outdated
		//
		if (i.isOutdated()) {
			openIssueWithDialog(docExtraAction, i, null);
			return false;
		}

		// get download object
		//
		ZipDownload zipDownload = App.get().getDownload(doc);

		// if there is no download object, return
		//
		if (zipDownload == null) {
			return false;
		}

		// check if dl state is done
		//
		if (zipDownload.getState() == ZipDownload.DONE) {
			// A completed download opens the page but still returns false. True means only that a
			// download was started just now.
			openIssuePage(doc, docExtraPageIndex, false);

			return false;
		} else { // download not existing

			if (App.get().startDownload(doc)) {
				// The activity subscribes to the download's events only when a download was
				// actually started.
				EventBus.register(zipDownload.getEventName(), this);
				return true;
			}

		}

		return false;
	}

	/**
	 * Opens the article, in the paper, and then displays it.
	 * 
	 * @param doc
	 * @param articleId
	 * @param action
	 */
	public boolean openArticle(Document doc, String articleId, AppFragment action) {

		if (doc == null) {
			return false;
		}

		// get issue
		//
		Issue i;
		if (doc instanceof Issue) {
			i = (Issue) doc;
		} else {
			i = App.get().getIssueManager().findIssue(doc);
		}

		if (i.isOutdated()) {
			openIssueWithDialog(action, i, null);
			return false;
		}

		// get download object
		//
		ZipDownload zipDownload = App.get().getDownload(doc);

		// if there is no download object, return
		//
		if (zipDownload == null) {
			return false;
		}

		// check if dl state is done
		//
		if (zipDownload.getState() == ZipDownload.DONE) {

			PdfSettings.Starter pdfStarter = createPdfStarter(doc, -1, true, false);
			pdfStarter.getIntent().putExtra("extra_pdf_article_id_tag", articleId);
			return pdfStarter.start();
		} else { // download not existing

			// The document is not downloaded. The dialog offers the download and always returns
			// false.
			return showMissingDocumentDialog(doc, articleId, null);
		}
	}

	/**
	 * Opens the document and article of the passed {@link ArticleEntry} with {@link #openArticle(Document, String, AppFragment)}.
	 * 
	 * @param entry
	 * @param entryAction
	 */
	public boolean openArticleFromTmg(ArticleEntry entry, AppFragment entryAction) {
		return openArticle(entry.getDocument(), entry.getArticleId(), entryAction);
	}

	/**
	 * If the document was not found, tell the user about it and offer to download it.
	 * 
	 * @param doc
	 *            The document to download
	 * @param documentEntryId
	 *            The article of the document, can be null
	 * @param cloudEntry
	 *            The cloud entry to download, can be null
	 * @return {@code false}, since the document could not have been opened
	 */
	protected boolean showMissingDocumentDialog(final Document doc, final String documentEntryId, final CloudBookmark cloudEntry) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.favDocumentMissingDialogMsg);

		builder.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// The document download is started in every case, before the entry download.
				App.get().startDownload(doc);

				// The cloud entry is downloaded on its own, except for the types "text_article"
				// and "av_bookmark". Those, and the case without any cloud entry, go through the
				// document-entry download, with a null entry id when coming from openCloudEntry.
				if (cloudEntry != null && !cloudEntry.getType().equals("text_article") && !cloudEntry.getType().equals("av_bookmark"))
				{
					BaseApp.getInstance().downloadCloudEntry(cloudEntry);
				} else {
					BaseApp.getInstance().downloadDocumentEntry(doc, documentEntryId);
				}

				Bundle bundle = new Bundle();
				bundle.putInt("issueId", doc.getId());
				bundle.putInt("dialogMode", 1);

				// show dialog which tracks the progress
				//
				BuyFragment progressDialog = new BuyFragment();
				progressDialog.setArguments(bundle);
				showPopup(progressDialog);
			}
		});

		builder.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		return false;
	}

	/**
	 * Open the menu view.
	 * 
	 * @param animated
	 */
	public void openMenu(boolean animated) {
		openMenuWithRoute(animated, null);
	}

	/**
	 * Opens the menu view and then "navigates" to one view based on the value of 'type'
	 * 
	 * @param animated
	 * @param type
	 */
	public void openMenuWithRoute(boolean animated, final String type) {

		// open menu view
		//
		boolean menuAlreadyOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
		if (!menuAlreadyOpen) {
			drawerLayout.openDrawer(Gravity.LEFT, animated);
		}

		// navigate to requested route
		//
		MenuFragment menuFragment = getMenuFragment();
		if (type != null && menuFragment != null) {

			BaseChildFragment fragment = null;
			if (type.equalsIgnoreCase("showLogin")) {
				// show login fragment; to login
				//
				fragment = new LoginFragment();
			} else if (type.equalsIgnoreCase("showRegion")) {
				fragment = new RegionMenuFragment();
			} else if (type.equalsIgnoreCase("showAutoDelete")) {
				fragment = new AutoDeleteFragment();
			}
			if (fragment != null) {
				Bundle bundle = new Bundle();
				// Routed opens pass "shouldDismissMenu" as true. A plain open or an unknown route
				// passes false in the reset below.
				bundle.putBoolean("shouldDismissMenu", true);

				menuFragment.setArguments(bundle);
				// The menu is popped to its root first, so the routed fragment always sits
				// directly above the root, whatever depth the menu had before.
				menuFragment.clearChildStack(false);
				// only animate if the menu was already open
				menuFragment.showFragment(fragment, menuFragment.getNavigationFragment(), menuAlreadyOpen && animated);
				// Returning here skips the reset below, which would pop the fragment that was just
				// pushed.
				return;
			}
		}

		// reset menu
		//
		if (menuFragment != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("shouldDismissMenu", false);
			menuFragment.setArguments(bundle);
			menuFragment.clearChildStack(false);

			// The menu view can be null while the fragment has not created it yet. In that case
			// only the arguments and the back stack are reset.
			if (menuFragment.getView() != null) {
				menuFragment.getView().invalidate();
				menuFragment.getView().requestLayout();
			}

		}
	}

	/**
	 * Tries to find the document of the passed {@link CloudBookmark} and opens the entry. If the issue is outdated,
	 * {@link #openIssueWithDialog(AppFragment, Document, Object)} is used; if it is not downloaded, a dialog offers the download.
	 * 
	 * @param e
	 * @return {@code true} if the entry was opened
	 */
    @Override
	public boolean openCloudEntry(CloudBookmark e) {
		if(e == null) {
			return false;
		}

        Document doc = e.getDocument();
        if (doc == null) {
            return false;
        }

		// get issue
		//
		Issue i;
		if(doc instanceof Issue){
			i = (Issue)doc;
		}else{
			i = App.get().getIssueManager().findIssue(doc);
		}

		if (i.isOutdated()) {
			openIssueWithDialog(null, i, null);
			return false;
		}

		// get download object
		//
		ZipDownload zipDownload = App.get().getDownload(doc);

		// if there is no download object, return
		//
		if (zipDownload == null) {
			return false;
		}

		// check if dl state is done
		//
		if (zipDownload.getState() == ZipDownload.DONE) {
			// issue pages still exist
			if (doc.isTextDocument()) {
				return openTextArticle(e);
			} else if (doc.isMediaDocument()) {
				return openMediaBookmark(e);
			}
		} else { // issue pages not existing
            // If the download has not completed, the cloud entry is handed on, so the dialog can
            // download that entry instead of just the document.
            return showMissingDocumentDialog(doc, null, e);
		}

		return false;
	}
    @Override
    public PdfSettings.Starter createPdfStarter (final Document doc, int pageNumber, boolean newIdea, boolean aboInfoMode) {
        PdfSettings.Starter ps = super.createPdfStarter(doc,pageNumber,newIdea,aboInfoMode);

        // The extra intent data is added only when both the starter and the document are non-null.
        // Otherwise the starter from the base class is returned unchanged.
        if(ps != null && doc != null) {

            Profile profile = doc.getProfile();
            String dateFormatPattern = getString(R.string.article_date_format);
            // The date is formatted with the pattern from resources, and then "$groupname$" is
            // replaced by the profile's group name. SimpleDateFormat reads letters as pattern
            // characters, so the placeholder has to be quoted inside the pattern to survive
            // formatting.
            String issueGroup = new SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(doc.getDate()).replace("$groupname$", profile.getGroupName());
            ps.getIntent().putExtra("PDF_COVER_URL", doc.getCoverUrl(false));
            ps.getIntent().putExtra("ISSUE_INFO", issueGroup);
            ps.getIntent().putExtra("gaPdfTrackingLabel", AnalyticsTracker.getIssueTrackingKey(doc));
            ps.getIntent().putExtra("gaArticleTrackingLAbel", AnalyticsTracker.getIssueTrackingKey(doc));
            String adUnitMapping = App.get().getAppState().getConfig().getParam("adUnitIdMapping");
            ps.getIntent().putExtra("extra_advert_mapping", adUnitMapping);
            RegionManager rm = BaseApp.getInstance().getRegionManager();
            // The flag is true when the profile is either a supplement or an insert.
            boolean is_beilage = rm.isBrochure(profile) || rm.isMagazine(profile);
            ps.getIntent().putExtra("PDF_IS_BEILAGE", is_beilage);
        }

        return ps;
    }
    // *****************************************************
	// * Handle Push / Rating / Payment etc
	// *****************************************************
	@Override
	public boolean onEvent(String event, Object data) {

		// Events that arrive while the activity is not active are not handled. Returning false
		// reports them as not handled.
		if (!isActivityActive()) {
			return false;
		}

		//
		// AppInit done?
		//
		if (event != null && event.equals("evAppInitDone")) {
			// Activate Start-Content
			if (getCurrentContent() == null) {
				showKiosk();
			}

			// handle start data, in base
			//
			handleStartData();

			//
			// register push
			//
			if (data instanceof AppState) {
				AppState s = (AppState) data;

				// register push
				PushManager.register(s);

				// get custom data
				//
				Map dat = s.getConfig().getCustomData();
				RatingManager r = new RateEmailDialog(this);

				// read values
				r.setDisabled((String) dat.get(RatingManager.disableRatingKey));
				r.setShowThresholdTime((String) dat.get(RatingManager.showRatingKey));
				r.setRemindThresholdTime((String) dat.get(RatingManager.remindRatingKey));
				r.setSkipThresholdTime((String) dat.get(RatingManager.skipRatingKey));

				// show?
				RatingManager.setInstance(this, r);
			}

			return true;

		} else if (event != null && event.startsWith("pdfZipEvent-") && data instanceof ZipDownload) {
			ZipDownload zip = (ZipDownload) data;
			if (zip.getState() == ZipDownload.DONE && AutoDeleteTask.shouldRunAutoDelete(zip)) {
				BaseApp.getInstance().getDialogFactory()
						.newDialog(getString(R.string.autodelete_popup,10))
						.setPositiveButton(getString(R.string.autodelete_popup_open_button), new Runnable() {
							@Override
							public void run() {
								openMenuWithRoute(true,"showAutoDelete");
							}
						})
						.setNegativeButton(getString(R.string.autodelete_popup_cancel_button), null)
						.show(this);
			}
			// Every "pdfZipEvent-" event with a ZipDownload counts as handled, even when no
			// auto-delete popup is shown.
			return true;

		} else if (event != null && event.equals("evProbeAboFinished")) {
			// Nothing is shown while onboarding is on screen. In that case dismissOnboarding shows
			// the same dialogs afterwards, so the same rule applies in both places.
			if (getSupportFragmentManager().findFragmentByTag("onboardingFragment") == null) {
				if(BaseApp.getInstance().getAnalyticsTracker().isTrackingMessagePending()){
					showTrackingDialog();
				} else if (BaseApp.getInstance().getRegionManager().consumePraMessage()) {
					showSubscriptionDialog();
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public void showHelloMessages(final boolean onlyNew) {
		AppState s = App.get().getAppState();
		if (s == null || !s.isReady()) {
			return;
		}

		AppMessages h = App.get().getAppState().getConfig().getAppMessages();

		// With onlyNew, nothing happens unless a new message exists. The message is marked read
		// before the empty check, so an empty message still clears the "new" state.
		if (h == null || (onlyNew && !h.hasNewHello())) {
			return;
		}

		String msg = h.getHelloText();
		h.markHelloShown();

		if (msg == null || msg.length() <= 0) {
			return;
		}

		// show content
		DialogMessageFragment f = DialogMessageFragment.createMessage(getResources().getString(R.string.menu_hello_message), msg, null, null);
		showPopup(f);
	}

	@Override
	public void showUpdateMessage(boolean onlyNew) {
		AppState s = App.get().getAppState();
		if (s == null || !s.isReady()) {
			return;
		}

		AppMessages h = App.get().getAppState().getConfig().getAppMessages();

		// This uses the same rules as the hello message. The message is marked read even when it
		// turns out to be empty.
		if (h == null || (onlyNew && !h.hasNewUpdate())) {
			return;
		}

		String msg = h.getUpdateText();
		h.markUpdateShown();

		if (msg == null || msg.length() <= 0) {
			return;
		}

		// show content
		DialogMessageFragment f = DialogMessageFragment.createMessage(getResources().getString(R.string.menu_update_message), msg, null, null);
		showPopup(f);
	}

	/**
	 * Displays all Hello messages
	 * 
	 * @param v
	 */
	@Override
	public void layoutShowAllHelloMessages(View v) {
		showHelloMessages(false);
		showUpdateMessage(false);
	}

	/**
	 * Displays the first of all inapp messages.
	 * 
	 * @param view
	 */
	@Override
	public void layoutShowAllInappMessages(View view) {
		// Only the first message is shown and acknowledged. An HTML message without HTML falls
		// back to its text. A type other than HTML or PLAIN leaves both contents null.
		ArrayList<InappMessage> messages = InappMessageManager.getInstance().getAllMessages();

		if (messages != null && messages.size() > 0) {
			InappMessage msg = messages.get(0);

			// now fire the ACK
			InappMessageManager.getInstance().markShown(null, msg);
			String plainText = null;
			String html = null;

			if (msg.getType().equals("HTML")) {
				html = msg.getHtml();
				if (html == null) {
					html = msg.getText();
				}
			} else if (msg.getType().equals("PLAIN")) {
				plainText = msg.getText();
			}

			// show content
			DialogMessageFragment f = DialogMessageFragment.createMessage(getResources().getString(R.string.menu_inappmessage_button), plainText, html, null);

			showPopup(f);
		}
	}

	/**
	 * Displays all new Hello messages
	 * 
	 * @param v
	 */
	@Override
	public void layoutShowNewHelloMessages(View v) {
		showHelloMessages(true);
		showUpdateMessage(true);
	}

	/**
	 * Displays the first new inapp message. Coupon messages will not be shown.
	 * 
	 * @param v
	 */
	@Override
	public void layoutShowNewInappMessages(View v) {
		ArrayList<InappMessage> messages = InappMessageManager.getInstance().getNewMessages();

		// Coupon messages are removed before the first message is picked, so a coupon is never
		// shown or acknowledged here.
		Iterator<InappMessage> it = messages.iterator();

		// remove coupon messages
		while (it.hasNext()) {
			InappMessage m = it.next();
			if (m.getType().equals("COUPON")) {
				it.remove();
			}
		}

		if (messages.size() > 0) {
			InappMessage msg = messages.get(0);

			InappMessageManager.getInstance().markShown(null, msg);
			String plainText = null;
			String html = null;

			if (msg.getType().equals("HTML")) {
				html = msg.getHtml();
				if (html == null) {
					html = msg.getText();
				}
			} else if (msg.getType().equals("PLAIN")) {
				plainText = msg.getText();
			}

			// show content
			DialogMessageFragment f = DialogMessageFragment.createMessage(getResources().getString(R.string.menu_inappmessage_button), plainText, html, null);
			showPopup(f);
		}
	}

	@Override
	public void onBackPressed() {

		// handle back press in all main views until the activity finishes.
		//
		Fragment overlay = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
		// The order of the overlays matters. An onboarding overlay that does not handle back ends
		// the activity, so the content beneath it is never revealed. Search is hidden when it does
		// not handle back itself. A big popup that does not handle back falls through to the menu
		// and the main content.
		if (overlay instanceof BackPressHandler) {
			BackPressHandler backPressHandler = (BackPressHandler) overlay;
			if (!backPressHandler.handleBackPress()) {
				finish();
			}
			return;
		}

		overlay = getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
		if (overlay instanceof BackPressHandler) {
			BackPressHandler backPressHandler = (BackPressHandler) overlay;
			if (!backPressHandler.handleBackPress()) {
				hideSearch(true);
			}
			return;
		}

		overlay = getSupportFragmentManager().findFragmentByTag("bigPopup");
		if (overlay instanceof BackPressHandler) {
			BackPressHandler backPressHandler = (BackPressHandler) overlay;
			if (backPressHandler.handleBackPress()) {
				return;
			}
		}

		if (isMenuOpen()) {
			// This relies on the menu fragment being present whenever the menu is open. If the
			// menu cannot go back any further, the drawer is closed instead.
			if (!getMenuFragment().handleBackPress()) {
				closeMenu(true);
			}
			return;
		}

		AppFragment currentContent = getCurrentContent();
		// Only a BaseChildFragment in the main container gets the back press. Any other content
		// leaves it to the default handling, which may finish the activity.
		if (currentContent != null && currentContent instanceof BaseChildFragment) {
			BaseChildFragment childFragment = (BaseChildFragment) currentContent;
			if (childFragment.handleBackPress()) {
				return;
			}
		}

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == menuButton) {
			if (isMenuOpen()) {

				// close menu if the menu does not handle the back press itself
				//
				MenuFragment menu = getMenuFragment();
				// While the menu shows a back button, the menu button acts as back. The drawer is
				// only closed at the menu's root, and only if the menu does not handle the press
				// itself.
				if (!menu.hasBackButton() && !menu.handleBackPress()) {
					closeMenu(true);
				}

			} else {
				openMenu(true);
			}
		} else if (v == kioskButton) {
			BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", getCurrentFragmentName(), "Kiosk", null);
			showKiosk();
		} else if (v == archiveButton) {
			BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", getCurrentFragmentName(), "Meine Ausagben", null);
			showArchiveDefault();
		} else if (v == searchButton) {
			showSearch(null, true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		App.get().registerActivity(this);

		App.get().setMainActivityClass(MainActivity.class);

		updateOrientation();

		// main layout
		//
		drawerLayout = findViewById(R.id.main_drawerLayout);
		drawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
		drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimary));
		drawerLayout.addDrawerListener(drawerListener);
		drawerLayout.setBackListener(backListener);

		// find top bar buttons and add listeners to them
		//
		menuButton = findViewById(R.id.mainTopBar_menuBtn);
		if (menuButton != null) {
			menuButton.setOnClickListener(this);
		}

		kioskButton = findViewById(R.id.mainTopBar_kioskBtn);
		if (kioskButton != null) {
			kioskButton.setOnClickListener(this);
		}

		archiveButton = findViewById(R.id.mainTopBar_archiveBtn);
		if (archiveButton != null) {
			archiveButton.setOnClickListener(this);
		}

		searchButton = findViewById(R.id.mainTopBar_searchBtn);
		if (searchButton != null) {
			searchButton.setOnClickListener(this);
		}

		// check savedInstanceState for active view data (kiosk or archive)
		//
		if (savedInstanceState != null) {
			// The saved tab is restored here. onResume uses it to activate the matching top bar
			// button.
			currentFragment = (MainFragment) savedInstanceState.getSerializable("last_fragment_key");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		consentManager.disposeConsentLib();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This is set in onPostCreate, after setContentView in onCreate, so the main layout is
		// sure to exist when the listener is attached.
		findViewById(R.id.main_mainLayout).setOnApplyWindowInsetsListener(insetsListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateOrientation();

		// call base functions
		//
		PushHandler.handlePendingPush(this);
		EventBus.register("evAppInitDone", this);
		EventBus.register("evProbeAboFinished", this);

		App app = App.get();
		boolean showsOnboarding = false;

		// Main content is shown only once init is no longer pending and onboarding is done.
		// Otherwise the onboarding overlay is added to the splash container. The tag lookup keeps
		// repeated resumes from adding a second one.
		if (!app.isInitPending(false) && OnboardingFragment.isOnboardingShown()) {
			handleStartData();

			// activate main screen content; a new activity of an app already started gets the start content
			//
			if (getCurrentContent() == null) {
				showKiosk();
			}
			switch (currentFragment) {
			case KIOSK_FRAGMENT:
				setActiveButton(kioskButton);
				break;
			case ARCHIVE_FRAGMENT:
				setActiveButton(archiveButton);
				break;
			}
		} else {
			Fragment onboarding = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
			showsOnboarding = true;
			if (onboarding == null) {
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				t.add(R.id.main_splash, new OnboardingFragment(), "onboardingFragment");
				t.commit();
			}
		}

		// The consent and trial dialogs are held back while onboarding is shown. dismissOnboarding
		// and the "evProbeAboFinished" event show them later. The tracking dialog always comes
		// before the subscription dialog.
		if(!showsOnboarding){
			if(BaseApp.getInstance().getAnalyticsTracker().isTrackingMessagePending()){
				showTrackingDialog();
			} else if (BaseApp.getInstance().getRegionManager().consumePraMessage()) {
				showSubscriptionDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save current activity (kiosk or archive)
		//
		outState.putSerializable("last_fragment_key", currentFragment);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// remove dialogfragments (with no AppState)
		//
		if (App.get().getAppState() == null) {
			try {
				Fragment f = getSupportFragmentManager().findFragmentByTag("bigPopup");
				if (f != null) {
					getSupportFragmentManager().beginTransaction().remove(f).commit();
				}
			} catch (Throwable t) {
			}

			// remove search (with no AppState)
			//
			try {
				Fragment f = getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
				if (f != null) {
					getSupportFragmentManager().beginTransaction().remove(f).commit();
				}
			} catch (Throwable t) {
			}

			try {
				AppFragment f = getCurrentContent();
				if (f != null) {
					getSupportFragmentManager().beginTransaction().remove(f).commit();
				}
			} catch (Throwable t) {
			}
		}
	}

	public ArchiveFragment getArchiveFragment() {
		if (archiveFragment == null) {
			archiveFragment = new ArchiveFragment();
		}
		return archiveFragment;
	}

	/**
	 * @return the current content shown in the main layout, can be {@code null}. This method will return the content which is shown at the moment, not the content which should be shown after loading
	 */
	public AppFragment getCurrentContent() {
		// The cast requires that the main container only ever holds AppFragment instances.
		return (AppFragment) getSupportFragmentManager(). //
				findFragmentById(R.id.main_container);
	}

	/**
	 * Gets the fragment that is currently displayed over the whole app
	 * 
	 * @return the overlayfragment, can be {@code null}
	 */
	public Fragment getOverlayFragment() {
		Fragment overlay = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
		if (overlay != null) {
			return overlay;
		}

		overlay = getSupportFragmentManager().findFragmentByTag("bigPopup");
		if (overlay != null) {
			return overlay;
		}
		return null;
	}

	/**
	 * Display name of the current kiosk or archive state
	 * 
	 * @return
	 */
	public String getCurrentFragmentName() {
		String result = null;

		switch (currentFragment) {

		case KIOSK_FRAGMENT:
			result = "Kiosk";
			break;
		case ARCHIVE_FRAGMENT:

			// check archive name
			//
			if (getArchiveFragment() != null && getArchiveFragment().isMerkzettelSelected()) {
				result = "Merkzettel";
			} else {
				result = "Meine Ausgaben";
			}

			break;
		default:
			break;
		}

		return result;
	}

	@Override
	public void onAppStateUpdated(AppState state) {
		super.onAppStateUpdated(state);

		// start app data update
		//
		consentManager.loadMessage(this);
	}

	public KioskFragment getKioskFragment() {

		// create and setup new instance if it was not done before
		//
		if (kioskFragment == null) {
			// The kiosk fragment is created once through BaseApp and reused afterwards.
			kioskFragment = BaseApp.getInstance().createKioskFragment();
		}
		return kioskFragment;
	}

	public MenuFragment getMenuFragment() {
		// This returns null when no fragment with the menu tag has been added.
		return (MenuFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.menu_tag));
	}

	public void showArchiveDefault() {
		showArchive("showArchive");
	}

	// *****************************************************************************************************
	// * Helper
	// ******************************************************************************************************

	/**
	 * Representing which main tab of the app is active. This enum holds information about which tab is active, the values will be saved
	 */
	public static enum MainFragment {
		/**
		 * Value for the kiosk tab
		 */
		KIOSK_FRAGMENT,
		/**
		 * Value for the archive tab
		 */
		ARCHIVE_FRAGMENT;
	}

}
