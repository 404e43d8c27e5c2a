package com.norvetro.help;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
