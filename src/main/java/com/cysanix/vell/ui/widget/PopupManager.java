/*
 * Shows Android dialogs (a spinner, horizontal progress bars, a yes/no prompt, an alert, a
 * single-choice list and an icon-and-text list), and each method returns a Handler tied to the
 * dialog it just showed. For the three progress dialogs, the caller sends that Handler a message
 * whose what is MESSAGE_POPUP_DISMISS to close the dialog, or MESSAGE_POPUP_PROGRESS_UPDATE with
 * the percent in arg1. Each Handler is built without a Looper argument, so it binds to the calling
 * thread's looper and runs its messages there. The AlertDialog-based methods return Handlers whose
 * handleMessage only passes the message to the superclass.
 */
package com.cysanix.vell.ui.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ListAdapter;

import com.cysanix.vell.R;
import com.cysanix.vell.util.Ln;

import java.util.List;

public class PopupManager {
	
	/**
	 * The handlers compare m.what against these codes when each message arrives, so the two values
	 * must stay distinct.
	 */
	public static int MESSAGE_POPUP_DISMISS = 1;
	public static int MESSAGE_POPUP_PROGRESS_UPDATE = 2;
	
	/**
	 * Shows an indeterminate spinner. Its Handler reacts only to MESSAGE_POPUP_DISMISS, and it
	 * checks isShowing first, so a second dismiss message does nothing.
	 */
	public static Handler showLoadingPopup(final Context context, String title, String message, OnCancelListener cancelListener) {
		Ln.d("PopupManager, showLoadingPopup, title : " + title + ", message : " + message);
		
		final ProgressDialog dialog = new ProgressDialog(context);
		
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		// The dialog is captured by this anonymous Handler, so only this Handler can close the
		// dialog through messages.
		return new Handler() {
			public void handleMessage(Message m) {
				if (m.what == PopupManager.MESSAGE_POPUP_DISMISS) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				super.handleMessage(m);
			};
		};
	}
	
	/**
	 * Shows a bar that runs from 0 to 100; for example, a message with arg1 = 45 sets the bar to
	 * 45 of 100. Dismiss here is not guarded by isShowing.
	 */
	public static Handler showUploadProgressPopup(Context context, String title, String message, OnCancelListener cancelListener) {
		Ln.d("PopupManager, showUploadProgressPopup, title : " + title);
		final ProgressDialog dialog = new ProgressDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.show();
		return new Handler() {
			public void handleMessage(Message m) {
				if (m.what == PopupManager.MESSAGE_POPUP_DISMISS) {
					dialog.dismiss();
				} else if (m.what == PopupManager.MESSAGE_POPUP_PROGRESS_UPDATE){
					dialog.setProgress(m.arg1);
				}
				super.handleMessage(m);
			};
		};
	}	
	
	/**
	 * Same bar as the upload popup, but touches outside the dialog do not cancel it; other ways of
	 * cancelling still reach cancelListener.
	 */
	public static Handler showDownloadProgressPopup(Context context, String title, String message, OnCancelListener cancelListener) {
		Ln.d("PopupManager, showDownloadProgressPopup, title : " + title);
		final ProgressDialog dialog = new ProgressDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.show();
		return new Handler() {
			public void handleMessage(Message m) {
				if (m.what == PopupManager.MESSAGE_POPUP_DISMISS) {
					dialog.dismiss();
				} else if (m.what == PopupManager.MESSAGE_POPUP_PROGRESS_UPDATE){
					dialog.setProgress(m.arg1);
				}
				super.handleMessage(m);
			};
		};
	}
	
