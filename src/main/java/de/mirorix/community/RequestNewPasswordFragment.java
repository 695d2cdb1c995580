/*
 * Form for requesting a password reset by email. The address lives in a LoginData object restored
 * from saved state or fragment arguments. updateLoginData refreshes it from the edit field, and it
 * is saved as a parcelable under loginData. When the button is pressed, its email goes to
 * listener.onResetPassword.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.LoginData;

public class RequestNewPasswordFragment extends CommunityBaseFragment
{
	private EditText emailEdit;
	/**
	 * Carries the email between the edit field and the bundles; each restore replaces it.
	 */
	private LoginData loginData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ContentView contentView = ContentView.inflate(R.layout.community_requestnewpassword_fragment, inflater, container);

		emailEdit = contentView.getEditText(R.id.community_requestnewpassword_email_edit);

		if (savedInstanceState != null)
			restoreLoginData(savedInstanceState);
		else
			restoreLoginData(getArguments());

		((Button) contentView.getView(R.id.community_requestnewpassword_request_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Copying the field first gives the listener the text as currently typed, not the
				// restored value.
				updateLoginData();
				// loginData is always set by restoreLoginData before this runs.
				if (listener != null) listener.onResetPassword(loginData.getEmail());
			}
		});

		return  contentView.getRoot();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Without a view there is no input to copy, so nothing is written to outState in that
		// case.
		if (emailEdit != null)
		{
			updateLoginData();
			outState.putParcelable("loginData", loginData);
		}
		super.onSaveInstanceState(outState);
	}

	private void restoreLoginData(Bundle bundle)
	{
		// A null bundle, or a bundle lacking "loginData", gives a fresh LoginData.
		loginData = (bundle != null) ? (LoginData) bundle.getParcelable("loginData") : new LoginData();
		if (loginData == null) loginData = new LoginData();
		if (loginData != null) emailEdit.setText(loginData.getEmail());
	}

	private void updateLoginData()
	{
		// Skipped before the view exists, keeping whatever loginData already holds.
		if (emailEdit != null) loginData.setEmail(emailEdit.getText().toString());
	}
}
