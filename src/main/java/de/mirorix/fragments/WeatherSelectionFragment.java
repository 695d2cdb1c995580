/*
 * Lets the user pick or type a weather description and confirm it. Picks in the WeatherView copy
 * the chosen text into the edit field, the confirm button sends whatever the field holds to the
 * host's WeatherSelectionListener, and the reset menu item clears the field. The field starts from
 * the "weather_description" argument when one is given.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.WeatherView;

public class WeatherSelectionFragment extends BaseFragment {

    private EditText editText;
    private WeatherSelectionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentView view = ContentView.inflate(R.layout.weather_selection_fragment, inflater, container);

        editText = view.findEditText(R.id.weather_edit);

        ((WeatherView) view.findView(R.id.weather_view)).setOnItemClickListener(new WeatherView.OnWeatherSelectedListener() {
            @Override
            public void onWeatherSelected(String weather) {
                // A pick replaces any typed text rather than appending to it.
                editText.setText(weather);
            }
        });

        ((Button) view.findView(R.id.weather_confirm_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is sent as it stands, so an empty field confirms an empty string.
                    listener.onWeatherConfirmed(editText.getText().toString());
                }
            }
        });

        if (getArguments() != null) {
            // A missing key leaves the field empty.
            String weather = getArguments().getString("weather_description");
            editText.setText(weather);
        }

        return view.getView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reset_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean manipulated;

        switch (item.getItemId()) {
            case R.id.reset_menu_item:
                editText.setText("");
                manipulated = true;
                break;

            default:
                // Other items are reported as unhandled without calling the base class.
                manipulated = false;
        }

        return manipulated;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener, or attaching fails with a clearer message.
            listener = (WeatherSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IWeatherSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a confirm after detach is ignored.
        listener = null;
        super.onDetach();
    }

	public interface WeatherSelectionListener {
        void onWeatherConfirmed(String weatherDescription);
	}
}
