/*
 * Turns one JSON feed item into a FeedType and an optional UserProfile. The constructor sets the
 * type to none before parsing, so a null object, a missing "type" key or an unrecognised value all
 * leave none, and a missing "user" key leaves the user null.
 */
package com.welletor.panoraman;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry {
	public enum FeedType {none, fav_pan, fav_usr, upl_pan}
	private FeedType	type;
	private UserProfile user;

	public FeedEntry(JSONObject data){
		this.type = FeedType.none;
		parseJson(data);
	}

	private void parseJson(JSONObject data){
		if(data == null) return;

		if(data.has("type")){
			try{
				String value = data.getString("type");
				// Values are matched against the enum constant names, so only the exact strings
				// "fav_pan", "fav_usr" and "upl_pan" change the type.
				if(value.equals(FeedType.fav_pan.toString())){
					this.type = FeedType.fav_pan;
				}
				else if(value.equals(FeedType.fav_usr.toString())){
					this.type = FeedType.fav_usr;
				}
				else if(value.equals(FeedType.upl_pan.toString())){
					this.type = FeedType.upl_pan;
				}
			}
			catch(JSONException e){ Log.e("","error:" + e.getMessage()); }
		}

		if(data.has("user")){
			try{
				this.user = new UserProfile(data.getJSONObject("user"));
			}
			catch(JSONException e){ Log.e("","error:" + e.getMessage()); }
		}
	}

	public FeedType getType() {
		return type;
	}

	public UserProfile getUser() {
		return user;
	}
}
