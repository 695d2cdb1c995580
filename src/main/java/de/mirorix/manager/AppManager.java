package de.mirorix.manager;

import android.content.Context;

import de.mirorix.actions.DateUtils2;

/**
 * App-wide helpers that need the application context.
 */
public class AppManager {

    private static AppManager instance;

    private final Context context;
    private final TitleProvider titleProvider = new TitleProvider();

    private AppManager(Context context) {
        // The application context is kept so that the static instance does not hold on to an
        // activity. The passed context is the fallback when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first call's context is used, and later contexts are ignored.
     */
    public static synchronized AppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppManager(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public TitleProvider getTitleProvider() {
        return titleProvider;
    }

    /**
     * Titles offered for things the user creates, such as recorded tracks.
     */
    public static class TitleProvider {

        /**
         * The current date and time, e.g. "14.12.2026 10:15".
         */
        public String getDefaultTitle() {
            return DateUtils2.formatDateTime(System.currentTimeMillis());
        }
    }
}
