/*
 * Shows one Ad Manager banner as a page of the PDF reader, or removes that page when no advert
 * applies. When the view is created, setupAdvert builds the ad unit id from three parts: the JSON
 * page-to-advert mapping in the arguments, the reader activity's mapping key and, for pages 3 and
 * 7, an extra path segment. The view starts at the size from a resource ratio, loads with the
 * issue date as targeting and stays hidden. Once loaded, resizeAdvert shows it and fits it to the
 * container, and a global layout listener repeats this until onDestroyView removes it. A missing
 * ad unit id or a failed load removes the page from the pager.
 */
package com.obnomex.epaper.advert;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.obnomex.epaper.log.Logger;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageItem;

import de.oblelia.epaper.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class AdvertPageFragment extends HiltAdvertPageFragment {
    public static final Companion Companion = new Companion();
    /**
     * Maps a page number to an extra ad unit path segment for interstitial pages; LinkedHashMap
     * keeps insertion order, so the derived id list reads 3, 7.
     */
    private static final Map<Integer, String> interstitialPageAdverts = new LinkedHashMap<>();
    static {
        interstitialPageAdverts.put(3, "interstitial_page_3-4/");
        interstitialPageAdverts.put(7, "interstitial_page_7-8/");
    }
    /**
     * The keys are copied once at class initialisation and exposed through Companion.getPageIds.
     */
    private static final List<Integer> interstitialPageIds = new ArrayList<>(interstitialPageAdverts.keySet());
    private static final String PARAM_PAGE_ADVERT_MAPPING = "pageAdvertMapping";
    /**
     * Read from the arguments on first use; null when there are no arguments or no such key, which
     * parsePageAdvertMapping treats as an empty mapping.
     */
    private final Lazy<String> pageAdvertMappingLazy = LazyKt.lazy(() -> {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString(PARAM_PAGE_ADVERT_MAPPING) : null;
    });
    /**
     * Held in a field so the same instance registered in onAdLoaded can be removed in
     * onDestroyView; every global layout pass reruns resizeAdvert.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> resizeAdvert();
    private ViewGroup advertContainer;
    private AdManagerAdView adView;

    public AdvertPageFragment() {
    }

    private final ViewGroup getAdvertContainer() {
        ViewGroup advertContainer;
        if (this.advertContainer != null) {
            advertContainer = this.advertContainer;
        } else {
            advertContainer = null;
        }
        return advertContainer;
    }

    /**
     * Parses the advertDimensionRatio resource as width:height, e.g. a value of 320:50 gives
     * AdSize(320, 50); a value without a colon makes get(1) throw, and non-numeric parts make
     * parseInt throw.
     */
    private final AdSize getConfiguredAdSize() {
        String adDimensions = this.getResources().getString(R.string.advertDimensionRatio);
        List<String> adDimensionChunks = StringsKt.split(adDimensions, new String[]{":"}, false, 0);
        String width = adDimensionChunks.get(0);
        String height = adDimensionChunks.get(1);
        return new AdSize(Integer.parseInt(width), Integer.parseInt(height));
    }

    /**
     * With measureContainer false the configured size is returned, for use before the container is
     * laid out; with true the container's pixel size is converted to dp, e.g. 1080 x 540 px at
     * density 3.0 gives 360 x 180.
     */
    private final AdSize computeAdSize(boolean measureContainer) {
        ViewGroup vg;
        if (!measureContainer) {
            return this.getConfiguredAdSize();
        }
        vg = this.advertContainer;
        DisplayMetrics metrics = vg.getResources().getDisplayMetrics();
        int adWidthDp = Math.round((float)vg.getWidth() / metrics.density);
        int adHeightDp = Math.round((float)vg.getHeight() / metrics.density);
        return new AdSize(adWidthDp, adHeightDp);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedState) {
        View view = layoutInflater.inflate(R.layout.fragment_advert_page, container, false);
        this.advertContainer = view.findViewById(R.id.advert_container);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener was added to this ad view's observer in onAdLoaded, so it is removed from
        // the same view to stop resizes once the view is gone.
        AdManagerAdView adView = this.getAdView();
        if (adView != null) {
            ViewTreeObserver vto = adView.getViewTreeObserver();
            if (vto != null) {
                vto.removeOnGlobalLayoutListener(this.layoutListener);
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setupAdvert();
    }

    /**
     * Page data counts as a page number only when it is an Integer; other data or a missing page
     * item yields null.
     */
    private final Integer getCurrentPageNumber() {
        PageItem pageItem = this.getPageItem();
        Object pageData;
        if (pageItem != null) {
            pageData = pageItem.getData();
        } else {
            pageData = null;
        }

        Object pageNumber;
        if (pageData instanceof Integer) {
            pageNumber = pageData;
        } else {
            pageNumber = null;
        }

        return (Integer)pageNumber;
    }

    /**
     * Page 3 gives interstitial_page_3-4/, while page 5 or a null page number gives the empty
     * string, so the ad unit id then has no extra segment.
     */
    private final String getPageAdvertPath() {
        Integer pageNumber = this.getCurrentPageNumber();
        return pageNumber != null && interstitialPageAdverts.containsKey(pageNumber) ? interstitialPageAdverts.get(pageNumber) : "";
    }

    private final AdManagerAdView getAdView()
    {
        if (this.adView != null) {
            return this.adView;
        } else {
            return null;
        }
    }

    private final String getPageAdvertMappingJson()
    {
        return this.pageAdvertMappingLazy.getValue();
    }

    /**
     * The advert name is looked up under the activity's mapping key, not under the page number,
     * and the mapping is parsed again on each call; a null activity or an absent key returns null,
     * which setupAdvert answers by removing the page.
     */
    private final String getAdUnitId()
    {
        Map<Integer, String> pageAdvertMapping = this.parsePageAdvertMapping();
        PdfReaderActivity activity = this.getPdfActivity();
        if (activity == null) {
            return null;
        }
        String advertName = pageAdvertMapping.get(activity.getAdvertMappingKey());
        if (advertName == null) {
            return null;
        }
        return "/AD_MANAGER_NETWORK_CODE,CHILD_NETWORK_CODE/app_android_example-news_epaper/" + this.getPageAdvertPath() + advertName;

    }

    private final PdfReaderActivity getPdfActivity() {
        return PdfReaderActivity.getInstance();
    }

    /**
     * Formats the activity's release date as year-month-day for the issue targeting; a missing
     * activity or date gives the empty string, which is still sent.
     */
    private final String getIssueDate() {
        PdfReaderActivity activity = this.getPdfActivity();
        Date releaseDate = activity != null ? activity.getReleaseDate() : null;
        if (releaseDate == null) {
            return "";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
            return dateFormat.format(releaseDate);
        }
    }

    /**
     * Each JSON key must parse as an integer and each value is read as a string; the first failure
     * is logged and ends the loop, so entries added before it are kept and the rest are dropped.
     */
    private final Map<Integer, String> parsePageAdvertMapping() {
        Map<Integer, String> result = new HashMap<>();
        String pageAdvertMappingJson = this.getPageAdvertMappingJson();
        if (pageAdvertMappingJson == null) {
            return result;
        } else {
            try {
                JSONObject jsonMapping = new JSONObject(pageAdvertMappingJson);
                Iterator<String> keys = jsonMapping.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    Integer pageNumber = Integer.parseInt(key);
                    String advertName = jsonMapping.getString(key);
                    result.put(pageNumber, advertName);
                }
            } catch (Throwable e) {
                Logger logger = Logger.instance;
                StringBuilder message = (new StringBuilder()).append("loadMapping | failed: ");
                logger.logInfo("AdvertPageFragment", message.append(e).toString());
            }

            return result;
        }
    }

    /**
     * Posts the removal to the UI thread because it is also called from the ad listener; it does
     * nothing when no reader activity exists.
     */
    private final void removeCurrentPage()
    {
        Logger logger = Logger.instance;
        StringBuilder message = (new StringBuilder()).append("removeCurrentPage | pdfActivity: ");
        logger.logInfo("AdvertPageFragment", message.append(this.getPdfActivity()).toString());
        PdfReaderActivity activity = this.getPdfActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> removePageFromActivity(activity, this));

    }

    /**
     * Removes this fragment's page item first, then refreshes the pager so the removed page is no
     * longer shown.
     */
    private static final void removePageFromActivity(PdfReaderActivity activity, AdvertPageFragment fragment)
    {
        activity.removeItem(fragment.getPageItem());
        activity.refreshPager();
    }

    /**
     * Runs after a load and on every layout pass. It returns early when the ad view or container
     * is absent, and calls setAdSizes only when the measured dp size differs from the current one,
     * so layouts with an unchanged container do no work. Any exception is printed and swallowed.
     */
    private final void resizeAdvert() {
        AdManagerAdView adView;
        ViewGroup advertContainer;
        try {
            adView = this.getAdView();
            if (adView != null) {
                if ((advertContainer = this.getAdvertContainer()) == null) {
                    return;
                }

                // The view was set to GONE right after loadAd.
                adView.setVisibility(View.VISIBLE);
                AdSize newSize = computeAdSize(true);
                Logger logger = Logger.instance;
                StringBuilder message = (new StringBuilder()).append("resizeAdvert | current: ");
                message.append(adView.getAdSize()).append(", new: ");
                logger.logInfo("AdvertPageFragment", message.append(newSize).toString());
                if (Objects.equals(newSize, adView.getAdSize())) {
                    return;
                }

                adView.setAdSizes(newSize);
                // postInvalidate can be called from any thread and requests a redraw after the
                // size change.
                advertContainer.postInvalidate();
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private final void setupAdvert() {
        String adUnitId = this.getAdUnitId();
        if (adUnitId == null) {
            // No advert applies to this page, so the page is taken out of the reader instead of
            // being shown empty.
            this.removeCurrentPage();
        } else {
            Logger logger = Logger.instance;
            StringBuilder message = (new StringBuilder()).append("setupAdvert | adUnitId: ");
            logger.logInfo("AdvertPageFragment", message.append(adUnitId).toString());
            // The container has not been measured at this point, so the resource ratio supplies
            // the initial size.
            AdSize adSize = this.computeAdSize(false);
            message = (new StringBuilder()).append("setupAdvert | adSize: ");
            logger.logInfo("AdvertPageFragment", message.append(adSize).toString());
            AdManagerAdView adView = new AdManagerAdView(this.requireContext());
            adView.setAdSizes(adSize);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadError) {
                    Logger errorLogger = Logger.instance;
                    StringBuilder errorMessage = (new StringBuilder()).append("setupAdvert | onAdFailedToLoad\n").append("loadError message: ");
                    errorMessage.append(loadError.getMessage()).append("\n").append("loadError responseInfo: ");
                    errorMessage.append(loadError.getResponseInfo()).append("\n").append("loadError cause: ");
                    errorMessage.append(loadError.getCause()).append("\n").append("loadError code: ");
                    errorMessage.append(loadError.getCode()).append("\n").append("loadError domain: ");
                    errorLogger.logInfo("AdvertPageFragment", errorMessage.append(loadError.getDomain()).append("\n").toString());
                    // A failed load takes the page out as well, the same as a missing ad unit id.
                    removeCurrentPage();
                }

                @Override
                public void onAdLoaded() {
                    // Resizes at once, then keeps the size in step with later layout changes of
                    // the ad view.
                    resizeAdvert();
                    AdManagerAdView loadedAdView = getAdView();
                    if (loadedAdView != null) {
                        ViewTreeObserver vto = loadedAdView.getViewTreeObserver();
                        if (vto != null) {
                            vto.addOnGlobalLayoutListener(layoutListener);
                        }
                    }
                }
            });
            // Set before loadAd because the listener callbacks reach the view through getAdView.
            this.adView = adView;
            this.advertContainer.addView(this.adView);
            // Sends the issue date under the targeting key issue.
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().addCustomTargeting("issue", this.getIssueDate()).build();
            StringBuilder targetingMessage = (new StringBuilder()).append("customTargeting: ");
            targetingMessage.append(adRequest.getCustomTargeting());
            logger.logInfo("AdvertPageFragment", targetingMessage.toString());
            this.adView.loadAd(adRequest);
            // stays hidden until the loaded advert has been resized to the container
            this.adView.setVisibility(View.GONE);
        }
    }

    /**
     * Gives code outside the fragment the interstitial page numbers 3 and 7.
     */
    public static final class Companion {
        private Companion() {
        }

        public final List<Integer> getPageIds() {
            return interstitialPageIds;
        }
    }
}
