/*
 * Binds a list of ConclusionXLModel rows to list items for ConclusionActivity, each item holding a
 * text and a RatingBar. Kind 0 rows are purple headers with no bar. Kind 1 rows are indented once
 * and keep a bar unless feedback was already given. All other kinds are indented twice in grey
 * with a hidden bar. Ratings live in the activity, keyed by cid, through SetRating and GetRating.
 * A user rating also enables btnXL[1], and enables the submit button while feedback is pending at
 * level 1.
 */
package com.telratix.zixuan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telratix.zixuan.ConclusionActivity;
import com.telratix.zixuan.R;
import com.telratix.zixuan.model.ConclusionXLModel;

import java.util.List;

public class ConclusionXLAdapter extends MyListBaseAdapter
{

	private List<ConclusionXLModel> list;
	private Context context;

	public ConclusionXLAdapter(List<ConclusionXLModel> list, Context context)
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

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Context context = parent.getContext();
		// The parent's context is cast, so the list must be hosted in a ConclusionActivity, or
		// this cast throws ClassCastException.
		final ConclusionActivity conclusionActivity = (ConclusionActivity) context;
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.conclusion_listview_item, parent, false);
			holder.conclusion = (TextView) convertView.findViewById(R.id.conclusion);
			holder.rb = (RatingBar) convertView.findViewById(R.id.rating);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is replaced on every bind so that it captures this position; a recycled row
		// would otherwise store ratings under the previous row's cid.
		holder.rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// The setRating call at the end of getView fires this listener with fromUser
				// false, so this guard keeps redraws from writing ratings back.
				if (!fromUser) //只处理用户触发事件。
					return;
				conclusionActivity.SetRating(list.get(position).getCid(), (double) rating);
				conclusionActivity.btnXL[1].setEnabled(true);
				if (!conclusionActivity.bXLFeedbacked && conclusionActivity.iCurXLLevel == 1)
					conclusionActivity.btnSubmitXL.setEnabled(true);
			}
		});

		// Colour and visibility are reset first, because a recycled view may still carry the
		// styling of another kind of row.
		holder.conclusion.setTextColor(Color.rgb(0, 0, 0));
		holder.rb.setVisibility(View.VISIBLE);
		if (list.get(position).getKind() == 0)
		{
			holder.conclusion.setTextColor(Color.rgb(150, 20, 150));
			holder.conclusion.setText(list.get(position).getCtext());
			holder.rb.setVisibility(View.GONE);
		} else
		{
			if (conclusionActivity.bXLFeedbacked)//已反馈
				holder.rb.setVisibility(View.GONE);
			else
				holder.rb.setVisibility(View.VISIBLE);
			if (list.get(position).getKind() == 1)
			{
				try
				{
					Integer.valueOf(list.get(position).getCid()).intValue();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				holder.conclusion.setText("\t" + list.get(position).getCtext());
			} else
			{
				// INVISIBLE rather than GONE keeps the bar's space in the layout.
				holder.rb.setVisibility(View.INVISIBLE);
				holder.conclusion.setText("\t\t" + list.get(position).getCtext());
				holder.conclusion.setTextColor(Color.rgb(150, 150, 150));
			}
		}
		// A value of -1 marks a cid with no stored rating. It is replaced by a very large negative
		// value so that no stars remain from a recycled row; any other value is shown as is.
		float rating = (float) conclusionActivity.GetRating(list.get(position).getCid());
		if (rating != -1)
			holder.rb.setRating(rating);
		else
			holder.rb.setRating(Integer.MIN_VALUE);

		return convertView;
	}

	/**
	 * Caches the two child views in the item's tag so that findViewById runs only when a new view
	 * is inflated.
	 */
	class ViewHolder
	{
		private TextView conclusion;
		private RatingBar rb;
	}
}
