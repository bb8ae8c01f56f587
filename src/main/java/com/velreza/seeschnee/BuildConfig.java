package com.velreza.seeschnee;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
