/*
 * Welcome screen with one action: its button asks the listener inherited from
 * CommunityBaseFragment to resend the activation message.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.outdooractive.framework.views.ListButton;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class WelcomeFragment extends CommunityBaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.community_welcome_fragment, container, false);

		((ListButton) view.findViewById(R.id.welcome_request_confirmation)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This fragment neither validates nor tracks the request; all handling happens in
				// the listener.
				listener.onResendActivation();
			}
		});

		return view;
	}
}
