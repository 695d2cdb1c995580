/*
 * Registration form for name, email, a password pair and the subscribe choice, handed to the
 * listener inherited from CommunityBaseFragment. The register button packs the fields into a
 * bundle for listener.onRegister. saveFormState builds the same bundle for
 * listener.onSaveRegisterData on every pause and for the instance state. restoreFormState fills
 * the fields from saved state or, on first creation, from the fragment arguments.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.PasswordView;

public class RegisterFragment extends CommunityBaseFragment
{
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private PasswordView passwordView;
	private CheckBox subscribeCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ContentView contentView = ContentView.inflate(R.layout.community_register_fragment, inflater, container);

		firstNameEdit = contentView.getEditText(R.id.community_register_firstname_edit);
		lastNameEdit = contentView.getEditText(R.id.community_register_lastname_edit);
		emailEdit = contentView.getEditText(R.id.community_register_email_edit);
		passwordView = (PasswordView) contentView.getView(R.id.community_register_password_view);
		subscribeCheckBox = (CheckBox) contentView.getView(R.id.community_register_subscribe_checkbox);

		// Saved state wins over arguments, so after recreation the form shows the latest input
		// rather than what the host passed in.
		if (savedInstanceState != null)
			restoreFormState(savedInstanceState);
		else
			restoreFormState(getArguments());

		((Button) contentView.getView(R.id.community_register_register_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				saveFormState(bundle);
				listener.onRegister(bundle);
			}
		});

		((TextView) contentView.getView(R.id.community_register_subscribe_description)).setPadding
				(subscribeCheckBox.getCompoundPaddingLeft(), 0, 0, 0);

		return contentView.getRoot();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		saveFormState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		// Sending the form to the host on every pause gives it the current input apart from this
		// fragment's saved state.
		Bundle bundle = new Bundle();
		saveFormState(bundle);
		listener.onSaveRegisterData(bundle);
		super.onPause();
	}

	private void saveFormState(Bundle bundle)
	{
		// All views are assigned together in onCreateView, so checking one tells whether the form
		// exists. Before that the bundle stays empty.
		if (firstNameEdit != null)
		{
			bundle.putString("firstname", firstNameEdit.getText().toString());
			bundle.putString("lastname", lastNameEdit.getText().toString());
			bundle.putString("email", emailEdit.getText().toString());
			bundle.putString("password", passwordView.getPassword());
			bundle.putString("passwordRepeated", passwordView.getPasswordRepeated());
			bundle.putBoolean("subscribe", subscribeCheckBox.isChecked());
		}
	}

	private void restoreFormState(Bundle bundle)
	{
		// Absent string keys read as null, and an absent subscribe flag reads as false, which
		// leaves the checkbox unchecked.
		firstNameEdit.setText(bundle.getString("firstname"));
		lastNameEdit.setText(bundle.getString("lastname"));
		emailEdit.setText(bundle.getString("email"));
		passwordView.setPassword(bundle.getString("password"));
		passwordView.setPasswordRepeated(bundle.getString("passwordRepeated"));
		subscribeCheckBox.setChecked(bundle.getBoolean("subscribe"));
	}
}
