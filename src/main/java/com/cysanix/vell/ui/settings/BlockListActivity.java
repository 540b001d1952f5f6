/*
 * Shows the user's blocked contacts in a list and lets each one be unblocked. onCreate fills
 * blockList through ContactManager.getBlockFriendList and binds it to a ContactAdapter. Each row's
 * unblock button calls friendUnblock and then syncContact, which starts a ContactManager sync with
 * a Handler; that Handler reloads the same blockList and calls notifyDataSetChanged. The adapter's
 * notifyDataSetChanged override shows or hides noItemView, so the empty-state view follows every
 * refresh. The activity also stores itself in static context fields of ContactManager and
 * GlobalPreferences for popups.
 */
package com.cysanix.vell.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

public class BlockListActivity extends Activity {

    /**
     * Owned by the activity and handed to the adapter in onCreate; getBlockFriendList refills this
     * same instance, so the adapter sees new content without being rebuilt.
     */
    private ArrayList<ContactInfo> blockList = new ArrayList<ContactInfo>();
    private ArrayAdapter<ContactInfo> blockAdapter;

    /**
     * Empty-state view; it stays null until onCreate looks it up, which is why the adapter's
     * notifyDataSetChanged checks it first.
     */
    private View noItemView;

    /**
     * The listener is rebound on every getView call, so a recycled row's button always acts on the
     * contact currently shown in that row.
     */
    private void setUnblockClickListener(Button btn, final ContactInfo contactInfo) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The local unblock happens first, then syncContact sends the change with the
                // contact's number and refreshes the list.
                ContactManager.getInstance().friendUnblock(contactInfo);
                syncContact(contactInfo);
            }
        });
    }

    public void syncContact(ContactInfo contactInfo) {
        // Created on the calling UI thread, so handleMessage runs there and may touch the adapter
        // and views.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Ln.d("### syncContact");
                // Refills the shared list in place; notifyDataSetChanged then redraws the rows and
                // updates the empty view.
                ContactManager.getInstance().getBlockFriendList(blockList);
                blockAdapter.notifyDataSetChanged();
                // Only what == 1 shows the unblock toast; any other message value just refreshes
                // the list.
                if (msg.what == 1) {
                    ToastUtils.showToast(getString(R.string.unblock_msg));
                }
            }
        };

        // Static context ContactManager uses for its popup; it is set right before contactSync so
        // it points at this screen.
        ContactManager.popupContext = this;
        // The handler built above is what reloads the list once ContactManager posts a message to
        // it.
        ContactManager.getInstance().contactSync(ContactManager.SYNC_MODE_UNBLOCK, handler, true, getString(R.string.popup_unblocking), contactInfo.getNumber());
    }

    @Override
    protected void onStart() {
        // FLURRY
        FlurryAgent.onStartSession(this, GlobalPreferences.flurry_project);

        // Set on every start so the shared error-popup context refers to the activity now in
        // front.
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

        if (GlobalPreferences.applicationContext == null) {
            GlobalPreferences.applicationContext = getApplicationContext();
        }

        setContentView(R.layout.activity_settings_blocklist);

        // getBlockFriendList fills blockList and returns it, so the field and the adapter share
        // one list object.
        blockAdapter = new ContactAdapter(this, R.layout.list_settings_block_row, ContactManager.getInstance().getBlockFriendList(blockList));
        ListView list = (ListView) findViewById(R.id.lv_results);
        list.setAdapter(blockAdapter);
        blockAdapter.notifyDataSetChanged();

        // no blocked people
        noItemView = findViewById(R.id.noItem);
        // The notifyDataSetChanged call above ran while noItemView was still null, so the empty
        // view is set here directly; e.g. zero blocked contacts gives count 0 and the view becomes
        // VISIBLE.
        if(list.getCount()>0) {
            noItemView.setVisibility(View.GONE);
        } else {
            noItemView.setVisibility(View.VISIBLE);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Ln.d("FirstTabGrou onKeyDown " + event.getAction());
        boolean ret = false;
        // Back is consumed and only finishes the activity, the same path onBackPressed takes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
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
     * Row adapter over the shared blockList; it keeps its own reference in items for getView
     * lookups.
     */
    private class ContactAdapter extends ArrayAdapter<ContactInfo> {

        private Context context;
        private ArrayList<ContactInfo> items;

        public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactInfo> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Runs before the superclass notification so the empty view always matches getCount after
         * a change.
         */
        @Override
        public void notifyDataSetChanged() {
            // for EmptyView
            if(noItemView!=null) {
                if(getCount()>0) {
                    noItemView.setVisibility(View.GONE);
                } else {
                    noItemView.setVisibility(View.VISIBLE);
                }
            }

            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the ListView recycles a row and inflates
            // list_settings_block_row only when none is given.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_settings_block_row, null);
            }

            ContactInfo contactInfo = items.get(position);
            if (contactInfo != null) {

                TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
                TextView tv_phone = (TextView) v.findViewById(R.id.tv_phone);
                if (tv_name != null) {
                    tv_name.setText(contactInfo.getName());
                    tv_name.setMaxLines(2);
                }

                if (tv_phone != null) {
                    // The row shows the number formatted by Util.getNationalMDN, while syncContact
                    // sends the raw stored number.
                    tv_phone.setText(Util.getNationalMDN(contactInfo.getNumber()));
                }

                Button btnUnBlock = (Button) v.findViewById(R.id.btn_unblock);
                setUnblockClickListener(btnUnBlock, contactInfo);
            }

            return v;
        }
    }
}
