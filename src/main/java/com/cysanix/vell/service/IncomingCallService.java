/*
 * Shows a full-screen overlay for an incoming call, after a configurable delay. It runs only when
 * the incoming feature is on and a user id is stored. The caller's number is matched against the
 * contact store, and a media file is picked: the contact's own clip or image, a default clip, or
 * the unknown-caller clip. A path ending in ".vell" goes to IncomingCallView and any other path
 * goes to TransitionCallView. Each return path calls stopSelf and returns START_NOT_STICKY, so the
 * service does its work once per start and is not restarted.
 */
package com.cysanix.vell.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.DummyActivity;
import com.cysanix.vell.ui.call.IncomingCallView;
import com.cysanix.vell.ui.call.TransitionCallView;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

import java.io.File;

public class IncomingCallService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so nothing can bind; the service is used only through start requests.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Ln.e("IncomingCallService onStartCommand() ");
		
		// Fills the shared global context if nothing has set it yet, so the later steps that read
		// GlobalPreferences find a context.
		if(GlobalPreferences.getContext() == null) {
    		GlobalPreferences.context = getApplicationContext();
    	}
    	
    	if(GlobalPreferences.getCurrentLocale() == null) {
    		// Called only for its side effect when no locale is set; the returned instance is not
    		// used.
    		Util.getInstance();
    	}
		
		Context context = getApplicationContext();
    	if(GlobalPreferences.getContext() == null) {
    		GlobalPreferences.context = context;
    	}
    	
        // Default Vel인지, 내가 지정한 Vel인지 확인하고,
        // Unknown Vel인지 Register Vel인지 확인한다.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    // 지연 시간 설정
	    int delay = prefs.getInt("pref_outgoing_delay", 500);
	    // Defaults to 500 ms when unset. The outgoing service reads the same key, so one setting
	    // governs both. onStartCommand runs on the main thread, and the sleep holds it for the
	    // whole delay; if interrupted, it logs and goes on at once.
	    Ln.d("delay : " + delay);
	    try {
	    	Thread.sleep(delay);
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // 수신 Vell 활성화 여부 체크
        boolean bIsEnabled = prefs.getBoolean("activate_incomingcall", false);
        // The feature is off by default, so a missing preference ends the service here.
        if(bIsEnabled == false) {
        	Ln.e("IncomingCallService, return #1");
        	stopSelf();
        	return START_NOT_STICKY;
        }
        
        // 로그인 여부 체크
        String strUID = prefs.getString("prefs_user_id", null);
        // Only presence is checked; any stored string, even an empty one, passes.
        if(strUID == null) {
        	Ln.e("IncomingCallService, return #2");
        	stopSelf();
        	return START_NOT_STICKY;
        }
        
        // Starts from the unknown-caller defaults (unknown clip path, "Unknown", stock greeting);
        // the contact lookup below overwrites them where it can.
        String strVideoId = null;
        String strVideoPath = prefs.getString("profile_unknownvell_path", null);
        String strName = "Unknown";
        String strNumber = null;
        String strGreeting = getResources().getString(R.string.unknown_user_msg);
        boolean isFriend = false;
        String thumbPath, videoPath;

        // Default Vell 지정 여부
        boolean bDefaultVell = prefs.getBoolean("activate_unknowncall", false);
        
        strNumber = intent.getStringExtra("number");
        Ln.d("IncomingCall number : " + strNumber);
        // A missing or empty number, such as a hidden caller, goes on only when the default Vell
        // is on, and then keeps all unknown-caller defaults.
        if(strNumber == null || strNumber.length() <= 0) {
        	if(bDefaultVell) {
        		isFriend = false;
        	}
        	else {
        		Ln.e("IncomingCallService, return #3");
        		stopSelf();
            	return START_NOT_STICKY;
        	}
        }
        else {
        	ContactInfo ci = ContactManager.getInstance().getContactInfoByNumber(strNumber);
        	if(ci != null) {
        		// A contact counts as a friend only if its status equals "friend" ignoring case
        		// and its block flag is not "yes". For example, status "Friend" with block "no" is
        		// a friend, while block "YES" is not.
        		if(ci.getStatus().equalsIgnoreCase("friend") == true) {
        			if(ci.getBlock().equalsIgnoreCase("yes") == false) {
        				isFriend = true;
        			}
        		}
        	}
        
        	if(isFriend == false) {
        		// A non-friend, including a blocked or non-friend contact, is dropped unless the
        		// default Vell is on.
        		if(bDefaultVell == false) {
        			Ln.e("IncomingCallService, return #4");
        			stopSelf();
        			return START_NOT_STICKY;
        		}
        	}
        	
        	// Any matched contact supplies its name and greeting, whether or not it counts as a
        	// friend.
        	if(ci != null) {
        		strName = ci.getName();
        		strGreeting = ci.getGreeting();
        		
        		if(ci.getVideoId() != null && ci.getVideoId().isEmpty() == false) {
        			strVideoId = ci.getVideoId();
        		
		        	// thumbPath is built only for the log line below.
		        	thumbPath = new StringBuilder(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH).append(strVideoId).toString();
		            videoPath = new StringBuilder(GlobalPreferences.MY_VELL_FRIENDS_PATH).append(strVideoId).toString();
		            
		            Ln.d("thumbPath : "+thumbPath + ", videoPath : "+videoPath);
		            
		            // Candidate files share one base path with different extensions; for video id
		            // "abc" the clip is MY_VELL_FRIENDS_PATH + "abc.vell".
		            File fVideo = new File(new StringBuilder(videoPath).append(".vell").toString());
		    		File fPhoto_jpg = new File(new StringBuilder(videoPath).append(".jpg").toString());
		    		File fPhoto_png = new File(new StringBuilder(videoPath).append(".png").toString());
		    		File fPhoto_gif = new File(new StringBuilder(videoPath).append(".gif").toString());
		    		
		    		// The first existing file wins, in the order .vell, .jpg, .png, .gif; if both
		    		// "abc.jpg" and "abc.png" exist, the jpg is used.
		    		if(fVideo.exists()) {
		    			// video
		    			videoPath = new StringBuilder(videoPath).append(".vell").toString();
		    			strVideoPath = videoPath;
		        	}
		    		else if(fPhoto_jpg.exists()) {
		    			// jpg
		    			videoPath = new StringBuilder(videoPath).append(".jpg").toString();
		    			strVideoPath = videoPath;
		    		}
		    		else if(fPhoto_png.exists()) {
		    			// png
		    			videoPath = new StringBuilder(videoPath).append(".png").toString();
		    			strVideoPath = videoPath;
		    		}
		    		else if(fPhoto_gif.exists()) {
		    			// gif
		    			videoPath = new StringBuilder(videoPath).append(".gif").toString();
		    			strVideoPath = videoPath;
		    		}
		    		else {
		    			// When no file exists, the default clip is used; if that preference is
		    			// unset, the path becomes null and the check below stops the service.
		    			strVideoPath = prefs.getString("profile_defaultvell_path", null);
		    		}
        		}
	    		else {
	    			// A contact with no video id gets the default clip only if it is a friend; a
	    			// non-friend keeps the unknown-caller clip.
	    			if(isFriend) {
	        			strVideoPath = prefs.getString("profile_defaultvell_path", null);
	        		}
	    		}
        	}
        	else {
        		// The number is converted to national form only when no contact matched, so
        		// unmatched callers are shown in that form.
        		strNumber = Util.convertGlobalToNational(strNumber);
        	}
        }
        
        // Reached when the chosen preference path was never set; the service stops without showing
        // anything.
        if(strVideoPath == null) {
        	stopSelf();
        	return START_NOT_STICKY;
        }
        
        Intent tempIntent = new Intent(context, DummyActivity.class);
        tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        startActivity(tempIntent);
        
        // Only a ".vell" suffix selects the video view; image files and any other preference path
        // go to the transition view.
        if(strVideoPath.endsWith(".vell"))
        	new IncomingCallView().init(context, strName, strNumber, strGreeting, strVideoPath, null);
        else {
        	new TransitionCallView().init(context, strName, strNumber, strGreeting, strVideoPath);
        }
        
        Ln.e("IncomingCallService, return #5");
        // Stops right after handing the data to the view; the service keeps no state between
        // starts.
        stopSelf();
        
		return START_NOT_STICKY;
	}
}
