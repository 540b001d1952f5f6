package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Facebook Android SDK 1.x class Facebook. The sign-in service is answered in process, with no
 * network: authorize issues a token with an expiry, request("me") answers the user for a token the service issued
 * and that has not expired, dialog("feed") posts and answers the post id.
 */
public class Facebook {
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
	private static final String USER_ID = "100000000000001";
	private static final String USER_NAME = "Vell User";
	// the service's side: every token it issued, with its expiry
	private static final Map<String, Long> issuedTokens = new ConcurrentHashMap<String, Long>();
	private static final AtomicLong lastPostId = new AtomicLong();

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String token = mAppId + "|" + UUID.randomUUID();
		long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
		issuedTokens.put(token, expires);
		setAccessToken(token);
		setAccessExpires(expires);

		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize() signs in without starting an activity, so no result comes back here
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		String error = sessionError();
		if (error != null)
			return "{\"error\":{\"message\":\"" + error + "\",\"type\":\"OAuthException\",\"code\":190}}";
		if (!graphPath.replaceFirst("^/", "").equals("me"))
			return "{\"error\":{\"message\":\"Unsupported get request.\",\"type\":\"GraphMethodException\",\"code\":100}}";
		return "{\"id\":\"" + USER_ID + "\",\"name\":\"" + USER_NAME + "\"}";
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		String error = sessionError();
		if (error != null) {
			listener.onFacebookError(new FacebookError(error));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", USER_ID + "_" + lastPostId.incrementAndGet());
		listener.onComplete(values);
	}

	// as the SDK does, an expired session sends no token; the service knows its own tokens and their expiry
	private String sessionError() {
		long now = System.currentTimeMillis();
		if (mAccessToken == null || (mAccessExpires != 0 && mAccessExpires < now))
			return "An active access token must be used to query information about the current user.";
		Long expires = issuedTokens.get(mAccessToken);
		if (expires == null)
			return "Invalid OAuth access token.";
		if (expires < now)
			return "Error validating access token: Session has expired.";
		return null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
