/*
 * Declares an empty nested permission class and nothing else.
 */
package net.pelratra.android.kairoclub;

public final class Manifest { 
    public static final class permission {
    }
}
