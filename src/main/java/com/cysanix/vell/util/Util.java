/*
 * Central helper with a lazily created singleton. Its first call made while a context is available
 * runs one-time setup: the SIM and line number, device and app details, and the first Google
 * account. Setup also builds every storage folder path under Vell on external storage, writes
 * default settings and starts tracking which activity is in front. Static helpers read those
 * values for phone number formatting, files, contact photos, badges and intents. Server calls go
 * through request, which starts a fresh XMLWorker; its onPostExecute updates settings and badges
 * from notice-count and version replies.
 */
package com.cysanix.vell.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.android.internal.telephony.MccTable;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.widget.PopupManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.datatype.DatatypeFactory;

/**
 * App initialisation (device information, folders, default settings), device and file helpers,
 * and the server calls that have no screen of their own.
 */
public class Util {
	private static final String C2DM_SENDER = "VELL_C2DM_SENDER_ID";
	/**
	 * Extensions tried, in this order, for a friend's content and thumbnail files.
	 */
	private static final String[] CONTENT_EXTS = { ".vell", ".jpg", ".png", ".gif" };

	private static Util mInstance = null;
	/**
	 * Stays false while no context is stored, so setup is retried on each getInstance call until
	 * one exists.
	 */
	private static boolean mInitialized = false;

	/**
	 * Null whenever no activity of the app is resumed; isAppRunning reads it.
	 */
	private static String mCurrentActivity = null;
	/**
	 * Class name of the activity paused last; empty until the first pause.
	 */
	private static String mLastActivity = "";

	/**
	 * There is one shared timer, so a second startTimeCheck before stopTimeCheck replaces the
	 * first.
	 */
	private static String mTimeLabel = null;
	private static long mTimeStart = 0;

	public static synchronized Util getInstance() {
		if (mInstance == null) {
			mInstance = new Util();
		}
		// the singletons built here report their errors through getInstance(): init runs once, after mInstance is set
		if (!mInitialized && GlobalPreferences.getContext() != null) {
			mInitialized = true;
			// Passes the application context, which init casts to Application to register the
			// lifecycle callbacks.
			mInstance.init(GlobalPreferences.getContext().getApplicationContext());
		}
		return mInstance;
	}

