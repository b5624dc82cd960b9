/*
 * Fills each conclusion row with its text and a rating bar, reading conditions, saved ratings and
 * feedback state from the hosting ConclusionActivity. A user rating goes back to that activity,
 * and then later group buttons and finally submit are unlocked.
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
import com.telratix.zixuan.model.ConclusionGroupModel;
import com.telratix.zixuan.model.ConclusionModel;

import java.util.List;

public class ConclusionAdapter extends MyListBaseAdapter
{

	private List<ConclusionModel> list;
	private Context context;

	public ConclusionAdapter(List<ConclusionModel> list, Context context)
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
		// The parent's context is cast to ConclusionActivity, so these rows work only inside that
		// activity.
		final ConclusionActivity conclusionActivity = (ConclusionActivity) context;
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.conclusion_listview_item, parent, false);
			holder.conclusion = (TextView) convertView.findViewById(R.id.conclusion);
			holder.rb = (RatingBar) convertView.findViewById(R.id.rating);
			if (conclusionActivity.bFeedbacked)//已反馈
				holder.rb.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Set again on every call, so a recycled row reports the rating for its current position.
		holder.rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// setRating below also fires this listener, with fromUser false; returning here
				// keeps those calls from being saved.
				if (!fromUser) //只处理用户触发事件。
					return;
				conclusionActivity.SetRating(list.get(position).getCid(), (double) rating);

				if (conclusionActivity.bFeedbacked)//已反馈
					return;

				///////判断是否全部打完.
				int i;
				// 保存结果，同时判断大类是否已全部选择完成.
				for (i = conclusionActivity.iCurPal + 1; i < 12; i++)
				{
					// Enables buttons after the current group up to the first group with
					// conclusions; with iCurPal 3, groups 4 and 5 empty and 6 not, buttons 4 to 6
					// turn on and i stops at 6.
					conclusionActivity.btnPal[i].setEnabled(true);
					ConclusionGroupModel con = conclusionActivity.cncresl.getConclusionall().get(i);
					if (!con.getConclusions().isEmpty())
						break;
				}
				// i reaches 12 only when every later group is empty, which includes iCurPal 11.
				if (i == 12)
					conclusionActivity.btnSubmit.setEnabled(true);
			}
		});

		int id = Integer.valueOf(list.get(position).getCid());
		String strcond = conclusionActivity.mCondMap.get(id);
		// When a condition is mapped to this cid, the cid and condition come first and the
		// conclusion follows on an indented line.
		if (strcond != null && strcond.length() > 0)
			holder.conclusion.setText(list.get(position).getCid() + ") " + strcond + "\r\n    " + list.get(position).getCtext());
		else
			holder.conclusion.setText(list.get(position).getCtext());

		String strconc = list.get(position).getCtext();
		if (strconc.length() > 3)
		{
			// Text over three characters ending in a full-width semicolon is grey; other text is
			// set black explicitly so recycled rows lose the grey.
			String s = strconc.substring(strconc.length() - 1, strconc.length());
			if (s.indexOf("；") == 0)
				holder.conclusion.setTextColor(Color.GRAY);
			else
				holder.conclusion.setTextColor(Color.BLACK);
		}
		else
			holder.conclusion.setTextColor(Color.BLACK);

		float rating = (float) conclusionActivity.GetRating(list.get(position).getCid());
		// -1 means no saved rating; both branches set a value so a recycled row drops the previous
		// row's stars.
		if (rating != -1)
			holder.rb.setRating(rating);
		else
			holder.rb.setRating(Integer.MIN_VALUE);

		return convertView;
	}

	class ViewHolder
	{
		private TextView conclusion;
		private RatingBar rb;
	}
}
