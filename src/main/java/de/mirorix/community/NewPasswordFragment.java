/*
 * Form for choosing a new password, entered twice in a PasswordView. The hash from the arguments
 * is carried along, unchanged and never shown. On save, the hash and both entries go into a Bundle
 * passed to the inherited communityListener. The same three keys are used for instance state, so
 * restore works from either source.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.PasswordView;

public class NewPasswordFragment extends CommunityBaseFragment
{
	private PasswordView	passwordView;
	/**
	 * Copied only from the restoring bundle into outgoing bundles.
	 */
	private String			hash;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.community_newpassword_fragment, container, false);

		passwordView = (PasswordView) view.findViewById(R.id.community_newpassword_password_view);

		// Saved state is preferred over the arguments so typed entries survive recreation.
		if (savedInstanceState != null)
		{
			restorePasswordState(savedInstanceState);
		}
		else if (getArguments() != null)
		{
			restorePasswordState(getArguments());
		}

		Button saveButton = (Button) view.findViewById(R.id.community_newpassword_save_button);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A fresh Bundle with "hash", "password" and "passwordRepeated" is what
				// onChangePassword receives.
				Bundle args = new Bundle();
				savePasswordState(args);
				communityListener.onChangePassword(args);
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		savePasswordState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Writes nothing when the view was never created, so an early save leaves the bundle empty.
	 */
	private void savePasswordState(Bundle outState)
	{
		if (passwordView != null)
		{
			outState.putString("hash", hash);
			outState.putString("password", passwordView.getPassword());
			outState.putString("passwordRepeated", passwordView.getPasswordRepeated());
		}
	}

	/**
	 * Missing keys give null values, which are passed straight to the password view.
	 */
	private void restorePasswordState(Bundle savedInstanceState)
	{
		hash = savedInstanceState.getString("hash");
		passwordView.setPassword(savedInstanceState.getString("password"));
		passwordView.setPasswordRepeated(savedInstanceState.getString("passwordRepeated"));
	}
}
