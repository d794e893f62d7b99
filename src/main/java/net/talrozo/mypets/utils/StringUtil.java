package net.talrozo.mypets.utils;

import android.widget.TextView;

/**
 * Emptiness checks for user-entered text. Text made only of whitespace counts as empty, so a
 * field holding just spaces is treated the same as one left blank.
 */
public class StringUtil {

    /**
     * Returns true for null, "" and strings that are blank after trim.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Checks the text currently shown in the view, for example an EditText or an
     * AutoCompleteTextView, by the same rule as isEmpty(String).
     */
    public static boolean isEmpty(TextView textView) {
        CharSequence text = textView.getText();
        return text == null || isEmpty(text.toString());
    }

}
