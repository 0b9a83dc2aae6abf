/*
 * Builds the options popup from its layout and wires two OptionSelectors, one over three access
 * buttons and one over three format buttons, each starting at the index of the current filter
 * value. The button order in each view array must match ACCESS and FORMATS, because a selection
 * index picks the value passed to filterBuilder directly. The arguments HIDE_BOUGHT_ISSUES_OPTTION
 * and SHOW_MODE_ISSUES_OPTTION only change visibility; both selectors are built either way.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.uilib.OptionSelector;

import de.oblelia.epaper.R;

/**
 * Popup for the options of the filter: which issues (all, bought, downloaded) and which kind of
 * issues (all, PDF, HTML). The bought choice is hidden with HIDE_BOUGHT_ISSUES_OPTTION; the kinds
 * are offered only with SHOW_MODE_ISSUES_OPTTION.
 */
public class OptionsFilterFragment extends FilterDialogFragment implements OptionSelector.Listener {

    /**
     * Index i here is button i in accessButtons; reordering one without the other sets the wrong
     * access.
     */
    private static final TMGSFilter.AccessType[] ACCESS = {TMGSFilter.AccessType.ALL_ISSUES,
            TMGSFilter.AccessType.ACCESSIBLE_ISSUES, TMGSFilter.AccessType.DOWNLOADED_ISSUES};
    private static final TMGSFilter.FormatType[] FORMATS = {TMGSFilter.FormatType.ALL_ISSUES,
            TMGSFilter.FormatType.PDF_ISSUES, TMGSFilter.FormatType.HTML_ISSUES};

    protected OptionSelector accessSelector, formatSelector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View popupView = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

        View[] accessButtons = {popupView.findViewById(R.id.p4p_tmgs_options_all_issues),
                popupView.findViewById(R.id.p4p_tmgs_options_bought_issues),
                popupView.findViewById(R.id.p4p_tmgs_options_downloaded_issues)};
        if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION")) {
            // The bought button only disappears; it stays at index 1 so the other indexes still
            // line up with ACCESS.
            accessButtons[1].setVisibility(View.GONE);
        }
        accessSelector = new OptionSelector(indexOf(ACCESS, filter.getAccess()), accessButtons);
        accessSelector.setListener(this);

        View[] formatButtons = {popupView.findViewById(R.id.p4p_tmgs_options_all_types),
                popupView.findViewById(R.id.p4p_tmgs_options_pdf_type),
                popupView.findViewById(R.id.p4p_tmgs_options_html_type)};
        popupView.findViewById(R.id.p4p_tmgs_options_types_container).setVisibility(
                getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION") ? View.VISIBLE : View.GONE);
        formatSelector = new OptionSelector(indexOf(FORMATS, filter.getFormat()), formatButtons);
        formatSelector.setListener(this);
        return popupView;
    }

    /**
     * Compares by identity, which holds for enum constants; a value not in the array, null
     * included, falls back to index 0, the ALL_ISSUES choice.
     */
    private static int indexOf(Object[] values, Object value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 0;
    }

    @Override
    public boolean onOptionSelected(OptionSelector selector, int optionIndex, int prevOptIdx) {
        // A negative index carries no choice, so the filter is left unchanged.
        if (optionIndex < 0) {
            return true;
        }
        if (selector == accessSelector) {
            filterBuilder.setAccess(ACCESS[optionIndex]);
        } else if (selector == formatSelector) {
            filterBuilder.setFormat(FORMATS[optionIndex]);
        }
        return true;
    }
}