	private void init(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The result code is ignored here; a SIM that is not ready or an unreadable number just
		// leaves the operator or number fields unset.
		readPhoneNumber(tm);
		try {
			GlobalPreferences.DEVICE_IMEI = tm.getDeviceId();
		} catch (SecurityException e) {
			Ln.e("Util, device id not readable : " + e.getMessage());
			// An empty id marks a device id that could not be read.
			GlobalPreferences.DEVICE_IMEI = "";
		}
		GlobalPreferences.DEVICE_MODEL = Build.MODEL;
		GlobalPreferences.DEVICE_SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);
		try {
			GlobalPreferences.DEVICE_APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e("Util, package not found : " + e.getMessage());
		}
		GlobalPreferences.CURRENT_LOCALE = Locale.getDefault().toString();
		// Only the first Google account is kept; with none, DEVICE_MARKET_EMAIL stays null.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0) {
			GlobalPreferences.DEVICE_MARKET_EMAIL = accounts[0].name;
		}

		// Every folder path ends with a slash so file names can be appended directly; the folders
		// themselves are not created here.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vell/";
		GlobalPreferences.MY_VELL_DEFAULT_PATH = root;
		GlobalPreferences.MY_VELL_THUMB_PATH = root + "thumb/";
		GlobalPreferences.MY_VELL_FRIENDS_PATH = root + "friends/";
		GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH = root + "friends_thumb/";
		GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH = root + "request_thumb/";
		GlobalPreferences.VELL_STORE_PATH = root + "store/";
		GlobalPreferences.VELL_STORE_THUMB_PATH = root + "store_thumb/";
		GlobalPreferences.VELL_STORE_PREVIEW_PATH = root + "store_preview/";
		GlobalPreferences.DOWNLOAD_REC_TEMP_PATH = root + "temp/";

		// writes the defaults only while no version is stored
		SharedPrefUtils.getInstance().initSetting();

		((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// A resume records the front activity, and a pause clears it and remembers it as the
			// last one, so between two screens the app briefly counts as not running.
			public void onActivityResumed(Activity activity) {
				mCurrentActivity = activity.getClass().getName();
			}

			public void onActivityPaused(Activity activity) {
				mLastActivity = activity.getClass().getName();
				mCurrentActivity = null;
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	// sets DEVICE_MCC/MNC from the network operator and DEVICE_MDN (E.164) from the line number; returns 1 or the failure code
	private static int readPhoneNumber(TelephonyManager tm) {
		String operator = tm.getNetworkOperator();
		// Code 2 means the SIM is not ready or the operator code is too short to hold a 3-digit
		// MCC and an MNC. Example: "310260" gives MCC "310" and MNC "260".
		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY || operator == null || operator.length() < 5) {
			return 2;
		}
		GlobalPreferences.DEVICE_MCC = operator.substring(0, 3);
		GlobalPreferences.DEVICE_MNC = operator.substring(3);

		String mdn = null;
		try {
			// The MCC is stored first because the E.164 conversion looks up the country from it. A
			// number that cannot be read or converted gives code 3 and leaves DEVICE_MDN as it
			// was.
			mdn = convertNationalToGlobal(tm.getLine1Number());
		} catch (SecurityException e) {
			Ln.e("Util, line number not readable : " + e.getMessage());
		}
		if (mdn == null) {
			return 3;
		}
		GlobalPreferences.DEVICE_MDN = mdn;
		return 1;
	}

	/**
	 * Runs the checks in a fixed order and returns the first failing code. 7 means too old a
	 * platform and 4 airplane mode; 2 or 3 come from reading the SIM and number. 5 means the
	 * screen's smaller side is under 320 px, and 6 that there is no external storage. 1 means
	 * every check passed. A call that gets past the SIM step also refreshes DEVICE_MCC, DEVICE_MNC
	 * and DEVICE_MDN.
	 */
	public static int checkPhoneIntegrity(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return 7;
		}
		if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			return 4;
		}
		int result = readPhoneNumber((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if (result != 1) {
			return result;
		}
		// Example: a 240 x 400 screen gives 240 and fails with 5.
		if (Math.min(getLCDW(), getLCDH()) < 320) {
			return 5;
		}
		if (!FileUtils.isExternalMemoryAvailable()) {
			return 6;
		}
		return 1;
	}

	/**
	 * Depends on DEVICE_MCC having been read; the MCC table turns it into the country code the
	 * number formatters need.
	 */
	private static String getCountryIso() {
		return MccTable.countryCodeForMcc(GlobalPreferences.DEVICE_MCC);
	}

	public static String getNationalMDN(String number) {
		// Falls back to the unformatted number when the formatter gives null; a null number gives
		// null.
		String national = (number != null) ? PhoneNumberUtils.formatNumber(number, getCountryIso()) : null;
		return (national != null) ? national : number;
	}

	public static String convertGlobalToNational(String number) {
		// Formats for the device's country and then normalizes away the separators the formatter
		// added.
		return PhoneNumberUtils.normalizeNumber(getNationalMDN(number));
	}

	public static String convertNationalToGlobal(String number) {
		// Gives null when the number cannot be parsed for the device's country, which
		// readPhoneNumber treats as code 3.
		return PhoneNumberUtils.formatNumberToE164(number, getCountryIso());
	}

	public static String getPackageName() {
		return GlobalPreferences.getContext().getPackageName();
	}

	/**
	 * True only while some activity of the app is resumed, as tracked by the callbacks registered
	 * in init.
	 */
	public static boolean isAppRunning() {
		return mCurrentActivity != null;
	}

	public static String getLastActivityClassName() {
		return mLastActivity;
	}

	private static Display getDisplay() {
		return ((WindowManager) GlobalPreferences.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * Raw pixel size of the default display in its current orientation.
	 */
	public static int getLCDW() {
		return getDisplay().getWidth();
	}

	public static int getLCDH() {
		return getDisplay().getHeight();
	}

	public static int getDensityDpi() {
		return GlobalPreferences.getContext().getResources().getDisplayMetrics().densityDpi;
	}

	public static int getIndicatorHeight() {
		Resources res = GlobalPreferences.getContext().getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// Gives 0 when the platform has no status_bar_height dimension.
		return (id > 0) ? res.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Mirrored orientations give 0, and so
	 * does a file that cannot be read, which also sends an error report.
	 */
	public int getRotateDegree(String imagePath) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			sendErrorReport(e);
		}
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * A missing file gives 0, as File.length returns.
	 */
	public static long getFileSize(String path) {
		return new File(path).length();
	}

	public static void deleteFilePath(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * The first existing file wins in CONTENT_EXTS order: with both abc.vell and abc.png present,
	 * the .vell path comes back; null when none exists.
	 */
	public static String checkFriendFileExist(String videoId) {
		for (String ext : CONTENT_EXTS) {
			String path = GlobalPreferences.MY_VELL_FRIENDS_PATH + videoId + ext;
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	public static void deleteThumbnailAndVideoFileById(String videoId) {
		// Tries every extension in both folders; deleting a file that does not exist has no
		// effect.
		for (String ext : CONTENT_EXTS) {
			new File(GlobalPreferences.MY_VELL_FRIENDS_PATH + videoId + ext).delete();
			new File(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH + videoId + ext).delete();
		}
	}

	private static String getBaseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps names that start with a dot whole, and only the last extension is cut, so
		// a.b.png gives a.b.
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	public static ArrayList<String> getDownloadedVideoList() {
		ArrayList<String> list = new ArrayList<String>();
		// listFiles gives null when the folder is missing, which yields an empty list; subfolders
		// are listed too.
		File[] files = new File(GlobalPreferences.MY_VELL_FRIENDS_PATH).listFiles();
		if (files != null) {
			for (File file : files) {
				list.add(getBaseName(file));
			}
		}
		return list;
	}

	// deletes the friends' contents and thumbnails that no friend refers to any more
	public static void cleanVideoFiles() {
		// Keeps the files of videos already downloaded and of those still waiting to download, as
		// ContactManager lists them.
		ArrayList<String> ids = ContactManager.getInstance().getAllDownloadVideoID();
		ids.addAll(ContactManager.getInstance().getAllNeedDownloadVideoID());
		for (String dir : new String[] { GlobalPreferences.MY_VELL_FRIENDS_PATH, GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH }) {
			File[] files = new File(dir).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				// Files are matched by base name, so one id keeps its files of any extension;
				// subfolders are never deleted.
				if (file.isFile() && !ids.contains(getBaseName(file))) {
					Ln.d("Util, cleanVideoFiles, delete : " + file.getPath());
					file.delete();
				}
			}
		}
	}

	/**
	 * Both the storage check and the free-space check must pass; 0 bytes needs only the storage.
	 */
	public static boolean isDownloadAvailable(long bytes) {
		return FileUtils.isExternalMemoryAvailable() && FileUtils.getAvailableExternalMemorySize() >= bytes;
	}

	public static boolean isExternalPathAvailable(String dir) {
		if (!FileUtils.isExternalMemoryAvailable()) {
			return false;
		}
		try {
			// Creates the folder when needed; an IOException from that makes the path count as
			// unavailable.
			FileUtils.makeDir(dir);
			return true;
		} catch (IOException e) {
			Ln.e("Util, isExternalPathAvailable : " + e.getMessage());
			return false;
		}
	}

	public static Bitmap getContactThumbnail(String number) {
		return getContactThumbnail(number, null);
	}

	public static Bitmap getContactThumbnail(String number, AsyncTask<?, ?, ?> task) {
		ContentResolver cr = GlobalPreferences.getContext().getContentResolver();
		// Looks up every contact whose number matches, since one number may belong to several
		// contacts.
		Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] { PhoneLookup._ID }, null, null, null);
		if (c == null) {
			return null;
		}
		Bitmap bm = null;
		// Stops at the first contact with a photo, when the task is cancelled, or after the last
		// row; gives null when no photo was found.
		while (bm == null && (task == null || !task.isCancelled()) && c.moveToNext()) {
			InputStream is = Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0)));
			if (is != null) {
				bm = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		c.close();
		return bm;
	}

	// puts the friend's vell thumbnail as photo on the phone book contacts with this number
	public static void setContactThumbnail(String number, String videoId, boolean force) {
		// force bypasses the user's setting that allows writing contact photos.
		if (!force && !SharedPrefUtils.getInstance().getBoolSharedPreference(SharedPrefUtils.ACTIVATE_SAVE_CONTACT_IMG)) {
			return;
		}
		try {
			// Only the .png thumbnail is used; a missing or undecodable file does nothing.
			Bitmap thumb = BitmapFactory.decodeFile(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH + videoId + ".png");
			if (thumb == null) {
				return;
			}
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			// Encoded once, and the same bytes go to every raw contact found.
			thumb.compress(Bitmap.CompressFormat.PNG, 100, photo);

			ContentResolver cr = GlobalPreferences.getContext().getContentResolver();
			Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] { PhoneLookup._ID }, null, null, null);
			while (c.moveToNext()) {
				Cursor raw = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?", new String[] { c.getString(0) }, null);
				while (raw.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(Photo.PHOTO, photo.toByteArray());
					// Updates the existing photo row of each raw contact; when no row was updated,
					// a new photo data row is inserted for it.
					if (cr.update(Data.CONTENT_URI, cv, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] { raw.getString(0), Photo.CONTENT_ITEM_TYPE }) == 0) {
						cv.put(Data.RAW_CONTACT_ID, raw.getLong(0));
						cv.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
						cr.insert(Data.CONTENT_URI, cv);
					}
				}
				raw.close();
			}
			c.close();
		} catch (Exception e) {
			// Any exception while reading or writing contacts is logged and reported instead of
			// thrown.
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}
	}

	public static void saveContacts(ContactInfo contactInfo) {
		ContactManager.getInstance().writeContacts(contactInfo.getName(), contactInfo.getNumber());
	}

	public static void setMyVell(Vell vell) {
		DBManager db = DBManager.getInstance();
		// Demotes the rows returned for is_myvell 1 before flagging the new one.
		for (Vell preMyVell : db.getVells("is_myvell", "1")) {
			preMyVell.setIsMyVell("0"); // 0 = N, general vell
			db.updateVell(preMyVell.getContentValues());
		}
		vell.setIsMyVell("1"); // 1 = Y, my vell
		db.updateVell(vell.getContentValues());

		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		prefs.startEditing();
		// TwitterActivity reads profile_thumb_path to offer this thumbnail as its attachment.
		prefs.setSharedPreference("profile_video_path", vell.getPath());
		prefs.setSharedPreference("profile_thumb_path", vell.getThumbPath());
		prefs.setSharedPreference(SharedPrefUtils.PREF_SEND_VELL_UPDATE_PUSH, true);
		prefs.endEditing();
	}

	public static int getBadgeNumAtIndex(int index) {
		// Badge counts are stored under prefs_badge_ plus the index; XMLWorker uses index 5 for
		// unread notices and 6 for a newer app version.
		return SharedPrefUtils.getInstance().getIntSharedPreference("prefs_badge_" + index);
	}

	public static void setBadgeAtIndex(int index, int count) {
		SharedPrefUtils.getInstance().setSharedPreference("prefs_badge_" + index, count);
		// Sent after the count is stored, so a receiver that reads the preference sees the new
		// value.
		GlobalPreferences.getContext().sendBroadcast(new Intent("com.cysanix.vell.action.UPDATE_BADGE").putExtra("update", true));
	}

	public static void leaveUserProcess() {
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		// Settings are wiped and then restored to defaults, so later reads find the initial
		// values.
		prefs.cleanAllSettings();
		prefs.initSetting();
		DBManager.getInstance().clearAllDB();
		// the sub folders first, then the root (MY_VELL_DEFAULT_PATH) that holds them
		String[] folders = { GlobalPreferences.MY_VELL_THUMB_PATH, GlobalPreferences.MY_VELL_FRIENDS_PATH,
				GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH, GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH,
				GlobalPreferences.VELL_STORE_PATH, GlobalPreferences.VELL_STORE_THUMB_PATH,
				GlobalPreferences.VELL_STORE_PREVIEW_PATH, GlobalPreferences.DOWNLOAD_REC_TEMP_PATH,
				GlobalPreferences.MY_VELL_DEFAULT_PATH };
		for (String folder : folders) {
			FileUtils.deleteFolder(new File(folder));
		}
		// Also cancels both notifications and zeroes their counters.
		removeFriendsNotification();
		removeNoticeNotification();
	}

	public static void removeFriendsNotification() {
		((NotificationManager) GlobalPreferences.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GlobalPreferences.NOTIFICATION_TAG_FRIENDS);
		GlobalPreferences.NOTIFICATION_COUNT_FRIENDS = 0;
	}

	public static void removeNoticeNotification() {
		((NotificationManager) GlobalPreferences.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GlobalPreferences.NOTIFICATION_TAG_NOTICE);
		GlobalPreferences.NOTIFICATION_COUNT_NOTICE = 0;
	}

	public static long parseXSDateTime(String dateTime) {
		try {
			// Parses an xs:dateTime string to epoch milliseconds; a string that does not parse is
			// logged and gives 0.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(dateTime).toGregorianCalendar().getTimeInMillis();
		} catch (Exception e) {
			Ln.e("Util, parseXSDateTime : " + dateTime);
			return 0;
		}
	}

	public static boolean isVideoCallAvailable() {
		// True when at least one installed activity answers the video call action.
		return !GlobalPreferences.getContext().getPackageManager().queryIntentActivities(new Intent("com.android.phone.videocall"), 0).isEmpty();
	}

	private static void startActivity(Intent intent) {
		// NEW_TASK is added because the stored context may be the application context, which can
		// start activities only in a new task.
		GlobalPreferences.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void sendSms(String number) {
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
	}

	public static void sendMail(String address) {
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}

	public static void sendRecommendMail(String[] to) {
		Context context = GlobalPreferences.getContext();
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to e-mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.recommend_email_title));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.recommend_email_body));
		startActivity(intent);
	}

	public static void sendRecommendSms(String numbers) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
		intent.putExtra("sms_body", GlobalPreferences.getContext().getString(R.string.recommend_sms));
		startActivity(intent);
	}

	public static boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// 1 = the e-mail app's icon, 2 = the SMS app's icon
	public static Drawable getAppIcon(int which) {
		PackageManager pm = GlobalPreferences.getContext().getPackageManager();
		// Any value other than 1 gives the SMS app; null when no app handles the scheme.
		ResolveInfo ri = pm.resolveActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(which == 1 ? "mailto:" : "smsto:")), 0);
		return (ri != null) ? ri.loadIcon(pm) : null;
	}

	public static void startTimeCheck(String label) {
		mTimeLabel = label;
		mTimeStart = System.currentTimeMillis();
	}

	public static void stopTimeCheck() {
		// Logs the milliseconds elapsed since the last startTimeCheck, under its label.
		Ln.d("TimeCheck, " + mTimeLabel + " : " + (System.currentTimeMillis() - mTimeStart) + "ms");
	}

	public static void registerC2dm() {
		Context context = GlobalPreferences.getContext();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The broadcast PendingIntent identifies this app to the registration service, and the
		// sender id names who may push to it.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", C2DM_SENDER);
		context.startService(intent);
	}

	public void sendC2dmRegister(String registrationId) {
		// The token is stored before it is sent, so it is kept even if the request fails.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_c2dm_token", registrationId);
		request(XMLFactory.FORM_C2DM_REGISTER, registrationId);
	}

	public void sendAcceptCallNotification(String callerMdn) {
		request(XMLFactory.FORM_ACCEPT_CALL_NOTIFICATION, callerMdn);
	}

	public void sendVellUpdateNotification() {
		request(XMLFactory.FORM_VELL_UPDATE_NOTIFICATION);
	}

	public void sendVellInstallNotification() {
		request(XMLFactory.FORM_VELL_INSTALL_NOTIFICATION);
	}

	public void checkNoticeCount() {
		request(XMLFactory.FORM_NOTICE_COUNT_CHECK);
	}

	public void getLatestAppVersionInfo() {
		request(XMLFactory.FORM_APP_VERSION_INFO);
	}

	// any thread, never throws
	public void sendErrorReport(Throwable e) {
		try {
			Ln.e("Util, sendErrorReport : " + e);
			// String.valueOf turns a null message into the text null, so the request still gets
			// all six values.
			request(XMLFactory.FORM_REPORT_ERROR_LOG, e.getClass().getName(), Log.getStackTraceString(e), String.valueOf(e.getMessage()),
					GlobalPreferences.DEVICE_APP_VERSION, GlobalPreferences.DEVICE_SDK_VERSION, GlobalPreferences.DEVICE_MODEL);
		} catch (Throwable t) {
			Ln.e("Util, sendErrorReport failed : " + t);
		}
	}

	// asks on the current screen; never throws: with no screen to ask on, nothing is sent and the handler goes on
	public void sendExceptionReport(final Throwable e, final Handler handler) {
		try {
			showExceptionReportPopup(e, handler);
		} catch (Throwable t) {
			Ln.e("Util, sendExceptionReport, cannot ask : " + t);
			// With no popup shown, the handler still gets message 0, so its flow goes on as if the
			// user declined.
			handler.sendEmptyMessage(0);
		}
	}

	private void showExceptionReportPopup(final Throwable e, final Handler handler) {
		// The activity that registered last in onStart; the popup needs a live activity window.
		Context context = GlobalPreferences.errorPopupContext;
		PopupManager.showYesNoPopup(context,
				context.getString(R.string.send_errorreport_popup_title),
				context.getString(R.string.send_errorreport_popup_description),
				context.getString(R.string.send_errorreport_ok_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes sends the stack trace before releasing the handler; both buttons end
						// with message 0.
						request(XMLFactory.FORM_REPORT_EXCEPTION_LOG, Log.getStackTraceString(e));
						handler.sendEmptyMessage(0);
					}
				},
				context.getString(R.string.send_errorreport_cancel_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(0);
					}
				});
	}

	// the request form code is the worker's tag
	private void request(int form, String... values) {
		// writeXML builds the request body from the form and the values in order, and
		// onPostExecute branches on the tag set here.
		XMLWorker worker = new XMLWorker();
		worker.setTag(form);
		worker.execute(XMLFactory.writeXML(form, values));
	}

	// same comparison as VersionActivity: major, then minor, then sub-minor
	private static boolean isNewerVersion(String received) {
		try {
			// Compares the first three dot-separated parts as numbers. Received 1.2.10 against a
			// running 1.2.9 counts as newer, while equal versions, fewer than three parts or a
			// non-numeric part give false.
			String[] current = GlobalPreferences.DEVICE_APP_VERSION.split("\\.");
			String[] latest = received.split("\\.");
			for (int i = 0; i < 3; i++) {
				int diff = Integer.parseInt(latest[i]) - Integer.parseInt(current[i]);
				if (diff != 0) {
					return diff > 0;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static class XMLWorker extends ThreadWorker {
		@Override
		protected void onPostExecute(String result) {
			if (tag == XMLFactory.FORM_REPORT_ERROR_LOG || tag == XMLFactory.FORM_REPORT_EXCEPTION_LOG) {
				// a report neither shows nor reports its own failure
				Ln.d("Util, report sent, result : " + result);
				return;
			}
			super.onPostExecute(result);
			String status = XMLFactory.parseXML(result, "status");
			Ln.d("Util, XMLWorker, tag : " + tag + ", status : " + status);
			// Anything other than an ok status ends the handling and leaves stored counts and
			// badges as they were.
			if (!status.equalsIgnoreCase("ok")) {
				return;
			}

			SharedPrefUtils prefs = SharedPrefUtils.getInstance();
			if (tag == XMLFactory.FORM_NOTICE_COUNT_CHECK) {
				int total = XMLFactory.parseNoticeCount(result);
				prefs.setSharedPreference("prefs_notice_count_total", total);
				// Unread notices are the total minus those read, so a total of 7 with 4 read sets
				// badge 5 to 3.
				setBadgeAtIndex(5, total - prefs.getIntSharedPreference("prefs_notice_count_read"));
			} else if (tag == XMLFactory.FORM_APP_VERSION_INFO) {
				String version = XMLFactory.parseXML(result, "appversion", "version");
				// Without a version in the reply, nothing is stored and the badge is left as it
				// was.
				if (version != null) {
					prefs.startEditing();
					prefs.setSharedPreference(SharedPrefUtils.PREF_APP_INFO_VERSION, version);
					prefs.setSharedPreference(SharedPrefUtils.PREF_APP_INFO_URL, XMLFactory.parseXML(result, "appversion", "url"));
					prefs.endEditing();
					// Badge 6 is 1 only when the received version is newer than the running one;
					// otherwise it is cleared.
					setBadgeAtIndex(6, isNewerVersion(version) ? 1 : 0);
				}
			}
		}
	}
}
