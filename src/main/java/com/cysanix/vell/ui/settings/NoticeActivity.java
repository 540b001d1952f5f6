/*
 * Shows a notice board page in a WebView. onCreate builds the layout, which loads the URL stored
 * under the skpvell_notice_board preference with the current locale appended, and then clears the
 * notice notification. Links followed inside the page open in the same WebView, and the back key
 * closes the activity instead of stepping back through the page history.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

public class NoticeActivity extends Activity {
	
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
		// Filled only while still null, so an application context stored earlier is kept.
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = getApplicationContext();
		}
		initLayout();
		
		Util.removeNoticeNotification();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);	
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}	
	
	private void initLayout() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_notice);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The locale is appended as a query: a stored value X gives X?locale= followed by
		// GlobalPreferences.getCurrentLocale().
		mWebView.loadUrl(SharedPrefUtils.getInstance().getStringSharedPreference("skpvell_notice_board") + "?locale=" + GlobalPreferences.getCurrentLocale());

		mWebView.setWebViewClient(new NoticeActivityClient());
	}
	
	private class NoticeActivityClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		
		boolean result = false;
		// Back finishes the activity even when the WebView has earlier pages it could return to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		
		goBack();
	}
		
	
	private void goBack() {
		Ln.d("### goback");
		finish();
	}
}
