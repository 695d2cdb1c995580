/*
 * Form for creating a condition report. Title, description and risk text are typed in place.
 * Photos, weather, date and location are chosen elsewhere through the host's
 * ConditionActionListener. The Condition is read from saved state or arguments under Condition.KEY
 * in onActivityCreated and written into the widgets in onResume. It is read back in onPause, in
 * onSaveInstanceState and on send. That order lets edits made on other screens and the typed text
 * both end up in the same object.
 */
package de.mirorix.community;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;

public class NewConditionFragment extends BaseFragment
{
	/**
	 * Set in onAttach from the host context and cleared in onDetach, which is why the button
	 * handlers check it for null.
	 */
	private ConditionActionListener actionListener;
	private Condition               condition;
	private EditText                titleEdit, descriptionEdit, riskEdit;
	private ListButton              photoButton, weatherButton, dateButton, locationButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Saved state wins over the arguments, so typed text survives recreation instead of being
		// reset to the initial condition.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
		if (bundle != null)
		{
			condition = bundle.getParcelable(Condition.KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ContentView contentView = ContentView.inflate(R.layout.fragment_new_condition, inflater, container);

		titleEdit = contentView.findEditText(R.id.condition_title_edit);
		descriptionEdit = contentView.findEditText(R.id.condition_description_edit);
		riskEdit = contentView.findEditText(R.id.condition_riskdescription_edit);
		photoButton = (ListButton) contentView.findView(R.id.condition_addphoto_button);
		weatherButton = (ListButton) contentView.findView(R.id.condition_wheather_button);
		dateButton = (ListButton) contentView.findView(R.id.condition_date_button);
		locationButton = (ListButton) contentView.findView(R.id.condition_location_button);

		photoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (actionListener != null)
				{
					actionListener.openPhotoSelection();
				}
			}
		});

		weatherButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (actionListener != null)
				{
					actionListener.openWeatherSelection();
				}
			}
		});

		dateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (actionListener != null)
				{
					actionListener.openDateSelection();
				}
			}
		});

		locationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (actionListener != null)
				{
					actionListener.openLocationFragment();
				}
			}
		});

		return contentView.getRootView();
	}

	@Override
	public void onPause()
	{
		// Copies the typed text into the condition before the user leaves for a selection screen,
		// so setCondition in onResume writes it back rather than losing it.
		getCondition();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes fields and button labels, picking up photos, weather, date or location changed
		// while paused.
		setCondition(condition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Condition condition = getCondition();
		if (condition != null)
		{
			// Nothing is saved while the condition is null, and restore then falls back to the
			// arguments.
			outState.putParcelable(Condition.KEY, condition);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.send_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i)
	{
		// Only the send item is consumed; other items return false.
		boolean b = true;

		switch (i.getItemId())
		{
			case R.id.send_menu_item:
			{
				actionListener.onConditionChanged(getCondition());
				break;
			}
			default:
			{
				b = false;
			}
		}

		return b;
	}

	public Condition getCondition()
	{
		// Before the views exist, or with no condition, the object is returned unchanged, possibly
		// null.
		if (condition != null && titleEdit != null)
		{
			condition.setTitle(titleEdit.getText().toString());
			condition.setDescription(descriptionEdit.getText().toString());
			condition.setRiskDescription(riskEdit.getText().toString());
		}
		return condition;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The host context must implement ConditionActionListener; otherwise attaching fails
			// with a ClassCastException.
			actionListener = (ConditionActionListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement IConditionActionListener");
		}
	}

	@Override
	public void onDetach()
	{
		actionListener = null;
		super.onDetach();
	}

	/**
	 * Ignored before the views exist or for a null condition. Labels show counts when data is
	 * present, e.g. two photos give the photo label followed by " (2)". Otherwise they show the
	 * matching "add" prompt. The location name is looked up through the app's location resolver.
	 */
	public void setCondition(Condition condition)
	{
		if (titleEdit != null && condition != null)
		{
			this.condition = condition;
			titleEdit.setText(this.condition.getTitle());
			descriptionEdit.setText(this.condition.getDescription());
			riskEdit.setText(this.condition.getRiskDescription());

			photoButton.setText(this.condition.hasPhotos() ? getString(R.string.Fotos) + " (" + this.condition.getPhotoCount() + ")" : getString(R.string.Foto_hinzufuegen));
			weatherButton.setText(this.condition.hasWeather() ? getString(R.string.Wetter) + " (" + this.condition.getWeatherCount() + ")" : getString(R.string.Wetter_hinzufuegen));
			dateButton.setText(getString(R.string.Datum) + " (" + this.condition.getDate() + ")");
			locationButton.setText(this.condition.hasLocation() ? getString(R.string.Standort) + " (" + getApp().getLocationResolver().getName(this.condition.getLocationId()) + ")" : getString(R.string.Standort_waehlen));
		}
	}
}
