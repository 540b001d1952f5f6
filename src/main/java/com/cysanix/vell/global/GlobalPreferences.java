/*
 * Static fields shared across the app with no locking. Activities store their contexts here,
 * Util.getInstance's one-time setup fills the device, locale and folder fields, and the helpers
 * read them back. Until that setup has run, the device and folder fields are null, so code that
 * builds paths from them depends on it having happened first.
 */
package com.cysanix.vell.global;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

/**
 * App-wide state: contexts, device information, storage folders and server settings.
 * Util's constructor fills the device fields, the locale and the folders.
 */
public class GlobalPreferences {
	public static Context applicationContext = null;
	public static Context context = null;
	/**
	 * Activities set this in onStart, and Util shows its error-report popup on it, so it needs to
	 * be a live activity rather than the application context.
	 */
	public static Context errorPopupContext = null;
	public static FragmentActivity fragmentActivity = null;

	public static String flurry_project = "VELL_FLURRY_PROJECT_KEY";

	public static boolean DEBUG_TRACE = true;
	public static String DEBUG_TAG = "Vell";

	// server settings: the start and the tests point them at the server they run
	public static String REQUEST_XML_URL = "http://localhost:8080/vell/request";
	public static String REQUEST_ASK_TO_DEVELOPER_URL = "http://localhost:8080/vell/asktodeveloper";
	public static String XML_NAME_SPACE = "http://vell.cysanix.com/protocol";

	// device information
	public static String DEVICE_MDN = null;
	/**
	 * First three digits of the network operator code; Util maps it to the country it uses for
	 * phone number formatting.
	 */
	public static String DEVICE_MCC = null;
	/**
	 * The rest of the operator code after those three digits.
	 */
	public static String DEVICE_MNC = null;
	public static String DEVICE_IMEI = null;
	public static String DEVICE_MODEL = null;
	public static String DEVICE_SDK_VERSION = null;
	public static String DEVICE_APP_VERSION = null;
	public static String DEVICE_MARKET_EMAIL = null;
	public static String CURRENT_LOCALE = null;
	public static boolean useCustomMdn = false;

	// google account used for new phone book entries
	public static String ACCOUNT_NAME = null;
	public static String ACCOUNT_TYPE = null;

	// call in progress
	public static String CALL_MDN = null;
	public static String CALL_MDN_BACKUP = null;

	// storage folders, each ending with '/'
	public static String MY_VELL_DEFAULT_PATH = null;
	public static String MY_VELL_THUMB_PATH = null;
	public static String MY_VELL_FRIENDS_PATH = null;
	public static String MY_VELL_FRIENDS_THUMB_PATH = null;
	public static String MY_VELL_REQ_FRIENDS_THUMB_PATH = null;
	public static String VELL_STORE_PATH = null;
	public static String VELL_STORE_THUMB_PATH = null;
	public static String VELL_STORE_PREVIEW_PATH = null;
	public static String DOWNLOAD_REC_TEMP_PATH = null;

	public static String PREVIEW_IMAGE_PATH = "";
	public static boolean IS_PREVIEW_STATE = false;

	/**
	 * Util cancels the friends and notice notifications by these ids and resets the matching
	 * counts below to 0.
	 */
	public static final int NOTIFICATION_TAG_FRIENDS = 1001;
	public static final int NOTIFICATION_TAG_NOTICE = 1002;
	public static int NOTIFICATION_COUNT_FRIENDS = 0;
	public static int NOTIFICATION_COUNT_NOTICE = 0;

	public static int CURRENT_REQ_CODE = 0;

	public static boolean isContactSyncProgress = false;
	public static boolean isNetworkAlertPopupShow = false;
	public static boolean isTabDisappearWithBackKey = false;

	/**
	 * Prefers the context an activity stored last and falls back to the application context; null
	 * when neither has been set.
	 */
	public static Context getContext() {
		return context != null ? context : applicationContext;
	}

	public static String getCurrentLocale() {
		return CURRENT_LOCALE;
	}

	/**
	 * Example: app version 1.0, SDK 16 and model X give "Vell/1.0 (Android 16; X)"; any field
	 * still null appears as the text null.
	 */
	public static String getUserAgent() {
		return "Vell/" + DEVICE_APP_VERSION + " (Android " + DEVICE_SDK_VERSION + "; " + DEVICE_MODEL + ")";
	}

	public static int getCurrentReqCode() {
		return CURRENT_REQ_CODE;
	}

	public static void setCurrentReqCode(int reqCode) {
		CURRENT_REQ_CODE = reqCode;
	}
}
