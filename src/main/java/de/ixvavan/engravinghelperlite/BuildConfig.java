package de.ixvavan.engravinghelperlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
