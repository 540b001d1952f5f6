/*
 * Shows a searchable list of store videos in a fragment, starting from the list that
 * StoreListFragment's adapter currently holds. A keyword typed in the edit box sends a
 * store-search XML request through XMLWorker at offset 0, and tapping the list footer asks for the
 * next page from the adapter's running offset. XMLWorker parses the reply and then either replaces
 * the adapter contents (after a new search) or appends to them, and refreshes the footer and the
 * result count. Each row lets the user download the full video, play it or a preview, and loads
 * its thumbnail, sharing its views with StoreListFragment through static maps keyed by video id.
 */
package com.cysanix.vell.ui.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class StoreSearchFragment extends Fragment {

	private AnimationSet mAniSet;
	private LayoutAnimationController mController;
	private EditText etName;
	private TextView tvResult;

	private int nTextLength;
	private StoreAdapter storeAdapter;
	private ArrayList<StoreInfo> storeList = new ArrayList<StoreInfo>();
	
	/**
	 * Set in onCreateView and read by the adapter and XMLWorker for system services, strings and
	 * the loading popup.
	 */
	static private Activity activity;

	/**
	 * Last submitted search text; it stays null until the first search, and the footer loads more
	 * only once it is non-empty.
	 */
	private String keyword = null;
	/**
	 * True only while a request started by doSearch is in flight; it tells onPostExecute to clear
	 * the adapter and reset its offset instead of appending.
	 */
	private boolean fromSearchButton = false;
	
	private FrameLayout footer = null;
	private ArrayList<StoreInfo> searchResultList = new ArrayList<StoreInfo>();
	
	public StoreSearchFragment() {
	}

	@Override
	public void onStart() {
		// The Flurry session opened here is closed in onStop; errorPopupContext sends global error
		// popups to this fragment's activity.
		FlurryAgent.onStartSession(getActivity(), GlobalPreferences.flurry_project);
		GlobalPreferences.errorPopupContext = getActivity();
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsUtils.getInstance(getActivity()).trackPageView("/" + Util.getPackageName() + ".StoreSearchFragment");
	}
	
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = getActivity();

		View view = inflater.inflate(R.layout.activity_store_search, container, false);

		ListView list = (ListView) view.findViewById(R.id.lv_results);
		// The adapter below is built on this same list object, so clearing or appending through
		// the adapter changes the list that getCurrentList returned.
		storeList = StoreListFragment.storeListAdapter.getCurrentList();

		// With a null or empty list no adapter, footer or listeners are set up, and the bare
		// inflated layout is returned.
		if (storeList != null) {
			
			Ln.d("## StoreSearchFragment size: " + storeList.size());
			
			if (storeList.size() > 0) {
				
				mAniSet = getAnimationSet();
				// A delay of 0.5 staggers the rows: each child starts half an animation duration
				// after the one before it.
				mController = new LayoutAnimationController(mAniSet, 0.5f);
				storeAdapter = new StoreAdapter(activity, R.layout.list_store_row, storeList);
				
				footer = (FrameLayout)inflater.inflate(R.layout.list_store_footer, null);
				// addFooterView comes before setAdapter, which older platform versions require.
				list.addFooterView(footer, null, true);
				footer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (keyword != null && !keyword.isEmpty()) { // more of a search only once one ran
							storeAdapter.getRemainList();
						}
					}
				});
				
				list.setAdapter(storeAdapter);
				list.setLayoutAnimation(mController);
				storeAdapter.notifyDataSetChanged();

				tvResult = (TextView) view.findViewById(R.id.tv_result);
				if (tvResult != null && storeList != null) {
					tvResult.setText("Result (" + storeList.size() + ")");
				}

				etName = (EditText) view.findViewById(R.id.et_name);
				etName.setHint(null);
				// Moves the cursor to the end of any text already in the box.
				if (etName.length() > 0) {
					etName.setSelection(etName.length());
				}
				
				etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						boolean handled = false;

						Ln.e("onEditorAction : " + actionId);
						
						// Soft-keyboard search action; it is consumed even when the text is empty,
						// so an empty box starts nothing.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							keyword = etName.getText().toString();

							if (keyword != null && !keyword.isEmpty()) {
								doSearch();
							}
							
							handled = true;
						}

						return handled;
					}
				});

				etName.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;

						// Hardware Enter path: the keyboard is hidden first, then the same keyword
						// check and search run as for the IME action.
						if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							
							InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(etName.getWindowToken(), 0);

							keyword = etName.getText().toString();

							if (keyword != null && !keyword.isEmpty()) {
								doSearch();
							}
							
							handled = true;
						}

						return handled;
					}
				});
				
				ImageButton ibDel = (ImageButton) view.findViewById(R.id.btn_del_search);
				ibDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (etName != null) {
							etName.setText("");
						}
					}
				});
			}
		}

		return view;
	}

	/**
	 * Always requests offset "0" with the current keyword; setting fromSearchButton makes the
	 * reply replace the list rather than extend it.
	 */
	private void doSearch() {
		
		Ln.e("doSearch, keyword : " + keyword);
		
		if (etName != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
		}
		
		if (keyword != null && !keyword.isEmpty()) {
			fromSearchButton = true;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_GET_STORE_ITEMS_SEARCH, "0", keyword);
			XMLWorker worker = new XMLWorker();
			worker.setTag(ThreadWorker.TAG_STORE_SEARCH);
			worker.execute(xmlBody);
		}
	}

	private AnimationSet getAnimationSet() {

		// The true argument makes both animations share one interpolator. Rows fade from
		// transparent to opaque in 50 ms while sliding down from one row height above their place
		// to it in 100 ms.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		return set;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Hides the soft keyboard if it is still attached to the search box when the fragment goes
		// away.
		if (etName != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
		}
	}

	/**
	 * storeOffset counts the items received so far and serves as the next request's offset;
	 * storeRemains keeps the last remaining count that the server reported.
	 */
	private class StoreAdapter extends ArrayAdapter<StoreInfo> {

		private ArrayList<StoreInfo> items;
		private SharedPrefUtils prefs;
		private Context context;
		private int storeOffset = 0;
		private int storeRemains = 0;
		
		public StoreAdapter(Context context, int textViewResourceId, ArrayList<StoreInfo> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
			this.prefs = SharedPrefUtils.getInstance();
		}

		public void getRemainList() {
			getStoreList();
		}
		
		public void updateResultCount() {
			if (tvResult != null && storeList != null) {
				tvResult.setText("Result (" + items.size() + ")");
			}
		}
		
		private void getStoreList() {
			
			Ln.d("getStoreList IN");
			
			// Example: after a first page of 20 items storeOffset is 20, so a footer tap asks for
			// items from offset 20 with the same keyword.
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_GET_STORE_ITEMS_SEARCH, Integer.toString(storeOffset), keyword);
			XMLWorker worker = new XMLWorker();
			worker.setTag(ThreadWorker.TAG_STORE_SEARCH);
			worker.execute(xmlBody);
		}
		
		public void setCurrentList(ArrayList<StoreInfo> list) {
			items = list;
		}
		
		/**
		 * Appends a page, moves the offset forward by the page size and updates the footer from
		 * the server's remaining count.
		 */
		public void addCurrentList(ArrayList<StoreInfo> list, int remains) {
			
			if (items == null) {
				items = new ArrayList<StoreInfo>();
			}
			
			items.addAll(list);
			storeOffset += list.size();
			storeRemains = remains;
			
			setRemainsFooter(remains);
		}
		
		private void setRemainsFooter(int remains) {
			
			TextView tv = (TextView)footer.findViewById(R.id.list_store_footer_text);
			
			// Example: remains 12 shows the more-items text with 5, remains 3 shows it with 3, and
			// 0 or less hides the text.
			if (remains > 0) {
				String remainText = String.format(activity.getString(R.string.store_more_items_format), Math.min(remains, 5));
				tv.setText(remainText);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
		}
		
		@Override
		public int getCount() {
			// Counts items, which is the same object the ArrayAdapter was built with unless
			// setCurrentList replaced it.
			return items.size();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_store_row, null);
			}
			
			final StoreInfo item = items.get(position);
			
			final ImageButton btnPlay = (ImageButton) v.findViewById(R.id.btn_play);
			
			CustomTextView title = (CustomTextView) v.findViewById(R.id.tv_header_contentname);
			TextView date = (TextView) v.findViewById(R.id.tv_header_date);
			TextView count = (TextView) v.findViewById(R.id.tv_header_downloadcount);
			
			final CustomButton btnDownload = (CustomButton) v.findViewById(R.id.btn_download);
			final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressbar01);
			ImageView btnLike = (ImageView) v.findViewById(R.id.img_top);

			title.setMaxLines(2);

			// Registers this row's views under its video id so that download handlers and
			// StoreListFragment can reach whichever views are currently bound to that id.
			StoreListFragment.boxProgress.put(item.getVideoId(), progress);
			StoreListFragment.boxPlay.put(item.getVideoId(), btnPlay);
			StoreListFragment.boxDownload.put(item.getVideoId(), btnDownload);

			if (item.getLikeCount() > 0) {
				btnLike.setVisibility(View.VISIBLE);
			} else {
				btnLike.setVisibility(View.INVISIBLE);
			}

			// A video already queued in DownloadManager shows its progress bar as soon as the row
			// is bound.
			boolean isDownloadProgress = DownloadManager.getInstance().queueVideoCheck(item.getVideoId());

			if (isDownloadProgress) {
				progress.setVisibility(View.VISIBLE);
			}

			v.setTag(position);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
				
			});

			final String videopath = GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell";

			// A .vell file already stored for this id hides the download button.
			if (Util.isFileExist(videopath)) {
				btnDownload.setVisibility(View.INVISIBLE);
			} else {
				btnDownload.setVisibility(View.VISIBLE);
			}

			btnDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Ln.d("btnDownload onClick, position : " + position);
					btnDownload.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.VISIBLE);

					// The handler gets start, progress (percent in arg1), complete and fail
					// messages for this video id.
					DownloadManager.getInstance().downloadVideo(item.getVideoId(), new Handler() {

						@Override
						public void handleMessage(Message msg) {
							
							super.handleMessage(msg);
							
							// The progress bar is looked up when each message arrives, not
							// captured, so it follows the map entry for this id.
							ProgressBar pb = StoreListFragment.boxProgress.get(item.getVideoId());

							switch (msg.what) {

							case DownloadManager.MESSAGE_DOWNLOAD_START:

								if (pb != null) {
									pb.setVisibility(View.VISIBLE);
								}
								btnDownload.setVisibility(View.INVISIBLE);
								break;

							case DownloadManager.MESSAGE_DOWNLOAD_PROGRESS:

								if (pb != null) {
									Ln.e("progress : " + msg.arg1);
									pb.setVisibility(View.VISIBLE);
									pb.setProgress(msg.arg1);
								}
								break;

							case DownloadManager.MESSAGE_DOWNLOAD_COMPLETE:

								// On completion a Vell row is stored with the store video and
								// thumbnail paths, both time fields set to the same moment, and
								// flags marking it as store video content.
								pb.setVisibility(View.INVISIBLE);

								GregorianCalendar calendar = new GregorianCalendar();
								Long time = calendar.getTimeInMillis();

								Vell myVell = new Vell();
								myVell.setTitle(item.getTitle());
								myVell.setPath(GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell");
								myVell.setThumbPath(GlobalPreferences.VELL_STORE_THUMB_PATH + item.getVideoId() + ".png");
								myVell.setDate(time);
								myVell.setIsVideo(1);
								myVell.setIsStoreContent(1);
								myVell.setIsMyVell("0");
								myVell.setIsUnknownVell("0");
								myVell.setVideoId(item.getVideoId());
								myVell.setAddTime(time);
								DBManager.getInstance().addVell(myVell.getContentValues());

								ToastUtils.showToast(GlobalPreferences.getContext().getResources().getString(R.string.edit_content_save));
								break;

							case DownloadManager.MESSAGE_DOWNLOAD_FAIL:

								// Failure hides the progress bar and shows the network-failure
								// toast; the download button stays hidden.
								pb.setVisibility(View.INVISIBLE);
								ToastUtils.showToast(GlobalPreferences.getContext().getResources().getString(R.string.exception_network_connect_fail));
								break;
							}
						}
					});
				}
			});

			final String originPath = GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell";
			final String thumbPath = GlobalPreferences.VELL_STORE_THUMB_PATH + item.getVideoId() + ".png";

			title.setText(item.getTitle());
			date.setText(item.getDate());
			count.setText(String.valueOf(item.getDownloadCount()));

			btnPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The file is checked again at click time, so a download that finished after
					// the row was bound plays the full video.
					String path = GlobalPreferences.VELL_STORE_PATH + item.getVideoId() + ".vell";

					if (Util.isFileExist(path)) {

						Intent i = new Intent(GlobalPreferences.getContext(), PreviewVideoActivity.class);

						String strGreeting = prefs.getStringSharedPreference("greeting_msg");

						// Falls back to the default greeting text when no greeting is saved.
						if (strGreeting == null || strGreeting.isEmpty()) {
							strGreeting = getString(R.string.preview_no_greeting);
						}

						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						i.putExtra("name", prefs.getStringSharedPreference("nickname"));
						i.putExtra("greeting", strGreeting);
						i.putExtra("number", Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
						i.putExtra("videopath", path);
						i.putExtra("thumbpath", thumbPath);
						startActivity(i);

					} else {

						// Without the full file a preview is fetched instead: a session request
						// shows the loading dialog, and completion or failure dismisses it.
						DownloadManager.getInstance().downloadPreviewVideo(item.getVideoId(), new Handler() {

							@Override
							public void handleMessage(Message msg) {

								if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_COMPLETE) {

									StoreListFragment.stopLoadingDialog();

									String strGreeting = prefs.getStringSharedPreference("greeting_msg");

									if (strGreeting == null || strGreeting.isEmpty()) {
										strGreeting = getString(R.string.preview_no_greeting);
									}

									// Every item's preview plays from this one fixed file name in
									// the preview folder.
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

								} else if (msg.what == DownloadManager.MESSAGE_SESSION_REQUEST) {

									StoreListFragment.showLoadingDialog();

								} else if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_FAIL) {

									StoreListFragment.stopLoadingDialog();

								}
							}
						});
					}
				}
			});

			// A stored thumbnail is decoded straight away; otherwise it is downloaded and applied
			// when that finishes.
			if (Util.isFileExist(thumbPath)) {
				final File file = new File(thumbPath);
				Uri uri = Uri.fromFile(file);
				Bitmap bm = null;
				try {
					bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The finally block sets the background after a successful decode or after
					// either caught exception.
					Drawable thumbImg = new BitmapDrawable(bm);
					btnPlay.setBackgroundDrawable(thumbImg);
				}
			} else {

				DownloadManager.getInstance().downloadThumb(item.getVideoId(), new Handler() {

					@Override
					public void handleMessage(Message msg) {

						super.handleMessage(msg);

						if (msg.what == DownloadManager.MESSAGE_DOWNLOAD_COMPLETE) {

							final File file = new File(thumbPath);
							Uri uri = Uri.fromFile(file);
							Bitmap bm = null;
							try {
								bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								Drawable thumbImg = new BitmapDrawable(bm);
								// The button is taken from boxPlay at completion time rather than
								// the captured btnPlay, so the thumbnail lands on the view now
								// registered for this id.
								StoreListFragment.boxPlay.get(item.getVideoId()).setBackgroundDrawable(thumbImg);
							}
						}
					}
				});

				// The play button stays transparent until the downloaded thumbnail arrives.
				btnPlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}

			return v;
		}
	}
	
	/**
	 * Each instance runs one store-search request: a loading popup is shown before it, and the
	 * adapter is updated on the UI thread with the parsed reply.
	 */
	private class XMLWorker extends ThreadWorker {

		Handler popupHandler = null;
		
		private void stopLoading() {
			if (popupHandler != null) {
				popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
				popupHandler = null;
			}
		}
		
		/**
		 * Dismisses any popup still showing, then opens a new one whose cancel also cancels this
		 * task.
		 */
		private void startLoading() {
			if (popupHandler != null) {
				stopLoading();
			}
			
			popupHandler = PopupManager.showLoadingPopup(activity, null, activity.getString(R.string.popup_loading),
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							XMLWorker.this.cancel(true);
						}
					});
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			stopLoading();
			fromSearchButton = false;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String status = XMLFactory.parseXML(result, "status");
			
			stopLoading();
			
			if (status.equalsIgnoreCase("ok")) {
				
				int remains = 0;
				int category = StoreListFragment.TAB_SEARCH;
				try {
					String remainsTag = XMLFactory.parseXML(result, "storeitemlist", "remains");
					if (remainsTag != null) {
						remains = Integer.parseInt(remainsTag);
					}
				} catch (Exception e) {
					// a missing or malformed count leaves remains at 0
				}
				Ln.d("remains : " + remains);
				
				ArrayList<StoreInfo> currentList = XMLFactory.parseStoreItems(result, category);
				
				if (currentList != null) {
					
					Ln.d("category : " + category + ", size : " + currentList.size() + ", fromSearchButton : " + fromSearchButton);
					// A new search empties the list and zeroes the offset before adding. Example:
					// a reply of 15 items leaves storeOffset at 15.
					if (fromSearchButton == true) {
						storeAdapter.clear();
						storeAdapter.storeOffset = 0;
					}
					
					storeAdapter.addCurrentList(currentList, remains);
					storeAdapter.notifyDataSetChanged();
				} else {
					// An ok reply with no item list empties the adapter, and the count below then
					// shows 0.
					storeAdapter.clear();
				}
				
				storeAdapter.updateResultCount();
			}
			
			// Cleared on every completed reply, so the next request appends unless doSearch sets
			// it again.
			fromSearchButton = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoading();
		}
	}

}
