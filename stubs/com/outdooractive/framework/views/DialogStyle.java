// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

/**
 * Look of the framework's dialogs.
 */
public final class DialogStyle {

    private DialogStyle() {
    }

    /** The style resource that dialogs are shown with (0: the platform's default). */
    public static class Theme {
        private final int styleResId;

        public Theme(int styleResId) {
            this.styleResId = styleResId;
        }

        public int getStyleResId() {
            return styleResId;
        }
    }
}
