/*
 * Passes its byte array up to the parent and answers b with the bytes a.a_2.a returns.
 */
package com.google.android.gms.common;

final class by
        extends a.ad {
    by(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
