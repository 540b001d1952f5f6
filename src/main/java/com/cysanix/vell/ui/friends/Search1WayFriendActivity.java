/*
 * Lists the invite-list contacts that have a phone number, lets the user filter them by name or
 * national number, and sends a friend invite from a row's button. onCreate loads the contacts into
 * phoneList and wires the text field and search button. Each edit or search click runs searchList
 * to fill searchResultList, then initList binds a new ContactAdapter to the list view. Tapping a
 * row's add button marks it sent and invites the contact through ContactManager, then starts a
 * contact sync. The sync's handler reloads phoneList and runs the search again, and the header
 * "Select ( n / total )" is rebuilt from nSelectNumber after each refresh.
 */
package com.cysanix.vell.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class Search1WayFriendActivity extends Activity {

	/**
	 * ContactManager fills inviteList with every invite candidate; phoneList keeps only those with
	 * a non-empty number and is the unfiltered data behind the list.
	 */
	private ArrayList<ContactInfo> inviteList = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> phoneList = new ArrayList<ContactInfo>();
	/**
	 * searchResultList holds the filtered subset of phoneList; sendList is cleared on every edit
	 * and by doSearch.
	 */
	private ArrayList<ContactInfo> searchResultList = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> sendList = new ArrayList<ContactInfo>();

	private ArrayAdapter<ContactInfo> inviteAdapter;
	/**
	 * Reset to 0 on each edit and by doSearch; the header shows it against the row count.
	 */
	private int nSelectNumber;
	private int nTextLength;
	private EditText etName;
	private TextView tvSelect;
	/**
	 * Cleared each time a ContactAdapter is constructed, so no entry outlives an adapter rebind.
	 */
	private HashMap<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();

	// tracking
	@Override
	protected void onStart() {
		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

		// Makes this activity the shared context for error popups whenever it becomes visible.
		GlobalPreferences.errorPopupContext = this;
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsUtils.getInstance(this).trackPageView("/" + Util.getPackageName());

		// Sets the global application context only if nothing has set it yet.
		if (GlobalPreferences.applicationContext == null) {
			GlobalPreferences.applicationContext = this.getApplicationContext();
		}
		setContentView(R.layout.activity_friends_reqfriends);

		// invite list
		ContactManager.getInstance().getInviteFriendList(inviteList);

		// Keeps contacts whose number is non-null and non-empty; three invite entries, one with an
		// empty number, yield two rows.
		for (ContactInfo info : inviteList) {
			String strPhone = info.getNumber();
			if (strPhone != null && strPhone.length() > 0) {
				phoneList.add(info);
			}
		}

		// Before any search the list shows all of phoneList.
		inviteAdapter = new ContactAdapter(this, R.layout.list_contact_test_row, phoneList);
		final ListView list = (ListView) findViewById(R.id.lv_results);
		list.setAdapter(inviteAdapter);

		inviteAdapter.notifyDataSetChanged();

		final ImageButton ibDel = (ImageButton) findViewById(R.id.btn_del_search);
		ibDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etName != null) {
					etName.setText("");
				}

			}
		});
		// The clear button stays hidden while the field is empty and appears once text is typed.
		ibDel.setVisibility(View.INVISIBLE);

		tvSelect = (TextView) findViewById(R.id.tv_result);
		if (tvSelect != null) {
			// The first header shows 0 selected out of every row.
			tvSelect.setText("Select ( " + 0 + " / " + list.getCount() + " )");
		}

		// etName is assigned after the clear button's listener is created, which is why that
		// listener checks it for null.
		etName = (EditText) findViewById(R.id.et_name);

		etName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Ln.d("@@ onTextChanged start " + start + " before : " + before + " count : " + count);

				// Every edit resets the selection count and pending sends before the list is
				// rebuilt.
				nTextLength = etName.getText().length();

				searchResultList.clear();

				nSelectNumber = 0;

				sendList.clear();

				// Empty text rebinds the full phoneList (isInit true); any other text rebinds the
				// filtered results.
				if (tvSelect != null && s.length() == 0) {

					ibDel.setVisibility(View.INVISIBLE);

					initList(true);
				} else {
					ibDel.setVisibility(View.VISIBLE);

					searchList();

					initList(false);
				}

				// initList has just set a new adapter on this same list view, so getCount is the
				// number of rows now shown.
				tvSelect.setText("Select ( " + nSelectNumber + " / " + list.getCount() + " )");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		Button btSearch = (Button) findViewById(R.id.bt_search);

		// Unlike an edit, a search click filters without resetting the count or sendList.
		btSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchList();
				initList(false);

				tvSelect.setText("Select ( " + nSelectNumber + " / " + list.getCount() + " )");
			}
		});

	}

	/**
	 * Always filters, even with empty text: then every contains check passes and searchResultList
	 * holds all of phoneList.
	 */
	private void doSearch() {
		nTextLength = etName.getText().length();

		searchResultList.clear();

		nSelectNumber = 0;

		sendList.clear();

		searchList();

		initList(false);
	}

	/**
	 * A new adapter is built on each call rather than updating the old one; its constructor also
	 * clears checkMap.
	 */
	private void initList(boolean isInit) {

		inviteAdapter = null;

		if (isInit) {
			inviteAdapter = new ContactAdapter(this, R.layout.list_contact_test_row, phoneList);
		} else {
			inviteAdapter = new ContactAdapter(this, R.layout.list_contact_test_row, searchResultList);
		}
		final ListView list = (ListView) findViewById(R.id.lv_results);
		list.setAdapter(inviteAdapter);

		inviteAdapter.notifyDataSetChanged();
	}

	private void searchList() {
		String strSearch = etName.getText().toString();
		nTextLength = strSearch.length();

		searchResultList.clear();

		// Case-insensitive substring match on the name first, then on the national number only if
		// the name missed, so a contact is added at most once. Searching "12" against name "Kim"
		// with number "0101234" adds it through the number check.
		for (int i = 0; i < phoneList.size(); i++) {
			boolean addList = false;
			ContactInfo info = phoneList.get(i);
			String strName = info.getName();
			String strNumber = info.getNationalNumber();

			Ln.d("@@ onTextChanged strSearch " + strSearch + " strName : " + strName + " strNumber : " + strNumber);

			// The length check skips names shorter than the query, which could not contain it.
			if (nTextLength <= strName.length() && strName.toLowerCase().contains(strSearch.toLowerCase())) {
				searchResultList.add(info);
				addList = true;
			}

			if (!addList) {
				if (nTextLength <= info.getNationalNumber().length() && strNumber.toLowerCase().contains(strSearch.toLowerCase())) {
					searchResultList.add(info);
				}
			}

		}
	}

	/**
	 * Binds ContactInfo rows to list rows, reusing convertView when the list supplies one.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactInfo> {

		private ArrayList<ContactInfo> items;

		public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			checkMap.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The row layout here is list_find_friends_row, whatever resource id the
				// constructor received.
				v = vi.inflate(R.layout.list_find_friends_row, null);
			}

			// setMinimumHeight takes pixels, so rows are at least 82 pixels tall.
			v.setMinimumHeight(82);

			ContactInfo contactInfo = items.get(position);

			if (contactInfo != null) {
				CustomTextView tv_name = (CustomTextView) v.findViewById(R.id.tv_name);
				TextView tv_phone = (TextView) v.findViewById(R.id.tv_phone);

				if (tv_name != null) {
					tv_name.setText(contactInfo.getName());
					tv_name.setMaxLines(1);
				}

				if (tv_phone != null) {
					tv_phone.setText(contactInfo.getNationalNumber());
				}

				final Button bt_add = (Button) v.findViewById(R.id.ibt_addfriend);

				// An invite value of "yes" in any case means a request was already sent: the
				// button is grey and not clickable. Otherwise it is reset to black and clickable
				// with a new listener, which also restores recycled views.
				if (contactInfo.getInvite().equalsIgnoreCase("yes")) {
					bt_add.setText(getResources().getText(R.string.find_friends_reqsent));
					bt_add.setTextColor(Color.GRAY);
					bt_add.setClickable(false);
				} else {
					bt_add.setText(getResources().getText(R.string.find_friends_addfriend));
					bt_add.setTextColor(Color.BLACK);
					bt_add.setClickable(true);

					setBtnClickListener(bt_add, contactInfo);
				}

			}
			return v;
		}

		private View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View v) {
				int position = (Integer) v.getTag();

				if (v instanceof CheckBox) {

					boolean isChecked = ((CheckBox) v).isChecked();
					Ln.e("setOnClick : " + position + " : " + isChecked);

					checkMap.put(position, isChecked);

					if (isChecked) {
						nSelectNumber++;
						if (searchResultList.size() <= 0) {
							sendList.add(phoneList.get(position));
							Ln.d("## add " + phoneList.get(position));
						} else {
							sendList.add(searchResultList.get(position));
							Ln.d("@@ add " + searchResultList.get(position));
						}

					} else {
						nSelectNumber--;
						if (searchResultList.size() <= 0) {
							sendList.remove(phoneList.get(position));
							Ln.d("## remove " + phoneList.get(position));
						} else {
							sendList.remove(searchResultList.get(position));
							Ln.d("@@ remove " + searchResultList.get(position));
						}

					}

					if (tvSelect != null) {
						if (searchResultList.size() <= 0) {
							tvSelect.setText("Select ( " + nSelectNumber + " / " + phoneList.size() + " )");
						} else {
							tvSelect.setText("Select ( " + nSelectNumber + " / " + searchResultList.size() + " )");
						}
					}
				}
			}
		};

		private void setPlayClickListener(ImageButton btn, int position) {
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

				}
			});
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void sendRequest() {
		if (sendList.size() > 0) {
			for (ContactInfo info : sendList) {
				ContactManager.getInstance().friendInvite(info);
			}

			ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					ToastUtils.showToast("Send invite message!");
				}
			}, true);
		} else {
			ToastUtils.showToast("not select any friends...");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled by goBack and consumed by returning true; other keys get the default
		// handling.
		Ln.d("FirstTabGrou onKeyDown " + event.getAction());

		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				goBack();
				break;
			}
			default:
				ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		Ln.d("## onBackPressed() ");
		goBack();
	}

	/**
	 * Leaving the screen only finishes the activity, with no result set.
	 */
	private void goBack() {
		finish();
	}

	/**
	 * The click re-checks the invite value, so a contact already marked "yes" sends nothing. The
	 * button turns grey and unclickable before the request starts.
	 */
	private void setBtnClickListener(final Button btn, final ContactInfo contactInfo) {

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!contactInfo.getInvite().equalsIgnoreCase("yes")) {
					btn.setText(getResources().getText(R.string.find_friends_reqsent));
					btn.setTextColor(Color.GRAY);
					btn.setClickable(false);

					sendRequest(contactInfo);
				}
			}
		});

	}

	/**
	 * Invites one contact, makes this activity ContactManager's popup context, then syncs; the
	 * handler runs when ContactManager posts a message to it.
	 */
	private void sendRequest(ContactInfo info) {
		ContactManager.getInstance().friendInvite(info);

		ContactManager.popupContext = this;

		ContactManager.getInstance().contactSync(ContactManager.getPreferedSyncMode(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Reloads phoneList so invite status reflects the sync, and doSearch then rebuilds
				// the filtered list and adapter from that data.
				getInviteList();

				inviteAdapter.notifyDataSetChanged();

				ToastUtils.showToast("Send invite message!");
				
				doSearch();
			}
		}, true);
	}

	/**
	 * Clears phoneList first, so each refill applies the same non-empty-number filter as onCreate
	 * without stacking rows from earlier calls.
	 */
	private void getInviteList() {

		phoneList.clear();

		ContactManager.getInstance().getInviteFriendList(inviteList);

		for (ContactInfo info : inviteList) {
			String strPhone = info.getNumber();
			if (strPhone != null && strPhone.length() > 0) {
				phoneList.add(info);
			}
		}

	}
}
