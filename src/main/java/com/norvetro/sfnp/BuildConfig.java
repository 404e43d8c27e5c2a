package com.norvetro.sfnp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
