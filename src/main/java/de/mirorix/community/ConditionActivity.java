/*
 * Collects a condition report and hands it to fragments for editing and sending. The Condition
 * held here starts with today's date and an optional related object. Location, photos, weather and
 * date are picked in pushed fragments or separate activities, their results are written into the
 * Condition, and refreshCondition then pushes it back into NewConditionFragment.
 * NewConditionFragment2 is added alongside and receives the condition to save. Without community
 * access the community screen is launched first, and the activity finishes if that screen does not
 * return OK or if no location is ever chosen.
 */
package de.mirorix.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.outdooractive.geo.GeoAddress;
import com.outdooractive.framework.navigation.DetailNavigator;
import de.mirorix.actions.DebugLog;
import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.fragments.DateSelectionFragment;
import de.mirorix.fragments.PhotoSelectionConfirmFragment;
import de.mirorix.fragments.WeatherSelectionFragment;
import de.mirorix.images.ShortcomingsImages;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.Date;

public class ConditionActivity extends FragmentContainerActivity implements ConditionActionListener,
		PhotoSelectionConfirmFragment.PhotoSelectionListener,
		WeatherSelectionFragment.WeatherSelectionListener,
		DateSelectionFragment.DateSelectionListener
{
	/**
	 * The single report being edited; it is saved and restored with the instance state and passed
	 * to fragments as a parcelable.
	 */
	private Condition condition = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitleRes(R.string.Aktuelle_Bedingung);

		// The community check starts before the state handling below; the location picker then
		// waits for its result in onActivityResult.
		if(!AppSettings.getInstance().hasCommunityAccess())
		{
			// switch to community to check whether we can continue
			startActivityForResult(CommunityLink.communityIntent(this), REQUEST_CODE_CHECK_COMMUNITY_ACCESS);
		}

		if(savedInstanceState == null)
		{
			condition = new Condition();

			condition.setDate(getString(R.string.Heute), new Date().getTime());

			if(getIntent() != null)
			{
				String relatedObject = getIntent().getStringExtra("RELATED_OBJECT");
				// An empty string is treated like a missing extra, so the related object stays
				// unset.
				if(relatedObject != null && !relatedObject.equals(""))
				{
					condition.setRelatedObject(relatedObject);
				}
			}

			addFragment(new NewConditionFragment2());

			Bundle args = new Bundle();
			args.putParcelable(Condition.ARG_CONDITION, condition);

			NewConditionFragment fragment = new NewConditionFragment();
			fragment.setArguments(args);

			showFragment(fragment);
		}
		else
		{
			// Hands the restored condition to NewConditionFragment when the fragment manager has
			// brought that fragment back.
			condition = savedInstanceState.getParcelable("condition");
			NewConditionFragment fragment = findFragment(NewConditionFragment.class);
			if(fragment != null)
			{
				fragment.setCondition(condition);
			}
		}

		// Opens the location picker at once only on first creation, when community access is
		// already granted and no location is set yet.
		if(savedInstanceState == null && AppSettings.getInstance().hasCommunityAccess() && !condition.hasLocation())
		{
			openLocationFragmentInternal();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable("condition", condition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled = true;
		// Reacts on key release. With an empty back stack and a location already chosen, back
		// would leave the form, so the discard confirmation is shown and the event is consumed
		// instead.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
				getSupportFragmentManager().getBackStackEntryCount() == 0 && condition.hasLocation())
		{
			confirmDiscard();
		}
		else
		{
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// Up navigation follows the same rule as back in dispatchKeyEvent.
		if(isHomeItem(item) &&
				getSupportFragmentManager().getBackStackEntryCount() == 0 && condition.hasLocation())
		{
			confirmDiscard();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_CHECK_COMMUNITY_ACCESS)
		{
			// After the community screen returns OK, access is checked again before the location
			// picker opens; any other result closes this activity.
			if(DetailNavigator.isResultOk(resultCode))
			{
				if(AppSettings.getInstance().hasCommunityAccess() && !condition.hasLocation())
				{
					openLocationFragmentInternal();
				}
			}
			else
			{
				DebugLog.logDebug(getClass(), "No community access -> close condition activity");
				finish();
			}
		}
		else if(requestCode == REQUEST_GET_LOCATION)
		{
			if(DetailNavigator.isResultOkWithData(resultCode, data))
			{
				// The location screen can ask for the map instead of returning an address; in that
				// case the map picker is launched with its own request code.
				if(data.hasExtra("open_map_requested"))
				{
					openMapForLocation();
				}
				else
				{
					applyLocation(data);
				}
			}
			else if(condition == null || !condition.hasLocation())
			{
				// Cancelling the location screen closes the activity only while no location
				// exists; if a location was chosen earlier, it is kept.
				finish();
			}
		}
		else if(requestCode == REQUEST_GET_LOCATION_ON_MAP)
		{
			if(DetailNavigator.isResultOkWithData(resultCode, data))
			{
				applyLocation(data);
			}
			else if(condition == null || !condition.hasLocation())
			{
				// Cancelling the map returns to the location screen instead of closing, unless a
				// location already exists.
				openLocationFragmentInternal();
			}
		}
	}

	@Override
	public void openPhotoSelection()
	{
		PhotoSelectionConfirmFragment fragment = new PhotoSelectionConfirmFragment();
		// Photos already attached are passed in as "images" so the picker starts from the current
		// selection.
		if(condition != null)
		{
			Bundle args = new Bundle();
			args.putParcelable("images", condition.getImages());
			fragment.setArguments(args);
		}

		pushFragment(fragment);
	}

	@Override
	public void onPhotosConfirmed(ShortcomingsImages images)
	{
		condition.setImages(images);
		refreshCondition();
	}

	@Override
	public void openWeatherSelection()
	{
		WeatherSelectionFragment weatherFragment = new WeatherSelectionFragment();
		if(condition != null)
		{
			Bundle args = new Bundle();
			args.putString("weather_description", condition.getWeatherDescription());
			weatherFragment.setArguments(args);
		}

		pushFragment(weatherFragment);
	}

	@Override
	public void onWeatherConfirmed(String text)
	{
		condition.setWeatherDescription(text);
		refreshCondition();
	}

	@Override
	public void openDateSelection()
	{
		pushFragment(new DateSelectionFragment());
	}

	@Override
	public void onDateSelected(String selection, long timeStamp)
	{
		condition.setDate(selection, timeStamp);
		refreshCondition();
	}

	@Override
	public void openLocationFragment()
	{
		openLocationFragmentInternal();
	}

	@Override
	public void onConditionChanged(Condition condition)
	{
		// Saving is delegated to NewConditionFragment2, which is found through the fragment
		// manager.
		getConditionFragment().saveCondition(condition);
	}

	@Override
	public void onConditionSent()
	{
		Toast.makeText(this, R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_gesendet_, Toast.LENGTH_LONG).show();

		// Marks the result as OK for the caller through DetailNavigator before finishing.
		DetailNavigator.setResultOk(this);

		finish();
	}

	@Override
	public void showMessage(int messageId)
	{
		displayMessage(messageId);
	}

	private void openLocationFragmentInternal()
	{
		Intent i = new Intent(this, FragmentDisplayActivity.class);
		i.putExtra("actionbar_title", getString(R.string.Aktuelle_Bedingung));
		i.putExtra("fragment_class", ConditionLocationFragment.class.getName());
		// An existing address is passed in the fragment bundle so the picker opens at it.
		if(condition != null && condition.hasLocation())
		{
			Bundle args = new Bundle();
			args.putParcelable("geoAddress", condition.getGeoAddress());
			i.putExtra("fragment_bundle", args);
		}
		startActivityForResult(i, REQUEST_GET_LOCATION);
	}

	private void openMapForLocation()
	{
		Intent i = new Intent(this, GMapActivity.class);
		i.putExtra("MAPMODE_LOCATION_SELECTION", true);
		ActivityHelper.putHeaderResId(i, R.string.Aktuelle_Bedingung);
		if(condition != null && condition.hasLocation())
		{
			i.putExtra("geoAddress", condition.getGeoAddress());
		}
		startActivityForResult(i, REQUEST_GET_LOCATION_ON_MAP);
	}

	private void confirmDiscard()
	{
		showCloseConfirmation(R.string.Eingabe_abbrechen, R.string.Sollen_die_eingegebenen_Daten_wirklich_verworfen_werden_);
	}

	private static final int REQUEST_CODE_CHECK_COMMUNITY_ACCESS = 17;
	private static final int REQUEST_GET_LOCATION = 18;
	private static final int REQUEST_GET_LOCATION_ON_MAP = 19;

	private NewConditionFragment2 getConditionFragment()
	{
		return findFragment(NewConditionFragment2.class);
	}

	/**
	 * Expects a "geoAddress" parcelable in the result; the address is stored and the form is
	 * refreshed.
	 */
	private void applyLocation(Intent data)
	{
		GeoAddress address = data.getParcelableExtra("geoAddress");
		condition.setGeoAddress(address);
		refreshCondition();
	}

	/**
	 * Updates the visible form: a resumed NewConditionFragment gets the new condition and is shown
	 * again by class; otherwise a fresh NewConditionFragment is created with the condition as its
	 * argument and shown.
	 */
	private void refreshCondition()
	{
		NewConditionFragment fragment = findFragment(NewConditionFragment.class);
		if(fragment != null && fragment.isResumed())
		{
			fragment.setCondition(condition);
			showFragmentClass(NewConditionFragment.class); // "refresh" input
		}
		else
		{
			Bundle args = new Bundle();
			args.putParcelable(Condition.ARG_CONDITION, condition);

			fragment = new NewConditionFragment();
			fragment.setArguments(args);

			showFragment(fragment);
		}
	}
}
