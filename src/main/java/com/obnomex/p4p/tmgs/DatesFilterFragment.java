/*
 * Dialog for picking the from/to date range of a search filter, either by tapping a predefined
 * option or by opening a date control under the from or to button (a DatePicker from Lollipop on,
 * a CalendarView below). onCreate reads the date bounds, option definitions and optional range
 * limit from the arguments, and onCreateView builds one button per parsed option and preselects
 * the one matching the current filter. Each date callback writes into filterBuilder, keeps from
 * not after to, may move the other end by the range limit, refreshes both labels and re-derives
 * the highlighted option. Tapping an option writes both ends and dismisses the dialog.
 */
package com.obnomex.p4p.tmgs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obnomex.uilib.OptionSelector;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.oblelia.epaper.R;

public class DatesFilterFragment extends FilterDialogFragment implements View.OnClickListener, CalendarView.OnDateChangeListener, OptionSelector.Listener, DatePicker.OnDateChangedListener
{
    /**
     * Button group in which index i stands for options.get(i); index -1 means no option is
     * highlighted.
     */
    protected OptionSelector optionSelector;

    protected View fromDateButton;
    protected View toDateButton;
    protected TextView fromDateText;
    protected TextView toDateText;

    /**
     * Only one pair of these controls is used, chosen by SDK level, and each control is created on
     * the first click of its button, so all four stay null until then.
     */
    protected CalendarView fromCalendarView;
    protected CalendarView toCalendarView;
    protected DatePicker fromDatePicker;
    protected DatePicker toDatePicker;

    protected ViewGroup fromCalendarContainer;
    protected ViewGroup toCalendarContainer;
    protected ViewGroup optionsContainer;

    /**
     * Set in onCreate. The asterisks are not pattern letters, so SimpleDateFormat copies them
     * literally for setDateText to turn into bold tags.
     */
    protected SimpleDateFormat dateFormat;

    protected List<PredefinedDateOption> options;
    /**
     * Outer bounds taken from the arguments; the pickers are limited to the start of minDate's day
     * through the end of maxDate's day.
     */
    protected Date minDate;
    protected Date maxDate;
    /**
     * Optional range limit. When it is null, moving one end does not move the other unless the two
     * ends would cross.
     */
    protected TimeOffset selectedRange;

    /**
     * Returns the index of the option matching the builder's current range, or -1 when none
     * matches. Callers pass isChanged=false at startup for an unchanged filter and true after any
     * edit.
     */
    protected int findSelectedOptionIndex(boolean isChanged)
    {
        Date fromDate = this.filterBuilder.getFromDate();
        Date toDate = this.filterBuilder.getToDate();

        if((fromDate.equals(this.minDate) && toDate.equals(this.maxDate)) || !isChanged)
        {
            // full range or unchanged filter: pick the all-dates option
            for(int i=0; i<this.options.size(); i++)
            {
                PredefinedDateOption opt = this.options.get(i);
                if(opt.type != PredefinedDateOption.DateOptionType.ALL_VALID_DATES)
                    continue;
                return i;
            }
            // Only reached when no option has type ALL_VALID_DATES.
            return -1;
        }

        // Matching is by exact Date equality down to the millisecond, so an option whose ends
        // differ from the builder's ends only in time of day does not match.
        for(int i=0; i<this.options.size(); i++)
        {
            PredefinedDateOption opt = this.options.get(i);
            Date optFromDate = opt.getFromDate();
            Date optToDate = opt.getToDate();

            if(optFromDate.equals(fromDate) && optToDate.equals(toDate))
                return i;
        }

        return -1;
    }

    @Override
    public boolean onOptionSelected(OptionSelector selector, int optionIndex, int prevOptIdx)
    {
        // A negative index comes from clearing the selection, so it is accepted without changing
        // any dates.
        if(optionIndex < 0)
            return true;

        // Both date containers are collapsed before the option's dates are copied into the
        // controls.
        this.fromCalendarContainer.setVisibility(View.GONE);
        this.toCalendarContainer.setVisibility(View.GONE);

        PredefinedDateOption opt = this.options.get(optionIndex);
        Date fromDate = opt.getFromDate();
        Date toDate = opt.getToDate();

        setDateText(this.fromDateText, fromDate);
        setDateText(this.toDateText, toDate);

        // Only the controls matching this SDK branch can exist, and any not yet opened are null,
        // so each one is null-checked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(this.fromDatePicker != null)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(fromDate);
                this.fromDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            if(this.toDatePicker != null)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(toDate);
                this.toDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        }
        else
        {
            if (this.fromCalendarView != null)
                this.fromCalendarView.setDate(fromDate.getTime());
            if (this.toCalendarView != null)
                this.toCalendarView.setDate(toDate.getTime());
        }

