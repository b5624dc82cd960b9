/*
 * Drop-down popup that lists ActionItems in a ListView, each row showing an icon followed by text.
 * Items are added with addAction, and show anchors the popup below a view. A tap on a row
 * dismisses the popup and then passes the item and its position to the listener set by
 * setItemOnClickListener. The inner adapter reads mActionItems directly, so the rows and the menu
 * share one backing list.
 */
package com.telratix.zixuan.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telratix.zixuan.utils.MyUIUtils;

import java.util.ArrayList;

// 标题栏弹出菜单
public class TitlePopup extends PopupWindow {
	private final Context mContext;
	private final ListView mListView;
	private final ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;

	public TitlePopup(Context context, int width, int height) {
		super(context);
		mContext = context;
		setWidth(width);
		setHeight(height);
		// The popup is focusable, accepts outside touches and has a background, so a tap outside
		// it or the back key dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
		mListView = new ListView(context);
		mListView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mActionItems.size();
			}

			public Object getItem(int position) {
				return mActionItems.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = convertView == null ? new TextView(mContext) : (TextView) convertView;
				int pad = MyUIUtils.dip2px(mContext, 10);
				// Gives 10 dp of padding on every side except 20 dp on the right, with 10 dp
				// between the icon and the text.
				tv.setPadding(pad, pad, pad * 2, pad);
				tv.setCompoundDrawablePadding(pad);
				tv.setText(mActionItems.get(position).mTitle);
				tv.setCompoundDrawablesWithIntrinsicBounds(mActionItems.get(position).mDrawable, null, null, null);
				return tv;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (mItemOnClickListener != null)
					mItemOnClickListener.onItemClick(mActionItems.get(position), position);
			}
		});
		setContentView(mListView);
	}

	public void addAction(ActionItem action) {
		// Null items are ignored.
		if (action != null)
			mActionItems.add(action);
	}

	// iAlign: 0 靠锚点左边对齐，1 靠右边对齐
	public void show(View view, int iAlign) {
		// Any value other than 1 falls back to start alignment.
		showAsDropDown(view, 0, 0, iAlign == 1 ? Gravity.END : Gravity.START);
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}
}
