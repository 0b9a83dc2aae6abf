/*
 * Turns a comma list of range codes into options that each carry a type, an amount and a from and
 * to day, and labels each from string resources. parseOptions handles "0" itself, as the whole
 * span from minDate to maxDate, and leaves all other codes to TimeOffset.parse. Those ranges go
 * back from today by server time and are clamped to the first day of minDate. getLabel picks a
 * singular or plural string by amount, with days 0 and 1 read as today and yesterday.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.oblelia.epaper.R;

/**
 * A ready-made date range of the dates filter: "0" is the whole period the search covers, "0d"
 * today, "1d" since yesterday, "2w" the last two weeks (see {@link TimeOffset}). Ranges end today
 * and start no earlier than the first searchable day.
 */
public class PredefinedDateOption {

    public enum DateOptionType {
        ALL_VALID_DATES,
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    public final DateOptionType type;
    /**
     * How many units back the range starts; 0 for ALL_VALID_DATES and for today.
     */
    protected final int amount;
    protected final Date fromDate, toDate;

    protected PredefinedDateOption(DateOptionType type, int amount, Date fromDate, Date toDate) {
        this.type = type;
        this.amount = amount;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * The options of a comma-separated list such as "0,0d,1d,2d,1w,2w,4w", in list order;
     * entries of another form are left out.
     */
    public static List<PredefinedDateOption> parseOptions(String src, Date minDate, Date maxDate) {
        List<PredefinedDateOption> options = new ArrayList<PredefinedDateOption>();
        if (src == null) {
            return options;
        }
        Date first = DateUtils.startOfDay(minDate);
        // Ranges end on the day of the server's time, not of the device clock.
        Date today = DateUtils.startOfDay(App.get().getServerTime());
        for (String part : src.split(",")) {
            String p = part.trim();
            // The bare "0" is caught here because TimeOffset.parse returns null for it, which
            // would drop it.
            if (p.equals("0")) {
                options.add(new PredefinedDateOption(DateOptionType.ALL_VALID_DATES, 0, first,
                        DateUtils.startOfDay(maxDate)));
                continue;
            }
            // Entries that do not parse, such as "x" or "", are skipped, so "0,,1w" gives two
            // options.
            TimeOffset offset = TimeOffset.parse(p);
            if (offset == null) {
                continue;
            }
            // getFromLimit works from the to day alone: for "2w" with today on the 15th of a
            // month, from is the 1st, 14 days earlier.
            Date from = offset.getFromLimit(null, today);
            // A range reaching before the first searchable day starts on that day instead, so "4w"
            // over a search that covers only ten days spans those ten days.
            if (first != null && from.before(first)) {
                from = first;
            }
            // The type follows the offset's unit letter; a bare number such as "3" parses as days.
            options.add(new PredefinedDateOption(typeOf(offset.getUnit()), offset.getAmount(), from, today));
        }
        return options;
    }

    private static DateOptionType typeOf(char unit) {
        switch (unit) {
            case 'w':
                return DateOptionType.WEEKS;
            case 'm':
                return DateOptionType.MONTHS;
            case 'y':
                return DateOptionType.YEARS;
            default:
                return DateOptionType.DAYS;
        }
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public String getLabel(Context context) {
        switch (type) {
            case ALL_VALID_DATES:
                return context.getString(R.string.p4p_tmgs_date_opt_all);
            case WEEKS:
                return amount == 1 ? context.getString(R.string.p4p_tmgs_date_opt_1week)
                        : context.getString(R.string.p4p_tmgs_date_opt_xweeks, amount);
            case MONTHS:
                return amount == 1 ? context.getString(R.string.p4p_tmgs_date_opt_1month)
                        : context.getString(R.string.p4p_tmgs_date_opt_xmonths, amount);
            case YEARS:
                return amount == 1 ? context.getString(R.string.p4p_tmgs_date_opt_1year)
                        : context.getString(R.string.p4p_tmgs_date_opt_xyears, amount);
            case DAYS:
            default:
                // 0d reads as today and 1d as yesterday; other day counts use the plural string
                // with the amount.
                if (amount == 0) {
                    return context.getString(R.string.p4p_tmgs_date_opt_today);
                }
                return amount == 1 ? context.getString(R.string.p4p_tmgs_date_opt_yesterday)
                        : context.getString(R.string.p4p_tmgs_date_opt_xdays, amount);
        }
    }
}
