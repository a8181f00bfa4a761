/*
 * Fills people_item rows from People, reusing convertView when given, and hands each avatar to the
 * shared PeoplePhotoLoader.
 */
package com.quatetra.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PeopleAdapter extends ArrayAdapter<People>
{
	PeoplePhotoLoader mPeoplePhotoLoader;
	LayoutInflater mLayoutInflater = null;
	
	public PeopleAdapter(Context context)
	{
		super(context, 0);
		mPeoplePhotoLoader = PeoplePhotoLoader.getInstance(context);
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		People p = getItem(position);
		if (view==null)
		{
			view = mLayoutInflater.inflate(R.layout.people_item, parent, false);
		}
		ImageView img = (ImageView) view.findViewById(R.id.gender);
		if (p.gender)img.setImageResource(R.drawable.male);
		else img.setImageResource(R.drawable.female);
		
		img = (ImageView) view.findViewById(R.id.source_icon);
		// The source icon shows only when UIDs holds a comma; the email's first letter, "w" or
		// "q", picks which logo.
		if (Global.UIDs.contains(","))
		{
			if (p.email.startsWith("w"))img.setImageResource(R.drawable.weibo_logo);
			else if (p.email.startsWith("q"))img.setImageResource(R.drawable.txweibo_logo);
		} else {
			img.setVisibility(View.GONE);
		}
		
		TextView tv = (TextView) view.findViewById(R.id.name);
		tv.setText(p.username);
		
		
		tv = (TextView) view.findViewById(R.id.matle);
		
		if (TextUtils.isEmpty(p.headline))tv.setText(p.matle);
		else tv.setText(p.headline);
		
		tv = (TextView) view.findViewById(R.id.where);
		// Builds province, city and distance joined by spaces; for example, a distance of 2500
		// gives "2公里以内", since integer division drops the remainder.
		String where = p.province;
		if (!TextUtils.isEmpty(where))where+=" ";
		
		// A city equal to this literal is left out.
		if (!"其它".contentEquals(p.city))
		{
			where += p.city;
			if (!TextUtils.isEmpty(where))where+=" ";
		}
		
		if (p.distance>0)
		{
			if(p.distance<1000){
				where+=p.distance+"米以内";
			}else{
				where+=p.distance/1000+"公里以内";
			}
		}
		tv.setText(where);
		
		img = (ImageView) view.findViewById(R.id.avatar);
		img.setTag(p); // 用来匹配下载了头像的People
		mPeoplePhotoLoader.loadPhoto(img, p);
		
		// MainActivity.onItemClick reads this row tag to learn which person was tapped.
		view.setTag(p);
		
		return view;
	}
}
