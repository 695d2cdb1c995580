/*
 * Shows a login form for email, password and a keep-data switch, all backed by one LoginData
 * object. The form is filled from saved instance state when the fragment is recreated, and
 * otherwise from the arguments bundle. The login button, pausing and state saving each copy the
 * current field values back into that object. Login, forgotten-password requests and entered data
 * go to the inherited communityListener.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.outdooractive.framework.views.ContentView;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.LoginData;

public class LoginFragment extends CommunityBaseFragment
{
  private EditText emailEdit;
  private EditText passwordEdit;
  private Switch keepDataSwitch;
  /**
   * Holds the values shown in the form; loadLoginData sets it and saveLoginData updates it in
   * place.
   */
  private LoginData loginData;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu is called and the forgot-password item appears.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ContentView cw = ContentView.inflate(R.layout.community_login_fragment, inflater, container);
    emailEdit = cw.findEditText(R.id.community_login_email_edit);
    passwordEdit = cw.findEditText(R.id.community_login_password_edit);
    keepDataSwitch = (Switch) cw.findView(R.id.community_login_keepdata_switch);

    // Saved state takes precedence over the arguments, so input made before recreation isn't
    // replaced by the initial values.
    if (savedInstanceState != null)
    {
      loadLoginData(savedInstanceState);
    }
    else
    {
      loadLoginData(getArguments());
    }

    Button loginButton = (Button) cw.findView(R.id.community_login_login_button);
    loginButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Bundle data = new Bundle();
        // saveLoginData updates loginData itself, so the listener receives what is currently
        // typed.
        saveLoginData(data);
        communityListener.onLogin(loginData);
      }
    });

    return cw.getContentView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.community_login_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    switch (item.getItemId())
    {
      case R.id.community_login_menu_password:
        communityListener.onForgotPassword();
        consumed = true;
        break;
      default:
        break;
    }

    return consumed;
  }

  @Override
  public void onPause()
  {
    // The bundle here is only a target for saveLoginData; what matters is that loginData is
    // refreshed before it is reported.
    saveLoginData(new Bundle());
    communityListener.onLoginDataEntered(loginData);
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    saveLoginData(outState);
    super.onSaveInstanceState(outState);
  }

  private void saveLoginData(Bundle data)
  {
    // Guards calls made before onCreateView has found the views; in that case nothing is copied or
    // stored.
    if (keepDataSwitch != null)
    {
      loginData.setKeepData(keepDataSwitch.isChecked());
      loginData.setEmail(emailEdit.getText().toString());
      loginData.setPassword(passwordEdit.getText().toString());
      data.putParcelable("loginData", loginData);
    }
  }

  private void loadLoginData(Bundle data)
  {
    // A null bundle yields an empty LoginData; a bundle without a "loginData" entry yields null,
    // in which case the fields keep their inflated content.
    loginData = data != null ? (LoginData) data.getParcelable("loginData") : new LoginData();
    if (loginData != null)
    {
      keepDataSwitch.setChecked(loginData.isKeepData());
      emailEdit.setText(loginData.getEmail());
      passwordEdit.setText(loginData.getPassword());
    }
  }

} // End class LoginFragment
