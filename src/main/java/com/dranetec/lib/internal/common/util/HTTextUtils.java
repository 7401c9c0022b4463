package com.dranetec.lib.internal.common.util;

/**
 * Null-safe text checks, like android.text.TextUtils.
 */
public class HTTextUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        return a.toString().contentEquals(b);
    }

    /**
     * The length without leading and trailing characters up to and including space.
     */
    public static int getTrimmedLength(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && text.charAt(end - 1) <= ' ') {
            end--;
        }
        return end - start;
    }
}
