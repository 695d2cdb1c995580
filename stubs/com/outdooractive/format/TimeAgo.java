// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.format;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * How long ago something happened, as text in the device language, e.g. "5 minutes ago".
 */
public class TimeAgo {

    private final CharSequence text;

    private TimeAgo(CharSequence text) {
        this.text = text;
    }

    /**
     * @param elapsedMillis time passed since the event, in milliseconds
     */
    public static TimeAgo of(Context context, long elapsedMillis) {
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0L, elapsedMillis);
        return new TimeAgo(DateUtils.getRelativeTimeSpanString(now - elapsed, now, DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));
    }

    public String getText() {
        return text.toString();
    }

    @Override
    public String toString() {
        return getText();
    }
}
