package net.talrozo.mypets.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic and display formats. All texts use the default Locale and time zone. The Short
 * forms use abbreviated month and weekday names for small screens, and the Long forms spell them
 * out.
 */
public class DateUtil {

    private final static long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final static String SHORT_DATE_WITH_DAY = "EEE, d MMM yyyy";
    private final static String LONG_DATE_WITH_DAY = "EEEE, d MMMM yyyy";
    private final static String SHORT_DATE_TIME_WITH_DAY = "EEE, d MMM yyyy HH:mm";
    private final static String LONG_DATE_TIME_WITH_DAY = "EEEE, d MMMM yyyy HH:mm";
    private final static String SHORT_DATE_WITHOUT_YEAR = "d MMM";
    private final static String LONG_DATE = "d MMMM yyyy";
    // L is the stand-alone month name, which some languages spell differently when no day
    // number goes with it.
    private final static String LONG_DATE_WITHOUT_DAY_OF_MONTH = "LLLL yyyy";
    private final static String DIGIT_DATE = "dd/MM/yyyy";
    private final static String DIGIT_2_DATE = "dd/MM/yy";
    private final static String DIGIT_DATE_TIME = "dd/MM/yyyy HH:mm";
    private final static String TIME_24 = "HH:mm";

    /**
     * Number of calendar days between the local dates of the two instants, whatever their order
     * and time of day. It is never negative, so callers pass the earlier and later instants either
     * way round. 23:59 today and 00:01 tomorrow are 1 day apart, and a day shortened or lengthened
     * by a daylight saving change still counts as 1.
     */
    public static long daysDiff(long fromDateInMils, long toDateInMils) {
        return Math.abs(getLocalDayNumber(toDateInMils) - getLocalDayNumber(fromDateInMils));
    }

    /**
     * Counts days from 1 January 1970 on the local wall clock, rounding down for earlier dates.
     */
    private static long getLocalDayNumber(long dateInMils) {
        long localMils = dateInMils + TimeZone.getDefault().getOffset(dateInMils);
        long day = localMils / MILLIS_PER_DAY;
        if (localMils % MILLIS_PER_DAY < 0) {
            day--;
        }
        return day;
    }

    /**
     * Age from the birth date until today, as in getDateRangeInShortFormat.
     */
    public static String getAgeInShortFormat(long dateOfBirthInMils, boolean isSmallSize) {
        return getDateRangeInShortFormat(dateOfBirthInMils, Calendar.getInstance().getTimeInMillis(), isSmallSize);
    }

    /**
     * Whole years, months and days between the local dates of the two instants, in either order,
     * giving only the two largest units: "2 years 3 months", "3 months 5 days", "5 days". With
     * isSmallSize the units are abbreviated, as in "2 yrs 3 mos". A zero second unit is left out.
     */
    public static String getDateRangeInShortFormat(long fromDateInMils, long toDateInMils, boolean isSmallSize) {
        Calendar from = getStartOfDay(Math.min(fromDateInMils, toDateInMils));
        Calendar to = getStartOfDay(Math.max(fromDateInMils, toDateInMils));

        // Calendar.add clamps to the end of a shorter month, so 31 January plus one month is the
        // last day of February, and that counts as one whole month.
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar monthEnd = addMonths(from, months);
        if (monthEnd.after(to)) {
            months--;
            monthEnd = addMonths(from, months);
        }
        long days = daysDiff(monthEnd.getTimeInMillis(), to.getTimeInMillis());
        int years = months / 12;
        months = months % 12;

        String text;
        if (years > 0) {
            text = getUnit(years, isSmallSize ? "yr" : "year", isSmallSize ? "yrs" : "years");
            if (months > 0) {
                text += " " + getUnit(months, isSmallSize ? "mo" : "month", isSmallSize ? "mos" : "months");
            }
        } else if (months > 0) {
            text = getUnit(months, isSmallSize ? "mo" : "month", isSmallSize ? "mos" : "months");
            if (days > 0) {
                text += " " + getUnit(days, "day", "days");
            }
        } else {
            text = getUnit(days, "day", "days");
        }
        return text;
    }

    private static String getUnit(long count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    private static Calendar getStartOfDay(long dateInMils) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateInMils);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Calendar addMonths(Calendar from, int months) {
        Calendar cal = (Calendar) from.clone();
        cal.add(Calendar.MONTH, months);
        return cal;
    }

    /**
     * For example "Mon, 5 Feb 2024".
     */
    public static String getShortDateWithDay(long dateInMils) {
        return format(SHORT_DATE_WITH_DAY, dateInMils);
    }

    /**
     * For example "Monday, 5 February 2024".
     */
    public static String getLongDateWithDay(long dateInMils) {
        return format(LONG_DATE_WITH_DAY, dateInMils);
    }

    /**
     * For example "Mon, 5 Feb 2024 14:30".
     */
    public static String getShortDateTimeWithDay(long dateInMils) {
        return format(SHORT_DATE_TIME_WITH_DAY, dateInMils);
    }

    /**
     * For example "Monday, 5 February 2024 14:30".
     */
    public static String getLongDateTimeWithDay(long dateInMils) {
        return format(LONG_DATE_TIME_WITH_DAY, dateInMils);
    }

    /**
     * For example "5 Feb".
     */
    public static String getShortDateWithoutYear(long dateInMils) {
        return format(SHORT_DATE_WITHOUT_YEAR, dateInMils);
    }

    /**
     * For example "5 February 2024".
     */
    public static String getLongDate(long dateInMils) {
        return format(LONG_DATE, dateInMils);
    }

    /**
     * For example "February 2024".
     */
    public static String getLongDateWithoutDayOfMonth(long dateInMils) {
        return format(LONG_DATE_WITHOUT_DAY_OF_MONTH, dateInMils);
    }

    /**
     * For example "05/02/2024", day first.
     */
    public static String getDigitDate(long dateInMils) {
        return format(DIGIT_DATE, dateInMils);
    }

    /**
     * Like getDigitDate with a two-digit year, for example "05/02/24".
     */
    public static String getDigit2Date(long dateInMils) {
        return format(DIGIT_2_DATE, dateInMils);
    }

    /**
     * For example "05/02/2024 14:30".
     */
    public static String getDigitDateTime(long dateInMils) {
        return format(DIGIT_DATE_TIME, dateInMils);
    }

    /**
     * Hours and minutes on the 24-hour clock, for example "09:05" or "14:30".
     */
    public static String getTime24(long dateInMils) {
        return format(TIME_24, dateInMils);
    }

    private static String format(String pattern, long dateInMils) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and the default
        // Locale can change while the app runs.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(dateInMils));
    }

    /**
     * English ordinal suffix for the number: "st" for 1, 21 and 101, "nd" for 2 and 22, "rd" for
     * 3 and 23, and "th" for the rest, including 11, 12 and 13.
     */
    public static String getSuffix(int number) {
        int n = Math.abs(number) % 100;
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

}
