/*
 * Lists the friends of one category, each row showing a gender icon, name, main stars with an
 * optional birthday, and an optional advice link. Tapping a row, or the icon when the friend has
 * details, opens ConclusionActivity for that person via startActivityForResult. A helper maps a
 * month-day string to one of twelve sign names.
 */
package com.telratix.zixuan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telratix.zixuan.ConclusionActivity;
import com.telratix.zixuan.R;
import com.telratix.zixuan.model.FriendModel;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FriendListAdapter extends MyListBaseAdapter
{
	private List<FriendModel> list;
	private Context context;
	/**
	 * Request code passed to startActivityForResult when ConclusionActivity is opened.
	 */
	private final static int ACTSHOWSC = 1007; // ConclusionActivity
	private int iCatSelected = 0;
	public String[] constellationArr = { "水瓶座", "雙魚座", "白羊座", "金牛座", "雙子座", "巨蟹座", "獅子座", "處女座", "天秤座", "天蠍座", "射手座", "魔羯座" };

    /**
     * Day of each month, January first, on which the sign at the same index of constellationArr
     * begins; earlier days belong to the previous index.
     */
    public int[] constellationEdgeDay = { 20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22 };

    public FriendListAdapter(List<FriendModel> list, Context context, int iCat)
    {
        // Initialises the image loader with a default configuration built from this context each
        // time an adapter is created.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Copies friends whose category equals iCat into a new list, leaving the caller's list
		// unchanged; positions refer to the filtered list.
		this.list = new ArrayList<FriendModel>();
		iCatSelected = iCat;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).getCategory() == iCat)
			{
				this.list.add(list.get(i));
			}
		}

		this.context = context;
	}

	// 根据日期，取得星座
	// 输入：日期 [String] 格式："mm-dd"
	public String getConstellation(String strmd)
	{
		// The month-day is parsed in leap year 1980, so "02-29" is accepted; a string that does
		// not parse returns an empty string.
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try
		{
			date = formatter.parse("1980-" + strmd);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return "";
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// 分界日之前的日期属于上一个星座
		if (day < constellationEdgeDay[month])
		{
			// For "03-10", month index 2 and day 10 below 21 give index 1; "01-05" drops to -1 and
			// falls through to the last entry.
			month = month - 1;
		}
		if (month >= 0)
		{
			return constellationArr[month];
		}
		// default to return 魔羯
		return constellationArr[11];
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
        ViewHolder holder;
        if (convertView == null)
        {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.friend_listview_item_singlerow, parent, false);
			holder.headImg = (ImageView) convertView.findViewById(R.id.list_item_img);
			holder.name = (TextView) convertView.findViewById(R.id.list_item_name);
			holder.info = (TextView) convertView.findViewById(R.id.list_item_info);
			holder.advlink = (TextView) convertView.findViewById(R.id.list_item_advlink);
			// Makes the anchor set below open when tapped.
			holder.advlink.setMovementMethod(LinkMovementMethod.getInstance());
			convertView.setTag(holder);
		}
        else
        {
			holder = (ViewHolder) convertView.getTag();
		}

        // The click listeners read the person id and detail flag from the holder when clicked, so
        // a recycled view opens the person it now shows.
        holder.iPersonid = list.get(position).getPersonid();
		///////////图片
		// 根据"性别"确定图片资源。
		if (list.get(position).getIcon().indexOf('m') != -1)
			holder.headImg.setImageResource(R.drawable.m1);
		else
			holder.headImg.setImageResource(R.drawable.f0);

		holder.name.setText(list.get(position).getName());

		String strinfo = list.get(position).getMainstars();
		// An empty birthday leaves only the main stars, with no parentheses or padding.
		if (list.get(position).getBirthday().length() != 0)
		{
			strinfo = strinfo + "  (" + list.get(position).getBirthday() + ")";

			// 用空格来补左移
			strinfo = strinfo + "                                                             ";
		}
		holder.info.setText(strinfo);

		// Only friends with details get an icon listener and a true starcomp; both launches pass
		// pid, starcomp and start view "C".
		if (list.get(position).getDetail())
		{
			holder.bstarcomp = true;
			holder.headImg.setOnClickListener(new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
                {
                    // context has to be an Activity, because it is cast to one to start the
                    // activity for a result.
                    Intent intent = new Intent(context, ConclusionActivity.class);
					intent.putExtra("pid", holder.iPersonid);
					intent.putExtra("starcomp", holder.bstarcomp);
					intent.putExtra("startview", "C"); //命盘综合

					((Activity) context).startActivityForResult(intent, ACTSHOWSC);
				}
			});
		} else
			holder.bstarcomp = false;

		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
                Intent propIntent = new Intent(context, ConclusionActivity.class);
				propIntent.putExtra("pid", holder.iPersonid);
				propIntent.putExtra("starcomp", holder.bstarcomp);
				propIntent.putExtra("startview", "C"); //命盘综合

				((Activity) context).startActivityForResult(propIntent, ACTSHOWSC);
            }

        });

        ////////////////超链接
        if (list.get(position).getAdvlink().length() != 0)
        {
            // The stored address becomes the href of fixed link text; an empty address clears the
            // text so a recycled row shows no stale link.
            holder.advlink.setText(Html.fromHtml("<a href='" + list.get(position).getAdvlink() + "'>交往建议</a>"));
        } else
        {
            holder.advlink.setText("");
        }

        return convertView;
    }

	class ViewHolder
	{
		private ImageView headImg;
		private TextView name;
		private TextView info;
		private TextView advlink;
		private int iPersonid;
		private boolean bstarcomp;
	}
}
