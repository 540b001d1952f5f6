/*
 * Hosts MainTabFragment, picks its starting tab from the launch intent, and runs the friend-video
 * download chain. downloadVell sends an XML download-begin request through XMLSendWorker. When the
 * reply status is OK, the parsed session id, URL and video keys go to
 * downloadFriendsVideoAndThumbnail, which starts a FileSendWorker. On finish it closes the session
 * with another XMLSendWorker, marks downloaded videos in the database, broadcasts a friend-list
 * update and shows the friends tab. State is shared through GlobalPreferences static fields:
 * context, current request code and back-key and popup flags.
 */
package com.cysanix.vell.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.record.CropImage;
import com.cysanix.vell.ui.settings.NoticeActivity;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.PushSync;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FragmentTabActivity extends FragmentActivity {
	
	/**
	 * Assigned in onCreate; code that runs before that sees null.
	 */
	private SharedPrefUtils mSharedPref = null;
	/**
	 * Set in onPause only when Util.isAppRunning() is false; onResume then records the launch time
	 * and clears it.
	 */
	private boolean isPaused = false;
	private Custom_Dialog mDialog;
	/**
	 * Restored from the saved "currentReqCode" entry and checked with the global request code in
	 * onActivityResult; reset to 0 after every result.
	 */
	private int nReqCode = 0;
	
	private MainTabFragment mTabFragment;
	
	@Override
    public void onStart() {
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);
		// Reassigned on every start, so error popups use whichever activity instance started most
		// recently.
		GlobalPreferences.errorPopupContext = this;
        super.onStart();
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }	
    
	// SDK 35 hands <fragment> tags to the platform's fragments: let support-v4 inflate its own
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Every tag name other than "fragment" goes down the parent-aware path unchanged.
		if ("fragment".equals(name)) return onCreateView(name, context, attrs);
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        GlobalPreferences.context = getApplicationContext();
        
        AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());
        
        if(GlobalPreferences.applicationContext == null) {
        	// The application context is stored once per process, while GlobalPreferences.context
        	// is overwritten on each creation.
        	GlobalPreferences.applicationContext = getApplicationContext();
        }
        
        Util.getInstance();
		
        Ln.d("FragmentTabActivity onCreate");
        
        setContentView(R.layout.activity_fragment_tab);
        
        FragmentManager fm = getSupportFragmentManager();
        // Must follow setContentView, since the fragment comes from the inflated layout; later
        // code uses mTabFragment without a null check.
        mTabFragment = (MainTabFragment) fm.findFragmentById(R.id.fragment_tab);
        
	    IntentFilter filter = new IntentFilter("com.cysanix.vell.action.UPDATE_BADGE");
	    // Paired with unregisterReceiver in onDestroy; the receiver only refreshes the tab badge.
	    registerReceiver(mReceiver, filter);
	    
	    // 저장된 설정상태 읽어오기.
	    mSharedPref = SharedPrefUtils.getInstance();
	    
	    // After recreation the saved request code is kept; a fresh start clears the global code so
	    // an old value cannot match in onActivityResult.
	    if (savedInstanceState != null) {
	    	nReqCode = savedInstanceState.getInt("currentReqCode");
	    } else {
	    	GlobalPreferences.setCurrentReqCode(0);
	    }
	    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View myvellGuide = inflater.inflate(R.layout.view_myvell_guide, null);
	    View friendGuide = inflater.inflate(R.layout.view_friend_guide, null);
	    
	    // Both guide overlays are added over the whole content, and the back key closes a visible
	    // guide before doing anything else.
	    GuideViewManager.getInstance().init(myvellGuide, friendGuide);
	    
	    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
	    
	    addContentView(myvellGuide, lp);
	    addContentView(friendGuide, lp);
        
	    Intent intent = getIntent();
	    if(intent != null) {
	        String type = intent.getStringExtra("type");
	
	        int needContactSync = intent.getIntExtra("needContactSync", 0);
	        Ln.d("getIntent, type : " + type + ", needContactSync : " + needContactSync);
	        // Type matching ignores case. "invite" opens the friends tab, and "UpdateNotice" opens
	        // settings and later NoticeActivity. Any other non-null type leaves the tab unchanged,
	        // and a missing type opens the My tab.
	        if(type != null) {
	        	if(type.equalsIgnoreCase("UpdateVideo") ||
	        			type.equalsIgnoreCase("Invite") ||
	        			type.equalsIgnoreCase("AcceptInvite") ||
	        			type.equalsIgnoreCase("UpdateFriend")) {
		        	Ln.d("onTabChanged, setCurrentTabByTag, type : " + type);
		        	mTabFragment.replaceView(MainTabFragment.STATE_FRIENDS);
	        	} else if(type.equalsIgnoreCase("UpdateNotice")) {
	        	    Ln.d("TAB5, onTabChanged, setCurrentTabByTag");
	        	    mTabFragment.replaceView(MainTabFragment.STATE_SETTINGS);
	                // The Handler is created on the main thread, so the delayed lookup runs there
	                // 1000 ms later. If no fragment has the settings tag by then, NoticeActivity
	                // is not opened.
	                Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        
	                        FragmentManager fm = getSupportFragmentManager();
	                        Fragment settings = fm.findFragmentByTag(MainTabFragment.TAG_SETTINGS);
	                        if (settings != null) {
	                            View v = settings.getView();
	                            // Posting to the fragment's view delays the launch until that
	                            // view's queued work has run; the view is used without a null
	                            // check.
	                            v.post(new Runnable() {
	                               public void run() {
	                                Intent intent = new Intent(getApplication(), NoticeActivity.class);
	                                startActivity(intent);
	                               }
	                            } );
	                        }
	                    }
	                }, 1000 );
	            }
	        } else {
        	    	mTabFragment.replaceView(MainTabFragment.STATE_MY);
	        }
	        
	        // -1 요청 시 연락처를 서버와 다시 동기화합니다.
	        if(needContactSync == -1) {
	        	Ln.e("contactSync, start #1");
	        	ContactManager.getInstance().contactSync(ContactManager.SYNC_MODE_SOFT, null, false);
	        }
	    } else {
            mTabFragment.replaceView(MainTabFragment.STATE_MY);
	    }
	    
	    // if not exist token, need register
		String token = mSharedPref.getStringSharedPreference("prefs_c2dm_token");
		
    	Ln.d("PREF_C2DM_TOKEN query, token : " + token);
		// Registration runs only when no token is stored at all; any stored string, empty or not,
		// skips it.
		if(token == null) {
    		Util.registerC2dm();
		}
	    
		// PushSync is started on every creation of this activity.
		PushSync ps = new PushSync();
		ps.execute();
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	boolean update = false;
            Bundle bundle = intent.getExtras();
            // Missing extras or a missing "update" key leave update false, so the badge is not
            // refreshed.
            if (bundle != null) {
            	update = bundle.getBoolean("update");
            }
            if (update) {
            	mTabFragment.updateBadge();
            }
        }
    };
	
	/**
	 * Create Dialog - 3G 사용 알림창.
	 */
    public void createDialog() {
        // 3G usage prefs
        if(!mSharedPref.getBoolSharedPreference("prefs_3g_network_use_warn")) {
        	// The prompt appears only while the stored flag is false. The yes button stores false,
        	// so the prompt can appear again in a later process, and the no button stores true, so
        	// later calls skip it. onResume calls this at most once per process.
        	PopupManager.showYesNoPopup(FragmentTabActivity.this, null, getString(R.string.popup_data_usage_notify_description),
            		getString(R.string.popup_data_usage_notify_yes), new DialogInterface.OnClickListener() {

        			public void onClick(DialogInterface dialog, int which) {
    			        // Each preference write is wrapped in startEditing and endEditing.
    			        mSharedPref.startEditing();
    			        mSharedPref.setSharedPreference("prefs_3g_network_use_warn", false);
    			        mSharedPref.endEditing();
    				}
                	
                }, getString(R.string.popup_data_usage_notify_no), new DialogInterface.OnClickListener() {

        			public void onClick(DialogInterface dialog, int which) {
    			        mSharedPref.startEditing();
    			        mSharedPref.setSharedPreference("prefs_3g_network_use_warn", true);
    			        mSharedPref.endEditing();
    				}
                });
        }
    }
    
	public void downloadVell(ArrayList<String> downloadKeyList) {
	    	// The key list becomes the request's argument array; an empty list still sends a
	    	// request.
	    	String request = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, downloadKeyList.toArray(new String[downloadKeyList.size()]));
	    	XMLSendWorker worker = new XMLSendWorker();
	    	// The download tag makes XMLSendWorker show a loading popup and, on an OK reply,
	    	// continue to the file download.
	    	worker.setTag(ThreadWorker.TAG_DOWNLOAD);
	    	worker.execute(request);
	}
	
	/**
	 * 친구의 동영상과 쎔네일을 다운로드 한다.
	 * @param session - 친구 동영상 다운로드를 위한 session 코드.
	 * @param url - 동영상 다운로드 url
	 * @param videoIDList - 다운로드 요청할 동영상 id. 
	 */
    private void downloadFriendsVideoAndThumbnail(String session, String url, String[] videoIDList) {
		Ln.d("downloadFriendsVideoAndThumbnail, session : " + session + ", uploadUrl : " + url);
		Ln.d("keySet length : " + (videoIDList == null ? 0 : videoIDList.length));
    	// Any null or empty argument ends the chain here: no file download starts and the session
    	// is never closed.
    	if(session == null || url == null || videoIDList == null || session.isEmpty() || url.isEmpty() || (videoIDList.length == 0)) {
    		return;
    	}
	    	FileSendWorker worker = new FileSendWorker();
	    	// FriendVideo + Thumbnail Download
	    	worker.setWorkerType(worker.TYPE_FILE_DOWNLOAD);
	    	worker.setRequestUrl(url);
	    	worker.setSession(session);
	    	worker.execute(videoIDList);    	
    }
    
    /**
     * 동영상 다운로드 요청이 끝났다고 서버에 알림.
     */
	private void downloadSessionClose(String session) {
		Ln.d("DownloadSessionClose, session : " + session);
		String request = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_SESSION_CLOSE, session);	
    	XMLSendWorker worker = new XMLSendWorker();
    	// The session-close tag has no branch in XMLSendWorker's callbacks, so this request shows
    	// no popup and its reply is not parsed.
    	worker.setTag(worker.TAG_DOWNLOAD_SESSION_CLOSE);
    	worker.execute(request);		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Ln.d("FragmentTabActivity onDestroy");
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		if(mReceiver != null) {
			// mReceiver is created with the activity, so this always undoes the registration made
			// in onCreate.
			unregisterReceiver(mReceiver);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Ln.e("FragmentTabActivity onPause");
		
		// When the app is no longer running, the contact-sync flag is cleared and the pause is
		// remembered for onResume.
		if(!Util.isAppRunning()) {
			GlobalPreferences.isContactSyncProgress = false;
			isPaused = true;
		}
	
		// One-shot notifications are sent only after a real pause or an exit through the back key.
		// Each preference flag is cleared after sending, so each notification goes out once.
		if(isPaused || GlobalPreferences.isTabDisappearWithBackKey) {
			// Cleared right away so a later pause does not repeat this branch unless the back key
			// sets it again.
			GlobalPreferences.isTabDisappearWithBackKey = false;
			// App. 최초 실행 여부를 판별하여 설치 알림 전송.
			boolean isFirstLaunch = mSharedPref.getBoolSharedPreference("pref_is_first_app_launch");
			Ln.d("FragmentTabActivity, onPause(), isFirstLaunch : " + isFirstLaunch);
			if(isFirstLaunch) {
				Util.getInstance().sendVellInstallNotification();
				mSharedPref.startEditing();
				mSharedPref.setSharedPreference("pref_is_first_app_launch", false);
				mSharedPref.endEditing();
			}
		
			// Send Update Vell Push
			if(mSharedPref != null) {
				boolean isVellUpdated =  mSharedPref.getBoolSharedPreference("pref_send_vell_update_push");
				Ln.d("FragmentTabActivity, onPause(), isVellUpdated : " + isVellUpdated);
				if(isVellUpdated) {
				    Util.getInstance().sendVellUpdateNotification();
					mSharedPref.startEditing();
					mSharedPref.setSharedPreference("pref_send_vell_update_push", false);
					mSharedPref.endEditing();
				}
			}
		}
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Ln.e("FragmentTabActivity onKeyDown mTabFragment.getTabState() : " + mTabFragment.getTabState());
		// In the two search states, back restores the search button and keeps the default
		// handling. Otherwise it closes a visible guide, or shows an exit toast on the first
		// press, or finishes the activity on the second press. It sets the flag that onPause
		// reads.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mTabFragment.getTabState() == MainTabFragment.STATE_STORE_SEARCH) {
				mTabFragment.visibleSearchButton();
		        return super.onKeyDown(keyCode, event);
			} else if(mTabFragment.getTabState() == MainTabFragment.STATE_FRIENDS_SEARCH) {
				mTabFragment.visibleFriendSearchButton();
		        return super.onKeyDown(keyCode, event);
			} else {
		        if (GuideViewManager.getInstance().isVisibleGuideView()) {
		            GuideViewManager.getInstance().close();
		            return false;
		        }
		        else if (!mTabFragment.getIsExit()) {
		            ToastUtils.showToast(GlobalPreferences.getContext().getString(R.string.notice_exit_app));
		            mTabFragment.setIsExit(true);
		            return false;
		            }
		            else  {
		                GlobalPreferences.isTabDisappearWithBackKey = true;
	                    finish();	
		                return false;
		            }
			}			
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
		
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Ln.d("## FragmentTabActivity onActivityResult requestCode : " + requestCode +  " resultCode : " + resultCode);
	    // Request code 11 from either source leads to the image copy, but only the restored local
	    // code switches back to the record tab.
	    if(nReqCode==11 || GlobalPreferences.getCurrentReqCode()==11) {
            if(nReqCode==11) {
                mTabFragment.replaceView(MainTabFragment.STATE_RECORD);
    	    }
            
        	if(resultCode == RESULT_OK) {
        	    try {
        	        Uri imgUri = data.getData();
        	        String selectedPath = FileUtils.getImagePath(imgUri);
        	        // The extension is the text after the last dot: "IMG_1.jpg" gives "jpg". A
        	        // name without a dot yields the whole name.
        	        String[] array = new File(selectedPath).getName().split("\\.");
        	        
        	        String ext = array[array.length - 1];
                    File originalImage = new File(selectedPath);
                    // The copy always goes to the same temp name, overwriting any earlier pick
                    // with the same extension.
                    String strTemp = GlobalPreferences.DOWNLOAD_REC_TEMP_PATH+"temp."+ext;
                    FileUtils.makeDir(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH);
                    try (FileInputStream fis = new FileInputStream(originalImage);
                            FileOutputStream newfos = new FileOutputStream(strTemp)) {
                        int readcount=0;
                        byte[] buffer = new byte[1024];
                        // Copies in chunks of up to 1024 bytes until read returns -1 at end of
                        // stream.
                        while((readcount = fis.read(buffer,0,1024)) != -1){
                            newfos.write(buffer,0,readcount);
                        }    
                        newfos.close();
                        fis.close();

                    } catch (Exception e) {
                        Util.getInstance().sendErrorReport(e);
                        e.printStackTrace();
                        // Returning here skips the request-code reset at the end of the method.
                        return;
                    }
                    
                    // The crop aspect ratio comes from the wallpaper's desired minimum size, and
                    // scaling is enabled.
                    int width = getWallpaperDesiredMinimumWidth();
                    int height = getWallpaperDesiredMinimumHeight();
                    
                    Intent intent = new Intent(FragmentTabActivity.this, CropImage.class);
                    intent.putExtra("aspectX", width);
                    intent.putExtra("aspectY", height);
                    intent.putExtra("scale", true);
                    intent.putExtra("filePath", strTemp);
                    intent.putExtra("fromGallery", true);
                    
                    // Started without requesting a result; CropImage reads the temp copy through
                    // the "filePath" extra.
                    startActivity(intent);
        	    } catch(Exception e) {
        	        Util.getInstance().sendErrorReport(e);
        	        e.printStackTrace();
        	    }
        	}
        }
	    // Both codes are cleared after every result so a later result cannot reuse code 11.
	    GlobalPreferences.setCurrentReqCode(0);
	    nReqCode = 0;
	}
	
    @Override
    public void onResume() {
        Ln.e("FragmentTabActivity, onResume IN");
        
        // The static flag limits the data-usage prompt to the first resume in a process.
        if(!GlobalPreferences.isNetworkAlertPopupShow) {
            GlobalPreferences.isNetworkAlertPopupShow = true;
            createDialog();
        }
        
        Ln.d("isPaused : " + isPaused);
        if(isPaused){
        	if(mSharedPref != null) {
        		mSharedPref.startEditing();
        		mSharedPref.setSharedPreference("prefs_last_app_launch_time", System.currentTimeMillis());
        		mSharedPref.endEditing();
        	}
        	isPaused = false;
        }

        super.onResume();        
    }	
    
	
	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        Ln.d("## FragmentTabActivity onSaveInstanceState");
	        // Saves the global code rather than nReqCode; onCreate reads it back into nReqCode
	        // after recreation.
	        outState.putInt("currentReqCode", GlobalPreferences.CURRENT_REQ_CODE);
	        super.onSaveInstanceState(outState);
	    }
	
	private class FileSendWorker extends ThreadWorker {
		private TextView mCount;
		private TextView mPercent;
		private Custom_Dialog mDialog;
		private ProgressBar mPBar;
		private int totalProgress = 0;
		/**
		 * Kept so the anonymous cancel listener can cancel this worker.
		 */
		private FileSendWorker worker = this;
		
		private void postProcess() {
			Ln.e("postProcess()");
			
			// Runs after completion and also after cancellation. Each video ID whose file is found
			// is marked in the database. Then video files are cleaned, the friend-list broadcast
			// is sent and the friends tab is shown.
			ArrayList<String> newVideoList = ContactManager.getInstance().getAllNeedDownloadVideoID();
			for(String VideoID : newVideoList) {
				String path = Util.checkFriendFileExist(VideoID);
				Ln.d("exist check, path : " + path);
				if(path != null) {
					DBManager.getInstance().friendUpdateVideoId(VideoID);
				}
			}

			// Delete Downloaded VideoFiles.
			Util.cleanVideoFiles();
					// 친구 목록 업데이트 알림. 
			Ln.d("sendBroadcast : ACTION_NOTIFY_FRIEND_LIST_UPDATE");
			Intent intent = new Intent("com.cysanix.vell.action.FRIENDS_LIST_UPDATE");
			sendBroadcast(intent);		
			
			mTabFragment.replaceView(MainTabFragment.STATE_FRIENDS);
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				super.onPostExecute(result);
				Ln.d("FileSendWorker, onPostExecute, result : " + result);
				
				// Dismiss Progress PopupWindow.
				if (popupHandler != null) {
					popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
					// Nulling the handler prevents a second dismiss message.
					popupHandler = null;
				}
				
				// A null result skips the session close and the toast, but postProcess still runs.
				if(result != null) {
					// Send Ack
					downloadSessionClose(session);
					ToastUtils.showToast(context.getString(R.string.update_all_complete));
				}
				
				postProcess();
				
			} catch(Exception e) {
				Util.getInstance().sendErrorReport(e);
			}
		}
		
		Handler popupHandler = null;
		/**
		 * Captured when the worker is constructed; a null context means no progress popup and no
		 * cancel path.
		 */
		Context context = GlobalPreferences.getContext();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(context != null) {
				popupHandler = PopupManager.showDownloadProgressPopup(context, null, context.getString(R.string.update_all), 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Ln.e("onCancel IN");
						// Cancelling the popup stops the worker and runs postProcess at once,
						// without closing the session.
						worker.cancel(true);
						postProcess();
					}
				});
			}
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			Ln.d("MainTabActivity, FileSendWorker, onProgressUpdate, value : " + values[0]);
			// Each finished file counts as 100 and values[0] is added for the current file. With
			// currentCount 2, values[0] 50 and totalCount 4, this gives 250 / 4 = 62 percent.
			totalProgress = currentCount * 100 + values[0];
			int valueInt = totalProgress / totalCount;
				if (popupHandler != null) {
					Message msg = new Message();
					msg.what = PopupManager.MESSAGE_POPUP_PROGRESS_UPDATE;
					msg.arg1 = valueInt;
					popupHandler.sendMessage(msg);
				}
		}
		
	}
	
	private class XMLSendWorker extends ThreadWorker {

		public XMLSendWorker() {
			super();
		}
		
		Handler popupHandler = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Only download requests get the loading popup; other tags run without one.
			if(tag == TAG_DOWNLOAD) {
				Context context = GlobalPreferences.getContext();
				popupHandler = PopupManager.showLoadingPopup(context, null, getString(R.string.popup_prepair_download), 
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the popup cancels this worker.
						XMLSendWorker.this.cancel(true);
					}
					
				});
			}
		}
		

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(tag == TAG_DOWNLOAD) {
				// Dismiss Progress PopupWindow.
				if (popupHandler != null) {
					popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
					popupHandler = null;
				}
				String status = XMLFactory.parseXML(result, "status");
				Ln.d("MainTabActivity, XMLSendWorker, onPostExecute, TAG_DOWNLOAD, status : " + status);
				// Any status other than OK, compared case-insensitively, stops the chain with only
				// a log line.
				if(status.equalsIgnoreCase("OK")) {
					String session = XMLFactory.parseXML(result, "session", "id");
					String uploadUrl = XMLFactory.parseXML(result, "session", "url");
					String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
					// The session id, the session URL and the parsed key set go straight to the
					// file download step.
					downloadFriendsVideoAndThumbnail(session, uploadUrl, keySet);
				} else {
					Ln.e("Download Session Create Fail...");
				}
			}
		}
	}
}
