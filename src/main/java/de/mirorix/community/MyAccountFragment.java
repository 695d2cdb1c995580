/*
 * Edits a community user profile passed as the "userprofile" argument: gender, birthday, home
 * region, zip code, city and newsletter subscription, with buttons to change the password and to
 * log out. Gender and birthday live in fields, are changed through a list dialog and a date
 * picker, and are saved across recreation. The home region is chosen in a separate activity whose
 * result returns under request code 12. buildProfile writes the current UI values into the same
 * profile object and returns it, and the host context must implement
 * CommunityProfileActionListener, which receives logout.
 */
package de.mirorix.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.outdooractive.framework.dialogs.DatePickerFragment;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialog;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;
import com.outdooractive.framework.views.SelectionButton;

import de.mirorix.actions.DateUtils2;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.filter.DateDefaults;
import de.mirorix.fragments.DialogHostFragment;
import de.mirorix.framework.InputRegistry;
import de.mirorix.objects.Region;
import de.mirorix.views.DialogFactory;

public class MyAccountFragment extends DialogHostFragment
{
  /**
   * Set in onAttach from the host context and cleared in onDetach, so it is null outside that
   * span.
   */
  private CommunityProfileActionListener listener;
  /**
   * gender holds "m", "f", "u" or any other value, which is shown as no answer; birthday holds the
   * ISO text set by the date picker listener or taken from the profile.
   */
  private String gender, birthday, homeRegionId;
  private EditText cityEdit, zipCodeEdit;
  private SelectionButton birthdayButton, homeRegionButton;
  private Switch subscribeSwitch;
  private UserProfile userProfile;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ContentView cw = ContentView.inflate(R.layout.community_myaccount_fragment, inflater, container);
    // Requires the "userprofile" argument; its values seed every control below.
    userProfile = getArguments().getParcelable("userprofile");
    if (savedInstanceState != null)
    {
      // The profile value is only the fallback when no "gender" key was saved.
      gender = savedInstanceState.getString("gender", userProfile.getGender());
      // re-attach the listener to a date picker restored after a configuration change
      Fragment fragment = getChildFragmentManager().findFragmentByTag(DatePickerFragment.class.getName());
      if (fragment != null)
      {
        ((DatePickerFragment) fragment).setListener(createBirthdayListener());
      }
    }
    else
    {
      gender = userProfile.getGender();
    }
    final SelectionButton genderButton = (SelectionButton) cw.findView(R.id.title_edit);

    // Maps the stored code to a label; for example "x" or null falls through to the last branch
    // and shows no answer.
    if (StringUtils.isEqual(gender, "m"))
    {
      genderButton.setSubText(getString(R.string.Maennlich));
    }
    else if (StringUtils.isEqual(gender, "f"))
    {
      genderButton.setSubText(getString(R.string.Weiblich));
    }
    else if (StringUtils.isEqual(gender, "u"))
    {
      genderButton.setSubText(getString(R.string.Unbestimmt));
    }
    else
    {
      genderButton.setSubText(getString(R.string.Keine_Angabe));
    }

    genderButton.setOnClickListener(new View.OnClickListener()
    {


      public void onClick(View v)
      {
        showGenderDialog(genderButton);
      }
    });

    final InputRegistry uiRegistry = new InputRegistry(getContext());

    zipCodeEdit = cw.findEditText(R.id.zip_code_edit);
    zipCodeEdit.setText(userProfile.getZipCode());

    uiRegistry.register(zipCodeEdit);

    cityEdit = cw.findEditText(R.id.city_edit);
    cityEdit.setText(userProfile.getCity());
    uiRegistry.register(cityEdit);

    subscribeSwitch = (Switch) cw.findView(R.id.community_account_subscribe_switch);
    subscribeSwitch.setChecked(userProfile.isSubscribed());

