package de.mirorix.community;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.api.ApiError;
import de.mirorix.api.BasketProvider;
import de.mirorix.api.JsonRequest;
import de.mirorix.api.JsonResponse;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.images.ImageInfo;
import de.mirorix.images.ShortcomingsImages;
import de.mirorix.objects.BasketType;
import de.mirorix.sync.Basket;
import de.mirorix.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The community part of the web API. Every request goes to
 * "<api base><project>/community/..." with the app's key; requests of a signed-in user carry
 * the token that the server gave at sign-in. The calls block, so they run in ApiRequestTask.
 * Each returns null on success or the error.
 */
public class ApiClient
{
	/**
	 * Profile changes saved by saveProfile whose account and notification settings are saved by
	 * the next calls.
	 */
	private static UserProfile pendingChanges;

	static final String USER_CACHE = "COMMUNITY_USERS";

	private final Context context;
	private final CommunityPreferences preferences;

	public ApiClient(Context context)
	{
		// Falls back to the given context when it has no application context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.preferences = new CommunityPreferences(this.context);
	}

	/**
	 * "<api base><project>", the part before every community path.
	 */
	public String getBaseUrl()
	{
		// No separator is added between the API base and the project id.
		return ApiConfig.getApiBase() + getProject().getProjectId();
	}

	public String getUserConditionsPath(String userId)
	{
		// These paths carry the key but not the base. loadTourIds puts getBaseUrl in front.
		return path("/community/users/" + userId + "/conditions");
	}

	public String getUserToursPath(String userId)
	{
		return path("/community/users/" + userId + "/tours");
	}

	public String getToken()
	{
		return preferences.getToken();
	}

	/**
	 * The comments about one object (key: its id); the answer's first property holds the list.
	 */
	public JsonRequest createCommentsRequest(String key)
	{
		return JsonRequest.create(url("/community/comments/" + key));
	}

	/**
	 * The sign-in: the server checks the email and password and answers with the user's id and a
	 * token, or refuses ("wrong email", "wrong password", "user not active - accept tos", ...).
	 */
	public ApiError login(String email, String password)
	{
		JSONObject request = RequestBuilder.buildLogin(email);
		RequestBuilder.put(request, "password", password);
		// The device secret is created on first use and sent with every sign-in.
		RequestBuilder.put(request, "secret", preferences.getOrCreateSecret());
		JsonResponse response = JsonRequest.post(url("/community/login"), request).execute(context, null);
		if (!response.isSuccess())
		{
			return response.getError();
		}
		preferences.saveLogin(email, response.getJson());
		// A successful answer still fails the sign-in when saving it leaves no credentials.
		if (!preferences.hasCredentials())
		{
			return new ApiError(ApiError.ApiErrorType.NO_VALID_RESULT);
		}
		// Session, sync and the signed-in flag are set before the user is loaded. A failed user
		// load does not fail the sign-in.
		new SessionManager().onLoggedIn();
		// the user's account, whose data the sync adapter exchanges, is there once signed in
		SyncManager.enableSync();
		AppSettings.getInstance().setLoggedIn(true);
		// loadUser also caches the user for cachedUser.
		CommunityUser user = loadUser(preferences.getUserId());
		if (user != null)
		{
			preferences.saveUserInfo(user);
		}
		return null;
	}

	/**
	 * Asks the server to mail a link for a new password.
	 *
	 * @param server the app's key, which tells the server which app the link opens
	 */
	public ApiError resetPassword(String email, String server)
	{
		JSONObject request = RequestBuilder.buildLogin(email);
		RequestBuilder.put(request, "server", server);
		return send(JsonRequest.post(url("/community/password/reset"), request), null);
	}

	/**
	 * Sets a new password with the hash of the mailed reset link.
	 */
	public ApiError changePassword(String hash, Bundle params)
	{
		JSONObject request = new JSONObject();
		// A null hash is sent as an empty string, not left out.
		RequestBuilder.put(request, "hash", hash != null ? hash : "");
		// Missing bundle entries are sent as empty strings.
		RequestBuilder.put(request, "password", params.getString("password", ""));
		return send(JsonRequest.post(url("/community/password/change"), request), null);
	}

