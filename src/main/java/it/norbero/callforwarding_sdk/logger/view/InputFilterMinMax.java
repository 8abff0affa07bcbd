/*
 * Android input filter that accepts an edit only if the text it would produce parses as an int
 * within the inclusive range between the two bounds, in either order. Returning null keeps the
 * edit, and returning "" throws away the inserted text. Deletions always pass, because for a
 * delete the source is already empty. So a field can be cleared to "", but typing "0" into an
 * empty 1..10000 field is refused.
 */
package it.norbero.callforwarding_sdk.logger.view;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * The bounds are parsed at construction, so a non-numeric bound throws NumberFormatException
     * here rather than while filtering.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate value is the old text with the replaced range swapped for the new
            // input: "12" with "3" inserted at the end is 123.
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int input = Integer.parseInt(candidate);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException ignored) { }
        return "";
    }

    /**
     * Inclusive check that does not care about bound order: (1, 10000, 0) is false and (10, 1, 5)
     * is true.
     */
    private boolean isInRange(int a, int b, int c) {
        if (b > a) {
            return c >= a && c <= b;
        } else {
            return c >= b && c <= a;
        }
    }
}
