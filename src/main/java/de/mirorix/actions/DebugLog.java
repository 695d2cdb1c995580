/*
 * Writes to Android's log only after initLogging has read the write_log boolean resource as true;
 * before that call, or when the resource is false, every log method does nothing. Each tag is
 * "Debug-" plus the calling class's simple name.
 */
package de.mirorix.actions;

import android.content.Context;
import android.util.Log;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class DebugLog {

  /**
   * Static and shared by the whole process; it stays false until initLogging runs, so messages
   * sent earlier are dropped.
   */
  private static boolean loggingEnabled = false;

  public static void initLogging(Context context) {
    loggingEnabled = context.getResources().getBoolean(R.bool.write_log);
  }

  public static void logVerbose(Class<?> typedClass, String message) {
    if (loggingEnabled) {
      Log.v("Debug-" + typedClass.getSimpleName(), message);
    }
  }

  public static void logError(Class<?> typedClass, String message) {
    if (loggingEnabled) {
      Log.e("Debug-" + typedClass.getSimpleName(), message);
    }
  }

  public static void logDebug(Class<?> typedClass, String message) {
    if (loggingEnabled) {
      Log.d("Debug-" + typedClass.getSimpleName(), message);
    }
  }

  public static void logInfo(Class<?> typedClass, String message) {
    if (loggingEnabled) {
      Log.i("Debug-" + typedClass.getSimpleName(), message);
    }
  }

}
