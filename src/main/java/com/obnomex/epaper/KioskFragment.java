/*
 * Shows the kiosk home screen. It has one main issue cover, two horizontally paged rows of related
 * issues, four ad slots, and region and login buttons. onResume registers for app events, attaches
 * the row adapters and calls reloadIssues. reloadIssues picks the main issue by date, binds it to
 * the cover, then refreshes the two rows through updateSections and the ads through updateAds. The
 * fields mainDocDate and lastDate carry the chosen issue date and the newest known issue date
 * across instance state saves, and reloadIssues consumes them. Picking a date in the calendar
 * popup rebinds the cover and refreshes the rows, and the page buttons scroll each row one page at
 * a time.
 */
package com.obnomex.epaper;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.epaper.gui.PagedLinearLayoutManager;
import com.obnomex.epaper.gui.PagedSnapHelper;
import com.obnomex.epaper.gui.PagedWrapLinearLayoutManager;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.service.AnalyticsTracker;
import com.obnomex.epaper.service.RegionManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppInitState;
import com.obnomex.p4p.model.Ad;
import com.obnomex.p4p.model.AdProvider;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.DateUtils;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbnailLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.oblelia.epaper.R;

/**
 * Receives app-wide events through EventBus and handles clicks on the region, login and page
 * buttons itself. The cover, ad and row-item holders are inner classes, so they reach the
 * fragment's fields and its main activity directly.
 */
public class KioskFragment extends BaseChildFragment implements EventReceiver, View.OnClickListener {

    /**
     * Holder of the large cover; its bound issue is the reference issue for both rows, the
     * calendar popup and the saved state.
     */
    private MainCoverHolder mainHolder;
    /**
     * Always four entries once the view is created, matching ad slots 1 to 4 of the ad provider.
     */
    private AdHolder[] adHolders;
    private View regionButton, additionalIssuesLayout, beilageLayout, supplementsLayout, beilageProgressBar, supplementsProgressBar;
    private RecyclerView beilageRecyclerView, supplementsRecyclerView;
    private AppCompatImageButton beilageNextButton, beilagePreviousButton, prospekteNextButton, prospektePreviousButton;
    private Button loginButton;
    private IssueAdapter beilageAdapter, supplementAdapter;
    private RecyclerView.LayoutManager beilageLayoutManager, supplementsLayoutManager;
    /**
     * mainDocDate is the main issue date restored from saved state and is cleared after one
     * reload. lastDate is the date of the region's newest document at the last reload, used to
     * notice that a newer issue has arrived.
     */
    private Date mainDocDate = null, lastDate = null;

    /**
     * Returns null when the row's layout uses a different manager type, so paging and page
     * listeners are skipped for that row.
     */
    private PagedLinearLayoutManager getBeilageLayoutManager() {
        if (beilageLayoutManager instanceof PagedLinearLayoutManager) {
            return (PagedLinearLayoutManager) beilageLayoutManager;
        }
        return null;
    }

    /**
     * Same cast-or-null rule as for the first row, applied to the supplements row.
     */
    private PagedLinearLayoutManager getSupplementsLayoutManager() {
        if (supplementsLayoutManager instanceof PagedLinearLayoutManager) {
            return (PagedLinearLayoutManager) supplementsLayoutManager;
        }
        return null;
    }

