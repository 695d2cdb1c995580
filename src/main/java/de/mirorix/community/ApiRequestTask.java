/*
 * Runs one ApiClient request off the main thread and reports its outcome to an ApiCallback. Each
 * public request method wraps its arguments in a Call and passes it to run, which starts a Worker
 * and shows a progress dialog. The Worker's result goes through onFinished to deliver, which calls
 * onSuccess for a null error and onError otherwise, at most once. detach and attach swap the
 * activity and callback while the request runs, and finished, delivered and result carry the
 * outcome across that gap.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;

import org.json.JSONObject;

/**
 * Runs one community request of ApiClient in the background while a progress dialog shows the
 * message set before. The owning retained fragment detaches the task when its activity goes and
 * attaches it to the new one; a result that arrives while detached is delivered on attach.
 */
public class ApiRequestTask
{
	/**
	 * One request as a function of the client: returns null on success or the ApiError to report.
	 */
	private interface Call
	{
		ApiError run(ApiClient client);
	}

	/**
	 * Null while detached; showDialog and onFinished check it before touching the UI.
	 */
	private Activity activity;
	private ApiClient client;
	private ApiCallback callback;
	/**
	 * Zero means no progress dialog is shown at all.
	 */
	private int messageResId;
	/**
	 * Null whenever no dialog is up; showDialog only builds one while it is null, so a second
	 * dialog never stacks on the first.
	 */
	private ProgressDialog dialog;
	/**
	 * Null until a request method has run; attach uses it to tell a request in flight from an idle
	 * task.
	 */
	private Worker worker;
	private boolean finished;
	/**
	 * Set once the outcome is reported or dropped by cancel, so a later attach cannot report it
	 * again.
	 */
	private boolean delivered;
	/**
	 * Null stands for success, as in Call.run.
	 */
	private ApiError result;

	public ApiRequestTask(Activity activity, ApiClient client, ApiCallback callback)
	{
		this.activity = activity;
		this.client = client;
		this.callback = callback;
	}

	/**
	 * A task without callback; its outcome is not reported.
	 */
	public ApiRequestTask(Activity activity, ApiClient client)
	{
		this(activity, client, null);
	}

	/**
	 * Must come before the request method, since run shows the dialog at once; a later call only
	 * affects a dialog rebuilt on attach.
	 */
	public void setMessage(int messageResId)
	{
		this.messageResId = messageResId;
	}

	public void setProgressMessage(int messageResId)
	{
		setMessage(messageResId);
	}

	/**
	 * Every request method has this pattern. Calling a second one replaces worker, and since
	 * deliver sets delivered, only the outcome that finishes first reaches the callback.
	 */
	public void login(final String email, final String password)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.login(email, password);
			}
		});
	}

	public void resetPassword(final String email, final String server)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.resetPassword(email, server);
			}
		});
	}

	public void changePassword(final String hash, final Bundle params)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.changePassword(hash, params);
			}
		});
	}

	public void changePassword(final Bundle params)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.changePassword(params);
			}
		});
	}

	public void register(final JSONObject registration)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.register(registration);
			}
		});
	}

	public void activate(final JSONObject loginRequest)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.activate(loginRequest);
			}
		});
	}

	public void deleteCondition(final String conditionId)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.deleteCondition(conditionId);
			}
		});
	}

	public void deleteTour(final String tourId)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.deleteTour(tourId);
			}
		});
	}

	public void saveProfile(final UserProfile profile, final UserProfile changes)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.saveProfile(profile, changes);
			}
		});
	}

	public void saveAccountSettings()
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.saveAccountSettings();
			}
		});
	}

	public void saveNotificationSettings()
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.saveNotificationSettings();
			}
		});
	}

	public void saveCondition(final Condition condition)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.saveCondition(condition);
			}
		});
	}

	public void sendComment(final CommentData comment)
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.sendComment(comment);
			}
		});
	}

	/**
	 * The clean-up after sign-out (see ApiClient.clearUserData).
	 */
	public void start()
	{
		run(new Call()
		{
			@Override
			public ApiError run(ApiClient client)
			{
				return client.clearUserData();
			}
		});
	}

	/**
	 * Binds the task to a new activity; a result that arrived while detached is delivered now.
	 */
	public void attach(Activity activity, ApiClient client, ApiCallback callback)
	{
		this.activity = activity;
		this.client = client;
		this.callback = callback;
		// Example: the result came while detached, so onFinished only stored it; the new callback
		// gets it here. If it was already delivered, deliver does nothing.
		if (finished)
		{
			deliver();
		}
		else if (worker != null)
		{
			// The request is still running, so the new activity gets its own dialog.
			showDialog();
		}
	}

	public void detach()
	{
		// The dialog belongs to the old activity's window, so it is dismissed before that activity
		// is dropped.
		dismissDialog();
		activity = null;
		callback = null;
	}

	/**
	 * Drops the result; the request itself cannot be taken back once sent.
	 */
	public void cancel()
	{
		if (worker != null && !finished)
		{
			// cancel(false) lets the running request finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so nothing is delivered.
			worker.cancel(false);
		}
		dismissDialog();
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void dismissDialog()
	{
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			// Cleared even when not showing, so showDialog can build a fresh one.
			dialog = null;
		}
	}

	private void run(Call call)
	{
		// The worker keeps the client passed now; a client set later by attach does not change the
		// running request.
		worker = new Worker(call, client);
		showDialog();
		worker.execute();
	}

	private void showDialog()
	{
		// A finishing activity has no window to show a dialog in.
		if (activity != null && messageResId != 0 && !activity.isFinishing() && dialog == null)
		{
			dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getString(messageResId));
			// Not cancelable, so only completion, cancel or detach remove it.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void onFinished(ApiError error)
	{
		// Stored before delivering so that an attach after a detach can still report it.
		finished = true;
		result = error;
		dismissDialog();
		if (activity != null)
		{
			deliver();
		}
	}

	private void deliver()
	{
		if (!delivered && callback != null)
		{
			// Marked before the callback runs, so an attach made from inside the callback does not
			// report twice.
			delivered = true;
			if (result == null)
			{
				callback.onSuccess();
			}
			else
			{
				callback.onError(result);
			}
		}
	}

	private class Worker extends AsyncTask<Void, Void, ApiError>
	{
		private final Call call;
		private final ApiClient client;

		Worker(Call call, ApiClient client)
		{
			this.call = call;
			this.client = client;
		}

		@Override
		protected ApiError doInBackground(Void... params)
		{
			try
			{
				return call.run(client);
			}
			catch (RuntimeException e)
			{
				// A RuntimeException from the request reaches the callback as an INTERNAL_ERROR
				// with the exception's message instead of ending the app.
				return new ApiError(ApiError.ApiErrorType.INTERNAL_ERROR, e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(ApiError error)
		{
			onFinished(error);
		}

		@Override
		protected void onCancelled(ApiError error)
		{
			finished = true;
			// Marks the result as handled, so a later attach does not report a cancelled request.
			delivered = true;
			dismissDialog();
		}
	}
}
