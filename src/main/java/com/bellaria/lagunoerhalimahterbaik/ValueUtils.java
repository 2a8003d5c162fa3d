package com.bellaria.lagunoerhalimahterbaik;

public final class ValueUtils {

    private ValueUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, lists compare element by element.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
