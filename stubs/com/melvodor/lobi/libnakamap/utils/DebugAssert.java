// Stand-in for the Lobi SDK's debug assertions: fails at once on what must not be null.
package com.melvodor.lobi.libnakamap.utils;

public final class DebugAssert {

    private DebugAssert() {
    }

    public static void assertNotNull(Object value) {
        if (value == null) {
            throw new AssertionError("must not be null");
        }
    }
}
