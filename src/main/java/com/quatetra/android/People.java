/*
 * Holds one person's profile as public fields and builds it from a JSON object; it is Serializable
 * so it can be passed in an Intent.
 */
package com.quatetra.android;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class People implements Serializable
{
	private static final long serialVersionUID = -1820135431090397249L;
	
	public String username;
	public String province;
	public String verified;
	public int friends_count;
	public String city;
	public String headline;
	public boolean gender;
	public long id;
	public int followers_count;
	public String avatar;
	public int statuses_count;
	public String matle;
	public int bi_followers_count;
	public String email;
	public int dist2_count;
	public long distance;
	
	/**
	 * getString, getInt and getLong throw JSONException when a key is missing, so every field
	 * except distance is required; a null object gives null.
	 */
	public static People extractFromJSON(JSONObject o) throws JSONException
	{
		if (o==null) return null;
		
		People people = new People();
		
		people.username = o.getString("username");
		
		people.province = o.getString("province");
		people.verified = o.getString("verified");
		people.friends_count = o.getInt("friends_count");
		people.city = o.getString("city");
		people.headline = o.getString("headline");
		// True only for "M" in any case; every other value, including empty, counts as female in
		// PeopleAdapter.
		people.gender = o.getString("gender").equalsIgnoreCase("M");
		people.id = o.getLong("id");
		people.followers_count = o.getInt("followers_count");
		people.avatar = o.getString("avatar");
		people.statuses_count = o.getInt("statuses_count");
		people.matle = o.getString("matle");
		people.bi_followers_count = o.getInt("bi_followers_count");
		people.email = o.getString("email");
		people.dist2_count = o.getInt("dist2_count");
		
		// -1 marks an unknown distance; PeopleAdapter shows a distance only when it is above 0.
		people.distance = -1;
		if (o.has("distance"))people.distance = o.getLong("distance");
		
		return people;
	}
	
	/**
	 * equals is inherited from Object, so two instances with the same email stay separate keys in
	 * PeoplePhotoLoader's map.
	 */
	@Override
	public int hashCode(){
	    return email.hashCode();
	}
}