	/**
	 * Changes the signed-in user's password; the server checks the old one.
	 */
	public ApiError changePassword(Bundle params)
	{
		JSONObject request = new JSONObject();
		RequestBuilder.put(request, "oldPassword", params.getString("oldPassword", ""));
		RequestBuilder.put(request, "password", params.getString("password", ""));
		// Same path as the reset variant. Here the token, not a hash, identifies the user.
		return send(JsonRequest.post(url("/community/password/change"), request), getToken());
	}

	public ApiError register(JSONObject registration)
	{
		// Null is reported as an internal error without any request.
		if (registration == null)
		{
			return new ApiError(ApiError.ApiErrorType.INTERNAL_ERROR);
		}
		return send(JsonRequest.post(url("/community/register"), registration), null);
	}

	/**
	 * Asks the server to mail the activation link again.
	 */
	public ApiError activate(JSONObject loginRequest)
	{
		if (loginRequest == null)
		{
			return new ApiError(ApiError.ApiErrorType.INTERNAL_ERROR);
		}
		return send(JsonRequest.post(url("/community/activation"), loginRequest), null);
	}

	public ApiError deleteCondition(String conditionId)
	{
		return send(JsonRequest.delete(url("/community/conditions/" + conditionId)), getToken());
	}

	public ApiError deleteTour(String tourId)
	{
		return send(JsonRequest.delete(url("/community/tours/" + tourId)), getToken());
	}

	/**
	 * Saves the whole profile as changes holds it: texts, links, activities, images and the
	 * account and notification settings. The settings are also kept for saveAccountSettings and
	 * saveNotificationSettings, which save them on their own.
	 */
	public ApiError saveProfile(UserProfile profile, UserProfile changes)
	{
		// Static and set before anything can fail, so the settings calls see these changes even
		// after this save fails. A later saveProfile replaces them.
		pendingChanges = changes;
		// The account settings go out here and again in saveAccountSettings.
		JSONObject request = accountSettings(changes);
		RequestBuilder.put(request, "subscribed", changes.isSubscribed());
		RequestBuilder.put(request, "firstName", changes.getForename());
		RequestBuilder.put(request, "lastName", changes.getLastname());
		RequestBuilder.put(request, "aboutMe", changes.getAboutMe());
		RequestBuilder.put(request, "website", changes.getWebsite());
		RequestBuilder.put(request, "google", changes.getGoogle());
		RequestBuilder.put(request, "facebook", changes.getFacebook());
		RequestBuilder.put(request, "twitter", changes.getTwitter());
		RequestBuilder.put(request, "instagram", changes.getInstagram());
		RequestBuilder.put(request, "youtube", changes.getYoutube());
		RequestBuilder.put(request, "xing", changes.getXing());
		RequestBuilder.put(request, "linkedIn", changes.getLinkedIn());
		RequestBuilder.put(request, "activities", new JSONArray(changes.getActivities()));
		RequestBuilder.put(request, "qualifications", new JSONArray(changes.getQualifications()));
		RequestBuilder.put(request, "qualificationGroups", new JSONArray(changes.getQualificationGroups()));
		try
		{
			// An empty id stands for no image. An upload failure returns before the profile is
			// sent.
			RequestBuilder.put(request, "profileImageId", imageId(changes.getProfileImage()));
			RequestBuilder.put(request, "backgroundImageId", imageId(changes.getBackgroundImage()));
		}
		catch (UploadException e)
		{
			return e.error;
		}
		// The URL uses the id of profile, while the settings calls use the id of changes.
		return send(JsonRequest.put(url("/community/users/" + profile.getId() + "/profile"), request), getToken());
	}

	public ApiError saveAccountSettings()
	{
		UserProfile changes = pendingChanges;
		// Without an earlier saveProfile there is nothing to save.
		if (changes == null)
		{
			return new ApiError(ApiError.ApiErrorType.INTERNAL_ERROR);
		}
		return send(JsonRequest.put(url("/community/users/" + changes.getId() + "/account"), accountSettings(changes)), getToken());
	}

	private static JSONObject accountSettings(UserProfile changes)
	{
		JSONObject request = new JSONObject();
		RequestBuilder.put(request, "city", changes.getCity());
		RequestBuilder.put(request, "zipCode", changes.getZipCode());
		RequestBuilder.put(request, "homeRegionId", changes.getHomeRegionId());
		RequestBuilder.put(request, "birthday", changes.getBirthday());
		RequestBuilder.put(request, "gender", changes.getGender());
		return request;
	}

