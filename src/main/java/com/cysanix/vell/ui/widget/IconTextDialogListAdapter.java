/*
 * Adapter that fills the rows of a dialog list with an icon and text taken from
 * PopupManager.IconTextDialogItem objects, using the row layout passed to the constructor. Rows
 * are recycled: a new row is inflated only when none is passed in, and its two child views are
 * cached in a ViewHolder stored as the row's tag.
 */
package com.cysanix.vell.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysanix.vell.R;

import java.util.List;

class IconTextDialogListAdapter extends ArrayAdapter<PopupManager.IconTextDialogItem>
{
	private Context mContext = null;
	private int mResId;
	private List<PopupManager.IconTextDialogItem> mItems = null;

	public IconTextDialogListAdapter(Context context, int textViewResourceId, List<PopupManager.IconTextDialogItem> objects)
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		mItems = objects;
		mResId = textViewResourceId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ViewHolder holder = null;
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mResId, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) row.findViewById(R.id.dl_icon);
			holder.tv = (TextView) row.findViewById(R.id.dl_text);
			row.setTag(holder);
		}
		else
		{
			// A recycled row must come from this adapter, because its tag is cast back to
			// ViewHolder.
			holder = (ViewHolder) row.getTag();
		}

		// position indexes mItems, the same list that was handed to the superclass.
		PopupManager.IconTextDialogItem msg = mItems.get(position);
		holder.iv.setImageDrawable(msg.getIcon());
		holder.tv.setText(msg.getText());

		return row;
	}

	class ViewHolder
	{
		ImageView iv;
		TextView tv;
	}
}
