/*
 * Shows a fragment layout and, on first creation only, starts a login: LoginData comes from the
 * "loginData" argument or is a fresh instance, and when it holds credentials and a listener is
 * set, listener.onActivationLogin receives it.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.LoginData;

/**
 * Fragment to display the login view.
 */
public class CommunityLoginFragment extends CommunityBaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_activity, container, false);

		// Skipped when the fragment is recreated from saved state, so onActivationLogin is not
		// called a second time.
		if(savedInstanceState == null)
		{
			LoginData loginData;
			if(getArguments() != null)
			{
				loginData = getArguments().getParcelable("loginData");
			}
			else
			{
				loginData = new LoginData();
			}

			if(loginData.hasCredentials() && listener != null)
			{
				listener.onActivationLogin(loginData);
			}
		}
		return root;
	}
}
