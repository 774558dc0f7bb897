package ru.melrafen.messenger;

/**
 * Build-time configuration for Mini Station Messenger.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "ru.melrafen.messenger";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.9";

    /**
     * Home page of the app.
     */
    public static final String APP_HOME_URL = "https://app-home.example/m";
}
