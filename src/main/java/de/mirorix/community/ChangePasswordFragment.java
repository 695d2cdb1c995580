/*
 * Password-change form built on BaseChangePasswordFragment. The save button copies the old
 * password, the hash and both new-password entries into a bundle. It uses the keys the base class
 * validates and hands the bundle to the listener. The same keys carry the form across
 * instance-state saves, with saved state preferred over fragment arguments.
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
import de.mirorix.views.PasswordView;

public class ChangePasswordFragment extends BaseChangePasswordFragment
{
	private EditText oldPasswordEdit;
	private PasswordView passwordView;
	/**
	 * Carried through the bundles unchanged; this class only saves and restores it.
	 */
	private String hash;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ContentView contentView = ContentView.inflate(R.layout.community_changepassword_fragment, inflater, container);

		oldPasswordEdit = contentView.getEditText(R.id.community_account_old_password_edit);
		passwordView = (PasswordView) contentView.getView(R.id.community_newpassword_password_view);

		// Saved state comes first, so a recreated form shows what was typed rather than the
		// initial arguments. With neither present, the fields keep their layout defaults.
		if (savedInstanceState != null)
			restoreFormState(savedInstanceState);
		else if (getArguments() != null)
			restoreFormState(getArguments());

		((Button) contentView.getView(R.id.community_newpassword_save_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				saveFormState(bundle);
				listener.onPasswordChangeRequested(bundle);
			}
		});

		return contentView.getRoot();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		saveFormState(outState);
		super.onSaveInstanceState(outState);
	}

	private void saveFormState(Bundle bundle)
	{
		// The views exist only after onCreateView; before that the bundle is left untouched.
		if (passwordView != null && oldPasswordEdit != null)
		{
			bundle.putString("oldPassword", oldPasswordEdit.getText().toString());
			bundle.putString("hash", hash);
			bundle.putString("password", passwordView.getPassword());
			bundle.putString("passwordRepeated", passwordView.getPasswordRepeated());
		}
	}

	private void restoreFormState(Bundle bundle)
	{
		// Restores the hash and both new-password entries. Absent keys read as null.
		hash = bundle.getString("hash");
		passwordView.setPassword(bundle.getString("password"));
		passwordView.setPasswordRepeated(bundle.getString("passwordRepeated"));
	}
}
