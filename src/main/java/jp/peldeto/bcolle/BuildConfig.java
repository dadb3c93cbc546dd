package jp.peldeto.bcolle;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
