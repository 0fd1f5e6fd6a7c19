/*
 * Builds one feed item from JSON: an id, a list of FeedEntry actions, a target user profile, a
 * panorama and a data type string, each read only when its key exists. getActionType then
 * classifies the item by which action kinds are present and whether the matching panorama or user
 * was parsed, using findAction for each lookup.
 */
package com.welletor.panoraman;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem {

    public enum FeedActionType {
        unknown,
        favorited_panorama,
        favorited_user,
        uploaded_panorama,
        uploaded_favorited_panorama
    }

    private String itemId;
    /**
     * Starts empty and is never replaced, so findAction can iterate it even when the JSON had no
     * actions.
     */
    private ArrayList<FeedEntry> actions = new ArrayList<FeedEntry>();
    private UserProfile targetUser;
    private PanoramaInfo panorama;
    private String dataType;

    public FeedItem(JSONObject jsonObject) {
        parse(jsonObject);
    }

    /**
     * Each key is parsed in its own try, so one bad field is logged and skipped without affecting
     * the others; a null object leaves everything unset.
     */
    private void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("id")) {
                try {
                    itemId = jsonObject.getString("id");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (jsonObject.has("actions")) {
                try {
                    JSONArray jArr = jsonObject.getJSONArray("actions");
                    // If element i is not an object, the JSONException ends the loop, and the
                    // entries added before it are kept.
                    for (int i = 0; i < jArr.length(); ++i) {
                        FeedEntry entry = new FeedEntry(jArr.getJSONObject(i));
                        actions.add(entry);
                    }
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (jsonObject.has("trgtuser")) {
                try {
                    targetUser = new UserProfile(jsonObject.getJSONObject("trgtuser"));
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (jsonObject.has("panorama")) {
                try {
                    panorama = new PanoramaInfo(jsonObject.getJSONObject("panorama"));
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (jsonObject.has("data_type")) {
                try {
                    dataType = jsonObject.getString("data_type");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the first action of the given type in JSON order, or null when none matches.
     */
    public FeedEntry findAction(FeedEntry.FeedType type) {
        if (actions != null && actions.size() > 0) {
            for (FeedEntry entry : actions)
                if (entry.getType() == type)
                    return entry;
        }
        return null;
    }

    public String getItemId() {
        return itemId;
    }

    public PanoramaInfo getPanorama() {
        return panorama;
    }

    public UserProfile getTargetUser() {
        return targetUser;
    }

    public FeedActionType getActionType() {
        FeedActionType action = FeedActionType.unknown;

        boolean hasFavPano = findAction(FeedEntry.FeedType.fav_pan) != null;
        boolean hasUplPano = findAction(FeedEntry.FeedType.upl_pan) != null;
        boolean hasFavUser = findAction(FeedEntry.FeedType.fav_usr) != null;

        // Cases are tried in priority order: favorite plus upload, then favorite, then upload,
        // then user favorite. For actions [fav_pan, upl_pan] with a panorama, an upload by another
        // user gives uploaded_favorited_panorama, but if AppConstants.isCurrentUser accepts the
        // uploader's name, the result is favorited_panorama. A case whose panorama or target user
        // is missing is passed over, and the result is unknown if no case matches.
        if (hasFavPano && hasUplPano && panorama != null) {
            FeedEntry entry = findAction(FeedEntry.FeedType.upl_pan);
            if (entry.getUser() != null && AppConstants.isCurrentUser(entry.getUser().getUsername()))
                action = FeedActionType.favorited_panorama;
            else
                action = FeedActionType.uploaded_favorited_panorama;
        }
        else if (hasFavPano && panorama != null)
            action = FeedActionType.favorited_panorama;
        else if (hasUplPano && panorama != null)
            action = FeedActionType.uploaded_panorama;
        else if (hasFavUser && targetUser != null)
            action = FeedActionType.favorited_user;

        return action;
    }
}
