package com.zenranix.jiakao.android.kemu3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
