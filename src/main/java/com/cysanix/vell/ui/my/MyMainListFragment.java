/*
 * Shows the user's saved vells in a list. When a main vell exists, the first row is a profile
 * header and the other rows hold the remaining vells; each item row has a toolbar that a tap
 * slides open. Rows come from DBManager by the is_myvell column ("1" for the main vell, "0" for
 * the rest) and are reloaded on resume and after every change. From a row's toolbar the user can
 * preview, rename, remove or set the vell as main. Setting it as main either sends a video-id
 * update or runs a begin-upload, file-upload, close-session chain of ThreadWorker tasks, and only
 * then switches the local rows and profile preferences; one popup handler and the selected-row
 * fields are shared across these steps.
 */
package com.cysanix.vell.ui.my;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cysanix.vell.ui.call.PreviewPhotoActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.settings.EditProfileActivity;
import com.cysanix.vell.ui.widget.CustomButton;
import com.cysanix.vell.ui.widget.CustomTextView;
import com.cysanix.vell.ui.widget.Custom_Dialog;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.AnalyticsUtils;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment that owns the adapter. It keeps the row-selection state, the popup handler and the
 * worker references as fields, so the adapter's listeners and AsyncTask callbacks, which outlive a
 * single getView call, can all reach them.
 */
public class MyMainListFragment extends ListFragment {
    /**
     * Static and set in onActivityCreated; onResume builds the adapter only once this is non-null,
     * and the listeners use it as the Context for intents and resources.
     */
    private static Activity activity;
    private VellListAdapter mAdapter = null;
    /**
     * Position of the row whose top strip is highlighted, or -1 when no row is; each click
     * compares its own position with this to choose between deselecting and moving the selection.
     */
    private int        m_nPrePosition = -1;
    /**
     * Decoded thumbnails keyed by vell id, so a row that scrolls back into view reuses its bitmap
     * instead of decoding the file again.
     */
    private HashMap<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();

    /**
     * Built once in onResume from mAniSet and reattached to the ListView after each reload, so the
     * rows play their entrance animation again.
     */
    private LayoutAnimationController mController;
    private AnimationSet mAniSet;

    private Custom_Dialog mDialog;
    private TextView mPercent;
    private TextView mCount;
    private ProgressBar mPBar;
    /**
     * Vell being made the main vell; set by the set-my-vell click and read later by the worker
     * callbacks that finish the request or upload chain.
     */
    private Vell uploadVellInfo;
    /**
     * Latest file and XML workers, kept so cancelThreadWorker can stop them when the user cancels
     * the popup.
     */
    private VellListAdapter.FileSendWorker fileSendWorker;
    private VellListAdapter.XMLSendWorker xmlSendWorker;
    /**
     * Handler returned by PopupManager for the popup now open; null when none is open, which lets
     * popupDismiss be called repeatedly without sending extra messages.
     */
    private Handler popupHandler = null;

    @Override
    public void onStart() {
        // The Flurry session opened here is closed in onStop; the activity is also registered as
        // the context for error popups.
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsUtils.getInstance(getActivity()).trackPageView("/" + Util.getPackageName() + ".MyMainListFragment");
        activity = getActivity();

        // Closes any guide already showing, then shows the my-vell guide only when the DB has no
        // vells with is_myvell "0", whether or not a main vell exists.
        GuideViewManager.getInstance().close();
        ArrayList<Vell> vellList = DBManager.getInstance().getVells("is_myvell", "0");
        if (vellList == null || vellList.size() == 0) GuideViewManager.getInstance().show(GuideViewManager.TYPE_GUIDE_MYVELL);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows install their own click listeners in getView, so this only defers to the base
        // class.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume with an activity builds the animation, controller and adapter; later
        // resumes reload both lists from the DB and refresh the existing adapter. Setting the
        // controller again makes the rows replay their entrance animation each time the tab comes
        // back.
        if (activity != null && mAdapter == null) {    
            mAniSet = getAnimationSet();
            // A delay of 0.5 starts each row half an animation length after the previous one; with
            // the set's 100 ms length that is about 50 ms between rows.
            mController = new LayoutAnimationController(mAniSet, 0.5f);
            mAdapter = new VellListAdapter(activity);
            setListAdapter(mAdapter);
            ListView lv = getListView();
            lv.setLayoutAnimation(mController);
        } 
        else {
            mAdapter.initAdapter();
            mAdapter.notifyDataSetChanged();
            ListView lv = getListView();
            lv.setLayoutAnimation(mController);
        }
    }

