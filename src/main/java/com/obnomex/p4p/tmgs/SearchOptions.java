/*
 * Supplies the date bounds, optional range limit and PDF groups the filter popups read.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Profile;

import java.util.Date;
import java.util.List;

public interface SearchOptions
{
    Date getMinDate();
    Date getMaxDate();
    String getSelectedRange();
    List<Profile> getPdfGroups();
}