        // The option's dates are committed to the builder before dismiss, so they are in place
        // when the dialog closes.
        this.filterBuilder.setFromDate(fromDate);
        this.filterBuilder.setToDate(toDate);

        dismiss();
        return true;
    }

    /**
     * Formats the date and turns the asterisk markers into HTML bold tags. For day 5 the text
     * holds "*5. " + month + "**"; "**" must be replaced first, because replacing "*" first would
     * turn "**" into two opening tags.
     */
    private void setDateText(TextView textView, Date date)
    {
        String txt = this.dateFormat.format(date);

        // the date format marks the bold part with * and **
        txt = txt.replace("**", "</b>");
        txt = txt.replace("*", "<b>");
        textView.setText(Html.fromHtml(txt), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View btn)
    {
        // Each button toggles its own container and always collapses the other one, so at most one
        // date control is open.
        if (btn == this.fromDateButton)
        {
            if (this.fromCalendarContainer.getVisibility() == View.VISIBLE)
                this.fromCalendarContainer.setVisibility(View.GONE);
            else
            {
                this.fromCalendarContainer.setVisibility(View.VISIBLE);
                this.toCalendarContainer.setVisibility(View.GONE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Built once from code with the dialog's style, with the embedded calendar turned
                // off and this fragment as its change listener; later clicks reuse it.
                if(this.fromDatePicker == null)
                {
                    this.fromDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                    this.fromDatePicker.setCalendarViewShown(false);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateUtils.startOfDay(this.filterBuilder.getFromDate()));
                    this.fromDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
                    this.fromCalendarContainer.addView(this.fromDatePicker);
                }

                // Rebinding on every click re-applies the bounds and the builder's current date,
                // even while the container is being collapsed.
                bindDatePicker(this.fromDatePicker, this.fromDateText, this.filterBuilder.getFromDate(), this.minDate, this.maxDate);
            }
            else
            {
                if (this.fromCalendarView == null)
                {
                    this.fromCalendarView = new CalendarView(getContext());
                    this.fromCalendarView.setOnDateChangeListener(this);
                    this.fromCalendarContainer.addView(this.fromCalendarView);
                }
                bindCalendarView(this.fromCalendarView, this.fromDateText, this.filterBuilder.getFromDate(), this.minDate, this.maxDate);
            }
        }
        else if (btn == this.toDateButton)
        {
            if (this.toCalendarContainer.getVisibility() == View.VISIBLE)
                this.toCalendarContainer.setVisibility(View.GONE);
            else
            {
                this.toCalendarContainer.setVisibility(View.VISIBLE);
                this.fromCalendarContainer.setVisibility(View.GONE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(this.toDatePicker == null)
                {
                    this.toDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                    this.toDatePicker.setCalendarViewShown(false);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateUtils.startOfDay(this.filterBuilder.getFromDate()));
                    this.toDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
                    this.toCalendarContainer.addView(this.toDatePicker);
                }

                bindDatePicker(this.toDatePicker, this.toDateText, this.filterBuilder.getToDate(), this.minDate, this.maxDate);
            }
            else
            {
                if (this.toCalendarView == null)
                {
                    this.toCalendarView = new CalendarView(getContext());
                    this.toCalendarView.setOnDateChangeListener(this);
                    this.toCalendarContainer.addView(this.toCalendarView);
                }
                bindCalendarView(this.toCalendarView, this.toDateText, this.filterBuilder.getToDate(), this.minDate, this.maxDate);
            }
        }
        else return;

        // Opening a date control clears the option highlight; callers that want a highlight must
        // select it again after this runs.
        this.optionSelector.select(-1, false);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Day and month end up between the markers, so setDateText shows them in bold.
        this.dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        this.minDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
        this.maxDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));

        // The argument keys match those filled in by FilterPopupController.showOptionsPopup for
        // the dates popup.
        String optsSrc = getArguments().getString("PREDEF_OPTIONS_STR");
        this.options = PredefinedDateOption.parseOptions(optsSrc, this.minDate, this.maxDate);

        // The controller adds this key only when the options source has a limit, so it can be
        // absent here.
        String limitStr = getArguments().getString("SELECTED_DATES_RANGE_LIMIT");
        this.selectedRange = TimeOffset.parse(limitStr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View popupView = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

        this.fromDateButton = popupView.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        this.fromDateButton.setOnClickListener(this);

        this.toDateButton = popupView.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        this.toDateButton.setOnClickListener(this);

        this.fromDateText = popupView.findViewById(R.id.tmgs_zeitraum_date_from_text);
        this.toDateText = popupView.findViewById(R.id.tmgs_zeitraum_date_to_text);

        this.fromCalendarContainer = popupView.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        this.toCalendarContainer = popupView.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        this.optionsContainer = popupView.findViewById(R.id.tmgs_zeitraum_opts_container);

        // Any views the layout already holds in the container are dropped, so the button order
        // equals the options order and the selector indices line up with options.
        this.optionsContainer.removeAllViews();
        View[] optBtns = new View[this.options.size()];
        for(int i=0; i<optBtns.length; i++)
        {
            optBtns[i] = inflater.inflate(R.layout.p4p_tmgs_option_btn, this.optionsContainer, false);
            this.optionsContainer.addView(optBtns[i]);

            TextView optBtn = (TextView)optBtns[i];
            optBtn.setText(this.options.get(i).getLabel(getContext()));
        }

        // Must run after options is parsed in onCreate; an unchanged filter preselects the
        // all-dates option.
        int optIdx = findSelectedOptionIndex(this.filter.isChanged());
        this.optionSelector = new OptionSelector(optIdx, optBtns);
        this.optionSelector.setListener(this);

        return popupView;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day)
    {
        // A later from-date pushes the to-date forward to the same value. Otherwise, with a range
        // limit set, shiftTo adjusts the to-date and the to picker is synced to it.
        if(view == this.fromDatePicker)
        {
            this.filterBuilder.setFromDateParts(year, month, day);
            Date fromDate = this.filterBuilder.getFromDate();
            if(fromDate.after(this.filterBuilder.getToDate()))
            {
                this.filterBuilder.setToDate(fromDate);
                if(this.toDatePicker != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(fromDate);

                    // The picker is updated only when it shows a different day, so a control that
                    // already matches is left untouched.
                    if (this.toDatePicker.getYear() != cal.get(Calendar.YEAR) || this.toDatePicker.getMonth() != cal.get(Calendar.MONTH) || this.toDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH))
                        this.toDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            }
            else if(this.selectedRange != null)
            {
                this.filterBuilder.shiftTo(this.selectedRange);
                if(this.toDatePicker != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(this.filterBuilder.getToDate());

                    if (this.toDatePicker.getYear() != cal.get(Calendar.YEAR) || this.toDatePicker.getMonth() != cal.get(Calendar.MONTH) || this.toDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH))
                        this.toDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            }
        }
        else if(view == this.toDatePicker)
        {
            // Mirror of the from branch: an earlier to-date pulls the from-date back, and
            // otherwise shiftFrom applies the range limit.
            this.filterBuilder.setToDateParts(year, month, day);
            Date toDate = this.filterBuilder.getToDate();
            if(toDate.before(this.filterBuilder.getFromDate()))
            {
                this.filterBuilder.setFromDate(toDate);
                if(this.fromDatePicker != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(toDate);

                    if (this.fromDatePicker.getYear() != cal.get(Calendar.YEAR) || this.fromDatePicker.getMonth() != cal.get(Calendar.MONTH) || this.fromDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH))
                        this.fromDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            }
            else if(this.selectedRange != null)
            {
                this.filterBuilder.shiftFrom(this.selectedRange);
                if(this.fromDatePicker != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(this.filterBuilder.getFromDate());

                    if (this.fromDatePicker.getYear() != cal.get(Calendar.YEAR) || this.fromDatePicker.getMonth() != cal.get(Calendar.MONTH) || this.fromDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH))
                        this.fromDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        setDateText(this.fromDateText, this.filterBuilder.getFromDate());
        setDateText(this.toDateText, this.filterBuilder.getToDate());

        // After a manual edit the highlight follows the edited range, becoming -1 when no option
        // has exactly these ends.
        int optIdx = findSelectedOptionIndex(true);
        this.optionSelector.select(optIdx, false);
    }

    @Override
    public void onResume()
    {
        // Rebinds from filter, not filterBuilder. Any control still null is skipped by the bind
        // helpers, but the labels are always set.
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            bindDatePicker(this.fromDatePicker, this.fromDateText, this.filter.getFromDate(), this.minDate, this.maxDate);
            bindDatePicker(this.toDatePicker, this.toDateText, this.filter.getToDate(), this.minDate, this.maxDate);
        }
        else
        {
            bindCalendarView(this.fromCalendarView, this.fromDateText, this.filter.getFromDate(), this.minDate, this.maxDate);
            bindCalendarView(this.toCalendarView, this.toDateText, this.filter.getToDate(), this.minDate, this.maxDate);
        }
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int day)
    {
        // Same ordering rule as onDateChanged: crossing ends are clamped to each other, and
        // otherwise the range limit moves the other end.
        if(view == fromCalendarView)
        {
            this.filterBuilder.setFromDateParts(year, month, day);

            Date fromDate = this.filterBuilder.getFromDate();
            if(fromDate.after(this.filterBuilder.getToDate()))
            {
                this.filterBuilder.setToDate(fromDate);
                if (this.toCalendarView != null)
                    this.toCalendarView.setDate(fromDate.getTime());
            }
            else if(this.selectedRange != null)
            {
                this.filterBuilder.shiftTo(this.selectedRange);

                if(this.toCalendarView != null)
                {
                    Date toDate = this.filterBuilder.getToDate();
                    this.toCalendarView.setDate(toDate.getTime());
                }
            }

            // The from container is open at this point, so the simulated click collapses it. That
            // click also clears the option highlight, which is why the select call below has to
            // come afterwards.
            this.fromDateButton.performClick();
        }
        else if(view == toCalendarView)
        {
            this.filterBuilder.setToDateParts(year, month, day);

            Date toDate = this.filterBuilder.getToDate();
            if(toDate.before(this.filterBuilder.getFromDate()))
            {
                this.filterBuilder.setFromDate(toDate);
                if (this.fromCalendarView != null)
                    this.fromCalendarView.setDate(toDate.getTime());
            }
            else if(this.selectedRange != null)
            {
                this.filterBuilder.shiftFrom(this.selectedRange);

                if(this.fromCalendarView != null)
                {
                    Date fromDate = this.filterBuilder.getFromDate();
                    this.fromCalendarView.setDate(fromDate.getTime());
                }
            }

            this.toDateButton.performClick();
        }

        setDateText(this.fromDateText, this.filterBuilder.getFromDate());
        setDateText(this.toDateText, this.filterBuilder.getToDate());

        // Re-derives and shows the option that matches the edited range, undoing the clear done by
        // performClick.
        int optIdx = findSelectedOptionIndex(true);
        this.optionSelector.select(optIdx, false);
    }

    /**
     * Null-safe helper that sets the picker to the start of the given day, then limits it to the
     * start of minDate's day through the end of maxDate's day, and refreshes the label.
     */
    protected void bindDatePicker(DatePicker picker, TextView label, Date date, Date minDate, Date maxDate)
    {
        if(picker != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateUtils.startOfDay(date));
            picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            picker.setMinDate(DateUtils.startOfDay(minDate).getTime());
            picker.setMaxDate(DateUtils.endOfDay(maxDate).getTime());
        }

        if(label != null)
            setDateText(label, date);
    }

    /**
     * CalendarView variant: weeks start on Monday, and the bounds are set before setDate because
     * CalendarView rejects a date outside its current min/max range.
     */
    protected void bindCalendarView(CalendarView view, TextView label, Date date, Date minDate, Date maxDate)
    {
        if(view != null)
        {
            // The first day of the week is changed only when it differs, avoiding an extra reset
            // of the view.
            if (view.getFirstDayOfWeek() != Calendar.MONDAY)
                view.setFirstDayOfWeek(Calendar.MONDAY);

            view.setMinDate(DateUtils.startOfDay(minDate).getTime());
            view.setMaxDate(DateUtils.endOfDay(maxDate).getTime());
            view.setDate(date.getTime());
        }

        if(label != null)
            setDateText(label, date);
    }
}
