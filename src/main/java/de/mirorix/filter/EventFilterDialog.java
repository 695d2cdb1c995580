/*
 * Runs a full-screen dialog that edits an event filter: a date range set through from and to
 * pickers or five shortcut labels, plus two tag toggles. setFilter must be called before the views
 * are initialized, because initViews reads both filter and filterModel. The dialog edits
 * filterModel, a MutableEventFilter built from the given filter, and compares it with the
 * original. Every change is pushed through updateFilterValues, which redraws the dates and rebinds
 * the pickers. When the base class calls onFilterViewBound, the callback receives filterModel only
 * if it differs from filter. The usual call order is newInstance, setFilter, setCallback and then
 * showDialog.
 */
package de.mirorix.filter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.outdooractive.framework.dialogs.BaseDialogFragment;
import com.outdooractive.framework.dialogs.DatePickerDialogFragment;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.util.ResultCallback;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;
import com.outdooractive.framework.views.SelectionButton;

import de.mirorix.actions.DateUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.List;

public class EventFilterDialog extends BaseDialogFragment {

    private SelectionButton dateFromButton;
    private SelectionButton dateToButton;
    private TextView dateAllText;
    private TextView dateTodayText;
    private TextView dateTomorrowText;
    private TextView dateWeekendText;
    private TextView dateTwoWeeksText;
    private ListButton familyButton;
    private ListButton accessibleButton;

    private EventFilter filter;
    private MutableEventFilter filterModel;
    private ResultCallback<EventFilter> callback;

    public static EventFilterDialog newInstance() {
        Bundle args = new Bundle();
        args.putInt("positive_button", R.string.Filter_anwenden);
        args.putInt("negative_button", R.string.Abbrechen);
        args.putBoolean("cancelable", true);
        args.putBoolean("fullscreen", true);
        EventFilterDialog dialog = new EventFilterDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public EventFilterDialog setFilter(EventFilter filter) {
        this.filter = filter;
        // The original filter stays the reference that onFilterViewBound compares filterModel
        // against.
        this.filterModel = new MutableEventFilter(filter);
        return this;
    }

    public EventFilterDialog setCallback(ResultCallback<EventFilter> callback) {
        this.callback = callback;
        return this;
    }

    public void showDialog(ListDialogBuilder.DialogHost builder) {
        // Shows nothing when the host is null or cannot show dialogs at the moment. The fragment
        // tag is FilterDialog's class name.
        if (builder != null && builder.canShowDialog()) {
            super.show(builder.getDialogFragmentManager(), FilterDialog.class.getName());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.event_filter_view;
    }

    @Override
    protected void initViews(ContentView contentView) {
        dateFromButton = (SelectionButton) contentView.findChild(R.id.event_filter_date_from);
        dateToButton = (SelectionButton) contentView.findChild(R.id.event_filter_date_to);
        dateAllText = (TextView) contentView.findChild(R.id.event_filter_date_all);
        dateTodayText = (TextView) contentView.findChild(R.id.event_filter_date_today);
        dateTomorrowText = (TextView) contentView.findChild(R.id.event_filter_date_tomorrow);
        dateWeekendText = (TextView) contentView.findChild(R.id.event_filter_date_weekend);
        dateTwoWeeksText = (TextView) contentView.findChild(R.id.event_filter_date_two_weeks);
        // Each shortcut captures its start and end times once, when the views are built. Tapping a
        // shortcut writes exactly those times into filterModel.
        bindDateShortcut(dateAllText, EventDates.today(), EventDates.openEnd());
        bindDateShortcut(dateTodayText, EventDates.today(), EventDates.today());
        bindDateShortcut(dateTomorrowText, EventDates.tomorrow(), EventDates.tomorrow());
        bindDateShortcut(dateWeekendText, EventDates.weekendStart(), EventDates.weekendEnd());
        bindDateShortcut(dateTwoWeeksText, EventDates.today(), EventDates.twoWeeksFromToday());
        // Bolds a shortcut only when the incoming filter's from and to dates equal that shortcut's
        // pair exactly. A custom range therefore leaves every shortcut in normal type.
        highlightSelectedDate(filter, dateAllText, EventDates.today(), EventDates.openEnd());
        highlightSelectedDate(filter, dateTodayText, EventDates.today(), EventDates.today());
        highlightSelectedDate(filter, dateTomorrowText, EventDates.tomorrow(), EventDates.tomorrow());
        highlightSelectedDate(filter, dateWeekendText, EventDates.currentWeekendStart(), EventDates.weekendEnd());
        highlightSelectedDate(filter, dateTwoWeeksText, EventDates.today(), EventDates.twoWeeksFromToday());
        familyButton = (ListButton) contentView.findChild(R.id.event_filter_family);
        familyButton.setSelectionMode(ListButton.SelectionMode.Multiple);
        // These tag keys must match the strings that updateFilterValues checks when it sets the
        // buttons' checked states.
        familyButton.setOnCheckedChangeListener(createCheckedListener("suitableforfamilies"));
        accessibleButton = (ListButton) contentView.findChild(R.id.event_filter_accessible);
        accessibleButton.setSelectionMode(ListButton.SelectionMode.Multiple);
        accessibleButton.setOnCheckedChangeListener(createCheckedListener("suitableForTheDisabled"));
        Button reset = (Button) contentView.findChild(R.id.tour_filter_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears every shortcut's bold, bolds "All" and loads the values of
                // DefaultEventFilter.create() into filterModel.
                resetTypefaces();
                dateAllText.setTypeface(Typeface.DEFAULT_BOLD);
                updateFilterValues(DefaultEventFilter.create());
            }
        });
        updateFilterValues(filter);
    }

