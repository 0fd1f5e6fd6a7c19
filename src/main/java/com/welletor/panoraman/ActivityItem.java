/*
 * Wraps one activity record from a JSON object, filling a voter or user profile, a panorama and an
 * integer value from whichever keys are present. The constructor runs the parse once; any field
 * that is absent or fails to parse stays null, and value stays 0.
 */
package com.welletor.panoraman;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityItem {

    public enum TargetType {
        Voter,
        User,
        Pano
    }

    private TargetType type;
    private UserProfile voter;
    private UserProfile user;
    private PanoramaInfo pano;
    private int value = 0;

    public ActivityItem(JSONObject jsonObject) {
        parse(jsonObject);
    }

    /**
     * Keys are checked in the order voter, user, pano, and each key that is present overwrites
     * type, so the last one wins: {"voter":{...},"pano":{...}} yields Pano while voter is still
     * filled. A null object leaves type null.
     */
    private void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("voter")) {
                type = TargetType.Voter;
                try {
                    voter = new UserProfile(jsonObject.getJSONObject("voter"));
                }
                catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }
            }
            if (jsonObject.has("user")) {
                type = TargetType.User;
                try {
                    user = new UserProfile(jsonObject.getJSONObject("user"));
                }
                catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }
            }
            if (jsonObject.has("pano")) {
                type = TargetType.Pano;
                try {
                    pano = new PanoramaInfo(jsonObject.getJSONObject("pano"));
                }
                catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }
            }
            if (jsonObject.has("value")) {
                try {
                    value = jsonObject.getInt("value");
                }
                catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }
            }
        }
    }

    public UserProfile getVoter () {
        return voter;
    }

    public int getValue () {
        return value;
    }

    public TargetType getType() {
        return type;
    }
}
