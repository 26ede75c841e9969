package in.belnenix.djnamemixer;

public final class BuildConfig {

    public static final boolean DEBUG = true;
}
