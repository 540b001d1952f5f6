/*
 * Singleton wrapper around the default SharedPreferences. Typed setters either commit at once or
 * add to a batch editor opened by startEditing and committed by endEditing. Getters return null, 0
 * or false for absent keys. initSetting writes the three default tables when no stored current
 * version holds a value, and cleanAllSettings removes every key. The Context comes from
 * GlobalPreferences.applicationContext when the class loads, with getInstance supplying it from
 * GlobalPreferences.getContext() if that was null.
 */
package com.cysanix.vell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.cysanix.vell.global.GlobalPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 *         Shared Preference에 통신을 담당한다.
 */
public class SharedPrefUtils {
    private SharedPreferences mPrefs;

    public static final String ACCOUNT_EMAIL = "account_email";
    public static final String ACCOUNT_TWITTER = "account_twitter";
    public static final String ACCOUNT_FACE_BOOK = "account_facebook";    
    public static final String CURRENT_VERSION = "current_version";
    public static final String LATEST_VERSION = "latest_version";
    
    public static final String ACTIVATE_INCOMING_CALL = "activate_incomingcall";
    public static final String ACTIVATE_OUTGOING_CALL = "activate_outgoingcall";
    public static final String ACTIVATE_UNKNOWN_CALL = "activate_unknowncall";
    public static final String ACTIVATE_SAVE_CONTACT_IMG = "activate_save_contact_img";
    
    public static final String SKPVELL_HOME_URL = "skpvell_homepage";
    public static final String SKPVELL_FACE_BOOK_URL = "skpvell_faceBook";
    public static final String SKPVELL_NOTICE_BOARD_URL = "skpvell_notice_board";
    
    public static final String PROFILE_VIDEO_ID = "prefs_profile_video_id";
    
    public static final String PREF_APP_INFO_URL = "pref_app_info_url";
    public static final String PREF_APP_INFO_VERSION = "pref_app_info_version";
    
    public static final String INCOMING_ACCEPT_FRIEND = "prefs_noti_accept_friend";
    public static final String INCOMING_FRIEND_VELL_UPDATE = "prefs_noti_friend_vell_update";
    public static final String INCOMING_NEW_FRIEND = "prefs_noti_new_friend";
    public static final String INCOMING_NEW_NOTICE = "prefs_noti_new_notice";
    public static final String INCOMING_REQUEST_FRIEND = "prefs_noti_requst_friend";
    
    public static final String PREF_OUTGOING_DELAY = "pref_outgoing_delay";
    
    public static final String PREF_IS_FIRST_VISIT_FRIEND = "pref_is_first_visit_friend";
    public static final String PREF_SEND_VELL_UPDATE_PUSH = "pref_send_vell_update_push";
    
    public static final String PREF_IS_FIRST_APP_LAUNCH = "pref_is_first_app_launch";
    
    public static final String LAST_NOTIFICATION_LIST_SYNC_TIME = "prefs_notification_list_last_sync";
    
    public static final String PREF_IS_GCM_KEY = "pref_is_gcm_key";
    
    public static final String LAST_NOTICE_NOTI_TIME = "last_notice_noti_time";
    
    /**
     * Non-null only between startEditing and endEditing, or inside cleanAllSettings. While it is
     * set, every caller's setter calls on the singleton are queued and not committed.
     */
    private SharedPreferences.Editor mEditor = null;
    private static SharedPrefUtils mInstance = null;
    /**
     * Read when the class loads and may be null then. getInstance fills it before the first
     * instance is built, because the field initializers and the constructor both use it.
     */
    static Context context = GlobalPreferences.applicationContext;
    
    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized SharedPrefUtils getInstance() {
        if (mInstance == null) {
            if (context == null) {
                context = GlobalPreferences.getContext().getApplicationContext();
            }
            mInstance = new SharedPrefUtils();
        }
        return mInstance;
    }

