/*
 * Keeps two guide overlay views in one eager singleton: a my-vell guide and a friend guide. init
 * stores the views and wires each one's top and bottom parts so that touching or clicking hides
 * that guide. show makes one guide visible and hides the other, close hides both, and
 * isVisibleGuideView reports whether either is showing. show and close act only after init has
 * supplied both views.
 */
package com.cysanix.vell.util;

import android.view.MotionEvent;
import android.view.View;

import com.cysanix.vell.R;

/**
 * 가이드 뷰 매니저<br>목적: 가이드 뷰 관리.
 * 
 */
public final class GuideViewManager {
    /**
     * Type codes accepted by show.
     */
    public static final int TYPE_GUIDE_MYVELL = 0;
    public static final int TYPE_GUIDE_FRIEND = 1;
    private static GuideViewManager gvm = new GuideViewManager();
    private View myvellGuide, friendGuide;

    private GuideViewManager() {
    }

    public static GuideViewManager getInstance() {
        return gvm;
    }

    /**
     * May be called again with new views; the old references are replaced and the new views get
     * their listeners. Either argument may be null, and that guide is then skipped.
     */
    public void init(View myVellGuide, View friendGuide) {
        myvellGuide = myVellGuide;
        this.friendGuide = friendGuide;
        
        initVellGuideView();
        initFriendGuideView();
    }

    /**
     * vell setting 초기화.
     */
    private void initVellGuideView() {
        if (myvellGuide != null) {
            View myvell_guide_view_top = myvellGuide.findViewById(R.id.myvell_guide_top);
            // Any touch event, including the first press, hides the guide. Returning false leaves
            // the event unconsumed so other handlers still receive it.
            myvell_guide_view_top.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    myvellGuide.setVisibility(View.GONE);
                    return false;
                }
            });
            
            View myvell_guide_view_bottom = myvellGuide.findViewById(R.id.myvell_guide_bottom);
            // The bottom part hides the guide only on a completed click, not on the first touch.
            myvell_guide_view_bottom.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    myvellGuide.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * friend setting 초기화.
     */
    private void initFriendGuideView() {
        if (friendGuide != null) {
            View friend_guide_view_top = friendGuide.findViewById(R.id.friend_guide_top);
            // The friend guide uses the same touch and click wiring as the my-vell guide.
            friend_guide_view_top.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    friendGuide.setVisibility(View.GONE);
                    return false;
                }
            });
            
            View friend_guide_view_bottom = friendGuide.findViewById(R.id.friend_guide_bottom);
            friend_guide_view_bottom.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    friendGuide.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Needs both views to be non-null. An unknown type leaves both views as they are.
     */
    public void show(int type) {
        if (myvellGuide != null && friendGuide != null) {
            switch (type) {
            case TYPE_GUIDE_FRIEND:
                myvellGuide.setVisibility(View.GONE);
                friendGuide.setVisibility(View.VISIBLE);
                break;

            case TYPE_GUIDE_MYVELL:
                myvellGuide.setVisibility(View.VISIBLE);
                friendGuide.setVisibility(View.GONE);
                break;

            default:
                break;
            }
        }
    }

    public void close() {
        if (myvellGuide != null && friendGuide != null) {
            myvellGuide.setVisibility(View.GONE);
            friendGuide.setVisibility(View.GONE);
        }
    }
    
    /**
     * Each view is checked on its own, so this still works when only one view was supplied to
     * init.
     */
    public boolean isVisibleGuideView() {
        boolean result = false;
        if(myvellGuide != null && myvellGuide.getVisibility() == View.VISIBLE) {
            result = true;
        }
        
        if(friendGuide != null && friendGuide.getVisibility() == View.VISIBLE) {
            result = true;
        }
        
        return result;
    }
}
