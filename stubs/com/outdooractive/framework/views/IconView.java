// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view for icons that are loaded in the background; {@link IconCallback} receives them.
 */
public class IconView extends ImageView {

    /** Receives an icon once it has been loaded. */
    public interface IconCallback {
        void onIconLoaded(Drawable icon);
    }

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
