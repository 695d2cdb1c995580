package de.mirorix.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.images.LoginData;
import de.mirorix.sync.SyncManager;

/**
 * Keeps the state of the community sign-in flow on this device: the entered login data (the
 * password only when "keep data" is on), an unfinished registration form and whether an account
 * activation is pending. The sign-in itself is done by the server (see ApiClient.login).
 */
public class SessionManager
{
	/**
	 * Where the sign-in flow stands.
	 */
	public static class LoginState
	{
		private final boolean activationPending;

		LoginState(boolean activationPending)
		{
			this.activationPending = activationPending;
		}

		public boolean isActivationPending()
		{
			return activationPending;
		}
	}

	private static final String PREFS = "COMMUNITY_SESSION";
	/**
	 * Fields of an unfinished registration. They are stored with the prefix "register_" so they
	 * never clash with the login keys.
	 */
	private static final String[] REGISTER_KEYS = { "firstname", "lastname", "email", "password", "passwordRepeated" };

	private final Context context;
	private final SharedPreferences prefs;
	private LoginData loginData;

	public SessionManager()
	{
		context = MyApplication.getAppContext();
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The stored login data; the password is empty unless it was kept.
	 */
	public LoginData loadLoginData()
	{
		LoginData data = new LoginData();
		data.setEmail(prefs.getString("email", ""));
		data.setPassword(prefs.getString("password", ""));
		// Keeping the data is on until the user turns it off.
		data.setKeepData(prefs.getBoolean("keepData", true));
		return data;
	}

	public void setLoginData(LoginData loginData)
	{
		// Kept in memory for storeCredentials. The password is written only there, never here.
		this.loginData = loginData;
		SharedPreferences.Editor editor = prefs.edit()
				.putString("email", loginData.getEmail())
				.putBoolean("keepData", loginData.isKeepData());
		if (!loginData.isKeepData())
		{
			// Turning keep-data off also drops a password that was stored before.
			editor.remove("password");
		}
		editor.apply();
	}

	/**
	 * Stores the password of the login data set last, when the user asked to keep it.
	 */
	public void storeCredentials()
	{
		// Falls back to the stored data when nothing was set on this instance, as with a new
		// SessionManager.
		LoginData data = loginData != null ? loginData : loadLoginData();
		if (data.isKeepData())
		{
			prefs.edit().putString("email", data.getEmail()).putString("password", data.getPassword()).apply();
		}
	}

	public Bundle getLoginArguments()
	{
		Bundle args = new Bundle();
		args.putParcelable("loginData", loginData != null ? loginData : loadLoginData());
		return args;
	}

	public Bundle getResetPasswordArguments(String hash)
	{
		Bundle args = new Bundle();
		args.putString("hash", hash);
		return args;
	}

	public Bundle getRegisterArguments()
	{
		Bundle args = new Bundle();
		for (String key : REGISTER_KEYS)
		{
			args.putString(key, prefs.getString("register_" + key, ""));
		}
		args.putBoolean("subscribe", prefs.getBoolean("register_subscribe", false));
		return args;
	}

	public void saveRegisterData(Bundle data)
	{
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : REGISTER_KEYS)
		{
			editor.putString("register_" + key, data.getString(key, ""));
		}
		editor.putBoolean("register_subscribe", data.getBoolean("subscribe"));
		editor.apply();
	}

	/**
	 * The registration was sent: the form is cleared and the account waits for activation, whose
	 * link logs in with the registered email.
	 */
	public void finishRegistration()
	{
		SharedPreferences.Editor editor = prefs.edit();
		String email = prefs.getString("register_email", "");
		// Without a registered email, the previous login email stays.
		if (email.length() > 0)
		{
			editor.putString("email", email);
		}
		for (String key : REGISTER_KEYS)
		{
			editor.remove("register_" + key);
		}
		editor.remove("register_subscribe");
		editor.putBoolean("activationPending", true);
		editor.apply();
	}

	public LoginState getLoginState()
	{
		// A pending activation no longer counts once the app is signed in, even before onLoggedIn
		// has run.
		return new LoginState(prefs.getBoolean("activationPending", false) && !AppSettings.getInstance().isLoggedIn());
	}

	/**
	 * Called by ApiClient after the server accepted a login.
	 */
	void onLoggedIn()
	{
		prefs.edit().putBoolean("activationPending", false).apply();
	}

	/**
	 * Signs out on this device: the server token, the kept password and the users read are dropped.
	 */
	public void clearLogin()
	{
		loginData = null;
		// The email stays, so the next sign-in form is prefilled.
		prefs.edit().remove("password").putBoolean("activationPending", false).apply();
		// while the login is still there: its account and syncs are removed
		SyncManager.disableSync();
		new CommunityPreferences(context).logout();
		context.getSharedPreferences(ApiClient.USER_CACHE, Context.MODE_PRIVATE).edit().clear().apply();
		// Cleared last, after the steps that still need the login.
		AppSettings.getInstance().setLoggedIn(false);
	}
}
