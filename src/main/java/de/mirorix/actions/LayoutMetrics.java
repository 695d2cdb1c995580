package de.mirorix.actions;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import com.outdooractive.framework.display.ScreenMetrics;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ListLayoutType;
import de.mirorix.application.MyApplication;

/**
 * Helper class to compute the vertical space for full height lists.
 */
public class LayoutMetrics {

  /**
   * Returns the vertical spacing percentage for layouts that cover the full display height (e.g.
   * list layouts like my trails).
   */
  public static float getBottomSpacePercent(final Context context) {
    return computePercent(context, getActionBarSize(context));
  }

  /**
   * Returns the vertical size in percent for layouts that cover the full display height (e.g. list
   * layouts like my trails).
   */
  public static float getFullHeightPercent(final Context context) {
    return computePercent(context, 0);
  }

  /**
   * Returns the vertical spacing pixels without an additional offset.
   */
  public static int getFullHeightPixels(final Context context) {
    return computePixels(context, 0);
  }

  /**
   * Returns the vertical spacing pixels for layouts that cover the full display height (e.g. list
   * layouts like my trails).
   */
  public static int getBottomSpacePixels(final Context context) {
    return computePixels(context, getActionBarSize(context));
  }

  /**
   * Reduces the height percentage for icon grid layouts so that one icon row fits.
   */
  public static float clampIconGridHeight(final ListLayoutType li_layoutType, final float percentHeight,
      final float percentAspect, final Context context) {

    // Only icon grids are clamped. One row is a third of the screen width plus the item spacing,
    // as a percentage of screen height. Example: width 1080 and spacing 20 give 380 px, which is
    // 20% of a 1900 px height.
    if (li_layoutType == ListLayoutType.ICONGRID || li_layoutType == ListLayoutType.ICONGRIDTRANSPARENT) {

      final float iconHeight =
          (context.getResources().getDisplayMetrics().widthPixels / 3f + context.getResources()
              .getDimensionPixelSize(R.dimen.iconnavigation_item_spacing))
              * 100f
              / ScreenMetrics.getScreenSize(context).getHeight();

      // If the row does not fit in the space left by the height and aspect percentages, the height
      // shrinks so that exactly one row fits. With the 20% row, 70 and 15 shrink to 65.
      if (iconHeight > 100f - percentHeight - percentAspect) {
        return 100f - iconHeight - percentAspect;
      }

    }

    return percentHeight;
  }

  /**
   * Returns the status bar height.
   */
  public static int getStatusBarHeight(final Context context) {
    int result = 0;
    final int resourceId =
        context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    // getIdentifier returns 0 when the platform has no such dimension; the height is then taken as
    // 0.
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Returns the action bar height.
   */
  public static int getActionBarSize(final Context context) {
    final TypedValue tv = new TypedValue();
    if (context.getTheme().resolveAttribute(android.support.design.R.attr.actionBarSize, tv, true)) {
      final int actionBarHeight =
          TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
      return actionBarHeight;
    }
    // An unresolved theme attribute counts as no action bar.
    return 0;
  }

  /**
   * Compute the vertical space.
   */
  private static float computePercent(final Context context, final int additionnalSubSize) {
    final ScreenMetrics.ScreenSize screenInfo = ScreenMetrics.getScreenSize(context);
    final int totalScreenVSubsize = getStatusBarHeight(context) + getActionBarSize(context) + additionnalSubSize;
    // Compares the free height with 1.5 times the width, both minus the bars, and returns the
    // excess in percent, clamped at 0. Example: 1920x1080 with 300 px of bars gives 1620/1320,
    // which is about 22.7%.
    return Math.max(0, 100 * (((float) screenInfo.getHeight() - totalScreenVSubsize)
        / (1.5f * (float) screenInfo.getWidth() - totalScreenVSubsize) - 1f));
  }

  /**
   * Compute the vertical space.
   */
  private static int computePixels(final Context context, final int additionnalSubSize) {
    final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    // Only the bounds are decoded, so no bitmap memory is allocated; outWidth and outHeight hold
    // the drawable's size.
    bitmapOptions.inJustDecodeBounds = true;

    BitmapFactory.decodeResource(MyApplication.getAppResources(), R.drawable.mainbackground,
        bitmapOptions);

    final ScreenMetrics.ScreenSize screenInfo = ScreenMetrics.getScreenSize(context);

    final int totalScreenVSubsize = getStatusBarHeight(context) + additionnalSubSize;
    // The background is scaled to the screen width; the result is how far its scaled height
    // exceeds the visible height, minus 1 and clamped at 0. Integer division truncates. It would
    // fail on a zero outWidth.
    return Math.max(0, (screenInfo.getWidth() * bitmapOptions.outHeight) / bitmapOptions.outWidth - 1
        - (screenInfo.getHeight() - totalScreenVSubsize));
  }

}