    /**
     * A button is added only when both its label and its listener are non-null, so passing a null
     * listener hides that button.
     */
    public static Handler showYesNoPopup(final Context context, String title, String message, String yes, OnClickListener yesListener, String no, final OnClickListener noListener) {
    	Ln.d("PopupManager, showYesNoPopup, title : " + title + ", message : " + message);
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	if (title != null) {
    		dialog.setTitle(title);
    	}
    	if (message != null) {
    		dialog.setMessage(message);
    	}
    	if (yes != null && yesListener != null) {
    		dialog.setPositiveButton(yes, yesListener);
    	}
    	if (no != null && noListener != null) {
    		dialog.setNegativeButton(no, noListener);
    	}
    	// Cancelling the dialog is reported to the "no" listener.
    	dialog.setOnCancelListener(new OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			if (noListener != null) {
    				// Passing 0 rather than DialogInterface.BUTTON_NEGATIVE (-2) lets noListener
    				// tell a cancel (which = 0) from a tap on the "no" button (which = -2).
    				noListener.onClick(dialog, 0);
    			}
    		}
    	});
    	dialog.show();
    	return new Handler() {
    		@Override
    		public void handleMessage(Message m) {
    			super.handleMessage(m);
    		}
    	};
    }
    
    /**
     * With setCancelable(false) the back key cannot close the alert; if confirm or confirmListener
     * is null, no button is added and the dialog has no user control to close it.
     */
    public static Handler showAlertPopup(final Context context, String title, String message, String confirm, OnClickListener confirmListener) {
    	Ln.d("PopupManager, showAlertPopup, title : " + title + ", message : " + message);
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	if (title != null) {
    		dialog.setTitle(title);
    	}
    	if (message != null) {
    		dialog.setMessage(message);
    	}
    	if (confirm != null && confirmListener != null) {
    		dialog.setPositiveButton(confirm, confirmListener);
    	}
    	dialog.setCancelable(false);
    	dialog.show();
    	return new Handler() {
    		@Override
    		public void handleMessage(Message m) {
    			super.handleMessage(m);
    		}
    	};
    }
    
    /**
     * Lists the strings of the given array resource; selectedItemIndex is checked at start. Each
     * tap calls listener with the tapped index, and the dialog stays open until the listener
     * dismisses it.
     */
    public static Handler showSingleChoicePopup(Context context, String title, int arrayResourceId, int selectedItemIndex, OnClickListener listener) {
    	Ln.d("PopupManager, showTextListPopup, title : " + title);
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	if (title != null) {
    		dialog.setTitle(title);
    	}
    	dialog.setSingleChoiceItems(arrayResourceId, selectedItemIndex, listener);
    	
    	dialog.show();
    	return new Handler() {
    		@Override
    		public void handleMessage(Message m) {
    			super.handleMessage(m);
    		}
    	};    	
    }
    
    /**
     * Rows are inflated from dialog_list_icon_text_row by the adapter; a tap calls listener with
     * the row position, and the dialog then closes.
     */
    public static Handler showIconTextListPopup(Context context, String title, List<IconTextDialogItem> items , OnClickListener listener) {
    	Ln.d("PopupManager, showIconTextPopup, title : " + title);
    	ListAdapter adapter = new IconTextDialogListAdapter(context, R.layout.dialog_list_icon_text_row, items);
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	if (title != null) {
    		dialog.setTitle(title);
    	}
    	dialog.setAdapter(adapter, listener);
    	
    	dialog.show();
    	return new Handler() {
    		@Override
    		public void handleMessage(Message m) {
    			super.handleMessage(m);
    		}
    	};    	
    }
    
    /**
     * Being a non-static inner class, an instance can only be created through an enclosing
     * PopupManager instance.
     */
    public class IconTextDialogItem {
    	
    	public CharSequence text;
    	public Drawable icon;
    	
    	/**
    	 * Both resource ids are resolved at once, so an unknown id throws here rather than when
    	 * the list is drawn.
    	 */
    	public IconTextDialogItem(Resources resources, int drawableResourceId, int stringResourceId) {
    		text = resources.getString(stringResourceId);
    		icon = resources.getDrawable(drawableResourceId);
    	}

		/**
		 * Takes a ready Drawable for icons that do not come from a resource id; only the text is
		 * looked up.
		 */
		public IconTextDialogItem(Resources resources, Drawable drawable, int stringResourceId) {
			text = resources.getString(stringResourceId);
    		icon = drawable;
		}
		
    	public Drawable getIcon() {
			return icon;
		}
    	public CharSequence getText() {
			return text;
		}
    	
    }
}
