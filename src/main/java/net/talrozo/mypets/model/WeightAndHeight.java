/*
 * Records one weight and height reading for a pet, with free-text units and a timestamp in epoch
 * millis. It formats that timestamp as a short numeric date or a long spelled-out date in a locale
 * the caller gives.
 */
package net.talrozo.mypets.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WeightAndHeight {

    public static final String SHORT_DATE_FORMAT = "dd/MM/yyyy";
    public static final String LONG_DATE_FORMAT = "EEEE dd MMMM yyyy";

    public int id;

    public float weight;

    public float height;

    public String weightUom;

    public String heightUom;

    public int petId;

    public long dateInMils;

    public String getDateInShortFormat(Locale locale) {
        String date = "";
        // A zero or negative timestamp counts as unset and yields an empty string instead of a
        // formatted epoch date.
        if (dateInMils > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateInMils);
            // A new formatter is built on each call, so it keeps no state between calls and uses
            // the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat(SHORT_DATE_FORMAT, locale);
            date = format.format(cal.getTime());
        }
        return date;
    }

    public String getDateInLongFormat(Locale locale) {
        String date = "";
        if (dateInMils > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateInMils);
            // The long pattern spells out the weekday and month names in the language of the given
            // locale.
            SimpleDateFormat format = new SimpleDateFormat(LONG_DATE_FORMAT, locale);
            date = format.format(cal.getTime());
        }
        return date;
    }

}
