/*
 * Connects log submission to an OKAPI web service over OAuth. Subclasses supply the domain,
 * consumer credentials, base URL and cache code prefix, and the one OkapiClient built in the
 * constructor carries every request. The JSON state must see getRequestToken first, which stores a
 * pair under "tokenPair"; then getAuthorizeUrl, which reads it; then getAccessToken, which
 * replaces it with the access pair. Every later service call reads that access pair and goes
 * through getJsonObjectUsingAccessToken, which turns an invalid-token reply into
 * RevokedAuthException.
 */
package net.tornerel.roadrunner.providers.okapi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tornerel.okapiclient.InvalidOAuthTokenException;
import net.tornerel.okapiclient.InvalidOkapiParameter;
import net.tornerel.okapiclient.Okapi4xxException;
import net.tornerel.okapiclient.OkapiClient;
import net.tornerel.okapiclient.TokenPair;
import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.providers.RevokedAuthException;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.shared.Impossible;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

abstract class OkapiServiceProvider extends ServiceProvider {
	private static final String TAG = OkapiServiceProvider.class.getSimpleName();

	private final Context context;
	private final OkapiClient okapiClient;

	protected abstract String getDomain();

	protected abstract String getConsumerKey();

	protected abstract String getConsumerSecret();

	protected abstract String getBaseUrl();

	protected abstract String getCacheCodePrefix();

	protected OkapiServiceProvider(final Context context) {
		this.context = context;
		// The abstract getters run here, from the base constructor, before any subclass field
		// initializer, so their results must not depend on subclass instance fields.
		this.okapiClient = new OkapiClient(getBaseUrl(), getConsumerKey(), getConsumerSecret());
	}

	@Override
	public void abortAllRequests() {
		okapiClient.abortAllRequests();
	}

	@Override
	public Boolean canSend(final UnsubmittedLogEntry logentry) {
		final String cacheCode = logentry.getCacheCode();
		if ((cacheCode != null) && cacheCode.startsWith(getCacheCodePrefix()))
			return true;
		Uri uri = Uri.parse(logentry.getCacheUrl());
		if (uri.getHost() == null)
			return false;
		// A suffix match, so subdomains of the domain are accepted too.
		if (!uri.getHost()
				.endsWith(getDomain()))
			return false;
		if (uri.getPath() == null)
			return false;
		if (uri.getPath()
				.endsWith("/viewcache.php"))
			return true;
		if (uri.getPath()
				.endsWith("/log.php"))
			return true;
		// Matches a bare code path such as "/OP1A2B": "O", one capital letter, then four or five
		// capitals or digits.
		if (uri.getPath()
				.matches("/O[A-Z][A-Z0-9]{4,5}"))
			return true;
		return false;
	}

	/**
	 * Needs the request pair stored by getRequestToken. It sends the verifier signed with that
	 * pair and stores the returned access pair in its place. Malformed tokens, 4xx replies and IO
	 * failures all become UserFacingError, whose message is the step plus the cause's message.
	 */
	void getAccessToken(final JSONObject inOutState, final String verifier) throws UserFacingError {
		TokenPair pair;
		try {
			pair = TokenPair.fromString(inOutState.getString("tokenPair"));
		} catch (final TokenPair.InvalidTokenString ex) {
			//The token should always be valid, as we've written it ourselves
			throw new Impossible();
		} catch (final JSONException e) {
			//The tokenPair should be already present
			throw new Impossible();
		}
		final List<NameValuePair> extraParams = new ArrayList<>();
		extraParams.add(new BasicNameValuePair("oauth_verifier", verifier));
		try {
			pair = TokenPair.fromString(okapiClient.request("services/oauth/access_token", extraParams, pair));
		} catch (final TokenPair.InvalidTokenString ex) {
			Log.e(TAG, "Malformed access token", ex);
			throw new UserFacingError("Malformed access token: " + ex.getMessage());
		} catch (final Okapi4xxException e) {
			Log.e(TAG, "OKAPI 4xx error while getting access token", e);
			throw new UserFacingError("OKAPI 4xx error while getting access token: " + e.getMessage());
		} catch (final IOException e) {
			Log.w(TAG, "IO error while retrieving access token", e);
			throw new UserFacingError("IO error while retrieving access token: " + e.getMessage());
		}
		try {
			// Overwriting the request pair means every later call on this state signs with the
			// access pair.
			inOutState.put("tokenPair", pair.toString());
		} catch (final JSONException e) {
			//There is one single put operation, no way to fail like that
			throw new Impossible();
		}
	}

