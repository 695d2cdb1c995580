/*
 * Each state of the StateListDrawable holds its own copy of one source icon. StateListDrawable
 * picks the first state set that matches the view's state, so the empty catch-all set is always
 * added last.
 */
package de.mirorix.image;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import de.mirorix.application.MyApplication;

/**
 * An icon in one color, shown in a second color while pressed or selected. Without colors the
 * icon keeps its own colors and is only dimmed while pressed.
 */
public class IconDrawable extends StateListDrawable {
    // alpha of an uncolored icon while pressed
    private static final int PRESSED_ALPHA = 128;

    public IconDrawable(int iconRes) {
        this(ContextCompat.getDrawable(MyApplication.getAppContext(), iconRes));
    }

    public IconDrawable(Drawable icon) {
        // A mutated copy from the constant state takes the lowered alpha without changing the icon
        // used in the normal state.
        Drawable pressed = icon.getConstantState() != null
                ? icon.getConstantState().newDrawable().mutate() : icon;
        pressed.setAlpha(PRESSED_ALPHA);
        addState(new int[]{android.R.attr.state_pressed}, pressed);
        addState(new int[]{}, icon);
    }

    public IconDrawable(int iconRes, int colorRes, int pressedColorRes) {
        this(ContextCompat.getDrawable(MyApplication.getAppContext(), iconRes), colorRes, pressedColorRes);
    }

    public IconDrawable(Drawable icon, int colorRes, int pressedColorRes) {
        Context context = MyApplication.getAppContext();
        addState(new int[]{android.R.attr.state_pressed}, tinted(icon, ContextCompat.getColor(context, pressedColorRes)));
        addState(new int[]{android.R.attr.state_selected}, tinted(icon, ContextCompat.getColor(context, pressedColorRes)));
        addState(new int[]{}, tinted(icon, ContextCompat.getColor(context, colorRes)));
    }

    private static Drawable tinted(Drawable icon, int color) {
        // SRC_IN keeps the icon's shape from its alpha but replaces every color with the given
        // one. mutate keeps the filter from reaching other drawables that share the same state.
        Drawable copy = icon.getConstantState() != null ? icon.getConstantState().newDrawable().mutate() : icon.mutate();
        copy.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return copy;
    }
}
