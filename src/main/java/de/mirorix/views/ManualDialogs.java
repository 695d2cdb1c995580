/*
 * Shows one-time help dialogs with a "do not show again" checkbox and stores the user's choice.
 * Each show method checks its flag in AppSettings and asks the activity to show the dialog under a
 * fixed request code. The result later arrives at handleManualResult, which must receive that same
 * code to map it back to the right flag. Codes 10 and 11 tie the two halves together, so changing
 * a code on one side only leaves the setting untouched.
 */
package de.mirorix.views;

import android.content.Intent;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;

public class ManualDialogs {


    public static void showTourPlannerManual(BaseActivity activity) {
        // When the flag is off, no dialog is shown and no result ever arrives for code 10.
        if (AppSettings.getInstance().isTourPlannerManualEnabled()) {
            activity.showDialogWithListener(
                    10,
                    ListDialogBuilder.create()
                                     .setTitle(R.string.Anleitung)
                                     .setMessage(R.string.map_manual_tourplanner_message)
                                     .setPositiveButton(R.string.ok)
                                     .setCancelable(true)
                                     .setCheckBoxText(R.string.Diese_Anleitung_nicht_mehr_anzeigen)
                                     .setCheckBoxEnabled(true));
        }
    }


    public static void showLocationManual(BaseActivity activity) {
        if (AppSettings.getInstance().isLocationManualEnabled()) {
            activity.showDialogWithListener(
                    11,
                    ListDialogBuilder.create()
                                     .setTitle(R.string.Anleitung)
                                     .setMessage(R.string.map_manual_location_message)
                                     .setPositiveButton(R.string.ok)
                                     .setCancelable(true)
                                     .setCheckBoxText(R.string.Diese_Anleitung_nicht_mehr_anzeigen)
                                     .setCheckBoxEnabled(true));
        }
    }


    /**
     * <p>Handle manual dialog results.</p>
     * Handling results of dialog request codes:
     * <ol>
     * <li>11 (location manual)</li>
     * <li>10 (tour planner manual)</li>
     * </ol>
     *
     * @param requestCode the requestCode, used when displaying dialog.
     * @param resultType  the resultType returned by the dialog.
     * @param intent      the intent returned by the dialog.
     *
     * @return Whether the result was handled or not.
     */
    public static boolean handleManualResult(final int requestCode, final DialogUtils.ResultType resultType, final Intent intent) {
        boolean isHandled = true;

        switch (requestCode) {
            case 11:
                // Only a positive answer updates the flag; a cancel or other result leaves it
                // enabled, so the manual appears again next time.
                if (resultType == DialogUtils.ResultType.POSITIVE) {
                    final boolean isChecked = DialogUtils.isCheckBoxChecked(intent);
                    // A ticked checkbox means the user opted out, hence the negation: checked
                    // stores false.
                    AppSettings.getInstance().setLocationManualEnabled(!isChecked);
                }
                break;
            case 10:
                if (resultType == DialogUtils.ResultType.POSITIVE) {
                    final boolean isChecked = DialogUtils.isCheckBoxChecked(intent);
                    AppSettings.getInstance().setTourPlannerManualEnabled(!isChecked);
                }
                break;
            default:
                // Codes other than 10 and 11 are reported as unhandled so the caller can pass them
                // on; known codes return true even when nothing was saved.
                isHandled = false;
                break;
        }

        return isHandled;
    }
}
