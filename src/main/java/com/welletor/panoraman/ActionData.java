/*
 * Turns a message Bundle into an action kind plus optional fan, user and panorama objects. The
 * constructor parses the Bundle once. The raw "what" string is kept and matched against the enum
 * names only when getAction is called. The "fan", "user" and "pano" strings are each parsed as a
 * JSON object into their own field.
 */
package com.welletor.panoraman;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionData {
    private String action;
    private PanoramaInfo panorama;
    private UserProfile userInfo;
    private UserProfile fanInfo;

    public enum Action {
        unkown, fav_pan, fav_usr, upv_pan, upv_usr
    }

    public ActionData(Bundle data) {
        parseBundle(data);
    }

    /**
     * A null Bundle, a missing key or text that is not a JSON object leaves the matching field
     * null, so every getter may return null.
     */
    private void parseBundle(Bundle data) {
        if (data != null) {
            action = data.getString("what");
            if (data.getString("fan") != null) {
                try {
                    fanInfo = new UserProfile(new JSONObject(data.getString("fan")));
                } catch (JSONException e) {
                }

            }

            if (data.getString("user") != null) {
                try {
                    userInfo = new UserProfile(new JSONObject(data.getString("user")));
                } catch (JSONException e) {
                }

            }

            if (data.getString("pano") != null) {
                try {
                    panorama = new PanoramaInfo(new JSONObject(data.getString("pano")));
                } catch (JSONException e) {
                }

            }
        }
    }

    /**
     * Compares the raw string with each constant's name, so "upv_usr" gives upv_usr, while null,
     * empty or any unrecognised text falls through to unkown.
     */
    public Action getAction() {
        if (action != null && !action.isEmpty()) {
            if (action.equals(Action.fav_pan.toString())) {
                return Action.fav_pan;
            } else if (action.equals(Action.fav_usr.toString())) {
                return Action.fav_usr;
            } else if (action.equals(Action.upv_pan.toString())) {
                return Action.upv_pan;
            } else if (action.equals(Action.upv_usr.toString())) {
                return Action.upv_usr;
            }
        }
        return Action.unkown;
    }

    public UserProfile getUserInfo() {
        return this.userInfo;
    }

    public UserProfile getFanInfo() {
        return this.fanInfo;
    }

    public PanoramaInfo getPanorama() {
        return this.panorama;
    }

}
