package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Small replacement of LitePal's LitePalApplication (org.litepal), written from this project's
 * callers: the Application base class that keeps the context the database is opened with.
 */
public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication is not the application class");
        }
        return sContext;
    }
}