	@Override
	public String getAuthorizedUserName(final JSONObject accessToken)
			throws RevokedAuthException, IOException {
		final List<NameValuePair> extraParams = new ArrayList<>();
		extraParams.add(new BasicNameValuePair("fields", "uuid|username"));

		final JSONObject userData = getJsonObjectUsingAccessToken(accessToken, "services/users/user", extraParams);

		try {
			return userData.getString("username");
		} catch (final JSONException e) {
			throw new Impossible();
		}
	}

	/**
	 * Counts every stored profile whose state for this provider is non-null.
	 */
	private int getNumberOfProfilesConnectedToThisProvider() {
		int ret = 0;
		for (final Profile profile : Profile.getAll(context))
			if (profile.getProviderState(this) != null)
				ret++;
		return ret;
	}

	/**
	 * When any profile is already connected, the page is asked to confirm the user; with none it
	 * uses minimal interaction. For example, a count of 0 gives "minimal" and 1 gives
	 * "confirm_user". The language preference falls back to English, so "de" is sent as "de|en".
	 */
	public Uri getAuthorizeUrl(final JSONObject inOutState, final String lang) {
		final int otherConnectedProfiles = getNumberOfProfilesConnectedToThisProvider();

		final String interactivity;
		if (otherConnectedProfiles > 0) {
			//The user should be careful in which profile he connects to this provider
			interactivity = "confirm_user";
		} else {
			interactivity = "minimal";
		}

		TokenPair pair;
		try {
			pair = TokenPair.fromString(inOutState.getString("tokenPair"));
		} catch (final TokenPair.InvalidTokenString ex) {
			//the tokenPair has been created by us in the first place, so there is no way to fail this test
			throw new Impossible();
		} catch (final JSONException e) {
			//the JSONObject contains the tokenPair field, so there is no way to fail
			throw new Impossible();
		}

		return Uri.parse(getBaseUrl() + "services/oauth/authorize?oauth_token=" + pair.getToken() + "&langpref=" + lang + "|en" + "&interactivity=" + interactivity);
	}

	@Override
	public String getCacheCodeFromUrl(final JSONObject accessToken, final String cacheUrl)
			throws RevokedAuthException, IOException {
		final List<NameValuePair> extraParams = new ArrayList<>();
		extraParams.add(new BasicNameValuePair("urls", cacheUrl));
		extraParams.add(new BasicNameValuePair("as_dict", "true"));
		final JSONObject ret = getJsonObjectUsingAccessToken(accessToken, "services/caches/search/by_urls", extraParams);
		try {
			// A URL that matches no cache has a null value, and that means no code.
			return ret.isNull(cacheUrl) ? null : ret.getString(cacheUrl);
		} catch (final JSONException e) {
			//The response is expected to contain the URL as a key
			throw new Impossible();
		}
	}

