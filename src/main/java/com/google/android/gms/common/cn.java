/*
 * Gives the parent its byte array unchanged and overrides b to yield what a.a_2.a returns.
 */
package com.google.android.gms.common;

final class cn
        extends a.ad {
    cn(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
