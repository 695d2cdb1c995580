/*
 * Retained base fragment that validates a password-change bundle and runs the change request,
 * surviving activity recreation. onAttach binds the host as listener and activity, and re-hooks
 * any pending ApiRequestTask to the new activity. onDetach dismisses that task's dialog and
 * detaches it. submitPasswordChange checks the fields, then starts the task. The task's callback
 * reports success, or an error message mapped through ActionMessages, back through the listener.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;

public class BaseChangePasswordFragment extends Fragment
{
	protected ChangePasswordListener listener;

	private Activity activity;
	private ApiClient apiClient;
	private ApiCallback callback;
	private ApiRequestTask requestTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the fragment, and with it requestTask and callback, across configuration changes.
		// That lets onAttach hand a running request to the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			this.listener = (ChangePasswordListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement IChangePasswordActionListener");
		}

		try
		{
			this.activity = (Activity) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " has to extend from Activity");
		}

		apiClient = new ApiClient(context);

		if (requestTask != null)
		{
			requestTask.attach(activity, apiClient, callback);
			// A task already finished is not needed after re-attaching, so the reference is
			// dropped and the next onAttach skips it.
			if (requestTask.isFinished()) requestTask = null;
		}
	}

	@Override
	public void onDetach()
	{
		this.listener = null;
		// Detaching keeps the task from using the old activity and its progress dialog until
		// onAttach re-binds it.
		if (requestTask != null)
		{
			requestTask.dismissDialog();
			requestTask.detach();
		}
		super.onDetach();
	}

	public void submitPasswordChange(Bundle bundle)
	{
		// Absent keys read as empty strings, so a missing field fails the first check instead of
		// throwing.
		String oldPassword = bundle.getString("oldPassword", "");
		String password = bundle.getString("password", "");
		String passwordRepeated = bundle.getString("passwordRepeated", "");

		if (oldPassword.length() == 0 || password.length() == 0 || passwordRepeated.length() == 0)
		{
			if (listener != null)
				listener.showMessage(R.string.Bitte_gib_die_noch_fehlenden_Daten_an_);
			return;
		}

		// Minimum length is 8: abcd1234 passes, while abc1234 (7 characters) is rejected before
		// any request is made.
		if (password.length() < 8)
		{
			if (listener != null)
				listener.showMessage(R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_);
			return;
		}

		if (!password.equals(passwordRepeated))
		{
			if (listener != null)
				listener.showMessage(R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_);
			return;
		}

		// Stored in a field so onAttach can pass the same callback to the task after recreation.
		// It checks listener because it may fire while detached.
		callback = new ApiCallback()
		{
			@Override
			public void onSuccess()
			{
				if (listener != null)
				{
					listener.onPasswordChanged();
					Toast.makeText(activity, R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(ApiError error)
			{
				CommunityError communityError = ActionMessages.resultFor(ActionMessages.ActionType.CHANGE_PASSWORD, error);
				if (listener != null) listener.showMessage(communityError.getResId());
			}
		};

		requestTask = new ApiRequestTask(activity, apiClient, callback);
		requestTask.setProgressMessage(R.string._Wird_gespeichert____);
		// The bundle is passed as read, so the task receives the same keys validated above.
		requestTask.changePassword(bundle);
	}
}
