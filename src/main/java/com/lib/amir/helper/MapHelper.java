/*
 * Each numeric getter goes through getNumber, which keeps a Number as it is or parses the value's
 * trimmed text as a BigDecimal, so the getters differ only in the final narrowing and the default
 * they return.
 */
package com.lib.amir.helper;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Reads a JSON map's values, numbers given as numbers or as numeric text. A null map or a
 * missing or unreadable value gives the default.
 */
public class MapHelper {

    /**
     * Any non-null value is turned to text, so a number 7 gives "7"; a missing key gives null, not
     * an empty string.
     */
    public static String getString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    public static int getInt(Map<String, Object> map, String key) {
        Number number = getNumber(map, key);
        // intValue on a parsed BigDecimal drops the fraction, so "3.9" gives 3, and a value past
        // the int range keeps only its low 32 bits rather than failing.
        return number == null ? 0 : number.intValue();
    }

    public static long getLong(Map<String, Object> map, String key) {
        Number number = getNumber(map, key);
        return number == null ? 0 : number.longValue();
    }

    public static float getFloat(Map<String, Object> map, String key, float defaultValue) {
        Number number = getNumber(map, key);
        return number == null ? defaultValue : number.floatValue();
    }

    private static Number getNumber(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Trimming lets " 42 " parse as 42; text that is not a decimal number throws
            // NumberFormatException and becomes null, so the caller's default applies.
            return value == null ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
