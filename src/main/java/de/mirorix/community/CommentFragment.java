/*
 * Retained fragment that sends a comment to the community API and reports the outcome to its host.
 * It follows the same attach and detach pattern as BaseChangePasswordFragment. The host must
 * implement CommentListener and be an Activity. A pending ApiRequestTask is re-hooked in onAttach
 * and detached in onDetach. submitComment checks CommentData.hasContent before starting the task.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;

public class CommentFragment extends Fragment
{
	private CommentListener listener;

	private Activity activity;
	private ApiClient apiClient;
	private ApiCallback callback;
	private ApiRequestTask requestTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			this.listener = (CommentListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement ICommentActionListener");
		}

		try
		{
			this.activity = (Activity) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " has to extend from Activity");
		}

		// A new client, tied to the current activity, is made on every attach and passed to the
		// re-attached task below.
		apiClient = new ApiClient(activity);

		if (requestTask != null)
		{
			requestTask.attach(activity, apiClient, callback);
			if (requestTask.isFinished()) requestTask = null;
		}
	}

	@Override
	public void onDetach()
	{
		this.listener = null;
		if (requestTask != null)
		{
			requestTask.dismissDialog();
			requestTask.detach();
		}
		super.onDetach();
	}

	public void submitComment(CommentData commentData)
	{
		// Nothing is sent when the comment has no content; the listener is told what to add
		// instead.
		if (!commentData.hasContent())
		{
			if (listener != null)
				listener.showMessage(R.string.Bitte_gib_mindestens_eine_Bewertung_einen_Kommentar_oder_ein_Foto_ein_);
			return;
		}

		// Kept in a field so a task re-attached after recreation still reports through this same
		// callback.
		callback = new ApiCallback()
		{
			@Override
			public void onSuccess()
			{
				if (listener != null) listener.onCommentSent();
			}

			@Override
			public void onError(ApiError error)
			{
				// NEW_COMMENT has no specific error codes, so every error maps to the generic send
				// messages.
				CommunityError communityError = ActionMessages.resultFor(ActionMessages.ActionType.NEW_COMMENT, error);
				if (listener != null) listener.showMessage(communityError.getResId());
			}
		};

		requestTask = new ApiRequestTask(activity, apiClient, callback);
		requestTask.setProgressMessage(R.string.Wird_gesendet____);
		requestTask.sendComment(commentData);
	}
}
