package de.mirorix.community;

import android.content.Context;
import android.os.Looper;

/**
 * Reads community users from the web API. On the main thread, or when the server cannot be
 * reached, the copy read last is returned instead.
 */
public class CommunityApi
{
	private final CommunityPreferences preferences;
	private final ApiClient client;

	public CommunityApi(Context context)
	{
		preferences = new CommunityPreferences(context);
		client = new ApiClient(context);
	}

	/**
	 * Makes sure this device has its sign-in secret before the community screens open.
	 */
	public void prepare()
	{
		preferences.getOrCreateSecret();
	}

	/**
	 * The signed-in user, or null when nobody is signed in or the server gave no user.
	 */
	public CommunityUser getCurrentUser()
	{
		// Without stored credentials no request is made.
		if (!preferences.hasCredentials())
		{
			return null;
		}
		CommunityUser user = getUser(preferences.getUserId());
		if (user != null)
		{
			// Only a user that was actually returned is saved. A null result leaves the stored
			// info as it was.
			preferences.saveUserInfo(user);
		}
		return user;
	}

	public CommunityUser getUser(String userId)
	{
		// Loads from the network only off the main thread. A thread without a Looper also counts
		// as off it.
		CommunityUser user = Looper.myLooper() != Looper.getMainLooper() ? client.loadUser(userId) : null;
		return user != null ? user : client.cachedUser(userId);
	}
}
