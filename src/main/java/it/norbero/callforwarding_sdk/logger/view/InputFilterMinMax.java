package it.norbero.callforwarding_sdk.logger.view;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit that would leave the text not parsing as an int within the bounds. The bounds
 * may be given in either order.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate value is the old text with the new input appended: "12" plus "3" is
            // 123.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException ignored) { }
        // Returning "" discards the input, while null accepts it unchanged.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        if (b > a) {
            return c >= a && c <= b;
        } else {
            return c >= b && c <= a;
        }
    }
}
