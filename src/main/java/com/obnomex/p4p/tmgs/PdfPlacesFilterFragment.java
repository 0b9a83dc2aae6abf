/*
 * onCreate turns the group ids from the arguments into profiles, and onCreateView inflates one
 * text row per profile, so rows and groups share indexes. Every tap, on a row or on select all or
 * none, changes filterBuilder, and then updateRows marks each row activated when its group is
 * selected. Selection lives in filterBuilder, not in the views, so a rebuilt view shows it again.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.model.Profile;

import java.util.ArrayList;
import java.util.List;

import de.oblelia.epaper.R;

/**
 * Popup for the issues part of the filter: one row per issue group (argument
 * PDF_GROUP_IDS_ARRAY_LIST) that a tap selects or deselects, and buttons to select all or none.
 * With none selected the search covers all groups.
 */
public class PdfPlacesFilterFragment extends FilterDialogFragment implements View.OnClickListener {

    protected List<Profile> groups = new ArrayList<Profile>();
    protected List<View> rows = new ArrayList<View>();
    protected View selectAllButton, unselectAllButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Integer> ids = getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST");
        groups = Profile.fromIds(ids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View popupView = inflater.inflate(R.layout.p4p_tmgs_filter_issues_popup, container, false);
        ViewGroup list = popupView.findViewById(R.id.p4p_tmgs_issues_container);
        list.removeAllViews();
        // Clearing first keeps rows aligned with groups when the view is created again, since
        // these lists belong to the fragment and outlive its view.
        rows.clear();
        for (Profile group : groups) {
            TextView row = (TextView) inflater.inflate(R.layout.p4p_tmgs_option_btn, list, false);
            row.setText(group.getName());
            row.setOnClickListener(this);
            list.addView(row);
            rows.add(row);
        }
        selectAllButton = popupView.findViewById(R.id.p4p_tmgs_issues_select_all);
        selectAllButton.setOnClickListener(this);
        unselectAllButton = popupView.findViewById(R.id.p4p_tmgs_issues_unselect_all);
        unselectAllButton.setOnClickListener(this);
        updateRows();
        return popupView;
    }

    @Override
    public void onClick(View v) {
        if (v == selectAllButton) {
            filterBuilder.selectIssues(groups);
        } else if (v == unselectAllButton) {
            filterBuilder.clearSelection();
        } else {
            // A row's position in rows is the index of its group; a view not in the list is
            // ignored.
            int i = rows.indexOf(v);
            if (i < 0) {
                return;
            }
            Profile group = groups.get(i);
            // Toggles: a selected group becomes deselected and an unselected one selected.
            filterBuilder.setIssueSelected(group, !filterBuilder.isSelected(group));
        }
        updateRows();
    }

    /** Each row shows whether its group is selected. */
    protected void updateRows() {
        for (int i = 0; i < rows.size(); i++) {
            // Uses the activated state as the selection mark; runs after each change and once at
            // creation, so the rows always match filterBuilder.
            rows.get(i).setActivated(filterBuilder.isSelected(groups.get(i)));
        }
    }
}
