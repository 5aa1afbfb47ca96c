package com.garreza.face.lpro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
