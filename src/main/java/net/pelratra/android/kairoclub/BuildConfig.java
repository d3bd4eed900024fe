package net.pelratra.android.kairoclub;

public final class BuildConfig {
}
