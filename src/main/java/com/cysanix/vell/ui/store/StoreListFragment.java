/*
 * Shows a paged list of store videos under three tabs, with per-tab item lists, request offsets
 * and result handling kept in the inner adapter. A tab button or the footer calls getStoreList. It
 * sends the tab's current offset through an XMLSendWorker, and the worker's onPostExecute parses
 * the status, remaining count and items, then appends them only if the same tab is still showing.
 * Each row registers its progress bar, play button and download button in static maps keyed by
 * video id, so download and thumbnail callbacks reach whichever view shows that item when they
 * fire. A loading popup is shown before each list request and dismissed when it ends or is
 * cancelled, and cancelling the popup cancels a running worker.
 */
package com.cysanix.vell.ui.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.DownloadManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StoreListFragment extends ListFragment {
	/**
	 * Tab ids are also sent in each request through XMLFactory.writeXML and handed to
	 * parseStoreItems, so they act as request values as well as local selectors.
	 */
	private final static int TAB_ALL = 18;
	final private static int TAB_TOP = 19;
	final private static int TAB_NEW = 20;
	public final static int TAB_SEARCH = 201;

	/**
	 * Static so the static popup methods and the adapter's getView can reach it; set in
	 * onActivityCreated before the adapter is built, and that build starts the first request.
	 */
	private static Activity activity;
	private CustomButton btnTop;
	private CustomButton btnNew;
	private CustomButton btnAll;

	private Drawable ivArrow;
	private Drawable ivBlank;
	/**
	 * Fully transparent; it clears the background of the tabs that are not selected.
	 */
	private final int transColor = Color.argb(0, 0, 0, 0);
	private FrameLayout footer = null;
	/**
	 * Static so the worker's callbacks can reach the adapter that made the request.
	 */
	public static StoreListAdapter storeListAdapter;

	/**
	 * Non-null only while a loading popup is open; stopLoadingDialog clears it.
	 */
	static Handler popupHandler = null;
	/**
	 * Holds the most recent list request; getStoreList replaces it without stopping an earlier
	 * worker.
	 */
	static XMLSendWorker worker = null;

	//progress
	public static HashMap <String, ProgressBar>	boxProgress = new HashMap<String, ProgressBar>();
	/**
	 * Together with boxProgress above, these map a video id to the view now showing that item;
	 * getView drops a recycled view's old key before adding the new one.
	 */
	public static HashMap <String, ImageButton>	boxPlay = new HashMap<String, ImageButton>();
	public static HashMap <String, CustomButton>	boxDownload = new HashMap<String, CustomButton>();


	/**
	 * Shows the footer with the remaining count capped at 5, so remains 12 reads as 5 and remains
	 * 3 reads as 3; zero or a negative count hides the footer and its divider.
	 */
	private void setRemainsFooter(int remains) {
		if (getView() == null) {
			return; // the store was left before the list came: no list view to update
		}
		TextView tv = (TextView) footer.findViewById(R.id.list_store_footer_text);

		if (remains > 0) {
			footer.setVisibility(View.VISIBLE);

			String remainText = String.format(activity.getString(R.string.store_more_items_format), Math.min(remains, 5));
			tv.setText(remainText);
			tv.setVisibility(View.VISIBLE);
			getListView().setFooterDividersEnabled(true);
		} else {
			footer.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			getListView().setFooterDividersEnabled(false);
		}
	}
	@Override
	public void onStart() {
		// Opens an analytics session that onStop closes, and records this activity in
		// GlobalPreferences.errorPopupContext.
		FlurryAgent.onStartSession(getActivity(), GlobalPreferences.flurry_project);
		GlobalPreferences.errorPopupContext = getActivity();
		super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_store_main, null);
	}


	/**
	 * Gives the chosen tab its own selected background (left, centre or right piece) and the arrow
	 * drawable below its text; the other two get a transparent background and the blank drawable.
	 * An unknown tab value changes nothing.
	 */
	private void changeBackgroundTab(int tab){
		switch (tab) {
		case TAB_TOP:
			btnTop.setSelected( true );
			btnNew.setSelected( false);
			btnAll.setSelected( false );
			btnTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_l_sel));
			btnTop.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivArrow);
			btnTop.setCompoundDrawablePadding(5);
			btnNew.setBackgroundColor(transColor);
			btnNew.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivBlank);
			btnNew.setCompoundDrawablePadding(5);
			btnAll.setBackgroundColor(transColor);
			btnAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivBlank);
			btnAll.setCompoundDrawablePadding(5);
			break;

		case TAB_NEW:
			btnTop.setSelected( false );
			btnNew.setSelected( true);
			btnAll.setSelected( false );
			btnTop.setBackgroundColor(transColor);
			btnTop.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivBlank);
			btnTop.setCompoundDrawablePadding(5);
			btnNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_c_sel));
			btnNew.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivArrow);
			btnNew.setCompoundDrawablePadding(5);
			btnAll.setBackgroundColor(transColor);
			btnAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivBlank);
			btnAll.setCompoundDrawablePadding(5);
			break;

		case TAB_ALL :
			btnTop.setSelected( false );
			btnNew.setSelected( false);
			btnAll.setSelected( true );
			btnTop.setBackgroundColor(transColor);
			btnTop.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivBlank);
			btnTop.setCompoundDrawablePadding(5);
			btnNew.setBackgroundColor(transColor);
			btnNew.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivBlank);
			btnNew.setCompoundDrawablePadding(5);
			btnAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_r_sel));
			btnAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ivArrow);
			btnAll.setCompoundDrawablePadding(5);
			break;

		default :
			break;
		}
	}

	/**
	 * Updates the tab look first, then makes the adapter switch lists and request a page for that
	 * tab.
	 */
	private void changeCurrentTab(int tab) {
		Ln.d("changeCurrentTab, tap : " + tab);
		changeBackgroundTab(tab);
		storeListAdapter.setCurrentTab(tab);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Ln.d("StoreListFragment, onActivityCreated IN");
		AnalyticsUtils.getInstance(getActivity()).trackPageView("/" + Util.getPackageName() + ".StoreListFragment");

		activity = getActivity();
		if (activity != null) {
			// Looked up on the activity rather than on this fragment's view.
			btnTop = (CustomButton) activity.findViewById(R.id.btn_top);
			btnNew = (CustomButton) activity.findViewById(R.id.btn_new);
			btnAll = (CustomButton) activity.findViewById(R.id.btn_all);


			ivArrow = getResources().getDrawable(R.drawable.store_bottom_arrow);
			ivBlank = getResources().getDrawable(R.drawable.store_bottom_arrow_nor);

			// Matches the adapter's initial currentTab, so the look and the first request agree.
			changeBackgroundTab(TAB_TOP);

			btnTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeCurrentTab(TAB_TOP);
				}
			});
			btnNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeCurrentTab(TAB_NEW);
				}
			});
			btnAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeCurrentTab(TAB_ALL);
				}
			});
			// The footer is inflated before the adapter is built, because the adapter's
			// constructor starts a request whose result calls setRemainsFooter, and that uses
			// footer.
			footer = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.list_store_footer, null);
			// Added before setListAdapter, since ListView on platform versions before API 19
			// throws if a footer is added after an adapter is set.
			getListView().addFooterView(footer, null, true);
			storeListAdapter = new StoreListAdapter(activity);
			setListAdapter(storeListAdapter);


			footer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Requests the next page of the current tab, starting at that tab's stored
					// offset.
					storeListAdapter.getRemainList();
				}
			});

		}
	}

	/**
	 * Any open popup is dismissed first, so popupHandler tracks a single popup. Cancelling the
	 * popup stops only a running list worker; a preview download that opened the same popup is not
	 * cancelled.
	 */
	public static void showLoadingDialog() {
		if(popupHandler != null) {
			stopLoadingDialog();
		}
		popupHandler = PopupManager.showLoadingPopup(activity,null , activity.getString(R.string.popup_loading), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(worker!= null && worker.getStatus() == AsyncTask.Status.RUNNING) {
					worker.cancel(true);
					worker = null;
				}

			}
		});
	}

	/**
	 * With no popup open this does nothing; otherwise it asks the popup's handler to dismiss it
	 * and forgets the handler.
	 */
	public static void stopLoadingDialog() {
		if(popupHandler != null) {
			popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
			popupHandler = null;
		}
	}


	/**
	 * Keeps a list, an offset and a remaining count for each of the three tabs; currentTab picks
	 * which list getCount and getView read, and any other tab value gives no rows.
	 */
	public class StoreListAdapter extends BaseAdapter {
		/**
		 * Each list stays null until the first page for its tab arrives.
		 */
		private ArrayList<StoreInfo> storeTopList = null;
		private ArrayList<StoreInfo> storeNewList = null;
		private ArrayList<StoreInfo> storeAllList = null;

		/**
		 * Count of items appended so far for each tab, sent as the next request's offset; after
		 * two pages of 5 items the offset is 10.
		 */
		private int storeTopOffset = 0;
		private int storeNewOffset = 0;
		private int storeAllOffset = 0;

		private int storeTopRemains = 0;
		private int storeNewRemains = 0;
		private int storeAllRemains = 0;

		private int currentTab = TAB_TOP;

		private Context context;
		private LayoutInflater inflater;
		private SharedPrefUtils prefs;
		private DBManager db;

		public StoreListAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			prefs = SharedPrefUtils.getInstance();
			db = DBManager.getInstance();
			// Starts loading the top tab as soon as the adapter exists.
			getStoreList();
		}

		/**
		 * Neither the list nor the offset is reset here, so going back to a tab that already holds
		 * items requests the page after them, and that page is appended.
		 */
		public void setCurrentTab(int tab) {
			Ln.d("StoreListAapter, setCurrentTab, tab : " + tab);
			currentTab = tab;
			getStoreList();
		}
		public int getCurrentTab() {
			return currentTab;
		}

		public ArrayList<StoreInfo> getCurrentList() {
			if (currentTab==TAB_TOP) {
				return storeTopList;
			} else if (currentTab==TAB_NEW) {
				return storeNewList;
			} else if (currentTab==TAB_ALL) {
				return storeAllList;
			} else {
				return null;
			}
		}

		public void getRemainList() {
			getStoreList();
		}

		/**
		 * Appends a page to the current tab's list, creating the list on first use, and moves the
		 * offset by the page size. For example, offset 5 plus a page of 5 with remains 7 gives
		 * offset 10, and the footer shows 5.
		 */
		private void addCurrentList(ArrayList<StoreInfo> list, int remains) {
			switch (currentTab) {
			case TAB_ALL :
				if (storeAllList == null) {
					storeAllList = new ArrayList<StoreInfo>();
				}
				storeAllList.addAll(list);
				storeAllOffset += list.size();
				storeAllRemains = remains;
				break;

			case TAB_TOP :
				if (storeTopList == null) {
					storeTopList = new ArrayList<StoreInfo>();
				}
				storeTopList.addAll(list);
				storeTopOffset += list.size();
				storeTopRemains = remains;
				break;

			case TAB_NEW :
				if (storeNewList == null) {
					storeNewList = new ArrayList<StoreInfo>();
				}
				storeNewList.addAll(list);
				storeNewOffset += list.size();
				storeNewRemains = remains;
				break;

			default :
				break;
			}
			setRemainsFooter(remains);
		}
		private void setCurrentList(ArrayList<StoreInfo> list) {
			if (currentTab==TAB_TOP) {
				storeTopList = list;
			} else if (currentTab==TAB_NEW) {
				storeNewList = list;
			} else if (currentTab==TAB_ALL) {
				storeAllList = list;
			}
		}

		/**
		 * Uses offset 0 for an unknown tab. The request is tagged with the tab that was current
		 * when it was sent, so a reply that arrives after a tab switch can be told apart.
		 */
		private void getStoreList() {
			Ln.d("getStoreList IN");

			int offset = 0;
			switch (currentTab) {
			case TAB_ALL :
				offset = storeAllOffset;
				break;

			case TAB_TOP :
				offset = storeTopOffset;
				break;

			case TAB_NEW :
				offset = storeNewOffset;
				break;

			default :
				break;
			}

			String xmlBody = XMLFactory.writeXML(currentTab, Integer.toString(offset));
			worker = new XMLSendWorker();
			worker.setTag(worker.TAG_GET_STORE_ITEMS);
			worker.workingTab = currentTab;
			worker.execute(xmlBody);
		}

		@Override
		public int getCount() {
			ArrayList<StoreInfo> list = getCurrentList();
			if (list!=null) {
				Ln.e("list size : " + list.size());
				return list.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				Ln.e("getView, position : " + position);

				ArrayList<StoreInfo> list = getCurrentList();
				// getCount is 0 in this case, so the list does not normally ask for a row here.
				if (list==null || list.isEmpty()) {
					return null;
				}
				final StoreInfo item = list.get(position);
				LayoutInflater li = (LayoutInflater) StoreListFragment.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// A recycled row keeps the previous item's views and listeners, which is why the
				// maps below are cleaned before this row is registered again.
				if (convertView == null)
					convertView = li.inflate(R.layout.list_store_row, null);


				final ImageButton btnPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
				final CustomTextView title = (CustomTextView) convertView.findViewById(R.id.tv_header_contentname);

				TextView date = (TextView) convertView.findViewById(R.id.tv_header_date);
				TextView count = (TextView) convertView.findViewById(R.id.tv_header_downloadcount);
				final CustomButton btnDownload = (CustomButton) convertView.findViewById(R.id.btn_download);
				final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressbar01);
				ImageView btnLike = (ImageView) convertView.findViewById(R.id.img_top);


				title.setMaxLines(2);

				//progress update
				if(boxProgress.containsValue(progress)) {
					// A recycled row's progress bar is still filed under the previous item's id;
					// removing that entry stops the old item's callbacks from touching this row.
					// The loop breaks right after the removal, so iteration ends before the
					// changed entry set is read again.
					Set<Map.Entry<String, ProgressBar>> s = boxProgress.entrySet();           //set형태로 반환

					for (Map.Entry<String, ProgressBar> e : s) {

						if(e.getValue() == progress) {
							String key = e.getKey();
							boxProgress.remove(key);
							break;
						}
					}

				}

				if(boxPlay.containsValue(btnPlay)) {
					Set<Map.Entry<String, ImageButton>> s = boxPlay.entrySet();           //set형태로 반환

					for (Map.Entry<String, ImageButton> e : s) {

						if(e.getValue() == btnPlay) {
							String key = e.getKey();
							boxPlay.remove(key);
							break;
						}
					}

				}


				if(boxDownload.containsValue(btnDownload)) {
					Set<Map.Entry<String, CustomButton>> s = boxDownload.entrySet();           //set형태로 반환

					for (Map.Entry<String, CustomButton> e : s) {

						if(e.getValue() == btnDownload) {
							String key = e.getKey();
							boxDownload.remove(key);
							break;
						}
					}

				}

				// Registers this row's views under the current item's id, replacing any views
				// stored earlier for the same id.
				boxProgress.put(item.getVideoId(), progress);
				boxPlay.put(item.getVideoId(), btnPlay);
				boxDownload.put(item.getVideoId(), btnDownload);

				if (item.getLikeCount() > 0) {
					btnLike.setVisibility(View.VISIBLE);
				} else {
					btnLike.setVisibility(View.INVISIBLE);
				}
				// A download already queued for this id shows the progress bar from 0, because a
				// recycled bar may still show another item's value.
				boolean isDownloadProgress = DownloadManager.getInstance().queueVideoCheck(item.getVideoId());
				if(isDownloadProgress) {
					progress.setVisibility(View.VISIBLE);
					progress.setProgress(0);
					btnDownload.setVisibility(View.INVISIBLE);
				} else {
					progress.setVisibility(View.INVISIBLE);
					btnDownload.setVisibility(View.VISIBLE);
				}


				convertView.setTag(position);

				// Hidden again here, then shown only when the video file is absent and no download
				// is queued, which overrides the visibility set just above; a file already on disk
				// keeps the button hidden.
				btnDownload.setVisibility(View.INVISIBLE);


				String path = GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell";
				if(!Util.isFileExist(path) && !isDownloadProgress) {
					btnDownload.setVisibility(View.VISIBLE);
				}

				// The download handler looks its views up through the maps by video id instead of
				// using the captured ones, because by the time messages arrive the row may show a
				// different item.
				btnDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Ln.d("btnDownload onClick, position : " + position);
						btnDownload.setVisibility(View.INVISIBLE);

						progress.setVisibility(View.VISIBLE);

						DownloadManager.getInstance().downloadVideo(item.getVideoId(), new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								ProgressBar pb = boxProgress.get(item.getVideoId());
								Button bd = boxDownload.get(item.getVideoId());

								switch (msg.what) {
								case DownloadManager.MESSAGE_SESSION_REQUEST:
								case DownloadManager.MESSAGE_DOWNLOAD_START:
									if(pb != null) pb.setVisibility(View.VISIBLE);
									if(bd != null) bd.setVisibility(View.INVISIBLE);
									break;

								case DownloadManager.MESSAGE_DOWNLOAD_PROGRESS:
									if(pb != null) {
										Ln.e("progress : " + msg.arg1);
										pb.setVisibility(View.VISIBLE);
										pb.setProgress(msg.arg1);
									}
									break;

								// Records the finished file in the database as a store video, with
								// the same path that getView checks, so later rows for this id
								// keep the download button hidden. The current time serves as both
								// the date and the add time.
								case DownloadManager.MESSAGE_DOWNLOAD_COMPLETE:
									if(pb != null) pb.setVisibility(View.INVISIBLE);

									GregorianCalendar calendar = new GregorianCalendar();
									Long time = calendar.getTimeInMillis();

									Vell myVell = new Vell();
									myVell.setTitle(item.getTitle());
									myVell.setPath(GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell");
									myVell.setThumbPath(GlobalPreferences.VELL_STORE_THUMB_PATH + item.getVideoId() + ".png");
									myVell.setDate(time.doubleValue());
									myVell.setIsVideo(1);
									myVell.setIsStoreContent(1);
									myVell.setIsMyVell("0");
									myVell.setIsUnknownVell("0");
									myVell.setVideoId(item.getVideoId());
									myVell.setAddTime(time);

									DBManager.getInstance().addVell(myVell.getContentValues());

									ToastUtils.showToast(GlobalPreferences.getContext().getResources()
											.getString(R.string.edit_content_save));
									break;

								// Brings the download button back so the user can try again.
								case DownloadManager.MESSAGE_DOWNLOAD_FAIL:
									if(pb != null) pb.setVisibility(View.INVISIBLE);
									if(bd != null) bd.setVisibility(View.VISIBLE);
									ToastUtils.showToast(GlobalPreferences.getContext().getResources()
											.getString(R.string.exception_network_connect_fail));
									break;
								}
							}
						});
					}
				});


				title.setText(item.getTitle());
				date.setText(item.getDate());
				count.setText(String.valueOf(item.getDownloadCount()));

				String videoPath = GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell";
				final String thumbPath = GlobalPreferences.VELL_STORE_THUMB_PATH + item.getVideoId() + ".png";

				btnPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A missing or empty saved greeting falls back to the default text.
						String strGreeting = prefs.getStringSharedPreference("greeting_msg");
						if (strGreeting == null || strGreeting.isEmpty()) {
							strGreeting = getString(R.string.preview_no_greeting);
						}
						String path = GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell";
						// A downloaded video plays from its local file; otherwise a preview is
						// fetched first.
						if(Util.isFileExist(path)) {
							Intent i = new Intent(GlobalPreferences.getContext(), PreviewVideoActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("name", prefs.getStringSharedPreference("nickname"));
							i.putExtra("greeting", strGreeting);
							i.putExtra("number", Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
							i.putExtra("videopath", path);
							i.putExtra("thumbpath", thumbPath);

							startActivity(i);
						} else {
							// not downloaded yet: fetch a preview clip and play that instead
							DownloadManager.getInstance().downloadPreviewVideo(item.getVideoId(), new Handler() {
								// The session-request message opens the loading popup and
								// completion closes it, then plays the fixed preview path while
								// still showing this item's thumbnail. getString and startActivity
								// here need the fragment to still be attached when the message
								// arrives.
								public void handleMessage(Message msg) {
									if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_COMPLETE) {
										stopLoadingDialog();
										String strGreeting = prefs.getStringSharedPreference("greeting_msg");
										if (strGreeting == null || strGreeting.isEmpty()) {
											strGreeting = getString(R.string.preview_no_greeting);
										}
										String path = GlobalPreferences.VELL_STORE_PREVIEW_PATH + "preview" + ".vell";

										Intent i = new Intent(GlobalPreferences.getContext(), PreviewVideoActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.putExtra("name", prefs.getStringSharedPreference("nickname"));
										i.putExtra("greeting", strGreeting);
										i.putExtra("number", Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
										i.putExtra("videopath", path);
										i.putExtra("thumbpath", thumbPath);

										startActivity(i);
									}
									else if (msg.what == DownloadManager.MESSAGE_SESSION_REQUEST) {
										showLoadingDialog();
									} else if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_FAIL) {
										stopLoadingDialog();
									}
								}
							});
						}
					}
				});

				if (Util.isFileExist(thumbPath)) {
					File file = new File(thumbPath);
					Bitmap bm = null;
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Files over 30720 bytes decode at a quarter of their width and height;
						// for example, a 400x400 image becomes 100x100, a sixteenth of the pixels.
						if (file.length() > 30720) {
							options.inSampleSize = 4;
						}
						bm = BitmapFactory.decodeFile(thumbPath, options);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Drawable thumbImg = new BitmapDrawable(bm);
						btnPlay.setBackgroundDrawable(thumbImg);
					}
				} else {
					// When no thumbnail is on disk, it is fetched and decoded with the same size
					// rule once the download completes.
					DownloadManager.getInstance().downloadThumb(item.getVideoId(), new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							if(msg.what == DownloadManager.MESSAGE_DOWNLOAD_COMPLETE) {
								File file = new File(thumbPath);
								Bitmap bm = null;
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									if (file.length() > 30720) {
										options.inSampleSize = 4;
									}
									bm = BitmapFactory.decodeFile(thumbPath, options);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									Drawable thumbImg = new BitmapDrawable(bm);

									// the row may have been recycled for another item, so look the button up again
									ImageButton ib = boxPlay.get(item.getVideoId());
									if(ib != null){
										ib.setBackgroundDrawable(thumbImg);
									}
								}
							}

						}
					});
					// Clears a thumbnail left from a recycled row while the new one downloads.
					btnPlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}

			} catch (Exception e) {
				// Any failure while building the row is reported, and the view is returned as far
				// as it got, which may be null.
				Util.getInstance().sendErrorReport(e);
			}
			return convertView;
		}
	}


	/**
	 * Runs store list requests; the tag and the request text come from getStoreList, and the
	 * result is read back here on the UI thread.
	 */
	private class XMLSendWorker extends ThreadWorker {
		/**
		 * The tab the request was made for; results are kept only while that tab is still current.
		 */
		public int workingTab = 0;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (tag == TAG_GET_STORE_ITEMS) {
				String status = XMLFactory.parseXML(result, "status");
				Ln.d("onPostExecute, status : " + status);
				// A status of "ok" in any letter case counts as success; other replies fall
				// through and only close the popup.
				if (status.equalsIgnoreCase("ok")) {
					int remains = 0;
					try {
						// A missing or unreadable remains value leaves it at 0, which hides the
						// footer.
						String remainsTag = XMLFactory.parseXML(result,"storeitemlist", "remains");
						if (remainsTag!=null) {
							remains = Integer.parseInt(remainsTag);
						}
					} catch (Exception e) {
						// do nothing;
					}

					ArrayList<StoreInfo> currentList = XMLFactory.parseStoreItems(result, workingTab);

					if (currentList != null) {

						Ln.d("category : " + storeListAdapter.getCurrentTab() + ", size : " + currentList.size() + ", remains : " + remains + ", workingTap : " + workingTab);

						// A page for a tab the user has since left is dropped, and that tab's
						// offset is not moved.
						if (StoreListFragment.storeListAdapter.getCurrentTab() == workingTab) {
							storeListAdapter.addCurrentList(currentList, remains);
							storeListAdapter.notifyDataSetChanged();
						}

					} else {
						// With no item list parsed, only the footer and the row display are
						// refreshed.
						setRemainsFooter(remains);
						storeListAdapter.notifyDataSetChanged();
					}
			}
		}

			// Reached on every result, whatever the tag or status, so the popup always closes.
			stopLoadingDialog();
	}


	@Override
	protected void onCancelled () {
		super.onCancelled();

		// Redraws the rows from the data already held, since no new page arrives.
		if (tag == TAG_GET_STORE_ITEMS) {
			storeListAdapter.notifyDataSetChanged();
		}

		stopLoadingDialog();
	}


	@Override
	protected void onPreExecute(){

		super.onPreExecute();

		// The popup opens only for list requests; its cancel listener can stop this worker.
		if (tag == TAG_GET_STORE_ITEMS) {
			showLoadingDialog();
		}
	}
}// end AsyncXMLWorker

}