    @Override
    protected void onFilterViewBound(ContentView contentView) {
        super.onFilterViewBound(contentView);
        // A callback that was never set means the result is dropped, even when filterModel has
        // changed.
        if (filterModel.differsFrom(filter) && callback != null) {
            callback.onResult(filterModel);
        }
    }

    /**
     * Copies the dates from customFilter into filterModel and shows them. It then rebuilds both
     * picker listeners so that each picker opens on the current date, because createDatePicker
     * captures its start time. The pickers' callbacks pass filterModel itself back in, so the
     * copies become self-assignments. Each picker keeps from no later than to: with a range from
     * the 10th to the 12th, picking a from date of the 15th also moves the to date to the 15th.
     */
    private void updateFilterValues(final EventFilter customFilter) {
        filterModel.setFromDate(customFilter.getFromDate());
        dateFromButton.setValueText(DateUtils2.formatDate(customFilter.getFromDate()));
        dateFromButton.setOnClickListener(createDatePicker(filterModel.getFromDate(),
                new DatePickerDialogFragment.OnDateSelectedListener() {
            @Override
            public void onDateSelected(long time) {
                filterModel.setFromDate(time);
                if (filterModel.getToDate() < time) {
                    filterModel.setToDate(time);
                }

                resetTypefaces();

                updateFilterValues(filterModel);
            }
        }));
        filterModel.setToDate(customFilter.getToDate());
        // The open-end value is shown as "-" instead of a formatted date.
        dateToButton.setValueText(customFilter.getToDate() == EventDates.openEnd() ? "-"
                : DateUtils2.formatDate(customFilter.getToDate()));
        dateToButton.setOnClickListener(createDatePicker(filterModel.getToDate(),
                new DatePickerDialogFragment.OnDateSelectedListener() {
            @Override
            public void onDateSelected(long time) {
                filterModel.setToDate(time);
                if (filterModel.getFromDate() > time) {
                    filterModel.setFromDate(time);
                }

                resetTypefaces();

                updateFilterValues(filterModel);
            }
        }));
        // Only the checked states are set here. filterModel's tags change through the listeners
        // from createCheckedListener.
        List<String> tags = customFilter.getTags();
        familyButton.setChecked(tags.contains("suitableforfamilies"));
        accessibleButton.setChecked(tags.contains("suitableForTheDisabled"));
    }

    private View.OnClickListener createDatePicker(final long startTime,
            final DatePickerDialogFragment.OnDateSelectedListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the captured date and allows only dates from today up to
                // latestSelectableDate.
                DatePickerDialogFragment.newInstance(startTime, EventDates.today(), EventDates.latestSelectableDate())
                        .setListener(listener)
                        .show(getChildFragmentManager(), DatePickerDialogFragment.class.getName());
            }
        };
    }

    private void bindDateShortcut(final TextView dateView, final long startTime, final long endTime) {
        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                filterModel.setFromDate(startTime);
                filterModel.setToDate(endTime);

                // Clears all bold before bolding the tapped shortcut, so at most one shortcut is
                // bold after a tap.
                resetTypefaces();

                dateView.setTypeface(Typeface.DEFAULT_BOLD);

                updateFilterValues(filterModel);
            }
        });
    }

    private void highlightSelectedDate(EventFilter customFilter, TextView dateView, long startTime, long endTime) {
        if (customFilter.getFromDate() == startTime && customFilter.getToDate() == endTime) {
            dateView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    private void resetTypefaces() {
        dateAllText.setTypeface(Typeface.DEFAULT);
        dateTodayText.setTypeface(Typeface.DEFAULT);
        dateTomorrowText.setTypeface(Typeface.DEFAULT);
        dateWeekendText.setTypeface(Typeface.DEFAULT);
        dateTwoWeeksText.setTypeface(Typeface.DEFAULT);
    }

    private CompoundButton.OnCheckedChangeListener createCheckedListener(final String key) {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Adds or removes the given tag key in filterModel according to the new checked
                // state.
                filterModel.setTag(key, isChecked);
            }
        };
    }

}
