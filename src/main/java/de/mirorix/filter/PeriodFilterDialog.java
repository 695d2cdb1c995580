/*
 * Shows a list dialog with one "Zeitraum" category holding a checkable item for each DatePeriod.
 * Each item's id is the period's day count, and the current period's item is pre-checked. On a
 * positive result, the selected id goes back through DatePeriod.fromDays. The callback is called
 * only when that period differs from the current one, and it receives an anonymous FavoriteResult
 * whose only override is getDatePeriod. A negative or cancelled result never reaches the callback.
 */
package de.mirorix.filter;

import android.content.Intent;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.util.ResultCallback;
import de.mirorix.views.DialogFactory;

public class PeriodFilterDialog {

    private BaseActivity activity;

    public PeriodFilterDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public void showPeriodFilter(final FavoriteResult current, final ResultCallback<FavoriteResult> callback) {
        // -2 is the id of the root node
        MenuTreeNode root = new MenuTreeNode(null, -2);
        // The category node uses id 0, while the period items use their day counts of 14, 30 and
        // 365. All of these are distinct from the root's -2.
        MenuTreeNode category = new MenuTreeNode(activity.getString(R.string.Zeitraum), 0);
        root.addChild(category);

        DatePeriod[] values = DatePeriod.values();
        for (DatePeriod period : values) {
            MenuTreeNode node = new MenuTreeNode(activity.getString(period.getLabelResId()), period.getDays());
            node.setCheckable(true);
            node.setChecked(period.equals(current.getDatePeriod()));
            category.addChild(node);
        }

        ListDialogBuilder b = ListDialogBuilder.create().setPositiveButton(R.string.Filter_anwenden)
                .setNegativeButton(R.string.Abbrechen).setMenuTree(root).setCancelable(true);

        ListCallback dialogCallback = new ListCallback() {

            @Override
            public boolean onDialogResult(int _requestCode, ResultType _result, Intent _data) {
                if (_result == ResultType.POSITIVE) {
                    // An id that matches no period falls back to TWO_WEEKS through fromDays.
                    final DatePeriod period = DatePeriod.fromDays(DialogUtils.getSelectedItemId(_data));
                    // Re-selecting the current period calls nothing, so the callback sees only
                    // real changes.
                    if (!current.getDatePeriod().equals(period)) {
                        FavoriteResult filter = new FavoriteResult() {
                            @Override
                            public DatePeriod getDatePeriod() {
                                return period;
                            }
                        };
                        callback.onResult(filter);
                    }
                }
                return true;
            }
        };
        this.activity.showDialogWithCallback(b, DialogFactory.wrap(dialogCallback));
    }

}
