package com.galnenix.obscure;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