	public ApiError saveNotificationSettings()
	{
		UserProfile changes = pendingChanges;
		if (changes == null)
		{
			return new ApiError(ApiError.ApiErrorType.INTERNAL_ERROR);
		}
		JSONObject request = new JSONObject();
		RequestBuilder.put(request, "subscribed", changes.isSubscribed());
		return send(JsonRequest.put(url("/community/users/" + changes.getId() + "/notifications"), request), getToken());
	}

	/**
	 * Sends a condition report; its photos are uploaded first.
	 */
	public ApiError saveCondition(Condition condition)
	{
		JSONObject request = new JSONObject();
		RequestBuilder.put(request, "relatedObject", condition.getRelatedObject());
		RequestBuilder.put(request, "title", condition.getTitle());
		RequestBuilder.put(request, "description", condition.getDescription());
		RequestBuilder.put(request, "tips", condition.getRiskDescription());
		RequestBuilder.put(request, "weather", condition.getWeatherDescription());
		RequestBuilder.put(request, "date", condition.getTimeStamp());
		RequestBuilder.put(request, "location", condition.getLocationId());
		try
		{
			// Photos are uploaded one by one. If one fails, the report is not sent.
			RequestBuilder.put(request, "images", uploadImages(condition.getImages()));
		}
		catch (UploadException e)
		{
			return e.error;
		}
		return send(JsonRequest.post(url("/community/conditions"), request), getToken());
	}

	/**
	 * Sends a rating and comment about one object; its photos are uploaded first.
	 */
	public ApiError sendComment(CommentData comment)
	{
		JSONObject request = new JSONObject();
		RequestBuilder.put(request, "relatedObject", comment.getRelatedObject());
		RequestBuilder.put(request, "rating", comment.getRating());
		RequestBuilder.put(request, "text", comment.getText());
		try
		{
			RequestBuilder.put(request, "images", uploadImages(comment.getPhotoSelection()));
		}
		catch (UploadException e)
		{
			return e.error;
		}
		return send(JsonRequest.post(url("/community/comments"), request), getToken());
	}

	/**
	 * The signed-in user's baskets on the web: "baskets" lists each one's id, title, type (of a
	 * built-in basket) and contentIds.
	 */
	public JsonResponse loadBaskets()
	{
		return JsonRequest.create(url("/community/baskets")).execute(context, getToken());
	}

	/**
	 * A basket without a web id is created there with its content (the answer holds the new id);
	 * one with a web id sends the ids added and removed since the last sync (the answer is the
	 * basket as the web holds it then).
	 */
	public JsonResponse saveBasket(Basket basket)
	{
		JSONObject request = new JSONObject();
		RequestBuilder.put(request, "title", basket.getTitle());
		if (basket.hasWebId())
		{
			// TextUtils.split gives an empty array for an empty string, so no changes send empty
			// lists.
			RequestBuilder.put(request, "newContentIds", new JSONArray(Arrays.asList(TextUtils.split(basket.getNewContentIds(), ","))));
			RequestBuilder.put(request, "removedContentIds", new JSONArray(Arrays.asList(TextUtils.split(basket.getRemovedContentIds(), ","))));
			// An existing basket sends only its changes, never its whole content.
			return JsonRequest.put(url("/community/baskets/" + basket.getWebId()), request).execute(context, getToken());
		}
		// Only built-in baskets send their type. A custom one is identified by its title.
		if (!BasketType.isCustom(basket.getLocalId()))
		{
			RequestBuilder.put(request, "type", basket.getLocalId());
		}
		RequestBuilder.put(request, "contentIds", new JSONArray(basket.getContentIdSet()));
		return JsonRequest.post(url("/community/baskets"), request).execute(context, getToken());
	}

	public ApiError deleteBasket(String webId)
	{
		return send(JsonRequest.delete(url("/community/baskets/" + webId)), getToken());
	}

	/**
	 * The ids ("ids") of the user's tours on the web.
	 */
	public JsonResponse loadTourIds(String userId)
	{
		// getUserToursPath already carries the key, so only the base is added.
		return JsonRequest.create(getBaseUrl() + getUserToursPath(userId)).execute(context, getToken());
	}