    /**
     * String defaults written by initSetting. CURRENT_VERSION defaults to the package versionName,
     * which initSetting also uses as its first-run marker.
     */
    public final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(ACCOUNT_EMAIL, "");
            put(ACCOUNT_TWITTER, "");
            put(ACCOUNT_FACE_BOOK, "");
            put(CURRENT_VERSION, getPackageVersion());
            put(LATEST_VERSION, "");
            put(SKPVELL_HOME_URL, "http://homepage.example");
            put(SKPVELL_FACE_BOOK_URL, "http://facebook.com/exampleapp");
            put(SKPVELL_NOTICE_BOARD_URL, "http://notice.example/mobile/notice_list.asp");
            put(PROFILE_VIDEO_ID, "0");
            put(PREF_APP_INFO_URL, "1.0");
            put(PREF_APP_INFO_VERSION, getPackageVersion());
        }
    };

    /**
     * Boolean defaults written by initSetting.
     */
    public final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {
        private static final long serialVersionUID = 1L;
        {
            put(ACTIVATE_INCOMING_CALL, true);
            put(ACTIVATE_OUTGOING_CALL, false);
            put(ACTIVATE_UNKNOWN_CALL, false);
            put(ACTIVATE_SAVE_CONTACT_IMG, true);
            put(INCOMING_ACCEPT_FRIEND, true);
            put(INCOMING_FRIEND_VELL_UPDATE, true);
            put(INCOMING_NEW_FRIEND, true);
            put(INCOMING_NEW_NOTICE, false);
            put(INCOMING_REQUEST_FRIEND, true);
            put(PREF_IS_FIRST_VISIT_FRIEND, true);
            put(PREF_SEND_VELL_UPDATE_PUSH, false);
            put(PREF_IS_FIRST_APP_LAUNCH, true);
            put(PREF_IS_GCM_KEY, true);
        }
    };

    /**
     * Integer defaults written by initSetting. The outgoing delay defaults to 500.
     */
    public final HashMap<String, Integer> INT_PREFS = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;
        {
            put(PREF_OUTGOING_DELAY, 500);
        }
    };

    /**
     * Public, so other code can create extra instances that bypass the singleton. Each such
     * instance has its own batch editor.
     */
    public SharedPrefUtils() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the installed versionName, or null when the Context is null or the package lookup
     * fails.
     */
    public String getPackageVersion() {
        String strPackageVersion = null;

        try {
            if (context != null) {
                strPackageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Util.getInstance().sendErrorReport(e);
            e.printStackTrace();
        }

        return strPackageVersion;
    }

    /**
     * Replaces any open batch editor. Edits queued on the previous editor are never committed.
     */
    public void startEditing() {
        mEditor = mPrefs.edit();
    }

    /**
     * Commits synchronously and ends the batch. Does nothing when no batch is open.
     */
    public void endEditing() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

    /**
     * Without an open batch this commits a single value at once; inside a batch the value waits
     * for endEditing. The int, boolean and long overloads below follow the same rule.
     */
    public void setSharedPreference(String key, String value) {
        if (mEditor == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key, value);
            editor.commit();
        } else {
            mEditor.putString(key, value);
        }
    }

    public void setSharedPreference(String key, int value) {
        if (mEditor == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else {
            mEditor.putInt(key, value);
        }
    }

    public void setSharedPreference(String key, boolean value) {
        Ln.d("SharedPrefUtils key : " + key + " value : " + value);
        if (mEditor == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } else {
            mEditor.putBoolean(key, value);
        }
    }

    public void setSharedPreference(String key, long value) {
        if (mEditor == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } else {
            mEditor.putLong(key, value);
        }
    }

    /**
     * An absent key returns null, not the default from STRING_PREFS. The other getters below
     * likewise return 0 or false.
     */
    public String getStringSharedPreference(String key) {
        return mPrefs.contains(key) ? mPrefs.getString(key, null) : null;
    }

    public int getIntSharedPreference(String key) {
        return mPrefs.contains(key) ? mPrefs.getInt(key, 0) : 0;
    }

    public boolean getBoolSharedPreference(String key) {
        return mPrefs.contains(key) ? mPrefs.getBoolean(key, false) : false;
    }

    public long getLongSharedPreference(String key) {
        return mPrefs.contains(key) ? mPrefs.getLong(key, 0) : 0;
    }

    /**
     * Runs when CURRENT_VERSION is absent or stored as null. Once it holds a value, table keys
     * missing from storage are not filled in. A null versionName makes putString remove the key,
     * so this branch runs again on the next call.
     */
    public void initSetting() {
        if (!mPrefs.contains(CURRENT_VERSION)
                || (mPrefs.contains(CURRENT_VERSION) && mPrefs.getString(CURRENT_VERSION, null) == null)) {
            startEditing();

            // All defaults from the three tables go through one batch editor and are committed
            // together by endEditing.
            for (String key : STRING_PREFS.keySet()) {
                setSharedPreference(key, STRING_PREFS.get(key));
            }

            for (String key : BOOLEAN_PREFS.keySet()) {
                setSharedPreference(key, BOOLEAN_PREFS.get(key));
            }

            for (String key : INT_PREFS.keySet()) {
                setSharedPreference(key, INT_PREFS.get(key));
            }

            endEditing();
        } else {
            Ln.e("SharedPrefUtils, initSetting, currentVersion : " + mPrefs.getString(SharedPrefUtils.CURRENT_VERSION, null));
        }
    }

    /**
     * Uses mEditor directly, so any batch already open is replaced and its queued edits are
     * dropped. CURRENT_VERSION is removed as well, so the next initSetting rewrites every default.
     */
    public void cleanAllSettings() {
        Ln.d("SharedPrefUtils, cleanAllSettings...");

        mEditor = mPrefs.edit();
        Map<String,?> items = mPrefs.getAll();
        Iterator<String> it = items.keySet().iterator();
        while (it.hasNext()) {
            String item = it.next();
            mEditor.remove(item);
        }

        mEditor.commit();
        mEditor = null;
    }
}
