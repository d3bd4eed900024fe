// Stand-in for Google Play services' obfuscated class com.google.android.gms.common.a (certificate
// data of the signature check), as far as the orphaned bx/by/cn need it. Names as the code calls them.
package com.google.android.gms.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class a {

    private a() {
    }

    /** Certificate data: b() gives the certificate bytes; equal bytes make equal certificates. */
    abstract static class ad {

        private final int hash;

        ad(byte[] bytes) {
            hash = Arrays.hashCode(bytes);
        }

        protected abstract byte[] b();

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof ad) && Arrays.equals(b(), ((ad) other).b());
        }
    }

    static final class a_2 {

        private a_2() {
        }

        /** The bytes of a certificate written as a string (one char per byte); decodes nothing. */
        static byte[] a(String text) {
            return text.getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
