package com.garsazo.apps.brewery;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
