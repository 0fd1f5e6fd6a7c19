/*
 * Holds one user's public profile and counters, built either from three values or from a JSON
 * object. Each JSON key is optional and read on its own: a missing key leaves the field at its
 * Java default (null, 0 or false), and a value of the wrong type is logged and skipped without
 * touching other fields. compareTo goes through compareById, so profiles sort by publicId as text.
 * The class is Serializable, so instances can be written with Java serialization.
 */
package com.welletor.panoraman;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements java.io.Serializable,Comparable{
    private String	publicId;
    private String	ppeId; 
    private String	username; 
    private boolean	favorite;
    private String	bio;
    private int		favoritePanoCount;
    private int		favoriteUserCount;
    private int		publicPanoCount;
    private int		fanCount;
    private int		currentVote;
    private int		sumVotes;
    private boolean	receiveNewsletter;
    private String	dataType;
  
    /**
     * Leaves every counter at 0, ppeId, bio and dataType null and receiveNewsletter false.
     */
    public UserProfile( String publicId, String username, boolean favorite ) { 
    	this.publicId = publicId;
    	this.username = username;
    	this.favorite = favorite;
    }
    
    /**
     * A null object leaves all fields at their defaults, including a null publicId.
     */
    public UserProfile( JSONObject data){ 
    	parseJson(data);
    }
    
    private void parseJson(JSONObject data){
		if(data == null) return;		
		// For example {"publicid":"a1","num_fans":"x"} sets publicId to "a1", logs the failure on
		// num_fans and leaves fanCount at 0.
		if(data.has("publicid")){
			try{ this.publicId = data.getString("publicid"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("username")){
			try{ this.username = data.getString("username"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("is_user_favorite")){
			// getBoolean also accepts the strings "true" and "false"; any other value throws and
			// leaves favorite unchanged.
			try{ this.favorite = data.getBoolean("is_user_favorite"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("ppeid")){
			try{ this.ppeId = data.getString("ppeid"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("bio")){
			try{ this.bio = data.getString("bio"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("num_fav_panos")){
			// getInt truncates a fractional number, so 3.7 is stored as 3.
			try{ this.favoritePanoCount = data.getInt("num_fav_panos"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("num_fav_users")){
			try{ this.favoriteUserCount = data.getInt("num_fav_users"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("num_pub_panos")){
			try{ this.publicPanoCount = data.getInt("num_pub_panos"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("num_fans")){
			try{ this.fanCount = data.getInt("num_fans"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("current_vote")){
			try{ this.currentVote = data.getInt("current_vote"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("sum_votes")){
			try{ this.sumVotes = data.getInt("sum_votes"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("receive_newsletter")){
			try{ this.receiveNewsletter = data.getBoolean("receive_newsletter"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
		if(data.has("data_type")){
			try{ this.dataType = data.getString("data_type"); }catch(JSONException e){ Log.e("","Error:" + e.getMessage()); }
		}
    }    
    
    /**
     * Orders by publicId as text: 0 for an equal publicId, otherwise their String comparison. A
     * null argument gives 1, and this profile must have a publicId.
     */
    public int compareById(UserProfile up){
    	if (up == null)
    		return 1;

    	if (this.publicId.equals(up.getPublicId()))
    		return 0;
    	else
    		return this.publicId.compareTo(up.getPublicId());
    }
	
	public String getPublicId() {
		return publicId;
	}

	public void setFavoritePanoCount(int favoritePanoCount) {
		this.favoritePanoCount = favoritePanoCount;
	}

	public void setPpeId(String ppeId) {
		this.ppeId = ppeId;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getUsername() {
		return username;
	}

	public void setCurrentVote(int currentVote) {
		this.currentVote = currentVote;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public int compareTo (Object another) {
		// A null argument gives 1 through compareById, and an object that is not a UserProfile
		// throws ClassCastException at the cast.
		return this.compareById((UserProfile) another);
	}

	public String getPpeId() {
		return ppeId;
	}

	public String getBio() {
		return bio;
	}

	public int getFavoritePanoCount() {
		return favoritePanoCount;
	}

	public int getFavoriteUserCount() {
		return favoriteUserCount;
	}

	public int getPublicPanoCount() {
		return publicPanoCount;
	}

	public int getFanCount() {
		return fanCount;
	}

	public int getCurrentVote() {
		return currentVote;
	}

	public int getSumVotes() {
		return sumVotes;
	}

	public boolean isReceiveNewsletter() {
		return receiveNewsletter;
	}	
}
