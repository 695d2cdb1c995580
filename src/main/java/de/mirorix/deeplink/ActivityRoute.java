package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * "menu://<base>": starts one activity. Optionally the menu title is passed on as header, or a
 * fixed title and an ACTIVITY_MODE (for the list screen) are set.
 */
public class ActivityRoute extends MenuLink {

    private final Class<?> type;
    private final boolean passHeader;
    private final int titleResId;
    private final int mode;

    public ActivityRoute(String base, Class<?> type) {
        // A titleResId of 0 means no fixed title, and a mode of -1 means no ACTIVITY_MODE extra.
        this(base, type, false, 0, -1);
    }

    /**
     * @param passHeader whether the menu item's title goes to the activity as header text
     */
    public ActivityRoute(String base, Class<?> type, boolean passHeader) {
        this(base, type, passHeader, 0, -1);
    }

    /**
     * @param mode ACTIVITY_MODE extra; negative sets none
     */
    public ActivityRoute(String base, Class<?> type, int titleResId, int mode) {
        this(base, type, false, titleResId, mode);
    }

    private ActivityRoute(String base, Class<?> type, boolean passHeader, int titleResId, int mode) {
        super(base);
        this.type = type;
        this.passHeader = passHeader;
        this.titleResId = titleResId;
        this.mode = mode;
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, type);
        // A fixed title takes precedence over passHeader. The public constructors never set both.
        if (titleResId != 0) {
            ActivityHelper.putHeaderResId(intent, titleResId);
        } else if (passHeader) {
            ActivityHelper.putHeaderText(intent, headerText);
        }
        // Mode 0 is sent as a value; only a negative mode leaves the extra out.
        if (mode >= 0) {
            intent.putExtra("ACTIVITY_MODE", mode);
        }
        return intent;
    }
}
