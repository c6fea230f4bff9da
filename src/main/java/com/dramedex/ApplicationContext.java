/*
 * Lazily created singleton that holds one Context, overwritten by every setContext call.
 * getContext returns null until the first call.
 */
package com.dramedex;

import android.content.Context;

/**
 * Holds the current Activity; every screen sets itself in onResume.
 */
public class ApplicationContext {

    private static ApplicationContext instance;

    private Context context;

    public static synchronized ApplicationContext getInstance() {
        if (instance == null) {
            instance = new ApplicationContext();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
