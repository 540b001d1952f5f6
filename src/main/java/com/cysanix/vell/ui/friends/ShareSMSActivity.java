/*
 * Lets the user pick contacts that have a national phone number and hands the chosen numbers to an
 * SMS recommendation sender. onCreate starts a background load that fills recommendList and
 * filters it into smsList, then binds the list, search box and send button on the UI thread. Each
 * text change swaps in a new adapter over search results computed off the UI thread. Checkbox
 * clicks in ContactAdapter keep nSelectNumber, sendList and checkMap in step, and sendSMS joins
 * sendList into one recipient string. Each row loads a contact thumbnail after a delay, tracked in
 * thumbnailTasks by contact number.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareSMSActivity extends Activity {

	/**
	 * Filled in the background by getRecommendFriendList with the scope "all"; it is read only to
	 * build smsList.
	 */
	private ArrayList<ContactInfo> recommendList = new ArrayList<ContactInfo>();
	/**
	 * Entries of recommendList whose national number is non-null and non-empty. It is shown when
	 * the search box is empty, and checkbox positions index into it while searchResultList is
	 * empty.
	 */
	private ArrayList<ContactInfo> smsList = new ArrayList<ContactInfo>();
	private ArrayAdapter<ContactInfo> recommendAdapter;
	private EditText etName;
	/**
	 * Replaced rather than cleared on each text change, so an adapter still bound to the old list
	 * keeps its data. When it is non-empty, checkbox positions index into it instead of smsList.
	 */
	private ArrayList<ContactInfo> searchResultList = new ArrayList<ContactInfo>();
	/**
	 * Length of the current search text; searchList compares it with name and number lengths.
	 */
	private int nTextLength;
	/**
	 * Count of checked rows. The checkbox listener caps it at 20, and each text change resets it
	 * to 0.
	 */
	private int nSelectNumber;
	private TextView tvSelect;
	/**
	 * Contacts whose numbers sendSMS joins, in the order they were checked. Removal goes through
	 * ArrayList.remove, which matches by equals.
	 */
	private ArrayList<ContactInfo> sendList = new ArrayList<ContactInfo>();
	/**
	 * Checkbox state keyed by row position in the adapter currently bound. Each ContactAdapter
	 * constructor empties it, so a newly bound list starts unchecked.
	 */
	private HashMap<Integer,Boolean> checkMap = new HashMap<Integer,Boolean>();
	/**
	 * Pending thumbnail loads keyed by contact number, so a recycled row can cancel the load
	 * started for the contact it showed before.
	 */
	private HashMap<String, AsyncTask<Void, Void, Void>> thumbnailTasks = new HashMap<String, AsyncTask<Void, Void, Void>>();
	/**
	 * The search task allowed to finish. searchList stops looping, and onPostExecute drops its
	 * result, once this points elsewhere. It is volatile because it is written on background
	 * threads and read on both.
	 */
	private volatile AsyncTask<Void, Void, Boolean> currentSearch;
	/**
	 * Search tasks queued but not yet started. Each text change increments it and each task
	 * decrements it, so only the task that brings it to zero searches.
	 */
	private final AtomicInteger typeQueue = new AtomicInteger();
	/**
	 * Lets the anonymous inner classes pass the activity where a Context is needed.
	 */
	private Context context = this;
	
	@Override
	protected void onStart() {
		// Paired with onEndSession in onStop, so the Flurry session spans the visible lifetime.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

		// Sets the shared application context only if no earlier screen has set it.
		if(GlobalPreferences.applicationContext == null)
			GlobalPreferences.applicationContext = this.getApplicationContext();
		
		setContentView(R.layout.activity_friends_sharesms);
		ImageButton ibDel = (ImageButton)findViewById(R.id.btn_del_search);
		ibDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				if( etName != null )
				{
					etName.setText("");
				}
			}
		});
		// Hidden until the search box holds text; the text watcher toggles it.
		ibDel.setVisibility(View.INVISIBLE);
		
	  // Loads contacts off the UI thread. All view setup that depends on the loaded list happens
	  // in onPostExecute, so etName, tvSelect and recommendAdapter stay null until it finishes.
	  AsyncTask<Void, Void, Void> dbWorker = new AsyncTask<Void, Void, Void>() {
				// Handler returned by PopupManager for the loading popup; null means no popup is
				// showing.
				Handler popupHandler = null;

				private void stopLoading() {
					if (popupHandler != null) {
						popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
						popupHandler = null;
					}
				}
			
				// Dismisses any popup this task already shows, so it owns at most one at a time.
				private void startLoading() {
					if (popupHandler != null) {
						stopLoading();
					}
					
					popupHandler = PopupManager.showLoadingPopup(context, null, context.getString(R.string.popup_loading), new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
										// Cancelling the popup cancels this task with
										// interruption. AsyncTask then calls onCancelled instead
										// of onPostExecute, so none of the list setup below runs.
										cancel(true);
						}
					});
				}
					
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					startLoading();
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					// 전화번호 정보 가져오기
					ContactManager.getInstance().getRecommendFriendList(recommendList, "all");

					// Keeps a contact only if it has a national number, since that number is what
					// rows display, searches match and sendSMS sends.
					for (ContactInfo info : recommendList) {
						String strNumber = info.getNationalNumber();
						if (strNumber != null && strNumber.length() > 0) {
							smsList.add(info);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					stopLoading();

					// 리스트 설정
					recommendAdapter = new ContactAdapter(context, R.layout.list_contact_test_row, smsList);

					ListView list = (ListView) findViewById(R.id.lv_results);
					list.setAdapter(recommendAdapter);
					recommendAdapter.notifyDataSetChanged();

					tvSelect = (TextView) findViewById(R.id.tv_result);
					if (tvSelect != null) {
						// Initial counter reads "( 0 / N )" with N the row count, e.g. "( 0 / 35
						// )".
						tvSelect.setText(new StringBuilder(getString(R.string.share_email_select)).append(" ( 0 / ").append(list.getCount()).append(" )").toString());
					}

					// etName is assigned only here, which is why the clear button's handler checks
					// it for null.
					etName = (EditText) findViewById(R.id.et_name);

					// 검색 리스너 설정
					etName.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable arg0) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							nTextLength = etName.getText().length();
							searchResultList = new ArrayList<ContactInfo>(); // a new list: the adapter on screen keeps the one it shows
							nSelectNumber = 0;
							// Any change to the text drops all selections. This matches the
							// nSelectNumber reset and the empty checkMap the next adapter brings.
							sendList.clear();
							// Empty text restores the full smsList. Clearing currentSearch makes a
							// search still running stop its loop and discard its result.
							if (tvSelect != null && s.length() == 0) {
								ibDel.setVisibility(View.INVISIBLE);
										currentSearch = null;
								initList(true);

							} else {
								ibDel.setVisibility(View.VISIBLE);
								
										// only the most recently queued search runs; earlier ones skip
										typeQueue.incrementAndGet();
										// Example: typing two letters quickly queues two tasks and
										// raises typeQueue to 2. The first task to run decrements
										// it to 1 and returns false; the second reaches 0 and
										// searches.
										new AsyncTask<Void, Void, Boolean>() {
											private ArrayList<ContactInfo> found;

											protected Boolean doInBackground(Void... params) {
												if (typeQueue.decrementAndGet() == 0) {
													// Claiming currentSearch before searching lets a
													// later task that takes over stop this one's loop in
													// searchList.
													currentSearch = this;
													found = searchList(this);
													return true;
												}
					
												return false;
											}
					
											protected void onPostExecute(final Boolean result) {
												super.onPostExecute(result);
												
												// The result is applied only if neither a newer
												// search nor an emptied box has replaced
												// currentSearch meanwhile.
												if (result && currentSearch == this) {
													searchResultList = found;
													initList(false);
												}
											}
										}.execute();
							}
								}
					});

					Button btSearch = (Button) findViewById(R.id.bt_search);
					btSearch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});

					CustomButton cbSend = (CustomButton) findViewById(R.id.title_sendBtn);
					cbSend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendSMS();
						}
					});
				}
			};

		dbWorker.execute();
	}

	/**
	 * Binds a fresh adapter over smsList when isInit is true, otherwise over searchResultList.
	 * Building the adapter clears checkMap, so every row shows unchecked, and the counter shows
	 * nSelectNumber (reset to 0 by the caller) over the new row count. tvSelect is used unchecked,
	 * so this must run after onPostExecute has set it.
	 */
	private void initList(boolean isInit) {
									recommendAdapter = null;
									if (isInit) {
										recommendAdapter = new ContactAdapter(this, R.layout.list_contact_test_row, smsList);
									} else {
										recommendAdapter = new ContactAdapter(this, R.layout.list_contact_test_row, searchResultList);
									}
									
									ListView list = (ListView) findViewById(R.id.lv_results);
									list.setAdapter(recommendAdapter);
									recommendAdapter.notifyDataSetChanged();
									tvSelect.setText(new StringBuilder(getString(R.string.share_email_select)).append(" ( ").append(nSelectNumber).append(" / ").append(list.getCount()).append(" )")
											.toString());
	}

	/**
	 * Runs on a background thread and reads the search box text and smsList. A name matches by
	 * case-insensitive substring; a number matches by exact substring and is tried only when the
	 * name did not match. Example: "kim" matches the name "Kimberly", and "0105" matches a number
	 * containing it. A field shorter than the search text is skipped.
	 */
	private ArrayList<ContactInfo> searchList(AsyncTask<Void, Void, Boolean> thread) {
									String strSearch = etName.getText().toString();
									nTextLength = strSearch.length();
									ArrayList<ContactInfo> found = new ArrayList<ContactInfo>();
									
									// stops early once a newer search has taken over
									for (int iIndex = 0; iIndex < smsList.size() && thread == currentSearch; iIndex++) {
										// Records a name match so the number test does not add the
										// same contact a second time.
										boolean addList = false;
										ContactInfo info = smsList.get(iIndex);
										String strName = info.getName();
										String strNumber = info.getNationalNumber();
										if (nTextLength <= strName.length() && strName.toLowerCase().contains(strSearch.toLowerCase())) {
											found.add(info);
											addList = true;
										}
										if (!addList && nTextLength <= strNumber.length() && strNumber.contains(strSearch)) {
											found.add(info);
										}
									}
									return found;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());
		boolean bHandle = false;
		// Back goes through goBack and returns true, so the default key handling does not also
		// run.
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			bHandle = true;
		} else {
			bHandle = super.onKeyDown(nKeyCode, event);
		}

		return bHandle;
	}

	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}

	private void goBack() {
						finish();
	}

	/**
	 * Joins selected numbers in selection order, with commas on devices whose manufacturer is
	 * Samsung and semicolons otherwise, e.g. "0101234,0105678" versus "0101234;0105678". With
	 * nothing selected, only a toast appears.
	 */
	private void sendSMS() {
									if (sendList.size() > 0) {
										String strNumber = null;
										for(int index = 0; index < sendList.size(); index++) {
											ContactInfo info = sendList.get(index);
											
											if(index == 0) {
												// String concatenation turns a null number into the
												// text "null" rather than a null reference.
												strNumber = info.getNationalNumber() + "";
											}else {
												// Samsung messaging expects comma-separated recipients
												if (Build.MANUFACTURER.compareToIgnoreCase("samsung") == 0) {
													strNumber += "," + info.getNationalNumber();
												}else {
													strNumber += ";" + info.getNationalNumber();
												}
											}
										}
										
										if (strNumber.length() > 0) {
											Util.sendRecommendSms(strNumber);
										}
									} else {
										ToastUtils.showToast("not select any friends...");
									}
	}

	/**
	 * Adapter over either smsList or searchResultList. Its constructor clears checkMap, which the
	 * checkbox listener then fills by position.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactInfo> {
										private ArrayList<ContactInfo> items;

										public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactInfo> items) {
											super(context, textViewResourceId, items);
											this.items = items;

											checkMap.clear();
										}
										
										/**
										 * One listener shared by every row's checkbox; the
										 * checkbox tag carries the row position.
										 */
										private View.OnClickListener listener = new View.OnClickListener() {
											@Override
											public void onClick( View v )
											{
												int tag = (Integer) v.getTag();
												if( v instanceof CheckBox )
												{
													boolean checkvalue = ((CheckBox)v).isChecked();
													Ln.e("setOnClick : "+tag+" : "+checkvalue);
													checkMap.put(tag, checkvalue);
													if( checkvalue )
													{
														// Checking a 21st row is refused: the box is
														// unchecked and false is stored, so nSelectNumber
														// stays at 20.
														if( nSelectNumber == 20 )
														{
															Toast.makeText(getApplicationContext(), R.string.share_sms_toast_limit_selection, Toast.LENGTH_SHORT).show();
															((CheckBox)v).setChecked(false);
															checkMap.put(tag, false);
															return;
														}
														nSelectNumber++;
														
														// An empty searchResultList means the bound list is
														// smsList, so the position indexes smsList;
														// otherwise it indexes the search results.
														if( searchResultList.size() <= 0 )
														{
															sendList.add(smsList.get(tag));
															Ln.d("## add "+smsList.get(tag));
														}
														else
														{
															sendList.add(searchResultList.get(tag));
															Ln.d("@@ add "+searchResultList.get(tag));
														}
													}
													else
													{
														nSelectNumber--;
														
														if( searchResultList.size() <= 0 )
														{
															sendList.remove(smsList.get(tag));
															Ln.d("## remove "+smsList.get(tag));
														}
														else
														{
															sendList.remove(searchResultList.get(tag));
															Ln.d("@@ remove "+searchResultList.get(tag));
														}
													}
													
													if (tvSelect != null) {
														String strText = getResources().getText(R.string.share_email_select).toString();
														// Counter text ends in e.g. " ( 3 / 12 )", where 12
														// is the size of the list the positions come from.
														if (searchResultList.size() <= 0) {
															strText += new StringBuilder(" ( ").append(nSelectNumber).append(" / ").append(smsList.size()).append(" )").toString();
														} else {
															strText += new StringBuilder(" ( ").append(nSelectNumber).append(" / ").append(searchResultList.size()).append(" )").toString();
														}
														tvSelect.setText(strText);
													}
												}
											}
										};
										
										@Override
										public View getView(final int position, final View convertView, ViewGroup  parent) {
											View v = convertView;
											
											if (v == null) {
												LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
												v = li.inflate(R.layout.list_friends_sharesms_row, null);
											}
											
											// setMinimumHeight takes pixels, so the minimum does
											// not scale with screen density.
											v.setMinimumHeight( 82 );
											
											final ContactInfo contactInfo = items.get(position);
											if (contactInfo != null) {
												CustomTextView tv_name = (CustomTextView) v.findViewById(R.id.tv_name);
												TextView tv_sms = (TextView) v.findViewById(R.id.tv_sms);

												if (tv_name != null) {
													tv_name.setText(contactInfo.getName());
										        	tv_name.setMaxLines(1);
												}
												
												
												if (tv_sms != null) {
													tv_sms.setText(contactInfo.getNationalNumber());
												}
												
												final ImageButton btnThumbnail = (ImageButton)v.findViewById(R.id.btn_play);
												// Resets the image so a recycled row does not show
												// the previous contact's thumbnail while the new one
												// loads.
												btnThumbnail.setBackgroundResource(R.drawable.list_defaultimage_w);

												// The row view is tagged with the contact's full
												// number, while the text shows the national number.
												// The thumbnail steps compare this tag to tell
												// whether the view still shows this contact.
												String tag = contactInfo.getNumber();
												// cancel the thumbnail load still pending for the row this view showed before
												String preTag = (String) v.getTag();
												if (preTag != null) {
													if (thumbnailTasks.containsKey(preTag)) {
														thumbnailTasks.get(preTag).cancel(true);
														thumbnailTasks.remove(preTag);
														Ln.e("cancel thread");
													}
												}
												
												final View view = v;
												// Loads the thumbnail in the background. It is
												// applied only if the task was not cancelled and the
												// view's tag still equals this contact's number when
												// the load ends.
												final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
													Bitmap bm = null;
													@Override
													protected Void doInBackground(Void... params) {
														if (!isCancelled()) {
															bm = Util.getContactThumbnail(contactInfo.getNumber(), this);
														} else {
															Ln.e("view is expired...");
														}

														return null;
													}

													@Override
													protected void onPostExecute(final Void result) {
														super.onPostExecute(result);
														
														if (!isCancelled()) {
															if (bm != null) {
																String ctag = (String) view.getTag();
																if (ctag.equalsIgnoreCase(contactInfo.getNumber())) {
																	btnThumbnail.setBackgroundDrawable(new BitmapDrawable(bm));
																}
															}
														}
													}
												};
												
												// start loading only if the view still shows this contact after the delay
												Handler handler = new Handler();
												// After 500 ms, a view reused for another contact
												// meanwhile carries a different tag. Rows scrolled
												// past quickly therefore never start a load.
												handler.postDelayed(new Runnable() {
													
													@Override
													public void run() {
														String tag = (String) view.getTag();
														if (tag.equalsIgnoreCase(contactInfo.getNumber())) {
															task.execute();
															
															// Registered under the tag once started, so the next
															// getView for this view can cancel it.
															thumbnailTasks.put(tag, task);
														} else {
															Ln.e("view is expired... #2");
														}
													}
												}, 500);

												// The runnable reads this tag later on the same UI
												// thread, so it always sees this assignment or a
												// newer one.
												v.setTag(tag);
												
												CheckBox btnCheck = (CheckBox)v.findViewById(R.id.checkBox);
												btnCheck.setTag(position);
												// Restores checked state by position; positions
												// never clicked show unchecked.
												btnCheck.setChecked(checkMap.get(position) == null ? false : checkMap.get(position));
												btnCheck.setOnClickListener(listener);
											}

											return v;
										}
										
										private void setPlayClickListener(ImageButton ib, int position) {
											
											ib.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											});
										}
	}
	
}
