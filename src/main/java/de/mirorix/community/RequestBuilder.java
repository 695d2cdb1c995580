package de.mirorix.community;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies of the community requests that are prepared before they are sent.
 */
final class RequestBuilder
{
	private RequestBuilder()
	{
	}

	/**
	 * The account's email; also the body of the "resend activation" request.
	 */
	static JSONObject buildLogin(String email)
	{
		JSONObject request = new JSONObject();
		put(request, "email", email);
		return request;
	}

	/**
	 * @param type the app's API key
	 * @param id the project id
	 */
	static JSONObject buildRegistration(String firstName, String lastName, String email, String password,
			boolean subscribe, String type, String id)
	{
		JSONObject request = new JSONObject();
		put(request, "firstName", firstName);
		put(request, "lastName", lastName);
		put(request, "email", email);
		put(request, "password", password);
		put(request, "subscribe", subscribe);
		put(request, "key", type);
		put(request, "project", id);
		return request;
	}

	/**
	 * org.json's put declares the checked JSONException. It is rethrown unchecked with the key as
	 * message, so builders need no try block. A null value leaves the key out.
	 */
	static void put(JSONObject object, String name, Object value)
	{
		try
		{
			object.put(name, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(name, e);
		}
	}
}
