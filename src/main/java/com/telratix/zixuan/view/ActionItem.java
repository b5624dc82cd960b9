/*
 * One popup-menu entry with a title and an icon; the icon is loaded from its resource id in the
 * constructor.
 */
package com.telratix.zixuan.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

// 标题栏弹出菜单的一项：图标和文字
public class ActionItem {
	public Drawable mDrawable;
	public CharSequence mTitle;

	public ActionItem(Context context, CharSequence title, int drawableId) {
		this.mTitle = title;
		this.mDrawable = context.getResources().getDrawable(drawableId);
	}

	public CharSequence getmTitle() {
		return mTitle;
	}
}
