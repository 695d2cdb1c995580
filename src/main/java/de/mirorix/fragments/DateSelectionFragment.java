/*
 * Lists seven date buttons, from today back to six days ago, and reports a tap to the host
 * activity through DateSelectionListener. The host must implement that interface; onAttach
 * enforces it, and onDetach clears the reference so taps after detaching are ignored.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.framework.views.SelectionButton;

import de.mirorix.actions.DateUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;

public class DateSelectionFragment extends Fragment {

    private DateSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_selection_fragment, container, false);
        LinearLayout itemsLayout = (LinearLayout) view.findViewById(R.id.fragment_date_selection_items);

        long dateMillis = System.currentTimeMillis();
        itemsLayout.addView(createDateButton(dateMillis, R.string.Heute));
        // Day offsets come from TileCacheConfig.daysToMillis and are subtracted from one captured
        // current time, so every button is based on the same moment.
        itemsLayout.addView(createDateButton(dateMillis - TileCacheConfig.getInstance().daysToMillis(1), R.string.Gestern));
        // Offsets 2 to 6 add five more buttons; a name id of 0 makes them show their weekday name
        // instead of a fixed label.
        for (int i = 2; i < 7; i++) {
            itemsLayout.addView(createDateButton(dateMillis - TileCacheConfig.getInstance().daysToMillis(i), 0));
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails at attach time with a
            // ClassCastException instead of failing silently on the first tap.
            listener = (DateSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IDateSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    private SelectionButton createDateButton(long dateMillis, int nameResId) {
        // Positive ids give a fixed label such as the "today" string; otherwise the weekday of
        // dateMillis is used. The sub text always shows the formatted date.
        String text = nameResId > 0 ? getString(nameResId) : DateUtils2.formatWeekday(dateMillis);
        String subText = DateUtils2.formatDate(dateMillis);

        SelectionButton button = new SelectionButton(getActivity());
        button.setText(text);
        button.setSubText(subText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Named days report their label and other days report the date string, always
                    // together with the button's millisecond value.
                    listener.onDateSelected(nameResId > 0 ? text : subText, dateMillis);
                }
            }
        });

        return button;
    }

    public interface DateSelectionListener {
        void onDateSelected(String text, long millis);
    }
}
