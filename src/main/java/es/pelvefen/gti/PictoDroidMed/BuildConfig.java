package es.pelvefen.gti.PictoDroidMed;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
