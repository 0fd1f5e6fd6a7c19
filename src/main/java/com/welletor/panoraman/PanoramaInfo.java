/*
 * Holds one panorama's metadata read from a JSON object, with accessors, a few setters and an
 * ordering by public id. The JSON constructor runs parseJson, which copies each known key into its
 * field; absent keys keep Java defaults. Each key is read in its own try block, so one badly typed
 * value is logged and skipped without stopping the rest. The public id drives both the ordering
 * and the image URLs. getTagsString hands the tag list to AppConstants.joinTags for formatting.
 */
package com.welletor.panoraman;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw Comparable, so compareTo receives Object. Java serialization writes every field, including
 * tags, so any list passed to setTags must itself be serializable for the object to serialize.
 */
public class PanoramaInfo implements Serializable, Comparable {
    private String publicId;
    private String ownerUsername;
    private String ownerPpeid;
    private String ownerPublicId;
    private int views;
    /**
     * Both keep the JSON long values exactly as read, with no unit conversion.
     */
    private long creationTime;
    private long lastViewed;
    private String name;
    private String slug;
    private List<String> tags;
    /**
     * True only when the JSON "public" value equals the integer 1; "public":0 and "public":2 both
     * give false.
     */
    private boolean publicFlag;
    /**
     * A missing coordinate key leaves 0.0, which cannot be told apart from a real reading of zero.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private double direction;
    private String dataType;
    private String description;
    /**
     * Set from "is_user_favorite" and afterwards changed only by toggleFavorite.
     */
    private boolean favorite;
    /**
     * Stored as read and changed independently by their setters; setCurrentVote does not alter
     * sumVotes.
     */
    private int currentVote;
    private int sumVotes;

    /**
     * Leaves every field at its Java default: strings and tags null, numbers zero, flags false.
     */
    public PanoramaInfo() {
    }

    public PanoramaInfo(JSONObject json) {
        this();
        parseJson(json);
    }

    /**
     * Does nothing for a null json. Each key is checked with has() first, so absent keys never
     * throw. A present key of the wrong kind, such as "views":"abc", throws inside its own try and
     * is logged. Only that field stays at its default, and later keys are still read.
     */
    private void parseJson(JSONObject json) {
        if (json != null) {
            if (json.has("publicid")) {
                try {
                    publicId = json.getString("publicid");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("owner_username")) {
                try {
                    ownerUsername = json.getString("owner_username");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("owner_publicid")) {
                try {
                    ownerPublicId = json.getString("owner_publicid");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("owner_ppeid")) {
                try {
                    ownerPpeid = json.getString("owner_ppeid");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("is_user_favorite")) {
                try {
                    favorite = json.getBoolean("is_user_favorite");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("name")) {
                try {
                    name = json.getString("name");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("slug")) {
                try {
                    slug = json.getString("slug");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("tags")) {
                try {
                    // Each tag is read whole from the array, commas and escaped characters included.
                    // A value that is not an array (such as "") throws JSONException and leaves
                    // tags null.
                    JSONArray jsonarray = json.getJSONArray("tags");
                    // An empty array [] leaves tags null rather than an empty list.
                    if (jsonarray.length() > 0) {
                        tags = new ArrayList<>();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            String item = jsonarray.getString(i);
                            // Items that are blank after trimming are skipped.
                            if (!item.trim().isEmpty()) {
                                tags.add(item.trim());
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("public")) {
                try {
                    publicFlag = (json.getInt("public") == 1);
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("views")) {
                try {
                    views = json.getInt("views");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("creation_time")) {
                try {
                    creationTime = json.getLong("creation_time");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("last_viewed")) {
                try {
                    lastViewed = json.getLong("last_viewed");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("latitude")) {
                try {
                    latitude = json.getDouble("latitude");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("longitude")) {
                try {
                    longitude = json.getDouble("longitude");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("altitude")) {
                try {
                    altitude = json.getDouble("altitude");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("direction")) {
                try {
                    direction = json.getDouble("direction");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("description")) {
                try {
                    description = json.getString("description");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("current_vote")) {
                try {
                    currentVote = json.getInt("current_vote");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("sum_votes")) {
                try {
                    sumVotes = json.getInt("sum_votes");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            if (json.has("data_type")) {
                try {
                    dataType = json.getString("data_type");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

        }
    }

    /**
     * Orders by public id as text: 0 when the public ids are equal, otherwise their String
     * comparison. This object's publicId must be non-null; a null argument or argument id gives -1.
     */
    public int comparePublicId(PanoramaInfo pano) {
        if (pano != null && getPublicId().equals(pano.getPublicId())) {
            return 0;
        }
        // Falls back to String.compareTo, which compares character by character, not as numbers.
        // For "a10" against "a9" it stops at '1' versus '9' and returns -8, so "a10" sorts first.
        return pano != null && pano.getPublicId() != null ? getPublicId().compareTo(pano.getPublicId()) : -1;

    }

    /**
     * Fills in publicId now and keeps two %d placeholders for width and height for a later
     * String.format call. A null publicId appears in the URL as the text "null".
     */
    public String getImageUrlTemplate() {
        return "https://static.panoview.example/php/getimage.php?epid=" + publicId + "&equi=1&w=%d&h=%d";
    }

    public String getImageUrl(int width, int height) {
        // Builds the same URL as getImageUrlTemplate and formats it at once. Locale.US keeps ASCII
        // digits on any device locale, so 1024 by 512 gives ...&w=1024&h=512.
        return String.format(Locale.US, "https://static.panoview.example/php/getimage.php?epid=" + publicId + "&equi=1&w=%d&h=%d", width, height);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSumVotes(int sumVotes) {
        this.sumVotes = sumVotes;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps a reference to the caller's list, so later changes to that list show through getTags
     * and getTagsString.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setPublic(boolean publicFlag) {
        this.publicFlag = publicFlag;
    }

    /**
     * Null until parseJson finds "publicid"; no setter exists, so it is fixed once the object is
     * built.
     */
    public String getPublicId() {
        return this.publicId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCurrentVote(int currentVote) {
        this.currentVote = currentVote;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerUsername() {
        return this.ownerUsername;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }


    /**
     * Casts the argument, so only PanoramaInfo objects may be compared. The result is that of
     * comparePublicId.
     */
    @Override
    public int compareTo(Object another) {
        // Any argument that is not a PanoramaInfo throws ClassCastException at the cast, while
        // null passes the cast and yields -1.
        return comparePublicId((PanoramaInfo) another);
    }

    public String getOwnerPublicId() {
        return ownerPublicId;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the stored list itself, not a copy, or null when tags were never set.
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Passes the list to AppConstants.joinTags even when it is null.
     */
    public String getTagsString() {
        return AppConstants.joinTags(tags);
    }

    public boolean isPublic() {
        return this.publicFlag;
    }

    public int getViews() {
        return this.views;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public String getDescription() {
        return this.description;
    }

    public String getOwnerPpeid() {
        return this.ownerPpeid;
    }

    public int getCurrentVote() {
        return currentVote;
    }

    public int getSumVotes() {
        return sumVotes;
    }

    /**
     * Flips only this object's flag and returns the new value; a favorite that was false becomes
     * true and true is returned.
     */
    public boolean toggleFavorite() {
        this.favorite = !this.favorite;
        return this.favorite;
    }
}
