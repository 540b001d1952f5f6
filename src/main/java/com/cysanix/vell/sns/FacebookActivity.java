/*
 * Posts a promotional item to the user's Facebook feed from a dimmed, untitled screen. On
 * creation, a background task checks any stored access token with a "me" request. A valid token
 * opens the feed dialog at once. Otherwise the login flow runs first; on success, a second
 * background task stores the account name, token and expiry, then opens the feed dialog. The feed
 * dialog closes the screen in every outcome, and so do a cancelled login and a failed login once
 * its error report is sent.
 */
package com.cysanix.vell.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import org.json.JSONObject;

public class FacebookActivity extends Activity {
	private static final String FACEBOOK_APP_ID  = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * Holds the in-memory token that every request uses; loadAccessToken and the login flow both
	 * write to it.
	 */
	private Facebook facebook = new Facebook(FACEBOOK_APP_ID);
	/**
	 * Assigned in onCreate before checkTokenIntegrity, because both background tasks read and
	 * write preferences through it.
	 */
	private SharedPrefUtils mPrefs;
	private Custom_Dialog mDialog;
	
	@Override
	protected void onStop() {
		// Ends the Flurry session opened in onStart, so each visible period is one session.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

		// Points the global error-popup context at this activity each time it starts.
		GlobalPreferences.errorPopupContext=this;
		super.onStart();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsUtils.getInstance(this).trackPageView("/"+Util.getPackageName());
		
		if(GlobalPreferences.applicationContext == null)
			GlobalPreferences.applicationContext = getApplicationContext();
		
		// A fresh LayoutParams replaces the whole window attribute set, so only dim-behind at 0.5
		// is set and everything else takes its default.
		WindowManager.LayoutParams window = new WindowManager.LayoutParams();
		window.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.dimAmount=0.5f;
		getWindow().setAttributes(window);
		
		// Must run before setContentView; Android rejects window feature requests once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_facebook);
		
		mPrefs = SharedPrefUtils.getInstance();
		// Starts the token check, whose result decides between login and posting.
		checkTokenIntegrity();
	}
	
	private void askSendPromotionFacebook() {
		writePromotionArticle();
	}
	
	@Override
	public void onBackPressed() {
		Ln.d("onBackPressed IN");	
		super.onBackPressed();
		
	}
	
	/**
	 * Builds the feed dialog's description, link and picture parameters.
	 */
	private void writePromotionArticle() {
		Bundle params = new Bundle();
		params.putString("description", getString(R.string.recommend_facebook));
		params.putString("link", "http://app.example");
		params.putString("picture", "http://app.example/image/img_unknown.png");

		// Every listener callback finishes the activity, so the screen closes whether the post
		// succeeds, fails or is cancelled.
		facebook.dialog(FacebookActivity.this, "feed", params, new Facebook.DialogListener() {                     
			@Override
			public void onFacebookError(FacebookError e) {
				finish();
			}       
			@Override
			public void onError(DialogError e) {
				finish();
			}        
			@Override
			public void onComplete(Bundle values) {
				String post_id = values.getString("post_id");
				// A post id is present only when a post was made, so the success toast shows only
				// then.
				if (post_id != null) {
		            ToastUtils.showToast("페이스북 업데이트를 완료하였습니다.");
		        }
				finish();
			}    
			@Override
			public void onCancel() {
				finish();
			}
		});
	}
	
