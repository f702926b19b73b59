// Stand-in for the maker's common library (not this project's code): null-safe value helpers.
package org.galrerex.stone.commmon.util;

public class ValueUtils {

    public static boolean isNull(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static Long isLongNull(String value) {
        return isNull(value) ? 0L : Long.valueOf(value.trim());
    }
}
