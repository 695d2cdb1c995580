/*
 * Holds static helpers that read boolean, integer and string resources for the settings classes.
 * On a missing resource each helper prints the stack trace and returns a default instead of
 * throwing.
 */
package de.mirorix.application;

import android.content.Context;
import android.content.res.Resources;

public class ResourceSettingsBase {
  
  // ##############################
  // # shared getters and helpers
  // ##############################

  protected static boolean getFlag(int resourceId) {
    // Uses the application context, so values come from app-wide resources rather than from an
    // activity's.
    return readBoolean(getAppContext(), resourceId);
  }


  protected static boolean readBoolean(Context context,int resourceId) {
    boolean result = false;

    try {
      result = context.getResources().getBoolean(resourceId);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }

    return result;
  }

  protected static int readInteger(int resourceId, int fallbackValue) {
    int result = fallbackValue;

    try {
      result = getResources().getInteger(resourceId);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }

    return result;
  }

  protected static String getString(int resourceId) {
    // Null on a missing resource; callers that parse the result must handle null.
    String result = null;

    try {
      result = getResources().getString(resourceId);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }

    return result;
  }

  protected static Resources getResources() {
    return MyApplication.getAppResources();
  }

  protected static Context getAppContext() {
    return MyApplication.getAppContext();
  }
  
  
}