	/**
	 * The token check makes a network request, so it runs on a background thread; onPostExecute
	 * then picks the next step on the UI thread.
	 */
	private void checkTokenIntegrity() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean isValid = loadAccessToken(facebook);
				Ln.d("doInBackground, isValid : "+isValid);
				return isValid;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				Ln.d("onPostExecute, result : "+result);
				// false means no usable token, so login runs; true goes straight to the feed
				// dialog.
				if(result == false)
					facebookAuthRequest();
				else
					askSendPromotionFacebook();
			}
		};
		task.execute();
	}
	
	/**
	 * Runs after a successful login and stores the profile name, token and expiry before the feed
	 * dialog opens.
	 */
	private void getFacebookUsername() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String response = facebook.request("/me");
					 
					JSONObject object = new JSONObject(response);
					// The "name" field of the "/me" JSON becomes the stored account label.
					String name = object.getString("name");
					mPrefs.startEditing();
					mPrefs.setSharedPreference("account_facebook", name);
					mPrefs.endEditing();
				} 
				catch (Exception e) {
					e.printStackTrace();
					Util.getInstance().sendErrorReport(e);
				}
				 
				// Outside the try, so the token and expiry are saved even if the name request
				// fails.
				mPrefs.startEditing();
				mPrefs.setSharedPreference("account_facebook_actoken", facebook.getAccessToken());
				mPrefs.setSharedPreference("account_facebook_actoken_expire", facebook.getAccessExpires());
				mPrefs.endEditing();
				 
				Ln.d("facebookAuthRequest, onComplete, acToken : "+ (facebook.getAccessToken() != null ? "<set>" : "null"));
				Ln.d("facebookAuthRequest, onComplete, acTokenExpires : "+ facebook.getAccessExpires());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				askSendPromotionFacebook();
			}
		};
		task.execute();
	}
	
	private void facebookAuthRequest() {
		// Asks for the "publish_stream" permission that posting to the feed needs.
		facebook.authorize(this, new String [] { "publish_stream" }, new Facebook.DialogListener() { 
			public void onComplete(Bundle values) {
				getFacebookUsername();
			}
			
			public void onFacebookError(FacebookError e) {
				e.printStackTrace();
				Ln.d("FacebookActivity, onCreate, authorize, onFacebookError");
				// The activity finishes only when the report call delivers a message to this
				// handler.
				Util.getInstance().sendExceptionReport(e, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						FacebookActivity.this.finish();
					}
				});
			}
			
			public void onError(DialogError e) {
				e.printStackTrace();
				Ln.d("FacebookActivity, onCreate, authorize, onError");
				Util.getInstance().sendExceptionReport(e, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						FacebookActivity.this.finish();
					}
				});
			}
			
			// A cancelled login closes the screen at once, without a report.
			public void onCancel() {
				Ln.d("FacebookActivity, onCreate, authorize, onCancel");
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands every result to the client, so the authorize listener gets its callback when login
		// goes through another activity.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
  
	/**
	 * Runs on the background thread. It returns true only when the stored token is non-null and
	 * the "me" response parses as JSON without an "error" key. A response with "error", a null
	 * response or a thrown exception clears the stored account and the in-memory token. With no
	 * stored token it returns false without any request and clears nothing.
	 */
	private boolean loadAccessToken(Facebook facebook) {
		boolean isValid = false;
		
	    String acToken = mPrefs.getStringSharedPreference("account_facebook_actoken");
	    Long acTokenExpire = mPrefs.getLongSharedPreference("account_facebook_actoken_expire");
	    
	    Ln.d("loadAccessToken acToken : "+ (acToken != null ? "<set>" : "null") + ", acTokenExpire : "+acTokenExpire);
	    if(acToken != null) {
	        facebook.setAccessToken(acToken); 
	        facebook.setAccessExpires(acTokenExpire);
	        // Stays null if the request or parsing throws, and that case is treated like "false".
	        String result = null;
	        try { 
	        	String response = facebook.request("me"); 
	        	Ln.e("request : "+response);
	        	if(response != null) { 
	        		JSONObject jsonObject = new JSONObject(response);
	        		if(jsonObject.has("error"))
	        			result = "false";
	        		else
	        			result = "true";
	        	}
	        	else
	        		result = "false";
	        } 
	        catch(Exception e) { 
	            e.printStackTrace();
	            Util.getInstance().sendErrorReport(e);
	        }
	        
	        if(result != null && result.equals("true")) {
	        	isValid = true;
	        }
	        else {
	        	// Clear
				mPrefs.startEditing();
				mPrefs.setSharedPreference("account_facebook", null);
				mPrefs.setSharedPreference("account_facebook_actoken", null);
				mPrefs.setSharedPreference("account_facebook_actoken_expire", null);
				mPrefs.endEditing();
				
				// Also resets the in-memory token and expiry, so the login flow starts from an
				// empty client.
				facebook.setAccessToken(null);
		        facebook.setAccessExpires(0L);
	        }
	    }
	    
	    return isValid;
	}
}
