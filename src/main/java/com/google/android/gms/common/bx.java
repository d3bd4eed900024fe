/*
 * Hands its byte array to the parent constructor and overrides b to return bytes from a.a_2.a.
 */
package com.google.android.gms.common;

final class bx
        extends a.ad {
    bx(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