    ListButton changePasswordButton = (ListButton) cw.findView(R.id.community_account_change_password_button);
    changePasswordButton.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(i);
      }
    });

    homeRegionId = userProfile.getHomeRegionId();
    homeRegionButton = (SelectionButton) cw.findView(R.id.home_region_edit);
    homeRegionButton.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        Intent regionChooserIntent = new Intent(getActivity(), RegionChooserActivity.class);
        ActivityHelper.putHeaderResId(regionChooserIntent, R.string.Region_waehlen);
        // The current id lets the chooser mark the selection; the result arrives in
        // onActivityResult under the same request code 12.
        regionChooserIntent.putExtra("selectedRegionId", homeRegionId);
        regionChooserIntent.putExtra("chooseHomeRegion", true);
        startActivityForResult(regionChooserIntent, 12);
      }
    });

    // Looks the name up in the offline region data; an unknown id leaves the sub text null.
    Region region = OfflineDataManager.getInstance(getContext()).getUpdater().findRegionById(homeRegionId);
    homeRegionButton.setSubText(region != null ? region.getName() : null);

    birthdayButton = (SelectionButton) cw.findView(R.id.birthday_edit);
    // As with gender, a saved birthday wins over the profile value.
    if (savedInstanceState != null)
    {
      birthday = savedInstanceState.getString("birthday", userProfile.getBirthday());
    }
    else
    {
      birthday = userProfile.getBirthday();
    }

    birthdayButton.setSubText(DateUtils2.toGermanDate(birthday));
    birthdayButton.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        // Opens at the stored birthday, or at 1 January 1970 when none is set, and limits the
        // choice to dates from 1 January 1900 up to now; the tag lets onCreateView find the picker
        // again after recreation.
        DatePickerFragment.newInstance(
            birthday != null ? DateUtils2.parseToMillis(birthday) : DateDefaults.toMillis(1970, 1, 1),
            DateDefaults.toMillis(1900, 1, 1),
            DateDefaults.now())
            .setListener(createBirthdayListener())
            .show(getChildFragmentManager(), DatePickerFragment.class.getName());
      }
    });

    Button logoutButton = (Button) cw.findView(R.id.community_account_logout_button);
    logoutButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        listener.onLogout();
      }
    });

    return cw.getContentView();
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    try
    {
      // A context that doesn't implement the interface fails here with a clearer message, rather
      // than later when logout is pressed.
      listener = (CommunityProfileActionListener) context;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(context.toString() + " must implement ICommunityProfileActionListener");
    }
  }

  @Override
  public void onDetach()
  {
    // Drops the reference to the host so it isn't held after detachment.
    listener = null;
    super.onDetach();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Only gender and birthday are saved; the other controls are filled from the profile again in
    // onCreateView.
    outState.putString("gender", gender);
    outState.putString("birthday", birthday);
    super.onSaveInstanceState(outState);
  }

  public UserProfile buildProfile()
  {
    // Changes the argument profile in place, so any holder of the same object sees the edits.
    userProfile.setCity(cityEdit.getText().toString());
    userProfile.setZipCode(zipCodeEdit.getText().toString());
    userProfile.setHomeRegionId(homeRegionId);
    userProfile.setBirthday(birthday);
    userProfile.setSubscribed(subscribeSwitch.isChecked());
    userProfile.setGender(gender);
    return userProfile;
  }

  private void showGenderDialog(final SelectionButton genderButton)
  {
    // Invisible root whose children are the four choices; their ids 0 to 3 are what the callback
    // below maps back to gender codes.
    MenuTreeNode root = new MenuTreeNode(null, -2);

    MenuTreeNode unknownSex = new MenuTreeNode(getString(R.string.Keine_Angabe), 0);
    unknownSex.setCheckable(true);
    // An empty gender checks the no-answer item; a code other than "", "f", "m" or "u" leaves no
    // item checked.
    unknownSex.setChecked(StringUtils.isEqual(gender, ""));
    root.addChild(unknownSex);

    MenuTreeNode female = new MenuTreeNode(getString(R.string.Weiblich), 1);
    female.setCheckable(true);
    female.setChecked(StringUtils.isEqual(gender, "f"));
    root.addChild(female);

    MenuTreeNode male = new MenuTreeNode(getString(R.string.Maennlich), 2);
    male.setCheckable(true);
    male.setChecked(StringUtils.isEqual(gender, "m"));
    root.addChild(male);

    MenuTreeNode diverse = new MenuTreeNode(getString(R.string.Unbestimmt), 3);
    diverse.setCheckable(true);
    diverse.setChecked(StringUtils.isEqual(gender, "u"));

    root.addChild(diverse);

    showDialog(ListDialog.builder()
        .title(getString(R.string.Geschlecht))
        .negativeButton(R.string.Abbrechen)
        .items(root)
        .singleChoice(true),
        DialogFactory.wrapCallback(new DialogUtils.ListCallback()
        {

          @Override
          public boolean onResult(int requestCode, ResultType resultType, Intent data)
          {
            // Only a selection changes the gender, and cancelling leaves it as it was. Any id
            // other than 1, 2 or 3, including 0, sets the empty code.
            if (resultType == ResultType.ITEM_SELECTED)
            {
              if (DialogUtils.getSelectedItemId(data) == 1)
              {
                gender = "f";
                genderButton.setSubText(getString(R.string.Weiblich));
              }
              else if (DialogUtils.getSelectedItemId(data) == 2)
              {
                gender = "m";
                genderButton.setSubText(getString(R.string.Maennlich));
              }
              else if (DialogUtils.getSelectedItemId(data) == 3)
              {
                gender = "u";
                genderButton.setSubText(getString(R.string.Unbestimmt));
              }
              else
              {
                gender = "";
                genderButton.setSubText(getString(R.string.Keine_Angabe));
              }
            }

            return true;
          }
        }));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      case 12:

        // Only a returned intent applies a choice; the new id is also written into userProfile at
        // once.
        if (data != null)
        {
          homeRegionId = data.getStringExtra("regionId");
          homeRegionButton.setSubText(data.getStringExtra("regionName"));
          userProfile.setHomeRegionId(homeRegionId);
        }
        break;
    }

  }

  private DatePickerFragment.OnDateSetListener createBirthdayListener()
  {
    return new DatePickerFragment.OnDateSetListener()
    {

      @Override
      public void onDateSet(long timeMillis)
      {
        // The picked time is stored as ISO text and shown as a German date, the same conversion
        // used when the view is built.
        birthday = DateUtils2.formatIsoDateTime(timeMillis);
        birthdayButton.setSubText(DateUtils2.toGermanDate(birthday));
      }
    };
  }

}
