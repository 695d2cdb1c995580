// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog that starts at a given day, limited to a range of days; the chosen day is
 * reported as the time of its midnight (local time) in milliseconds.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /** Receives the chosen day. */
    public interface OnDateSetListener {
        void onDateSet(long timeMillis);
    }

    private OnDateSetListener listener;

    protected static Bundle createArguments(long selected, long min, long max) {
        Bundle args = new Bundle();
        args.putLong("selected", selected);
        args.putLong("min", min);
        args.putLong("max", max);
        return args;
    }

    public static DatePickerFragment newInstance(long selected, long min, long max) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(createArguments(selected, min, max));
        return fragment;
    }

    public DatePickerFragment setListener(OnDateSetListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(args.getLong("selected", System.currentTimeMillis()));
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (args.containsKey("min")) {
            dialog.getDatePicker().setMinDate(args.getLong("min"));
        }
        if (args.containsKey("max")) {
            dialog.getDatePicker().setMaxDate(args.getLong("max"));
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        if (listener != null) {
            listener.onDateSet(calendar.getTimeInMillis());
        }
    }
}
