/*
 * Connects the filter buttons in a host container to popup dialogs and holds the current and
 * previous filter. A click marks its button active and calls showOptionsPopup, which closes other
 * popups, reuses or creates the matching dialog, passes the filter and option data as arguments,
 * registers a fresh close-event key on EventBus, positions the dialog under the filter bar and
 * shows it. When the dialog posts that key, onEvent stores the returned filter, refreshes the
 * button states and notifies the host; setFilter does the same from outside, notifying only on a
 * real change.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.Profile;

import de.oblelia.epaper.R;

public class FilterPopupController implements View.OnClickListener, EventReceiver  
{
    /**
     * Callback surface of the owning screen: it supplies the fragment used for resources and child
     * fragments, receives each new filter, and closes its other popups.
     */
    public interface FilterHost { Fragment getHostFragment(); void onFilterChanged(TMGSFilter state); void closePopups(); }
    public enum FilterButton { DATE, PDFPLACES, OPTIONS }
    /**
     * Key of the latest popup's close event. Each new popup replaces it, so onEvent ignores events
     * posted under an older key.
     */
    protected String popupCloseEventKey = null;

    protected FilterHost host;

    protected ViewGroup container;
    protected View datesButton;
    protected View pdfPlacesButton;
    protected View optionsButton;
    protected View filterContainer;

    /**
     * previousFilter holds the filter that was current before the latest change made through
     * onEvent or setFilter.
     */
    protected TMGSFilter filter;
    protected TMGSFilter previousFilter;
    protected SearchOptions optionsSource;

    /**
     * Tablet-layout popup width and the upward shift of the popup's top edge, both read once in
     * the constructor as pixel sizes.
     */
    protected int popupWidth;
    protected int popupYOffset;

    public FilterPopupController(ViewGroup container, FilterHost host)
    {
        this.container = container;
        this.host = host;
        // The dates and options buttons must exist in the container, since their listeners are set
        // without a null check; the issues button is optional.
        this.datesButton = container.findViewById(R.id.tmgsFilterBtnDates);
        this.datesButton.setOnClickListener(this);

        this.pdfPlacesButton = container.findViewById(R.id.tmgsFilterBtnIssues);
        if(pdfPlacesButton != null)
            this.pdfPlacesButton.setOnClickListener(this);

        this.optionsButton = container.findViewById(R.id.tmgsFilterBtnOptions);
        this.optionsButton.setOnClickListener(this);

        this.filterContainer = container.findViewById(R.id.tmgs_filter_opts_container);

        popupWidth = host.getHostFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
        popupYOffset = host.getHostFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

        // hide the buttons the configuration turns off
        if (TmgsManager.getInstance() != null && TmgsManager.getInstance().getConfig() != null && host != null)
        {
            if (pdfPlacesButton != null && TmgsManager.getInstance().getConfig().isFilterButtonHidden(host.getHostFragment(), FilterButton.PDFPLACES))
                pdfPlacesButton.setVisibility(View.INVISIBLE);
            if (optionsButton != null && TmgsManager.getInstance().getConfig().isFilterButtonHidden(host.getHostFragment(), FilterButton.OPTIONS))
                optionsButton.setVisibility(View.INVISIBLE);
            if (datesButton != null && TmgsManager.getInstance().getConfig().isFilterButtonHidden(host.getHostFragment(), FilterButton.DATE))
                datesButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lazily creates a default filter from an empty builder, so callers never get null here even
     * before setFilter.
     */
    public TMGSFilter getFilter() { if(this.filter == null) this.filter = new TMGSFilter.FilterBuilder().build(); return this.filter; }
    public TMGSFilter getPreviousFilter() { return this.previousFilter; }

    public SearchOptions getOptionsSource() {
        // Falls back to TmgsInfoProvider when no source has been set with setOptionsSource.
        if(this.optionsSource == null) this.optionsSource = new TmgsInfoProvider();
        return this.optionsSource;
    }

    /**
     * Creates a close-event key from the current time, passes it to the dialog in args and
     * subscribes this controller to it. Must run before setArguments, since it writes into args.
     */
    protected void registerCloseEvent(Fragment dialog, Bundle args)
    {
        String evKey = "EV_FILTER_POPUP_CLOSED-"+System.currentTimeMillis();
        args.putString("FILTER_POPUP_CLOSE_EVENT", evKey);
        EventBus.register(evKey, this);

        this.popupCloseEventKey = evKey;
    }

    @Override
    public boolean onEvent(String key, Object data)
    {
        // Null data leaves the filter as it is and only refreshes the button states, which also
        // clears the activation set in onClick.
        if(key.equals(this.popupCloseEventKey))
        {
            if(data != null)
            {
                TMGSFilter newFilter = (TMGSFilter)data;

                // getFilter is used instead of the field so previousFilter is non-null even when
                // no filter existed yet.
                this.previousFilter = getFilter();
                this.filter = newFilter;
                updateButtonStates();

                this.host.onFilterChanged(this.filter);
            }

            updateButtonStates();
        }
        return false;
    }

    public void setFilter(TMGSFilter newFilter, boolean notify)
    {
        // Same instance means unchanged. A null current filter with a non-null new one counts as
        // changed, and otherwise equals decides.
        boolean isChanged = (this.filter != newFilter) && (this.filter == null || !this.filter.equals(newFilter));
        this.previousFilter = this.filter;
        this.filter = newFilter;
        updateButtonStates();

        if(notify && isChanged)
        {
            this.host.onFilterChanged(this.filter);
        }
    }

    public void setOptionsSource(SearchOptions info)
    {
        this.optionsSource = info;
    }


    protected void showOptionsPopup(FilterButton activeBtn)
    {
        // Other popups are closed first so only one filter dialog is open at a time.
        this.host.closePopups();

        FilterDialogFragment dialog;
        FragmentManager fm;
        Bundle args;

        switch(activeBtn)
        {
            case DATE:
            {
                // A dialog is reused only if the fragment under the shared tag is of the right
                // type; otherwise a new one comes from the configured filter source.
                fm = this.host.getHostFragment().getChildFragmentManager();
                // All three popups share this tag, so a dates popup already under it is reused
                // instead of a new one being created; another popup under it is not.
                Fragment shown = fm.findFragmentByTag("TMGSFilterOptionsFragment");
                dialog = shown instanceof DatesFilterFragment ? (DatesFilterFragment) shown : null;
                if (dialog == null)
                    dialog = TmgsManager.getInstance().getConfig().getFilterSource().createDatesFragment();

                args = new Bundle();
                registerCloseEvent(dialog, args);

                args.putParcelable("FILTER_OBJ", getFilter());
                args.putString("PREDEF_OPTIONS_STR", TmgsManager.getInstance().getConfig().getFilterPresets());
                args.putLong("MIN_SEARCH_DATE_LONG", getOptionsSource().getMinDate().getTime());
                args.putLong("MAX_SEARCH_DATE_LONG", getOptionsSource().getMaxDate().getTime());
                String limit = getOptionsSource().getSelectedRange();
                if(limit != null)
                    args.putString("SELECTED_DATES_RANGE_LIMIT", limit);

                dialog.setArguments(args);

                // Requested x and y are taken as the top-left corner of the dialog.
                dialog.setRequestedGravity(Gravity.LEFT | Gravity.TOP);

                Rect parentAnchorRect = new Rect();
                Rect windowRect = new Rect();
                this.filterContainer.getGlobalVisibleRect(parentAnchorRect);
                this.container.getWindowVisibleDisplayFrame(windowRect);

                // The smartphone layout spans the whole visible window width at the container's
                // left edge. Tablets get a fixed-width popup, raised by popupYOffset and centred
                // on the button.
                if(this.host.getHostFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout))
                {
                    dialog.setRequestedX(parentAnchorRect.left - windowRect.left, this.filterContainer);
                    dialog.setRequestedY(parentAnchorRect.bottom, this.filterContainer);
                    dialog.setRequestedWidth(windowRect.width());
                }
                else
                {
                    dialog.setRequestedY(parentAnchorRect.bottom - popupYOffset, this.filterContainer);

                    Rect buttonRect = new Rect();
                    this.datesButton.getGlobalVisibleRect(buttonRect);

                    // Centres the popup on the button: with the button at x 300 in a window
                    // starting at 0, popupWidth 400 and button width 100, x is 300 - 200 + 50 =
                    // 150, so the popup spans 150 to 550 around the button centre at 350.
                    dialog.setRequestedX(buttonRect.left - windowRect.left - (popupWidth >> 1) + (this.datesButton.getMeasuredWidth() >> 1), this.filterContainer);
                    dialog.setRequestedWidth(popupWidth);
                }

                // A reused dialog that is already added only gets its new arguments and position
                // instead of being shown a second time.
                if (!dialog.isAdded())
                    dialog.show(fm, "TMGSFilterOptionsFragment");
            } break;

            case PDFPLACES:
            {
                // The issues button is optional in the layout, so without it no popup is shown.
                if (this.pdfPlacesButton == null)
                    return;

                fm = this.host.getHostFragment().getChildFragmentManager();
                Fragment shown = fm.findFragmentByTag("TMGSFilterOptionsFragment");
                dialog = shown instanceof PdfPlacesFilterFragment ? (PdfPlacesFilterFragment) shown : null;
                if (dialog == null)
                    dialog = TmgsManager.getInstance().getConfig().getFilterSource().createPdfPlacesFragment();

                args = new Bundle();
                registerCloseEvent(dialog, args);

                args.putParcelable("FILTER_OBJ", getFilter());
                // The issue popup receives the PDF groups only as a list of their ids.
                args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", Profile.toIds(getOptionsSource().getPdfGroups()));
                dialog.setArguments(args);

                dialog.setRequestedGravity(Gravity.LEFT | Gravity.TOP);

                Rect parentAnchorRect = new Rect();
                Rect windowRect = new Rect();
                this.filterContainer.getGlobalVisibleRect(parentAnchorRect);
                this.container.getWindowVisibleDisplayFrame(windowRect);

                if(this.host.getHostFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout))
                {
                    dialog.setRequestedY(parentAnchorRect.bottom, this.filterContainer);
                    dialog.setRequestedX(parentAnchorRect.left - windowRect.left, this.filterContainer);
                    dialog.setRequestedWidth(windowRect.width());
                }
                else
                {
                    dialog.setRequestedY(parentAnchorRect.bottom - popupYOffset, this.filterContainer);

                    Rect buttonRect = new Rect();
                    this.pdfPlacesButton.getGlobalVisibleRect(buttonRect);

                    dialog.setRequestedX(buttonRect.left - windowRect.left - (popupWidth >> 1) + (this.pdfPlacesButton.getMeasuredWidth() >> 1), this.filterContainer);
                    dialog.setRequestedWidth(popupWidth);
                }

                if (!dialog.isAdded())
                    dialog.show(fm, "TMGSFilterOptionsFragment");
            } break;

            case OPTIONS:
            {
                fm = this.host.getHostFragment().getChildFragmentManager();
                Fragment shown = fm.findFragmentByTag("TMGSFilterOptionsFragment");
                dialog = shown instanceof OptionsFilterFragment ? (OptionsFilterFragment) shown : null;
                if (dialog == null)
                    dialog = TmgsManager.getInstance().getConfig().getFilterSource().createOptionsFragment();

                args = new Bundle();
                registerCloseEvent(dialog, args);

                args.putParcelable("FILTER_OBJ", getFilter());
                // The options popup gets the two flags from the current filter as separate
                // arguments next to the filter itself.
                args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getFilter().isChecked());
                args.putBoolean("SHOW_MODE_ISSUES_OPTTION", getFilter().isSubscribed());
                dialog.setArguments(args);

                dialog.setRequestedGravity(Gravity.LEFT | Gravity.TOP);

                Rect parentAnchorRect = new Rect();
                Rect windowRect = new Rect();
                this.filterContainer.getGlobalVisibleRect(parentAnchorRect);
                this.container.getWindowVisibleDisplayFrame(windowRect);

                if(this.host.getHostFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout))
                {
                    dialog.setRequestedY(parentAnchorRect.bottom, this.filterContainer);
                    dialog.setRequestedX(parentAnchorRect.left - windowRect.left, this.filterContainer);
                    dialog.setRequestedWidth(windowRect.width());
                }
                else
                {
                    dialog.setRequestedY(parentAnchorRect.bottom - popupYOffset, this.filterContainer);

                    Rect buttonRect = new Rect();
                    this.optionsButton.getGlobalVisibleRect(buttonRect);

                    dialog.setRequestedX(buttonRect.left - windowRect.left - (popupWidth >> 1) + (this.optionsButton.getMeasuredWidth() >> 1), this.filterContainer);
                    dialog.setRequestedWidth(popupWidth);
                }

                if (!dialog.isAdded())
                    dialog.show(fm, "TMGSFilterOptionsFragment");
            } break;

            default:
                return;
        }
    }

    /**
     * Each button is lit while its part of the filter deviates from the default; with no filter
     * all three are off. The issues button is checked for null because it may be missing.
     */
    public void updateButtonStates()
    {
        this.datesButton.setActivated(this.filter != null && this.filter.isChanged());

        if(this.pdfPlacesButton != null)
            this.pdfPlacesButton.setActivated(this.filter != null && this.filter.hasSelectedIds());

        this.optionsButton.setActivated(this.filter != null && this.filter.isFiltered());
    }

    @Override
    public void onClick(View btn)
    {
        FilterButton activeBtn;
        // The clicked button is lit at once; it is reset through updateButtonStates when the popup
        // reports its close event.
        if(btn == this.datesButton) {
            this.datesButton.setActivated(true); activeBtn = FilterButton.DATE; }
        else if(btn == this.pdfPlacesButton) {
            this.pdfPlacesButton.setActivated(true); activeBtn = FilterButton.PDFPLACES; }
        else if(btn == this.optionsButton) {
            this.optionsButton.setActivated(true); activeBtn = FilterButton.OPTIONS; }
        else return;

        showOptionsPopup(activeBtn);
    }
}