    /**
     * Builds the per-row entrance: a fade from transparent to opaque over 50 ms, combined with a
     * slide down from one row height above its place over 100 ms. The true argument makes both
     * parts share one interpolator.
     */
    private AnimationSet getAnimationSet() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);
        return set;
    }

    /**
     * Adapter that lays out the header and vell rows and holds every toolbar action: preview, edit
     * greeting, rename, remove and set as main. It also drives the network chain for setting the
     * main vell.
     */
    public class VellListAdapter extends BaseAdapter {

        private ArrayList<Vell> mMainVell;
        private ArrayList<Vell> mVellList;
        private View mPreToolbar;
        private View preTopRow;
        private SharedPrefUtils mSharedPref;
        private DBManager mDBInstance;
        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * Returned by getItemViewType to tell the main-vell header row from an ordinary vell row.
         */
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_VELL_ITEM = 1;

        public VellListAdapter(Context con) {
            mContext = con;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSharedPref = SharedPrefUtils.getInstance();
            mDBInstance = DBManager.getInstance();

            initAdapter();
        }

        /**
         * Reloads both lists from the DB: mMainVell receives rows whose is_myvell is "1",
         * mVellList those whose is_myvell is "0". Called from the constructor, on resume and after
         * each change, so the positions used by the listeners match the data again.
         */
        public void initAdapter() {
            if (mMainVell != null && mMainVell.size() > 0) mMainVell.clear();
            mMainVell = mDBInstance.getVells("is_myvell", "1");	// "1" = Y, my vell

            if (mVellList != null && mVellList.size() > 0) mVellList.clear();
            mVellList = mDBInstance.getVells("is_myvell", "0");
        }

        @Override
        public int getCount() {
            // With a main vell the header takes row 0 and the other vells follow. For example, 1
            // main and 3 others give 4 rows, while 0 main and 3 others give 3.
            return (mMainVell.size() > 0) ? mMainVell.size() + mVellList.size() : mVellList.size();
        }

        @Override
        public Object getItem(int position) {
            // Same offset rule as getView: with a main vell, position 2 maps to mVellList index 1;
            // without one, position 2 maps to index 2.
            return (position == 0 && mMainVell.size() > 0) ? mMainVell.get(0) : ((mMainVell.size() > 0) ? mVellList.get(position-1) : mVellList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header, and only when a main vell exists; every other
            // position is a vell row.
            return (position == 0 && mMainVell.size() > 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_VELL_ITEM;
        }

        @Override
        public View getView( final int  position, View convertView, ViewGroup parent) {
            View v = null;
            String strThumbPath = null;
            Vell vell = null;
            String tag = null;
            Bitmap bm = null;

            // Recycled rows carry a string tag naming their layout ("myvell", "row_store" or
            // "row_nonstore"). A convertView is reused only when its tag matches the layout this
            // position needs; otherwise a fresh view is inflated and tagged.
            if (convertView != null) tag = (String)convertView.getTag();

            try {
                // With both lists empty no row is built and null is returned.
                if (mMainVell.size() == 0 && mVellList.size() == 0) return null;

                // Header row: shows the main vell with the greeting from preferences, the device
                // number and an edit-greeting button.
                if (position == 0 && mMainVell.size() > 0)
                {
                    vell = mMainVell.get(0);
                    if (tag != null && tag.equalsIgnoreCase("myvell")) {
                        v = convertView;
                    } else {
                        v = mInflater.inflate(R.layout.list_my_group_row, parent, false);
                        v.setTag("myvell");

                    }

                    // The greeting is limited to two lines and uses CustomTextView's own line
                    // breaking.
                    CustomTextView ctGreetings = (CustomTextView)v.findViewById(R.id.tv_header_greetingMsg);
                    ctGreetings.useCustomLinebreak = true;
                    ctGreetings.setMaxLines(2);
                    ctGreetings.setText(mSharedPref.getStringSharedPreference("greeting_msg"));

                    TextView tv_number = (TextView)v.findViewById(R.id.tv_header_phoneNumber);
                    tv_number.setText(Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));

                    CustomButton ibt_EditGreet = (CustomButton)v.findViewById(R.id.btn_editgreeting);

                    setEditGreetClickListener(ibt_EditGreet);
                }
                else
                {
                    // Vell rows apply the header offset: with a main vell, position p reads
                    // mVellList[p - 1].
                    if (mMainVell.size() > 0) {
                        vell = mVellList.get(position-1);
                    } else {
                        vell = mVellList.get(position);
                    }

                    // Store content gets its own layout without the rename button; all other vells
                    // use the non-store layout.
                    if (1 == vell.getIsStoreContent()) {
                        if (tag != null && tag.equalsIgnoreCase("row_store")) {
                            v = convertView;
                        } else {
                            v = mInflater.inflate(R.layout.list_my_child_row_store, parent, false);
                            v.setTag("row_store");
                        }
                    } else {
                        if (tag != null && tag.equalsIgnoreCase("row_nonstore")) {
                            v = convertView;
                        } else {
                            v = mInflater.inflate(R.layout.list_my_child_row_nonstore, parent, false);
                            v.setTag("row_nonstore");
                        }

                        // The default vell, whose path equals the profile_defaultvell_path
                        // preference ignoring case, hides the rename and remove controls and their
                        // dividers. Every other row sets them visible again, because a recycled
                        // view may come from the default vell's row.
                        String strDefaultVell = mSharedPref.getStringSharedPreference("profile_defaultvell_path");
                        if (vell.getPath().equalsIgnoreCase(strDefaultVell))
                        {
                            v.findViewById(R.id.iv_line).setVisibility(View.GONE);
                            v.findViewById(R.id.lv_rename).setVisibility(View.GONE);
                            v.findViewById(R.id.iv_line1).setVisibility(View.GONE);
                            v.findViewById(R.id.lv_remove).setVisibility(View.GONE);
                        }
                        else
                        {
                            v.findViewById(R.id.iv_line).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.lv_rename).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.iv_line1).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.lv_remove).setVisibility(View.VISIBLE);
                        }

                        // Rename is only bound on non-store rows, since the store layout is
                        // inflated without this branch.
                        CustomButton ibt_Rename = (CustomButton)v.findViewById(R.id.btn_rename);
                        setRenameClickListener(ibt_Rename, position);
                    }
                    v.setBackgroundResource(R.drawable.listview_child_selector);

                    TextView tv_name = (TextView)v.findViewById(R.id.tv_header_title);
                    tv_name.setText(vell.getTitle());
                    ((CustomTextView) v.findViewById(R.id.tv_header_title)).setMaxLines(2);
                    // The ko_KR locale shows dates in numeric year-month-day order; all other
                    // locales show an abbreviated month, then day, then year.
                    if (GlobalPreferences.getCurrentLocale().equalsIgnoreCase("ko_KR")) {
                        ((TextView) v.findViewById(R.id.tv_header_date)).setText(DateFormat.format("yyyy-MM-dd", vell.getDate()));
                    } else {
                        ((TextView) v.findViewById(R.id.tv_header_date)).setText(DateFormat.format("MMM.dd.yyyy", vell.getDate()));
                    }

                    // Bound with this row's position, which setMyVellClickListener maps back into
                    // mVellList using the same header offset.
                    CustomButton ibt_Setting = (CustomButton)v.findViewById(R.id.btn_setting);		// set as my vell
                    setMyVellClickListener(ibt_Setting, position);

                    CustomButton ibt_Remove = (CustomButton)v.findViewById(R.id.btn_remove);		// remove
                    setRemoveClickListener(ibt_Remove, position);

                    // The new marker appears when the vell's add time is later than the time
                    // stored in pref_last_my_vell_tab_appear; for example, a stored 1000 with an
                    // add time of 1500 shows it. Layouts without iv_new skip this.
                    ImageView iv_new = (ImageView)v.findViewById(R.id.iv_new);
                    if (iv_new != null) {
                        long lastTabLaunchTime = mSharedPref.getLongSharedPreference("pref_last_my_vell_tab_appear");
                        long vellAddTime = vell.getAddTime();
                        Ln.d("lastTabLaunchTime : " + lastTabLaunchTime + ", vellAddTime : " + vellAddTime);
                        if (lastTabLaunchTime < vellAddTime) iv_new.setVisibility(View.VISIBLE);
                    }
                }

                // Every bound row starts with its toolbar collapsed: hidden and pulled up by a
                // negative bottom margin. The click handler treats a bottom margin of 0 as an open
                // toolbar.
                View toolbar = v.findViewById(R.id.toolbar);
                ((LinearLayout.LayoutParams)toolbar.getLayoutParams()).bottomMargin = -69;
                toolbar.setVisibility(View.GONE);

                final ImageView view = (ImageView) v.findViewById(R.id.iv_touch);
                // topRow is the strip that gets the selection highlight; it is captured per row so
                // the click handler can recolour it later.
                final View topRow = v.findViewById(R.id.topRow);
                // Tapping a row moves or clears the selection highlight, keeps at most one other
                // toolbar open, animates this row's toolbar and scrolls the list to the row.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Ln.d("##@@ m_nPrePosition : " + m_nPrePosition + " position : " + position);

                        // Tapping the selected row again while a toolbar is open restores the
                        // row's plain colour (the header colour at position 0, the item colour
                        // otherwise) and clears the selection.
                        if (position == m_nPrePosition) {
                            if (mPreToolbar != null && ((LinearLayout.LayoutParams)mPreToolbar.getLayoutParams()).bottomMargin == 0) {
                                if (topRow != null) {
                                    if (position == 0) {
                                        topRow.setBackgroundColor(Color.rgb(228, 226, 241));
                                    } else {
                                        topRow.setBackgroundColor(Color.rgb(248, 248, 248));
                                    }
                                }
                                m_nPrePosition = -1;
                                preTopRow = null;
                            }
                        } else {
                            // A different row: highlight it with the selected drawable, restore
                            // the previous row's plain colour if one was selected, and record this
                            // row as the selection.
                            if (topRow != null) {
                                topRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_my_top_sel));
                            }
                            if (m_nPrePosition != -1 && preTopRow != null) {
                                if (m_nPrePosition == 0) {
                                    preTopRow.setBackgroundColor(Color.rgb(228, 226, 241));
                                } else {
                                    preTopRow.setBackgroundColor(Color.rgb(248, 248, 248));
                                }
                            }
                            m_nPrePosition = position;
                            preTopRow = topRow;
                        }

                        // If another row's toolbar is open (margin 0), it also gets an
                        // ExpandAnimation before this row's toolbar is animated and stored in
                        // mPreToolbar.
                        if (mPreToolbar != null && mPreToolbar != toolbar
                                && ((LinearLayout.LayoutParams)mPreToolbar.getLayoutParams()).bottomMargin == 0) {
                            ExpandAnimation preExpandAni = new ExpandAnimation(mPreToolbar, 200);
                            mPreToolbar.startAnimation(preExpandAni);
                        }

                        ExpandAnimation expandAni = new ExpandAnimation(toolbar, 200);
                        toolbar.startAnimation(expandAni);
                        mPreToolbar = toolbar;

                        // The scroll waits 200 ms, the same duration given to both
                        // ExpandAnimations above.
                        v.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getListView().smoothScrollToPosition(position);
                            }
                        }, 200);
                    }
                });

                ImageButton ibt_Play = (ImageButton)v.findViewById(R.id.btn_play);
                strThumbPath = vell.getThumbPath();
                // An empty thumbnail path leaves the play button's background unchanged.
                if (strThumbPath.length() > 0)
                {
                    File file = new File(strThumbPath);
                    Uri.fromFile(file);

                    bm = bitmapCache.get(vell.getId());

                    try
                    {
                        // Files over 30 KB (30 * 1024 = 30720 bytes) are decoded with inSampleSize
                        // 2, which halves width and height and so keeps a quarter of the pixels;
                        // smaller files decode at full size. The decoded bitmap is cached under
                        // the vell id.
                        if (bm == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            if (file.length() > 30 * 1024)
                                options.inSampleSize = 2;

                            bm = BitmapFactory.decodeFile(strThumbPath, options);
                            bitmapCache.put(vell.getId(), bm);
                        } else {
                            Ln.d("cache!");
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    } finally {
                            // Placed in finally, so the background is set whether decoding
                            // succeeded or threw.
                            Drawable thumbImg = new BitmapDrawable(bm);
                            ibt_Play.setBackgroundDrawable(thumbImg);
                    }
                }

                // The play button works on the header row too, since its listener maps position 0
                // to the main vell.
                setPlayClickListener(ibt_Play, position);
            } catch (Exception e) {
                // Any failure while binding is sent through Util's error report instead of being
                // thrown, and the view built so far is returned.
                Util.getInstance().sendErrorReport(e);
            }

            return v;
        }

        /**
         * Installs on a content image the same behaviour getView gives the whole row: toggle the
         * selection highlight, keep one toolbar open, animate this toolbar and scroll to the row
         * after 200 ms.
         */
        private void setContentClickListener(ImageView contentView, final View toolbar, final int position, final View topRow) {

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ln.d("## m_nPrePosition : " + m_nPrePosition + " position : " + position);

                    if (position == m_nPrePosition) {
                        if (mPreToolbar != null && ((LinearLayout.LayoutParams)mPreToolbar.getLayoutParams()).bottomMargin == 0) {
                            if (topRow != null) {
                                if (position == 0) {
                                    topRow.setBackgroundColor(Color.rgb(228, 226, 241));
                                } else {
                                    topRow.setBackgroundColor(Color.rgb(248, 248, 248));
                                }
                            }
                            m_nPrePosition = -1;
                            preTopRow = null;
                        }
                    } else {
                        if (topRow != null) topRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_my_top_sel));
                        if (m_nPrePosition != -1 && preTopRow != null) {
                            if (m_nPrePosition == 0) {
                                preTopRow.setBackgroundColor(Color.rgb(228, 226, 241));
                            } else {
                                preTopRow.setBackgroundColor(Color.rgb(248, 248, 248));
                            }
                        }
                        m_nPrePosition = position;
                        preTopRow = topRow;
                    }

                    if (mPreToolbar != null && mPreToolbar != toolbar
                            && ((LinearLayout.LayoutParams)mPreToolbar.getLayoutParams()).bottomMargin == 0) {
                        ExpandAnimation preExpandAni = new ExpandAnimation(mPreToolbar, 200);
                        mPreToolbar.startAnimation(preExpandAni);
                    }

                    ExpandAnimation expandAni = new ExpandAnimation(toolbar, 200);
                    toolbar.startAnimation(expandAni);
                    mPreToolbar = toolbar;

                    v.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getListView().smoothScrollToPosition(position);
                        }
                    }, 200);
                }
            });
        }

        /**
         * Clears the row selection before opening another screen or reloading the list: restores
         * the selected row's plain colour and sets m_nPrePosition to -1. preTopRow keeps its
         * reference, but the click handlers only use it while m_nPrePosition is not -1.
         */
        private void resetMintView() {
            if (preTopRow != null) {
                if (m_nPrePosition == 0) {
                    preTopRow.setBackgroundColor(Color.rgb(228, 226, 241));
                } else {
                    preTopRow.setBackgroundColor(Color.rgb(248, 248, 248));
                }
            }
            m_nPrePosition = -1;
        }

        /**
         * Opens a preview of the vell at this position. Video vells go to PreviewVideoActivity
         * with a videopath extra; others go to PreviewPhotoActivity with photopath and
         * single-image preview flags. Both receive the nickname, greeting and formatted number.
         */
        private void setPlayClickListener(ImageButton btn, final int position)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetMintView();

                    // The header maps to the main vell; other positions use the header offset into
                    // mVellList.
                    Vell vell = null;
                    if (position == 0 && mMainVell.size() > 0) {
                        vell = mMainVell.get(0);
                    } else if (mMainVell.size() > 0) {
                        vell = mVellList.get(position-1);
                    } else {
                        vell = mVellList.get(position);
                    }
                    Ln.d("setPlayClickListener path : " + vell.getPath());

                    String strGreeting = mSharedPref.getStringSharedPreference("greeting_msg");
                    // A missing or empty greeting is replaced by the preview_no_greeting string,
                    // so the preview always has text to show.
                    if (strGreeting == null || strGreeting.isEmpty()) strGreeting = getString(R.string.preview_no_greeting);

                    Intent intent;
                    if (vell.getIsVideo() != 0) {
                        intent = new Intent(activity, PreviewVideoActivity.class);
                        intent.putExtra("name", mSharedPref.getStringSharedPreference("nickname"));
                        intent.putExtra("greeting", strGreeting);
                        intent.putExtra("number", Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
                        intent.putExtra("videopath", vell.getPath());
                    } else {
                        intent = new Intent(activity, PreviewPhotoActivity.class);
                        intent.putExtra("name", mSharedPref.getStringSharedPreference("nickname"));
                        intent.putExtra("greeting", strGreeting);
                        intent.putExtra("number", Util.getNationalMDN(GlobalPreferences.DEVICE_MDN));
                        intent.putExtra("photopath", vell.getPath());
                        intent.putExtra("isMultiple", false);
                        intent.putExtra("isPreview", true);
                    }
                    startActivity(intent);
                }
            });
        }

        /**
         * The edit-greeting button opens EditProfileActivity; when the user comes back, onResume
         * reloads the lists and redraws the header with the new greeting.
         */
        private void setEditGreetClickListener(CustomButton btn)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetMintView();

                    Intent intent = new Intent(activity, EditProfileActivity.class);
                    startActivity(intent);
                }
            });
        }

        /**
         * Only bound on non-header rows, so the position always maps into mVellList, shifted by
         * one when a main vell exists.
         */
        private void setMyVellClickListener(CustomButton btn, final int position)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Vell vell = null;
                    if (mMainVell.size() > 0) {
                        vell = mVellList.get(position - 1);
                    } else {
                        vell = mVellList.get(position);
                    }

                    uploadVellInfo = vell;

                    SharedPrefUtils prefs = SharedPrefUtils.getInstance();
                    prefs.startEditing();

                    // already uploaded vells are set by id, others are uploaded first
                    String videoId = uploadVellInfo.getVideoId();
                    Ln.d("setMyVellClickListener, onClick, videoId : " + videoId);
                    // A non-empty id skips the upload and also writes prefs_profile_video_id at
                    // once, before the server has answered.
                    if (videoId != null && !videoId.isEmpty()) {
                        updateMyVellInfoById(Integer.valueOf(videoId));
                        prefs.setSharedPreference("prefs_profile_video_id", videoId);
                    } else {
                        uploadMyVell();
                    }

                    prefs.endEditing();
                }
            });
        }

        /**
         * Final step of setting the main vell, run after the server accepts it. It swaps the
         * is_myvell flags in the DB, stores the vell's paths as the profile, refreshes the list,
         * plays the alert sound and flags that an update push should be sent.
         */
        private void setMyVellComplete(Vell vell) {
            vell.setIsMyVell("1"); // 1 = Y, my vell
            Ln.d("setMyVellClickListener vell title : " + vell.getTitle());
            // The previous main vell, if any, is demoted to "0" and saved as well, so the DB does
            // not keep both rows marked as main.
            if (mMainVell.size() > 0) {
                Vell preMyVell = mMainVell.get(0);
                preMyVell.setIsMyVell("0"); // 0 = N, general vell
                Ln.d("setMyVellClickListener preMyVell title : " + preMyVell.getTitle());
                mDBInstance.updateVell(preMyVell.getContentValues());
            }
            mDBInstance.updateVell(vell.getContentValues());

            SharedPrefUtils sharedPref = SharedPrefUtils.getInstance();
            sharedPref.startEditing();
            // The profile preferences point at the new main vell's video and thumbnail files.
            sharedPref.setSharedPreference("profile_video_path", vell.getPath());
            sharedPref.setSharedPreference("profile_thumb_path", vell.getThumbPath());
            sharedPref.endEditing();

            // Reloading before notifying keeps the adapter's positions in step with the new flags;
            // the selection is then cleared and the entrance animation replayed.
            initAdapter();
            notifyDataSetChanged();
            resetMintView();

            ListView lv = getListView();
            lv.setLayoutAnimation(mController);

            // Plays the alert sound once; the player releases itself when playback completes.
            MediaPlayer mp = MediaPlayer.create(activity, R.raw.alert);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp){
                    mp.release();
                }
            });

            // mark that a vell update push should be sent
            mSharedPref.startEditing();
            mSharedPref.setSharedPreference("pref_send_vell_update_push", true);
            mSharedPref.endEditing();
        }

        /**
         * Closes any open popup and shows a loading popup whose cancel stops the workers, then
         * sends a video-id update request. The reply is handled in XMLSendWorker.onPostExecute
         * under TAG_VIDEO_ID_UPDATE.
         */
        private void updateMyVellInfoById(int videoId) {
            Ln.d("updateMyVellInfoById, videoID : " + videoId);

            popupDismiss();
            popupHandler =
                    PopupManager.showLoadingPopup(getActivity(),
                            null,
                            getString(R.string.popup_set_my_vell),
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelThreadWorker();
                                }
                            });

            String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_VIDEO_ID_UPDATE, String.valueOf(videoId));

            xmlSendWorker = new XMLSendWorker();
            xmlSendWorker.setTag(xmlSendWorker.TAG_VIDEO_ID_UPDATE);
            xmlSendWorker.execute(xmlBody);
        }

        /**
         * First step of the upload chain: shows a progress popup and asks the server to begin an
         * upload. The reply, handled under TAG_UPLOAD, carries the session id and the upload URL.
         */
        private void uploadMyVell() {
            popupDismiss();
            popupHandler =
                    PopupManager.showUploadProgressPopup(getActivity(),
                            null,
                            getString(R.string.popup_set_my_vell),
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelThreadWorker();
                                }
                            });

            String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_UPLOAD_BEGIN);

            xmlSendWorker = new XMLSendWorker();
            xmlSendWorker.setTag(xmlSendWorker.TAG_UPLOAD);
            xmlSendWorker.execute(xmlBody);
        }

        /**
         * Routes each XML reply by the tag set before execute. A null reply is treated as a
         * network failure: a toast is shown and the popup is closed.
         */
        private class XMLSendWorker extends ThreadWorker {
            @Override
            protected void onPostExecute(String xmlString) {
                super.onPostExecute(xmlString);

                mSharedPref.startEditing();

                if (xmlString == null) {
                    ToastUtils.showToast(activity.getResources().getString(R.string.exception_network_connect_fail));
                    popupDismiss();
                }
                else {
                    // The begin-upload reply yields the session id and URL, which start the file
                    // upload.
                    if (tag == TAG_UPLOAD) {
                        String session = XMLFactory.parseXML(xmlString, "session", "id");
                        String uploadUrl = XMLFactory.parseXML(xmlString, "session", "url");
                        uploadMyVideoAndThumbnail(session, uploadUrl);
                    } else if (tag == TAG_UPLOAD_SESSION_CLOSE) {
                        String status = XMLFactory.parseXML(xmlString, "status");
                        if (status.equalsIgnoreCase("OK")) {
                            String videoId = XMLFactory.parseXML(xmlString, "video", "id");
                            mSharedPref.startEditing();
                            mSharedPref.setSharedPreference("prefs_profile_video_id", videoId);
                            mSharedPref.endEditing();
                            uploadVellInfo.setVideoId(videoId);
                        } else {
                            ToastUtils.showToast("upload session close fail");
                        }
                        popupDismiss();
                        setMyVellComplete(uploadVellInfo);
                    } else if (tag == TAG_VIDEO_ID_UPDATE) {
                        popupDismiss();
                        String status = XMLFactory.parseXML(xmlString, "status");
                        if (status.equalsIgnoreCase("OK")) {
                            setMyVellComplete(uploadVellInfo);
                        } else if (status.equalsIgnoreCase("ENOTEXIST")) {
                            uploadMyVell();
                        } else {
                            ToastUtils.showToast(getString(R.string.exception_network_connect_fail));
                        }
                    }
                }

                mSharedPref.endEditing();
            }
        }

        /**
         * Called from a popup's cancel listener. It interrupts whichever of the two workers is
         * still running and leaves finished or not-yet-started workers alone.
         */
        private void cancelThreadWorker() {
            if (xmlSendWorker != null && xmlSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
                boolean result = xmlSendWorker.cancel(true);
                Ln.e("MyMainListFragment, onCancel, xmlSendWorker, result : " + result);
            }

            if (fileSendWorker != null && fileSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
                boolean result = fileSendWorker.cancel(true);
                Ln.e("MyMainListFragment, onCancel, fileSendWorker, result : " + result);
            }
        }

        /**
         * Second step: with a non-empty session id and URL, it sends the thumbnail and video file
         * names, in that order, through a FileSendWorker bound to the session. If either value is
         * missing or empty, it returns without sending.
         */
        private void uploadMyVideoAndThumbnail(String session, String uploadUrl) {
            Ln.d("uploadMyVideoAndThumbnail, session : " + session + ", uploadUrl : " + uploadUrl);
            if (session == null || uploadUrl == null ||
                    session.isEmpty() || uploadUrl.isEmpty())
                    return;

            Ln.d("path : " + uploadVellInfo.getPath());
            Ln.d("thumb path : " + uploadVellInfo.getThumbPath());
            Ln.d("file : " + uploadVellInfo.getFileName());
            Ln.d("thumb file : " + uploadVellInfo.getThumbName());

            fileSendWorker = new FileSendWorker();
            fileSendWorker.setWorkerType(fileSendWorker.TYPE_FILE_UPLOAD);
            fileSendWorker.setRequestUrl(uploadUrl);
            fileSendWorker.setSession(session);
            fileSendWorker.execute(uploadVellInfo.getThumbName(), uploadVellInfo.getFileName());
        }

        /**
         * Last step: closes the upload session. The reply, handled under TAG_UPLOAD_SESSION_CLOSE,
         * carries a status and the new video id.
         */
        private void uploadSessionClose(String session) {
            Ln.d("uploadSessionClose, session : " + session);

            String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_UPLOAD_SESSION_CLOSE, session);
            xmlSendWorker = new XMLSendWorker();
            xmlSendWorker.setTag(xmlSendWorker.TAG_UPLOAD_SESSION_CLOSE);
            xmlSendWorker.execute(xmlBody);
        }

        /**
         * A result of "200" moves on to closing the session; any other result, null included,
         * shows the network-failure toast and closes the popup.
         */
        private class FileSendWorker extends ThreadWorker {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                Ln.d("FileSendWorker, onPostExecute, result : " + result);

                if (result != null && result.equalsIgnoreCase("200")) {
                    uploadSessionClose(session);
                } else {
                    ToastUtils.showToast(activity.getResources().getString(R.string.exception_network_connect_fail));
                    popupDismiss();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                if (popupHandler != null) {
                    Message msg = new Message();
                    msg.what = PopupManager.MESSAGE_POPUP_PROGRESS_UPDATE;
                    msg.arg1 = values[0];
                    popupHandler.sendMessage(msg);
                }
            }
        }

        /**
         * Opens RenameActivity with the raw list position and the main-vell count, the two values
         * the header-offset mapping needs.
         */
        private void setRenameClickListener(CustomButton btn, final int position)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetMintView();

                    Intent intent = new Intent(activity, RenameActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("mainVellSize", mMainVell.size());
                    startActivity(intent);
                }
            });
        }

        /**
         * Refuses to remove the default vell (path equal to profile_defaultvell_path) and shows a
         * toast. Otherwise it asks for confirmation, then deletes the video file, the thumbnail
         * file and the DB row and reloads the list; cancel does nothing.
         */
        private void setRemoveClickListener(CustomButton btn, final int position)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Vell vell = null;
                    // The same mapping as the play button: the header row is the main vell, and
                    // other rows use the offset into mVellList.
                    if (mMainVell.size() > 0 && position == 0) {
                        vell = mMainVell.get(0);
                    } else if (mMainVell.size() > 0) {
                        vell = mVellList.get(position - 1);
                    } else {
                        vell = mVellList.get(position);
                    }

                    String strVideoPath = SharedPrefUtils.getInstance().getStringSharedPreference("profile_defaultvell_path");
                    if (vell.getPath().equals(strVideoPath))
                    {
                        ToastUtils.showToast(activity.getResources().getString(R.string.my_alert_defaultVell));
                    } else {
                        final Vell vell1 = vell;

                        PopupManager.showYesNoPopup(getActivity(),
                                null,
                                getString(R.string.popup_remove_vell),
                                getString(R.string.dialog_remove),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Util.deleteFilePath(vell1.getPath());
                                        Util.deleteFilePath(vell1.getThumbPath());

                                        mDBInstance.deleteVell(vell1.getId());
                                        // Reloading after the delete keeps the positions bound to
                                        // the other rows' listeners in step with the DB once the
                                        // list redraws.
                                        initAdapter();
                                        notifyDataSetChanged();
                                        resetMintView();

                                        ListView lv = getListView();
                                        lv.setLayoutAnimation(mController);

                                        ToastUtils.showToast(getString(R.string.toast_remove_vell_complete));
                                    }
                                },
                                getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        );
                    }
                }
            });
        }
    }

    /**
     * Closes the current popup through its handler and forgets the handler, so later dismiss calls
     * and progress updates are skipped until a new popup is shown.
     */
    private void popupDismiss() {
        if (popupHandler != null) {
            popupHandler.sendEmptyMessage(PopupManager.MESSAGE_POPUP_DISMISS);
            popupHandler = null;
        }
    }
}
