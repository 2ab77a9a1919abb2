/*
 * Treats null and a zero-length string alike as empty.
 */
package com.assaabloy.mobilekeys.common.tools;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
