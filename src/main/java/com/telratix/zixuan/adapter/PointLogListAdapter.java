/*
 * Shows a points log in a list, one row per PointLogModel with its time, reason and signed points.
 * The adapter keeps the list it is given rather than a copy.
 */
package com.telratix.zixuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telratix.zixuan.R;
import com.telratix.zixuan.model.PointLogModel;

import java.util.List;

public class PointLogListAdapter extends MyListBaseAdapter
{
	private List<PointLogModel> list;
	private Context context;

	public PointLogListAdapter(List<PointLogModel> list, Context context)
	{
		this.list = list;
		this.context = context;
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.pointlog_listview_item, parent, false);
		PointLogModel model = list.get(position);
		((TextView) convertView.findViewById(R.id.pointlog_time)).setText(model.getTime());
		((TextView) convertView.findViewById(R.id.pointlog_reason)).setText(model.getReason());
		((TextView) convertView.findViewById(R.id.pointlog_points)).setText((model.getPoints() > 0 ? "+" : "") + model.getPoints());
		return convertView;
	}
}
