package br.telsarel.radicallweb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
