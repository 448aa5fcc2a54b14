package com.cmcm.multiaccount.upgrade.util;

public class Commons {

    /**
     * Throws NumberFormatException when the text is not a decimal number.
     */
    public static long parseLong(String value) {
        return Long.parseLong(value.trim());
    }

    /**
     * Returns defValue when the text is null or not a decimal number.
     */
    public static long parseLong(String value, long defValue) {
        try {
            return parseLong(value);
        } catch (Exception e) {
            return defValue;
        }
    }
}
