package org.ixrevan.android.commons;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting number lies outside [min, max] or is not a number.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    /**
     * Both bounds must be decimal integers, or NumberFormatException is thrown here.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit. For example, typing "5" at the end of
        // "12" gives "125", and that is what gets checked.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                // null keeps the edit as typed.
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        // An empty string drops the edit. Clearing the field is refused as well, because "" is no
        // number.
        return "";
    }
}
