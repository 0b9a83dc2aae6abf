/*
 * Describes which issues a listing shows: the access kind (all, accessible or downloaded), the
 * format, a date range, the selected section ids and the list of sections covered. Filters are
 * changed through FilterBuilder, which copies a filter into a draft. Its setters change only the
 * draft; hasChanges compares the draft with the original, and build hands out the draft. Defaults
 * come from the TmgsManager configuration when a manager exists, or else from the start of the
 * current server day. The filter is Parcelable; writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMGSFilter implements Parcelable {

	/**
	 * Both enums travel through a Parcel as ordinals, so reordering or removing constants changes
	 * the meaning of filters that were already written.
	 */
	public enum FormatType {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    public enum AccessType {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    protected AccessType access;
    protected FormatType format;

    /**
     * The range as of construction or the last commit; isChanged compares the current range
     * against these.
     */
    protected Date initialFromDate;
    protected Date initialToDate;

    protected Date fromDate;
    protected Date toDate;

    /**
     * The sections the filter covers; getSelectedIds falls back to them when no id is selected.
     */
    protected ArrayList<Integer> categoryIds;
    /**
     * The builder's setters keep only true entries and delete an id on deselect, yet readers still
     * check each value.
     */
    protected SparseBooleanArray selectedIds;
    protected boolean checked;
    protected boolean subscribed;
    /**
     * Set only through setEnabled and false by default; hasDateRange needs it. It is left out of
     * equals, so toggling it alone is no change for hasChanges.
     */
    protected boolean enabled;

    /**
     * Works on a copy, so the original filter stays as it was. build returns the draft itself, not
     * a copy, so builder calls after build still change the filter that was handed out.
     */
    public static class FilterBuilder {

        protected TMGSFilter original;
        protected TMGSFilter draft;
        /**
         * Shared by both date-part setters. It is reset to midnight once, and only year, month and
         * day are set on it later, so the time stays at midnight.
         */
        protected Calendar calendar;

        protected boolean downloadOnly;
        protected boolean accessibleOnly;

        /**
         * Two separate default filters, so hasChanges compares them by value and is false until a
         * setter runs.
         */
        public FilterBuilder() {
            original = new TMGSFilter();
            draft = new TMGSFilter();
            calendar = Calendar.getInstance();
            DateUtils.resetTime(calendar);
        }

        public FilterBuilder(TMGSFilter filter) {
            original = filter;
            draft = new TMGSFilter(filter);
            calendar = Calendar.getInstance();
            DateUtils.resetTime(calendar);
        }

        /**
         * Makes the draft's current dates the baseline for isChanged.
         */
        public FilterBuilder commit() {
            draft.initialFromDate = draft.fromDate;
            draft.initialToDate = draft.toDate;
            return this;
        }

        /**
         * Applies only while access is ALL_ISSUES, and downloadOnly wins. For example, with
         * setAccessibleOnly(true) and setDownloadOnly(true) the result is DOWNLOADED_ISSUES; an
         * access set explicitly to another value is kept.
         */
        public TMGSFilter build() {
            if (draft.access == AccessType.ALL_ISSUES) {
                if (downloadOnly) {
                    draft.access = AccessType.DOWNLOADED_ISSUES;
                } else if (accessibleOnly) {
                    draft.access = AccessType.ACCESSIBLE_ISSUES;
                }
            }
            return draft;
        }

        public boolean hasChanges() {
            // Compares only what equals compares: access, format, current dates and selection.
            return !draft.equals(original);
        }

        public Date getToDate() {
            return draft.toDate;
        }

        public Date getFromDate() {
            return draft.fromDate;
        }

        public boolean isSelected(Profile category) {
            // An id that is not in the map counts as not selected.
            return draft.selectedIds.get(category.getId(), false);
        }

        /**
         * Only moves the start later: a limit on or before the current from date leaves it
         * unchanged. A null offset changes nothing.
         */
        public FilterBuilder shiftFrom(TimeOffset offset) {
            if(offset == null)
                return this;

            final Date minDate = offset.getFromLimit(getFromDate(),getToDate());
            if (minDate.after(getFromDate()))
                setFromDate(minDate);

            return this;
        }

        public FilterBuilder shiftFromBy(final String period) {
            // A period that parses to null leaves the range as it is.
            return shiftFrom(TimeOffset.parse(period));
        }

        /**
         * Mirror of shiftFrom: the end only ever moves earlier, to the offset's limit.
         */
        public FilterBuilder shiftTo(final TimeOffset offset) {
            if(offset == null)
                return this;

            final Date maxDate = offset.getToLimit(getFromDate(),getToDate());
            if (maxDate.before(getToDate()))
                setToDate(maxDate);

            return this;
        }

        public FilterBuilder selectAll() {
            // Without a manager an empty list is passed, which just clears the selection.
            return selectIssues(TmgsManager.getInstance() == null ? new ArrayList<Profile>() : TmgsManager.getInstance().getConfig().getSectionsFor(null));
        }


        /**
         * The selection is cleared first, so it ends up holding exactly the visible sections of
         * the list. A non-empty list needs a TmgsManager.
         */
        public FilterBuilder selectIssues(List<Profile> filterCats) {
            draft.selectedIds.clear();
            for(Profile p : filterCats) {
                if (TmgsManager.getInstance().getConfig().isSectionVisible(p))
                    draft.selectedIds.put(p.getId(), true);
            }
            return this;
        }



        public FilterBuilder setCategories(List<Profile> categories) {
            this.draft.categoryIds = Profile.toIds(categories);
            return this;
        }

        /**
         * The month is zero-based as in Calendar, so 0 is January. The calendar is lenient by
         * default, so day 32 rolls over into the next month.
         */
        public FilterBuilder setToDateParts(int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            return setToDate(calendar.getTime());
        }

        public FilterBuilder setToDate(Date date) {
            // Stored as the start of the day, so the time of day never affects equals or
            // isChanged.
            draft.toDate = DateUtils.startOfDay(date);
            return this;
        }

        public FilterBuilder setAccessibleOnly(boolean accessibleOnly) {
            this.accessibleOnly = accessibleOnly;
            return this;
        }

        public FilterBuilder setDownloadOnly(boolean downloadOnly) {
            this.downloadOnly = downloadOnly;
            return this;
        }

        /**
         * Deselecting deletes the id instead of storing false, so the map holds only selected ids.
         */
        public FilterBuilder setIdSelected(int id, boolean selected) {
            if (selected)
                this.draft.selectedIds.put(id, selected);
            else
                this.draft.selectedIds.delete(id);
            return this;
        }

        public FilterBuilder setIssueSelected(Profile p, boolean selected) {
            if (selected)
                this.draft.selectedIds.put(p.getId(), selected);
            else
                this.draft.selectedIds.delete(p.getId());
            return this;
        }

        public FilterBuilder setFormat(FormatType format) {
            this.draft.format = format;
            return this;
        }

        /**
         * "pdf" and "html" choose a format, any other text means all formats, and null throws.
         * This is the reverse of getFormatParam.
         */
        public FilterBuilder setFormatFromString(String p) {
            if (p.equals("pdf"))
                draft.format = FormatType.PDF_ISSUES;
            else if (p.equals("html"))
                draft.format = FormatType.HTML_ISSUES;
            else
                draft.format = FormatType.ALL_ISSUES;
            return this;
        }

        public FilterBuilder setAccess(AccessType access) {
            this.draft.access = access;
            return this;
        }

        public FilterBuilder setFromDateParts(int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            return setFromDate(calendar.getTime());
        }

        public FilterBuilder setFromDate(Date date) {
            this.draft.fromDate = DateUtils.startOfDay(date);
            return this;
        }

        public FilterBuilder clearSelection() {
            draft.selectedIds.clear();
            return this;
        }

        /**
         * Selects only the section (pdf place) with the id regionId, the user's region. An id
         * that is not a number throws NumberFormatException.
         */
        public FilterBuilder setRegion(String regionId) {
            // Surrounding spaces are trimmed, so " 12 " selects 12; every other selection is
            // dropped.
            int id = Integer.parseInt(regionId.trim());
            draft.selectedIds.clear();
            draft.selectedIds.put(id, true);
            return this;
        }

        /** Drops the region: no section is selected. */
        public FilterBuilder clearRegion() {
            return clearSelection();
        }

        /** Puts the filter's date range in force (see {@link TMGSFilter#hasDateRange()}). */
        public FilterBuilder setEnabled(boolean enabled) {
            draft.enabled = enabled;
            return this;
        }
    }

    protected TMGSFilter() {
        access = AccessType.ALL_ISSUES;
        format = FormatType.ALL_ISSUES;
        // Without a manager both ends are the start of today's server day, so the range is a
        // single day. With a manager the ends are the configured minimum and maximum.
        fromDate = TmgsManager.getInstance() == null ? DateUtils.startOfDay(App.get().getServerTime()) : TmgsManager.getInstance().getConfig().getMinDateOrDefault();
        toDate = TmgsManager.getInstance() == null ? DateUtils.startOfDay(App.get().getServerTime()) : TmgsManager.getInstance().getConfig().getMaxDateOrDefault();
        initialFromDate = fromDate;
        initialToDate = toDate;
        selectedIds = new SparseBooleanArray();
        checked = false;
        subscribed = TmgsManager.getInstance() != null && TmgsManager.getInstance().getConfig().hasSubscription();
        // Every section of the configuration, or none without a manager.
        categoryIds = TmgsManager.getInstance() == null ? new ArrayList<Integer>() : Profile.toIds(TmgsManager.getInstance().getConfig().getSectionsFor(null));
    }

    /**
     * Dates, selection and section list are copied, so changes to a builder draft never reach the
     * filter it came from. All four dates must be non-null here.
     */
    protected TMGSFilter(final TMGSFilter anotherFilter) {
        access = anotherFilter.access;
        format = anotherFilter.format;
        fromDate = new Date(anotherFilter.fromDate.getTime());
        initialFromDate = new Date(anotherFilter.initialFromDate.getTime());
        toDate = new Date(anotherFilter.toDate.getTime());
        initialToDate = new Date(anotherFilter.initialToDate.getTime());
        selectedIds = anotherFilter.selectedIds.clone();
        checked = anotherFilter.checked;
        subscribed = anotherFilter.subscribed;
        enabled = anotherFilter.enabled;
        categoryIds =  new ArrayList<>(anotherFilter.categoryIds);
    }

    public List<Profile> getCategories() {
        return Profile.fromIds(categoryIds);
    }

    public Date getToDate() {
        return toDate;
    }

    public boolean isAccessibleOnly() {
        return access == AccessType.ACCESSIBLE_ISSUES;
    }

    public boolean isDownloadedOnly() {
        return access == AccessType.DOWNLOADED_ISSUES;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TMGSFilter.FormatType getFormat() {
        return format;
    }

    /**
     * Compares access, format, current dates and selected ids. Initial dates, checked, subscribed,
     * enabled and categoryIds are ignored.
     */
    @Override
    public boolean equals(final Object o) {
    	if (this == o) {
    		return true;
    	}
    	if (o == null || getClass() != o.getClass()) {
    		return false;
    	}
    	final TMGSFilter that = (TMGSFilter) o;
    	return this.access == that.access && this.format == that.format
    			&& this.fromDate.equals(that.fromDate) && this.toDate.equals(that.toDate)
    			&& this.selectedIds.equals(that.selectedIds);
    }

    /**
     * null for ALL_ISSUES, the reverse of setFormatFromString.
     */
    public String getFormatParam() {
    	switch (format) {
    	case PDF_ISSUES:
    		return "pdf";
    	case HTML_ISSUES:
    		return "html";
    	default:
    		return null;
    	}
    }

    public AccessType getAccess() {
        return access;
    }

    @Override
    public int hashCode() {
        // XOR over exactly the fields equals compares, so equal filters get equal hashes.
        return access.hashCode() ^ format.hashCode() ^ fromDate.hashCode()
                ^ toDate.hashCode() ^ selectedIds.hashCode();
    }

    /**
     * An empty selection means all covered sections, taken from categoryIds. Otherwise the
     * selected keys come in ascending order, as SparseBooleanArray keeps them: {5, 3} gives [3,
     * 5].
     */
    public List<Integer> getSelectedIds() {
        List<Integer> categoriesIds = new ArrayList<>();
        if (selectedIds.size() == 0) {
            for (Profile p : Profile.fromIds(categoryIds))
                categoriesIds.add(Integer.valueOf(p.getId()));
        } else {
            for (int i = 0; i < selectedIds.size(); i ++) {
                if (selectedIds.valueAt(i))
                    categoriesIds.add(selectedIds.keyAt(i));
            }
        }

        return categoriesIds;
    }

    /**
     * Comma-joined in ascending order, for example "3,5". Unlike getSelectedIds, an empty
     * selection gives "" with no fallback to all sections.
     */
    public String getSelectedIdsString(){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.valueAt(i))
                sb.append(selectedIds.keyAt(i)).append(',');
        }
        if (sb.length() > 0)
            return sb.substring(0, sb.length() - 1);
        return "";
    }

    public Date getFromDate() {
        return fromDate;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isChanged() {
        // The range differs from the one at construction or the last builder commit.
        return !this.fromDate.equals(initialFromDate) || !toDate.equals(initialToDate);
    }

    public boolean isFiltered() {
        // Only access and format count here; dates and selection do not.
        return access != AccessType.ALL_ISSUES || format != FormatType.ALL_ISSUES;
    }

    public boolean hasSelectedIds() {
    	return selectedIds.size() > 0;
    }

    public FilterBuilder toBuilder() {
        return new FilterBuilder(this);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * The filter's date range is in force (its builder enabled it) and has both ends: a host
     * listing by date (the archive) then fetches what lies before its own documents.
     */
    public boolean hasDateRange() {
        return enabled && fromDate != null && toDate != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: access, format, from, initial from, to, initial to, selection, checked,
        // subscribed, categoryIds, enabled. The Parcel constructor reads in this same order. All
        // four dates must be non-null.
        dest.writeInt(access.ordinal());
        dest.writeInt(format.ordinal());
        dest.writeLong(fromDate.getTime());
        dest.writeLong(initialFromDate.getTime());
        dest.writeLong(toDate.getTime());
        dest.writeLong(initialToDate.getTime());
        dest.writeSparseBooleanArray(selectedIds);
        dest.writeValue(checked);
        dest.writeValue(subscribed);
        dest.writeSerializable(categoryIds);
        dest.writeValue(enabled);
    }

    protected TMGSFilter(Parcel in) {
        int accessNdx = in.readInt();
        // The ordinal indexes values(), so a value beyond the current constants throws
        // ArrayIndexOutOfBoundsException.
        access = AccessType.values()[accessNdx];

        int formatNdx = in.readInt();
        format = FormatType.values()[formatNdx];

        fromDate = new Date(in.readLong());
        initialFromDate = new Date(in.readLong());

        toDate = new Date(in.readLong());
        initialToDate = new Date(in.readLong());

        selectedIds = in.readSparseBooleanArray();
        // Booleans were written as boxed values and are unboxed here.
        checked = (Boolean) in.readValue(getClass().getClassLoader());
        subscribed = (Boolean) in.readValue(getClass().getClassLoader());
        categoryIds = (ArrayList<Integer>) in.readSerializable();
        enabled = (Boolean) in.readValue(getClass().getClassLoader());
    }
    /**
     * The static creator Android looks up to rebuild a TMGSFilter from a Parcel.
     */
    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {

        @Override
        public TMGSFilter createFromParcel(Parcel source) {
            return new TMGSFilter(source);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }

    };
}