    // updates the beilage and supplement sections for the main issue
    private void updateSections() {
        // Both rows are filled before any visibility is decided, so getItemCount below already
        // reflects the new lists.
        final RegionManager regionManager = BaseApp.getInstance().getRegionManager();
        List<Document> issues = regionManager.getMagazineIssues(mainHolder.getIssue());
        beilageAdapter.setIssues(issues);

        final List<Document> additionalSupplements = regionManager.getBrochureIssues(mainHolder.getIssue());
        supplementAdapter.setIssues(additionalSupplements);

        // maxItems is the combined column budget of both rows; itemCount collects the share taken
        // by the visible rows, and the difference goes to the other row below.
        int maxItems = getResources().getInteger(R.integer.kiosk_beilage_item_count) + getResources().getInteger(R.integer.kiosk_supplement_item_count);
        int itemCount = 0;
        if (issues == null || issues.size() == 0) {
            beilageLayout.setVisibility(View.GONE);
        } else {
            itemCount += getResources().getInteger(R.integer.kiosk_beilage_item_count);
            beilageLayout.setVisibility(View.VISIBLE);
            // With a non-empty list the adapter count is above zero, so the progress bar is
            // hidden; the else branch shows it only if the adapter holds nothing.
            if (beilageAdapter.getItemCount() > 0) beilageProgressBar.setVisibility(View.INVISIBLE);
            else
                beilageProgressBar.setVisibility(View.VISIBLE);
        }
        if (additionalSupplements == null || additionalSupplements.size() == 0) {
            supplementsLayout.setVisibility(View.GONE);
            // A hidden supplements row still adds the gap between the two configured counts, which
            // shrinks the first row's share. For example, with 3 beilage and 5 supplement columns,
            // itemCount becomes 3 + 2 = 5 and the first row gets 8 - 5 + 3 = 6 columns.
            itemCount += Math.abs(getResources().getInteger(R.integer.kiosk_supplement_item_count) - getResources().getInteger(R.integer.kiosk_beilage_item_count));

        } else {
            itemCount += getResources().getInteger(R.integer.kiosk_supplement_item_count);
            supplementsLayout.setVisibility(View.VISIBLE);
            if (supplementAdapter.getItemCount() > 0) supplementsProgressBar.setVisibility(View.INVISIBLE);
            else
                supplementsProgressBar.setVisibility(View.VISIBLE);
        }

        // Column counts are changed only when this resource flag is set and the layout uses the
        // wrapping paged manager. With 3 and 5 configured and the first row empty, itemCount is 5,
        // so the supplements row gets 8 - 5 + 5 = 8 columns; with both rows shown, each keeps its
        // own count.
        if (getResources().getBoolean(R.bool.kiosk_change_column_count)) {
            if (beilageRecyclerView.getLayoutManager() instanceof PagedWrapLinearLayoutManager)
                ((PagedWrapLinearLayoutManager) beilageRecyclerView.getLayoutManager())
                        .setColumnsPerPage(maxItems - itemCount + getResources().getInteger(R.integer.kiosk_beilage_item_count));

            if (supplementsRecyclerView.getLayoutManager() instanceof PagedWrapLinearLayoutManager)
                ((PagedWrapLinearLayoutManager) supplementsRecyclerView.getLayoutManager())
                        .setColumnsPerPage(maxItems - itemCount + getResources().getInteger(R.integer.kiosk_supplement_item_count));
        }

        // The wrapper layout is optional in the layout file; when present it is hidden only if
        // both rows are hidden.
        if (additionalIssuesLayout != null) {
            if (supplementsLayout.getVisibility() == View.GONE && beilageLayout.getVisibility() == View.GONE) {
                additionalIssuesLayout.setVisibility(View.GONE);
            } else {
                additionalIssuesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // called when Kiosk becomes visible or the region changes
    private void reloadIssues() {
        final RegionManager regionManager = BaseApp.getInstance().getRegionManager();
        final Profile profile = regionManager.getSelectedRegion();
        Document selectedIssue = null;
        // Selection priority is the date restored from state, else the date of the issue already
        // on the cover. Either is dropped when a newer issue than lastDate exists, so the newest
        // issue is then shown.
        Date selectedDate = mainHolder.getIssue() != null ? mainHolder.getIssue().getDate() : null;

        // date restored from the saved instance state
        if (mainDocDate != null) {
            selectedDate = mainDocDate;
        }
        if (lastDate != null && profile != null) {
            Document lastIssue = profile.getLatestDocument();
            // A newer latest document than the one seen last time resets the choice, even over a
            // restored date, so the default first issue is taken below.
            if (lastIssue != null && lastIssue.getDate().after(lastDate)) {
                selectedDate = null;
            }
        }
        // Cleared so the restored date applies to the first reload only; later reloads keep
        // whatever issue the cover holds.
        mainDocDate = null;

        if (profile != null) {
            if (selectedDate != null) {
                // select a defined issue by date
                for (Document doc : regionManager.getRegionIssues(profile)) {
                    // Matched by calendar day rather than exact time, so a stored timestamp still
                    // finds its issue if the time of day differs.
                    if (DateUtils.isSameDay(doc.getDate(), selectedDate)) {
                        selectedIssue = doc;
                        break;
                    }
                }
            }

            // Also covers a date that no longer matches any region issue; with no profile or no
            // issues the cover is bound to null.
            if (selectedIssue == null) {
                // or just take the first issue as default issue
                List<Document> docs = regionManager.getRegionIssues(profile);
                if (docs != null && docs.size() > 0) {
                    selectedIssue = docs.get(0);
                }
            }

            // Remembered for the next reload's newer-issue check and saved in onSaveInstanceState.
            if (profile.getLatestDocument() != null) {
                lastDate = profile.getLatestDocument().getDate();
            }
        }

        // The region button is only useful with more than one visible region; INVISIBLE keeps its
        // space in the layout.
        if (regionManager.getVisibleRegions().size() > 1) {
            regionButton.setVisibility(View.VISIBLE);
        } else {
            regionButton.setVisibility(View.INVISIBLE);
        }

        // The cover is bound first because updateSections reads the cover's issue to pick both row
        // lists.
        mainHolder.bindIssue(selectedIssue);
        updateSections();
        updateAds();
    }

    private void scrollPage(boolean forward, PagedLinearLayoutManager lm, IssueAdapter adapter) {
        if (lm != null) {
            // firstItemOnPage(1) is the number of items on one page. With 3 per page and current
            // page 2, the position is 6, forward gives 9 and back gives 3.
            int currentPage = lm.getCurrentPage();
            // A row with one page or none does nothing.
            if (lm.getPageCount() > 1) {
                double currentOffset = lm.firstItemOnPage(currentPage);
                double newOffset = lm.firstItemOnPage(1);
                newOffset = forward ? newOffset + currentOffset : currentOffset - newOffset;
                // Going back from the first page gives a negative position, for example 0 - 3 =
                // -3, and is ignored.
                if (newOffset >= 0) {
                    lm.scrollToPosition((int) newOffset);
                }
            }
        }
    }

    /**
     * anchor is where the popup drops down; button is shown as activated while the popup is open
     * and reset on any dismissal.
     */
    private void showCalendarPopup(View anchor, final View button) {
        // Without a bound issue, or one without a group, no popup is shown.
        if (mainHolder.getIssue() == null) return;
        if (mainHolder.getIssue().getGroup() == null) return;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.kiosk_calendar_popup, null);
        final Profile profile = BaseApp.getInstance().getRegionManager().getSelectedRegion();

        // Dates come from all issues of the selected region, in the region manager's order; the
        // first max entries are listed.
        final List<Document> issues = BaseApp.getInstance().getRegionManager().getRegionIssues(profile);
        List<Date> dates = new ArrayList<>();
        for (Document doc : issues) dates.add(doc.getDate());

        // default number of listed issues, overridden by the "homeScreenIssues" setting
        int max = 14;
        // Any failure, such as a missing or non-numeric setting, keeps the default of 14.
        try {
            max = Integer.parseInt(App.get().getAppState().getConfig().getParam("homeScreenIssues"));
        } catch (Throwable ignore) {
        }
        // subList is a view of dates; issueItems copies it, so the adapter holds its own list.
        final List<Date> dateItems = (dates.size() > max) ? dates.subList(0, max) : dates;
        final List<Date> issueItems = new ArrayList<>(dateItems);

        final ListView calendarListView = popupView.findViewById(R.id.kiosk_calendar_listView);
        calendarListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra row after the dates is the archive entry.
                return issueItems.size() + 1;
            }

            @Override
            public Object getItem(int i) {
                return (i < issueItems.size()) ? issueItems.get(i) : getString(R.string.kiosk_archive_button);
            }

            @Override
            public long getItemId(int i) {
                // The archive row has no date and reports id 0.
                return (i < issueItems.size()) ? issueItems.get(i).getTime() : 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = inflater.inflate(R.layout.kiosk_calendar_item, viewGroup, false);
                }

                TextView tv = view.findViewById(R.id.kiosk_calendarItem_title);
                Object item = getItem(i);

                if (item instanceof Date) {
                    Date date = (Date) item;
                    tv.setText(dateFormat.format(date));
                    // The row of the issue already on the cover is disabled, so it reads as the
                    // current choice.
                    if ((mainHolder.getIssue() != null && date.equals(mainHolder.getIssue().getDate()))) {
                        view.setEnabled(false);
                    } else {
                        view.setEnabled(true);
                    }
                } else if (item instanceof String) {
                    tv.setText((String) item);
                    view.setEnabled(true);
                }
                return view;
            }
        });

        // Resets the button when the popup closes by any means, including outside touches handled
        // by the popup itself.
        PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                button.setActivated(false);
            }
        };

        DialogFactory.PopupBuilder popupBuilder = BaseApp.getInstance()
                .getDialogFactory()
                .newPopup(popupView, getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height), getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical), getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));
        final PopupWindow popup = popupBuilder.createPopup(getActivity(), anchor);

        // A tap on the popup background outside the list closes it as well.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                button.setActivated(false);
            }
        });

        popup.setOnDismissListener(onDismissListener);

        calendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object item = adapterView.getAdapter().getItem(i);
                if (item instanceof Date) {
                    Date date = (Date) item;
                    // The clicked date is mapped back to its issue by exact date equality; the
                    // first match wins.
                    for (Document issue : issues) {
                        if (issue.getDate().equals(date)) {
                            // The cover is rebound only for a different issue id; state is saved
                            // and the rows refreshed, while the ads are left as they are.
                            if (mainHolder.getIssue() == null || mainHolder.getIssue().getId() != issue.getId()) {
                                mainHolder.bindIssue(issue);
                                BaseApp.getInstance().saveState();
                                updateSections();
                            }
                            break;
                        }
                    }
                } else if (item instanceof String) {
                    // The trailing archive row opens the main activity's default archive view.
                    getMainActivity().showArchiveDefault();
                }
                popup.dismiss();
                button.setActivated(false);
            }
        });

        popupBuilder.showAsDropDown(getActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        button.setActivated(true);
    }

    private void updateLoginButton() {
        if (loginButton != null) {
            // The label follows whether any login is active, so it toggles between the login and
            // logout texts.
            loginButton.setText(LoginResult.getActiveLogins().isEmpty() ? R.string.kiosk_login_button : R.string.kiosk_logout_button);
        }
    }

    @Override
    public boolean onEvent(String event, Object data) {
        // Events that arrive after the fragment is detached are ignored and reported as not
        // handled.
        if (!isAdded()) {
            return false;
        }

        // App init results are acted on only when loaded or cached. A null result is reported as
        // handled without reloading.
        if (event.equals("evAppInitDone")) {
            final AppInitState result = (AppInitState) data;
            if (result == null)
                return true;

            // Other init states are ignored, so a failed init leaves the screen as it was.
            if (result.getState() == AppInitState.LOADED || result.getState() == AppInitState.CACHED) {
                reloadIssues();
            }
        } else if (event.equals("evRegionChanged") || event.equals("evDocAccessUpdated")) {
            reloadIssues();

        } else if (event.equals("evLoginStateChanged")) {
            updateLoginButton();
        }

        // Events are reported as handled only while the fragment is resumed and visible, even
        // after they were acted on.
        return isResumed() && isVisible();
    }

    /**
     * Static, so it is shared by every instance; it is built once from a string resource in the
     * first onCreateView.
     */
    static SimpleDateFormat dateFormat;

    protected void updateAds() {
        // The provider numbers slots from 1 to 4, stored at indices 0 to 3.
        Ad[] ads = new Ad[4];

        // A failing provider leaves the remaining slots null, and binding null clears those ad
        // views.
        try {
            AdProvider provider = App.get().getAdProvider();
            for (int i = 1; i <= 4; i++) {
                ads[i - 1] = provider.getAd(i);
            }

        } catch (Throwable ignore) {
        }

        for (int i = 0; i < 4; i++) {
            // Guards against a holder array shorter than four.
            if (i < adHolders.length)
                adHolders[i].bind(ads[i]);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == regionButton) {
            // Opens the menu on the region route; the event is tracked after the navigation call.
            getMainActivity().openMenuWithRoute(true, "showRegion");
            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Kiosk", "Lokalausagbe wählen", null);
        } else if (view == loginButton) {
            // The active logins are read once here; the confirmation's yes action logs out exactly
            // this list.
            final List<LoginResult> loginResults = LoginResult.getActiveLogins();
            if (loginResults.isEmpty()) {
                getMainActivity().openMenuWithRoute(true, "showLogin");
            } else {
                BaseApp.getInstance().getDialogFactory()
                        .newDialogFromRes(R.string.logout_question)
                        .setNegativeButton(getString(R.string.nein), null)
                        .setPositiveButton(getString(R.string.ja), new Runnable() {
                            @Override
                            public void run() {
                                for (LoginResult result : loginResults) {
                                    result.logout();
                                }
                            }
                        })
                        .show(getActivity());
            }
            // Tracked for both the login and the logout path, whether or not the dialog is
            // confirmed.
            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Kiosk", "Anmelden", null);
        } else if (view == beilageNextButton) {
            // Each row's buttons scroll only their own row, using that row's paged manager, which
            // may be null.
            scrollPage(true, getBeilageLayoutManager(), beilageAdapter);
        } else if (view == beilagePreviousButton) {
            scrollPage(false, getBeilageLayoutManager(), beilageAdapter);
        } else if (view == prospekteNextButton) {
            scrollPage(true, getSupplementsLayoutManager(), supplementAdapter);
        } else if (view == prospektePreviousButton) {
            scrollPage(false, getSupplementsLayoutManager(), supplementAdapter);
        }
    }

    /**
     * Binds one ad slot. Ads whose url points at an issue show that issue's download progress and
     * open the issue. Other ads open their url in a web view popup.
     */
    private class AdHolder implements View.OnClickListener, EventReceiver {

        private Ad ad;
        private Document issue;
        private ImageView adImage;
        private View progressLayer, adButton, cancelDownloadButton;
        private ProgressBar adProgressBar;
        /**
         * Set when the url has the issue prefix, even if the issue id cannot be resolved.
         */
        private boolean isPdfAd;
        /**
         * The download of the linked issue; also replaced by the event data each time a progress
         * event arrives.
         */
        private ZipDownload downloadTask;

        private AdHolder(View entry) {
            adButton = entry.findViewById(R.id.kioskAdBtn);
            adButton.setOnClickListener(this);

            adImage = entry.findViewById(R.id.kioskAdImg);
            // Cleared first so a slot without an ad shows no image.
            adImage.setImageBitmap(null);

            progressLayer = entry.findViewById(R.id.kioskAdProgressLayer);
            progressLayer.setVisibility(View.INVISIBLE);
            cancelDownloadButton = entry.findViewById(R.id.kioskAdCancelDownloadBtn);
            cancelDownloadButton.setOnClickListener(this);

            adProgressBar = entry.findViewById(R.id.kioskAdProgress);
        }

        /**
         * Returns null when no issue manager exists or the id is not a number; all failures are
         * swallowed.
         */
        private Document parseIssue(String id) {
            try {
                if (BaseApp.getInstance().getIssueManager() != null) {
                    int issueId = Integer.parseInt(id);
                    return BaseApp.getInstance().getIssueManager().findDocument(issueId);
                }
            } catch (Throwable ignore) {
            }

            return null;
        }

        private void updateProgress() {
            // Other states hide the progress overlay.
            int status = downloadTask.getState();
            // queued and loading mean the download is running or can be resumed
            if (status == ZipDownload.QUEUED || status == ZipDownload.LOADING) {
                final int max = adProgressBar.getMax();
                // Progress is asked for on the bar's own scale, so the bar needs no conversion.
                adProgressBar.setProgress(downloadTask.getProgress(max));
                progressLayer.setVisibility(View.VISIBLE);

            } else {
                progressLayer.setVisibility(View.INVISIBLE);
            }
        }

        public void bind(Ad ad) {
            this.ad = ad;

            // A null ad clears the slot; the older download link stays in place until a new ad is
            // bound.
            if (this.ad == null) {
                progressLayer.setVisibility(View.INVISIBLE);
                adImage.setImageBitmap(null);

                return;
            }

            // the ad url "obnomex://pdf_<issue id>" links to an issue
            if (this.ad.getUrl() != null && this.ad.getUrl().startsWith("obnomex://pdf_")) {
                isPdfAd = true;
                issue = parseIssue(this.ad.getUrl().substring("obnomex://pdf_".length()));
                if (issue != null) {
                    downloadTask = App.get().getDownload(issue);
                    // Registers for the download's own event name, so progress updates reach
                    // onEvent; updateProgress then shows the current state at once.
                    EventBus.register(downloadTask.getEventName(), this);
                    updateProgress();

                } else {
                    progressLayer.setVisibility(View.INVISIBLE);
                }

            } else {
                // Resetting all three fields stops a slot reused for a web ad from acting on an
                // earlier issue link.
                issue = null;
                downloadTask = null;
                isPdfAd = false;
                progressLayer.setVisibility(View.INVISIBLE);
            }

            // The thumbnail request is tied to this fragment and loads into the slot's image view.
            ThumbnailLoader.getInstance().load(KioskFragment.this, this.ad.getImageUrl(), this.ad.getImageKey(), adImage);
        }

        @Override
        public boolean onEvent(String event, Object data) {
            if (!isAdded())
                return false;

            // Only this slot's download event is handled; the event data carries the updated
            // download object.
            if (downloadTask != null && event.equals(downloadTask.getEventName())) {
                downloadTask = (ZipDownload) data;
                updateProgress();
                return true;
            }

            return false;
        }

        @Override
        public void onClick(View view) {
            if (view == cancelDownloadButton) {
                // The overlay is hidden before the stop, so it disappears even if stopping throws,
                // for example with no download bound.
                try {
                    progressLayer.setVisibility(View.INVISIBLE);
                    downloadTask.getTask(true).stop();
                } catch (Throwable ignore) {
                }

                return;
            }

            if (this.ad == null)
                return;

            if (isPdfAd) {
                // An issue link whose id could not be resolved does nothing on click.
                if (issue == null) {
                    return;
                }

                getMainActivity().openIssue(issue, -1, KioskFragment.this);
            } else {
                // Title and url are passed as arguments for the web view popup.
                Bundle bundle = new Bundle();
                bundle.putString("extraTitle", this.ad.getTitle());
                bundle.putString("extraUrl", this.ad.getUrl());
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setArguments(bundle);
                getMainActivity().showPopup(webViewFragment);
            }
        }
    }

    /**
     * Feeds one row of related issues; each row uses its own item layout.
     */
    private class IssueAdapter extends RecyclerView.Adapter<IssueItemHolder> {

        private List<Document> issues = new ArrayList<>();
        private int layoutId;

        public void setIssues(List<Document> issues) {
            // Null or empty input becomes a new empty list, so the adapter never holds null and
            // shows zero items.
            this.issues = (issues == null || issues.size() <= 0) ? new ArrayList<Document>() : issues;
            notifyDataSetChanged();
        }

        public IssueAdapter(int layoutId) {
            super();
            this.layoutId = layoutId;
            // Required for the stable ids that getItemId gives.
            setHasStableIds(true); // item ids are the issue ids
        }

        @Override
        public int getItemCount() {
            return issues.size();
        }

        @Override
        public long getItemId(int position) {
            Document doc = getIssue(position);
            // Positions out of range report -1 instead of an issue id.
            return doc != null ? doc.getId() : -1;
        }

        @Override
        public synchronized int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so onCreateViewHolder inflates the
            // viewType it receives.
            return layoutId;
        }

        @Override
        public void onBindViewHolder(IssueItemHolder holder, int i) {
            holder.bindIssue(getIssue(i));
        }

        @Override
        public IssueItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new IssueItemHolder(view);
        }

        /**
         * Returns null for positions outside the list instead of throwing.
         */
        public Document getIssue(int position) {
            if (position >= 0 && position < issues.size()) {
                return issues.get(position);
            }
            return null;
        }
    }

    /**
     * The cover holder; its date button, or its date view when that is clickable, opens the
     * calendar popup, and its label is the formatted issue date.
     */
    private class MainCoverHolder extends IssueViewHolder {

        private View dateButton;

        public MainCoverHolder(View entry) {
            super(entry);

            dateButton = entry.findViewById(R.id.kiosk_mainCover_dateButton);
            if (dateButton != null) {
                dateButton.setOnClickListener(this);
            }

            // dateView comes from the base holder and is wired only when the layout makes it
            // clickable.
            if (dateView != null && dateView.isClickable()) {
                dateView.setOnClickListener(this);
            }
        }

        @Override
        protected boolean shouldCacheCover(Document doc) {
            return true; // cache main cover
        }

        protected String getLabel(Document doc) {
            // Uses the shared date format, which onCreateView builds before any holder exists.
            return dateFormat.format(doc.getDate());
        }

        @Override
        protected String getDateText(Document doc) {
            return getLabel(doc);
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onItemClicked(View itemView) {
            // The app is told the main issue was opened only when opening succeeds.
            if (getMainActivity().openIssue(getIssue(), -1, KioskFragment.this)) {
                BaseApp.getInstance().onMainIssueOpened(getIssue());
            }
        }

        @Override
        public void onClick(View view) {
            if (view == dateButton || view == dateView) {
                // The popup always hangs below the date view; the button marked active is the date
                // button, or the date view when the layout has no button.
                showCalendarPopup(dateView, (dateButton == null) ? dateView : dateButton);
            } else {
                // buyButton is read before super.onClick runs, so the branch below compares
                // against the reference held at click time.
                View buy = buyButton;
                super.onClick(view);
                if (view == buy) {
                    BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Kiosk", "Kaufen", null);
                } else {
                    BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Kiosk", AnalyticsTracker.issueName(getIssue()), AnalyticsTracker.issueInfo(getIssue()));
                }
            }
        }
    }

    /**
     * Holder for one row item; its label and date text are both the document title.
     */
    private class IssueItemHolder extends IssueViewHolder {

        protected String getLabel(Document doc) {
            return doc.getTitle();
        }

        @Override
        protected String getDateText(Document doc) {
            return getLabel(doc);
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        public IssueItemHolder(View view) {
            super(view);
        }

        @Override
        public void onItemClicked(View itemView) {
            // Unlike the cover, analytics and state saving run whatever openIssue returns.
            getMainActivity().openIssue(getIssue(), -1, KioskFragment.this);
            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Kiosk", AnalyticsTracker.issueName(getIssue()), AnalyticsTracker.issueInfo(getIssue()));
            BaseApp.getInstance().saveState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only once for all instances; later instances reuse it.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(getString(R.string.kiosk_date_format), Locale.getDefault());
        }

        View view = inflater.inflate(R.layout.kiosk_fragment, container, false);
        View entry = view.findViewById(R.id.kiosk_mainItem);
        mainHolder = new MainCoverHolder(entry); // entry is cover
        // The four slots match the ad provider's slots 1 to 4 in updateAds.
        adHolders = new AdHolder[4];
        adHolders[0] = new AdHolder(view.findViewById(R.id.kioskAd1));
        adHolders[1] = new AdHolder(view.findViewById(R.id.kioskAd2));
        adHolders[2] = new AdHolder(view.findViewById(R.id.kioskAd3));
        adHolders[3] = new AdHolder(view.findViewById(R.id.kioskAd4));

        regionButton = view.findViewById(R.id.kiosk_regionButton);
        // The region and login buttons are optional in the layout; the page buttons below are used
        // without a null check.
        if (regionButton != null) {
            regionButton.setOnClickListener(this);
        }

        loginButton = view.findViewById(R.id.kiosk_loginButton);
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        additionalIssuesLayout = view.findViewById(R.id.kiosk_addtionalIssuesLayout);

        beilageLayout = view.findViewById(R.id.kiosk_beilageLayout);
        beilageRecyclerView = view.findViewById(R.id.kiosk_beilageRecyclerView);
        beilageProgressBar = view.findViewById(R.id.kiosk_beilageProgressBar);
        beilageNextButton = view.findViewById(R.id.kiosk_beilageNextPage);
        beilageNextButton.setOnClickListener(this);
        beilagePreviousButton = view.findViewById(R.id.kiosk_beilagePreviousPage);
        beilagePreviousButton.setOnClickListener(this);

        // The layout manager is taken from the layout file; page listeners are set only when it is
        // the paged type.
        beilageLayoutManager = beilageRecyclerView.getLayoutManager();
        if (getBeilageLayoutManager() != null) {
            getBeilageLayoutManager().setPageListener(beilageScrollListener);
        }

        supplementsLayout = view.findViewById(R.id.kiosk_supplementsLayout);
        supplementsRecyclerView = view.findViewById(R.id.kiosk_supplementsRecyclerView);
        supplementsProgressBar = view.findViewById(R.id.kiosk_supplementsProgressBar);
        prospekteNextButton = view.findViewById(R.id.kiosk_prospekteNextPage);
        prospekteNextButton.setOnClickListener(this);
        prospektePreviousButton = view.findViewById(R.id.kiosk_prospektePreviousPage);
        prospektePreviousButton.setOnClickListener(this);
        supplementsLayoutManager = supplementsRecyclerView.getLayoutManager();

        if (getSupplementsLayoutManager() != null) {
            getSupplementsLayoutManager().setPageListener(supplementScrollListener);
        }

        // Each row gets its own snap helper so flings settle on page boundaries.
        new PagedSnapHelper().attachToRecyclerView(beilageRecyclerView);
        new PagedSnapHelper().attachToRecyclerView(supplementsRecyclerView);

        // Dates come back from the epoch-millisecond longs written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("mainDocDate")) {
            mainDocDate = new Date(savedInstanceState.getLong("mainDocDate"));
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("lastDate")) {
            lastDate = new Date(savedInstanceState.getLong("lastDate"));
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The app state is saved whenever the kiosk leaves the foreground.
        BaseApp.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume; events only take effect while the fragment is
        // added.
        EventBus.register("evAppInitDone", this);
        EventBus.register("evRegionChanged", this);
        EventBus.register("evLoginStateChanged", this);
        EventBus.register("evDocAccessUpdated", this);

        // Adapters are created once per instance but attached again on each resume, because the
        // recycler views belong to the current view.
        if (beilageAdapter == null)
            beilageAdapter = new IssueAdapter(R.layout.kiosk_beilage_item);
        beilageRecyclerView.setAdapter(beilageAdapter);

        if (supplementAdapter == null)
            supplementAdapter = new IssueAdapter(R.layout.kiosk_supplement_item);
        supplementsRecyclerView.setAdapter(supplementAdapter);

        // The reload runs after the adapters are attached, because updateSections fills them.
        reloadIssues();
        updateLoginButton();
    }

    /**
     * Shows or hides the first row's page buttons. With 3 pages, page 0 hides previous and page 2
     * hides next; with a single page both are hidden.
     */
    private final PagedLinearLayoutManager.PageListener beilageScrollListener = new PagedLinearLayoutManager.PageListener() {
        // Starts at 0 until the manager reports a count, so no page counts as the last before
        // that.
        private int pageCount = 0;

        @Override
        public void onPageCountChanged(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void onPageSelected(int page) {
            onPageChanged(page);
        }

        public void onPageChanged(int currentPage) {
            boolean firstPage = currentPage == 0;
            boolean lastPage = currentPage == pageCount - 1;

            beilageNextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
            beilagePreviousButton.setVisibility(firstPage ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Same button rule as the first row, applied to the supplements buttons.
     */
    private final PagedLinearLayoutManager.PageListener supplementScrollListener = new PagedLinearLayoutManager.PageListener() {
        private int pageCount = 0;

        @Override
        public void onPageCountChanged(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void onPageSelected(int page) {
            onPageChanged(page);
        }

        public void onPageChanged(int currentPage) {
            boolean firstPage = currentPage == 0;
            boolean lastPage = currentPage == pageCount - 1;

            prospekteNextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
            prospektePreviousButton.setVisibility(firstPage ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // keep the main issue's date
        if (mainHolder != null && mainHolder.getIssue() != null && mainHolder.getIssue().getDate() != null) {
            outState.putLong("mainDocDate", mainHolder.getIssue().getDate().getTime());
        }
        // Saved so the newer-issue check in reloadIssues still works after the fragment is
        // recreated.
        if (lastDate != null)
            outState.putLong("lastDate", lastDate.getTime());
    }
}
