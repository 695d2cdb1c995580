// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

/**
 * The date picker of {@link DatePickerFragment} with its listener named for the filter dialogs.
 */
public class DatePickerDialogFragment extends DatePickerFragment {

    /** Receives the chosen day as the time of its midnight in milliseconds. */
    public interface OnDateSelectedListener {
        void onDateSelected(long time);
    }

    public static DatePickerDialogFragment newInstance(long selected, long min, long max) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(createArguments(selected, min, max));
        return fragment;
    }

    public DatePickerDialogFragment setListener(final OnDateSelectedListener listener) {
        setListener(listener == null ? null : new OnDateSetListener() {
            @Override
            public void onDateSet(long timeMillis) {
                listener.onDateSelected(timeMillis);
            }
        });
        return this;
    }
}
