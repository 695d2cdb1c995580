/*
 * Inflates the community intro layout and wires its two buttons to the listener inherited from
 * CommunityBaseFragment: the register button calls onShowRegister and the login button calls
 * onShowLogin, so the host that supplies the listener handles navigation.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class CommunityIntroFragment extends CommunityBaseFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.community_intro_fragment, container, false);


		Button button = (Button) view.findViewById(R.id.community_intro_register_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onShowRegister();
			}
		});

		// The same local variable is reused for the second button once the first button's click
		// listener is attached.
		button = (Button) view.findViewById(R.id.community_intro_login_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onShowLogin();
			}
		});

		return view;
	}
}
