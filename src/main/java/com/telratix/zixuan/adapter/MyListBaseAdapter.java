/*
 * Base class for list adapters that gives subclasses the shared ImageLoader instance.
 */
package com.telratix.zixuan.adapter;

import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

// 列表适配器的基类
public abstract class MyListBaseAdapter extends BaseAdapter {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
}
