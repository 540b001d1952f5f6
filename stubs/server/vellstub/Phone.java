package vellstub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.cysanix.vell.global.GlobalPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the phone the app runs on (Robolectric is the host): a Korean SIM with its number and network,
 * mounted external storage with free space, an empty phone book (PhoneBook) and the app's permissions granted; the app's server settings point at the stub server.
 */
public class Phone {
	public static final String MDN = "010-1234-5678";

	public static PhoneBook phoneBook;

	public static Application setUp(VellServer server) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setLine1Number(MDN);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setNetworkOperator("45008");
		shadowOf(tm).setDeviceId("350000000000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072); // 1 GB card, half free
		phoneBook = PhoneBook.install();
		GlobalPreferences.REQUEST_XML_URL = server.xmlUrl();
		GlobalPreferences.REQUEST_ASK_TO_DEVELOPER_URL = server.askUrl();
		return app;
	}
}
