/*
 * Configures the RZ e-paper application: its identity values, URL lookups that prefer remote
 * config over AppConstants defaults, the AppEnvironment and its static feature flags, and
 * app-specific region, issue-list and subscription helpers. onCreate lets the Hilt base inject
 * first, then starts MobileAds and activity-visibility tracking for push handling.
 */
package de.oblelia.epaper;

import com.google.android.gms.ads.MobileAds;
import com.obnomex.epaper.service.BaseAction;
import com.obnomex.epaper.service.RegionManager;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.tmgs.TmgsProvider;
import com.obnomex.util.render.PdfRenderSettings;

import shared.accounts.core.AccountManager;

public class RZApp extends HiltBaseApplication {

	@Override
	protected String getAppPackageName() {
		
		return "de.oblelia.epaper";
		
	}

	@Override
	public String getCustomValue() {
		return null;
	}

	@Override
	public String getAppShortName() {

		return "RZ";

	}

	@Override
	public String getNewsUrl() {

		String ret;

		if(getAppState() != null && getAppState().getConfig() != null){
			ret = getAppState().getConfig().getParam("newsUrl");
		}else{
			ret = null;
		}

		// Example: with no app state, no config, or a "newsUrl" parameter that is null or empty,
		// this returns AppConstants.instance.newsUrl; any non-empty config value wins.
		if(ret == null || ret.length() == 0){
			ret = AppConstants.instance.newsUrl;
		}

		return ret;

	}

	@Override
	public String getSudokuUrl() {

		String ret;

		if(getAppState() != null && getAppState().getConfig() != null){
			ret = getAppState().getConfig().getParam("sudokuUrl");
		}else{
			ret = null;
		}

		// Same fallback as getNewsUrl, applied to the "sudokuUrl" parameter.
		if(ret == null || ret.length() == 0){
			ret = AppConstants.instance.sudokuUrl;
		}

		return ret;

	}

	@Override
	public String getExtraValue() {
		return null;
	}

	@Override
	public String getOverrideValue() {
		return null;
	}

	@Override
	protected AppEnvironment createAppEnvironment() {

		// init() must run before AppConstants.instance is read, since every value below comes from
		// it.
		AppConstants.init();

		AppConstants constants = AppConstants.instance;
		AppEnvironment appEnvironment = new AppEnvironment(constants.appId, constants.appName, constants.baseUrl, constants.apiUrl, constants.shopUrl, constants.imprintUrl, constants.privacyUrl, // 0-6
				constants.termsUrl, constants.helpUrl, constants.contactUrl, constants.aboUrl, constants.loginUrl, constants.registerUrl, // 7-12
				constants.passwordUrl, constants.archiveUrl, constants.feedbackUrl, constants.faqUrl, constants.appStoreUrl); // 13-17

		appEnvironment.setDefaultAppId(AppConstants.instance.appId);
		// In debug mode trackingId is null; otherwise it takes the configured tracking id.
		appEnvironment.trackingId = isDebugMode() ? null : AppConstants.instance.trackingId;

		// These are static fields, so they apply to all code reading AppEnvironment, and they are
		// set before the base method runs.
		AppEnvironment.showArchive = true;
		AppEnvironment.showSearch = true;
		AppEnvironment.showBookmarks = false;
		AppEnvironment.showShareButton = false;
		AppEnvironment.showOverview = true;
		AppEnvironment.showTutorial = false;
		AppEnvironment.overviewPageCount = 10;

		AppEnvironment.enableAds = true;

		PdfRenderSettings.PDF_RENDER_INTERVAL_MS = 2;

		// The base method is called for its side effects; the environment built here is the one
		// returned.
		super.createAppEnvironment();

		return appEnvironment;
	}

	@Override
	protected RegionManager createRegionManager() {
		return new IssueCategoryFilter();
	}
	
	@Override
	protected TmgsProvider createTmgsProvider() {
		return new IssueListProvider();
	}
	
	@Override
	protected void initDefaults() {

		// The default account is set before the base defaults are initialised.
		AccountManager.setDefaultAccount(this, AppConstants.instance.defaultAccount, false);

		super.initDefaults();

	}
	
	@Override
	public BaseAction createAboAction(final String email, final String pwd) {
		return new ExternalAboManager(email, pwd);
	}
	
	@Override
	public BaseAction createAboAction() {
		return new ExternalAboManager();
	}

	@Override
	public void onCreate() {
		// Calls HiltBaseApplication's onCreate first, which injects and runs base startup before
		// ads and activity watching begin.
		super.onCreate();
		MobileAds.initialize(this);
		// watchActivities clears any earlier visibility state and registers the lifecycle
		// callbacks that GCMIntentService uses to tell whether the app is in the foreground.
		GCMIntentService.watchActivities(this);
	}

}
