package com.elbetec.ringtone.babylaugh3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
