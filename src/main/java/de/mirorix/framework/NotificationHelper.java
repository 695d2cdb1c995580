/*
 * Creates a notification builder on a fixed channel id, choosing icons and colour by platform
 * level.
 */
package de.mirorix.framework;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.outdooractive.framework.util.BitmapUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class NotificationHelper {

  /**
   * Create a new notification builder
   *
   * @param context Context
   * @param smallIconResId Resource id for small icon
   * @return NotificationCompat.Builder
   */
  public static NotificationCompat.Builder createNotification(Context context, int smallIconResId) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_notification_channel");
    // From Lollipop the given small icon is used with the accent colour; below Nougat the
    // icon_notification bitmap is also set as the large icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
      builder.setSmallIcon(smallIconResId);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        builder.setLargeIcon(BitmapUtils.loadBitmap(context, R.drawable.icon_notification));
      }
    } else {
      // Older releases use icon_notification and ignore smallIconResId.
      builder.setSmallIcon(R.drawable.icon_notification);
    }
    return builder;
  }
}