	@Override
	public Uri getCacheUriForCode(final String cacheCode) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https")
		       .authority(getDomain())
		       .appendPath("viewcache.php");
		builder.appendQueryParameter("wp", cacheCode);
		return builder.build();
	}

	@Override
	public String getCacheName(final JSONObject accessToken, final String cacheCode) throws RevokedAuthException, IOException {
		final List<NameValuePair> extraParams = new ArrayList<>();
		extraParams.add(new BasicNameValuePair("cache_codes", cacheCode));
		extraParams.add(new BasicNameValuePair("fields", "name"));
		final JSONObject ret = getJsonObjectUsingAccessToken(accessToken, "services/caches/geocaches", extraParams);

		try {
			final JSONObject code = ret.getJSONObject(cacheCode);
			if (code == null)
				return null;
			return code.getString("name");
		} catch (final JSONException ex) {
			return null;
		}
	}

	private JSONObject getJsonObjectUsingAccessToken(
			final JSONObject inOutState,
			final String serviceName,
			final List<? extends NameValuePair> extraParams
	) throws RevokedAuthException, IOException {
		TokenPair pair;
		try {
			pair = TokenPair.fromString(inOutState.getString("tokenPair"));
		} catch (final TokenPair.InvalidTokenString ex) {
			//the tokenPair has been created by us in the first place, so there is no way to fail this test
			throw new Impossible();
		} catch (final JSONException e) {
			//the JSONObject contains the tokenPair field, so there is no way to fail
			throw new Impossible();
		}
		try {
			final String result = okapiClient.request(serviceName, extraParams, pair);
			return new JSONObject(result);
		} catch (final InvalidOAuthTokenException ex) {
			Log.w(TAG, "Got invalid token error", ex);
			throw new RevokedAuthException();
		} catch (final Okapi4xxException e) {
			// The 4xx exception is kept as the cause, which submitLogEntry inspects for a rejected
			// cache_code.
			throw new RuntimeException(e);
		} catch (final JSONException e) {
			Log.e(TAG, "The result did not contain JSON object", e);
			throw new Impossible();
		}
	}

	@Override
	public PendingIntent getProfileAttachAction(final PendingIntent result) {
		//The provider state always starts empty, there is no data to be saved at this stage.

		final Intent intent = new Intent(context, OkapiAttachActivity.class);
		intent.putExtra("net.tornerel.roadrunner.provider_package", getClass().getName());
		intent.putExtra("net.tornerel.roadrunner.pending_result", result);
		intent.putExtra("net.tornerel.roadrunner.provider_state", "{}");

		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * A non-static inner class, so each instance is tied to its provider.
	 */
	public class UserFacingError extends Exception {

		public UserFacingError(final String message) {
			super(message);
		}
	}

	/**
	 * No pair is passed because no user token exists yet. The returned request pair is stored
	 * under "tokenPair", which getAuthorizeUrl and getAccessToken then require.
	 */
	void getRequestToken(final JSONObject outState, final String callback) throws UserFacingError {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("oauth_callback", callback));
		TokenPair tokenPair;
		try {
			tokenPair = TokenPair.fromString(okapiClient.request("services/oauth/request_token", params, null));
		} catch (final Okapi4xxException e) {
			Log.e(TAG, "HTTP 4xx error while retrieving request token", e);
			throw new UserFacingError("HTTP 4xx error while retrieving request token: " + e.getMessage());
		} catch (final TokenPair.InvalidTokenString e) {
			Log.e(TAG, "Maformed request token", e);
			throw new UserFacingError("Maformed request token: " + e.getMessage());
		} catch (final IOException e) {
			Log.w(TAG, "IO error while retrieving request token", e);
			throw new UserFacingError("IO error while retrieving request token: " + e.getMessage());
		}
		try {
			outState.put("tokenPair", tokenPair.toString());
		} catch (final JSONException e) {
			// A single put of a non-null string cannot fail
			throw new Impossible();
		}
	}

	@Override
	public JSONObject submitLogEntry(
			final JSONObject accessToken,
			final UnsubmittedLogEntry logentry,
			final String lang
	) throws RevokedAuthException, IOException {

		Log.d(TAG, "Submitting " + logentry.toString());
		final String logtype_text;

		switch (logentry.getLogType()) {
			case UnsubmittedLogEntry.TYPE_FOUND_IT:
				logtype_text = "Found it";
				break;
			case UnsubmittedLogEntry.TYPE_DIDNT_FIND_IT:
				logtype_text = "Didn't find it";
				break;
			case UnsubmittedLogEntry.TYPE_COMMENT:
				logtype_text = "Comment";
				break;
			case UnsubmittedLogEntry.TYPE_WILL_ATTEND:
				logtype_text = "Will attend";
				break;
			case UnsubmittedLogEntry.TYPE_ATTENDED:
				logtype_text = "Attended";
				break;
			default:
				throw new Impossible();
		}

		//Obtain cache code
		if (logentry.getCacheCode() == null) {
			Log.d(TAG, "Cache code is not known, trying to resolve from " + logentry.getCacheUrl());
			// The resolved code is stored on the entry itself, so the request below uses it.
			logentry.setCacheCode(getCacheCodeFromUrl(accessToken, logentry.getCacheUrl()));
			if (logentry.getCacheCode() == null) {
				Log.w(TAG, "Cache does not exist");
				// Passes the URL here, because no code is known.
				return thisCacheDoesNotExist(logentry.getCacheUrl());
			}
		}

		final List<NameValuePair> extraParams = new ArrayList<>();

		extraParams.add(new BasicNameValuePair("cache_code", logentry.getCacheCode()));
		extraParams.add(new BasicNameValuePair("langpref", lang + "|en"));
		extraParams.add(new BasicNameValuePair("logtype", logtype_text));
		extraParams.add(new BasicNameValuePair("comment", logentry.getComment()));
		extraParams.add(new BasicNameValuePair("when", logentry.getDatetime()));
		extraParams.add(new BasicNameValuePair("password", logentry.getPassword()));

		// "Found it" and "Attended" logs may carry a rating and a recommendation
		final boolean observationLog =
				logentry.getLogType() == UnsubmittedLogEntry.TYPE_FOUND_IT ||
				logentry.getLogType() == UnsubmittedLogEntry.TYPE_ATTENDED;

		// Only "Found it" and "Attended" send rating or recommendation. A rating of 0 or
		// less sends no rating.
		if (observationLog) {
			// Found it with rating 4 and recommend sends rating=4 and recommend=true; a Comment
			// with the same values sends neither.
			if (logentry.getRating() > 0)
				extraParams.add(new BasicNameValuePair("rating", logentry.getRating()
				                                                         .toString()));
			if (logentry.getRecommend())
				extraParams.add(new BasicNameValuePair("recommend", "true"));
		}

		// Sent for every log type, unlike rating and recommend.
		if (logentry.getNeedsMaintenance())
			extraParams.add(new BasicNameValuePair("needs_maintenance", "true"));

		try {
			return getJsonObjectUsingAccessToken(accessToken, "services/logs/submit", extraParams);
		} catch (final RuntimeException e) {
			// Only an invalid cache_code parameter is turned into a not-found result; any other
			// wrapped error is rethrown.
			if (!(e.getCause() instanceof InvalidOkapiParameter))
				throw e;
			if (!((InvalidOkapiParameter) e.getCause()).getParameterName()
			                                           .equals("cache_code"))
				throw e;
			return thisCacheDoesNotExist(logentry.getCacheCode());
		}
	}

	/**
	 * Builds a reply shaped like a service failure, so callers handle it like one. The given code
	 * or URL is formatted into the localized message.
	 */
	private JSONObject thisCacheDoesNotExist(final String cacheCode) {
		try {
			final JSONObject ret = new JSONObject();
			ret.put("success", false);
			ret.put("message", context.getString(R.string.shared_errors__when_we_failed_to_retrieve_cache_code_from_url__text, cacheCode));
			return ret;
		} catch (final JSONException e) { //Only constant keys and valid values are put
			throw new Impossible();
		}
	}
}
