package alnera.es.tickay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