	/**
	 * Sends a tour as GeoJSON: without a web id it is created there (the answer holds the new id),
	 * with one it replaces that tour.
	 */
	public JsonResponse saveTour(String webId, String geoJson)
	{
		JSONObject request;
		try
		{
			request = new JSONObject(geoJson);
		}
		catch (JSONException e)
		{
			// Invalid GeoJSON is thrown as a caller error instead of being returned as an
			// ApiError.
			throw new IllegalArgumentException("no GeoJSON: " + geoJson, e);
		}
		// webId must not be null. Empty means the tour is not on the web yet.
		return (webId.length() > 0 ? JsonRequest.put(url("/community/tours/" + webId), request)
				: JsonRequest.post(url("/community/tours"), request)).execute(context, getToken());
	}

	/**
	 * After sign-out: the baskets that came from the community are removed from this device.
	 */
	public ApiError clearUserData()
	{
		// Nothing is sent to the server, and the result is always null.
		new BasketProvider(context).deleteSyncedBaskets();
		return null;
	}

	/**
	 * The user with this id from the server, or null when the server gave none. Each user read is
	 * kept on the device for cachedUser.
	 */
	CommunityUser loadUser(String userId)
	{
		if (userId == null || userId.length() == 0)
		{
			return null;
		}
		JsonResponse response = JsonRequest.create(url("/community/users/" + userId)).execute(context, getToken());
		if (!response.isSuccess() || response.getJson() == null)
		{
			return null;
		}
		// The raw body is cached by user id, so cachedUser parses the same JSON.
		context.getSharedPreferences(USER_CACHE, Context.MODE_PRIVATE).edit().putString(userId, response.getBody()).apply();
		return new Gson().fromJson(response.getBody(), CommunityUser.class);
	}

	/**
	 * The user as last read from the server, or null.
	 */
	CommunityUser cachedUser(String userId)
	{
		// Reads only the device copy and makes no request.
		String json = userId != null ? context.getSharedPreferences(USER_CACHE, Context.MODE_PRIVATE).getString(userId, null) : null;
		return json != null ? new Gson().fromJson(json, CommunityUser.class) : null;
	}

	private ApiError send(JsonRequest request, String token)
	{
		JsonResponse response = request.execute(context, token);
		return response.isSuccess() ? null : response.getError();
	}

	private static class UploadException extends Exception
	{
		final ApiError error;

		UploadException(ApiError error)
		{
			this.error = error;
		}
	}

	/**
	 * Ids of the images, uploading those that only exist on the device.
	 */
	private JSONArray uploadImages(ShortcomingsImages images) throws UploadException
	{
		JSONArray ids = new JSONArray();
		if (images != null)
		{
			for (ImageInfo image : images.getImages())
			{
				String id = imageId(image);
				// Removed images and images without an id are left out.
				if (id.length() > 0)
				{
					ids.put(id);
				}
			}
		}
		return ids;
	}

	/**
	 * The server id of an image: "" for none or a removed one; a local image is uploaded first.
	 */
	private String imageId(ImageInfo image) throws UploadException
	{
		if (image == null || image.isRemoved())
		{
			return "";
		}
		if (!image.hasLocalUri())
		{
			// An image without a local file is referenced by its server id alone.
			return image.hasId() ? image.getId() : "";
		}
		byte[] data;
		try
		{
			InputStream in = context.getContentResolver().openInputStream(image.getLocalUri());
			// openInputStream can return null. That case is treated like a read error.
			if (in == null)
			{
				throw new IOException("no stream for " + image.getLocalUri());
			}
			data = ReaderUtils.readAll(in);
		}
		catch (IOException e)
		{
			// Read failures become internal errors that carry the exception message.
			throw new UploadException(new ApiError(ApiError.ApiErrorType.INTERNAL_ERROR, e.getMessage()));
		}
		// Always sent as image/jpeg, whatever the file holds.
		JsonResponse response = JsonRequest.upload(url("/community/images"), data, "image/jpeg").execute(context, getToken());
		if (!response.isSuccess() || response.getJson() == null)
		{
			// A success without JSON counts as no valid result.
			throw new UploadException(response.isSuccess() ? new ApiError(ApiError.ApiErrorType.NO_VALID_RESULT) : response.getError());
		}
		// A missing id gives "", which uploadImages then leaves out.
		String id = response.getJson().optString("id");
		// The id is written back to the caller's image object.
		image.setId(id);
		return id;
	}

	private String path(String path)
	{
		// The key is appended as the query string, so the path must not already contain "?".
		return path + "?key=" + getProject().getApiKey();
	}

	private String url(String path)
	{
		return getBaseUrl() + path(path);
	}

	private static AppConfig getProject()
	{
		return AppConfig2.getProjectInfo();
	}
}
