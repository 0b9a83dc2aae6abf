package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Profile;

import java.util.Date;
import java.util.List;

/**
 * Reads everything from the manager's current config. The minimum date is the search's own
 * (getSearchMinDate), not the earliest release date.
 */
public class TmgsInfoProvider implements SearchOptions {

    @Override
    public Date getMaxDate() {
        return TmgsManager.getInstance().getConfig().getMaxDateOrDefault();
    }

    @Override
    public String getSelectedRange() {
        return TmgsManager.getInstance().getConfig().getRangeLimit();
    }

    @Override
    public Date getMinDate() {
        return TmgsManager.getInstance().getConfig().getSearchMinDate();
    }

    @Override
    public List<Profile> getPdfGroups() {
        return TmgsManager.getInstance().getConfig().getSections();
    }
}
