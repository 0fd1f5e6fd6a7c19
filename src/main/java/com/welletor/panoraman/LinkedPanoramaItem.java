/*
 * Describes one panorama image file by its path and the metadata read from its EXIF data.
 * loadMetadata reads the user comment with a native EXIF reader, falls back to Android's
 * ExifInterface, and parses it as JSON, possibly base64-wrapped, filling fields from its
 * dmd_details and dmd_datatxt objects. Without usable JSON, the date and GPS position come from
 * the plain EXIF tags. Ordering and equality use only the date, so loadMetadata, or a direct write
 * to date, must run before items are sorted or compared. A per-item directory name is derived from
 * an MD5 hash of the path.
 */
package com.welletor.panoraman;

import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.welletor.exif.NativeExif;
import com.welletor.panoraman.error.Base64Decoder;
import com.welletor.panoraman.error.PanoramaException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedPanoramaItem implements Serializable, Comparable<Object>
{	
	private String itemId;
	private String filePath; 
	/**
	 * Set by loadMetadata on each normal return; compareDate, compareTo and equals read it.
	 */
	public  Date	date;
	
	private boolean uploaded;
	private boolean uploadPending;
	private boolean published;
	private boolean selected;
	
	private String itemName;
	private String deviceHwModel;
	private String deviceOsName;
	private String deviceOsVersion;
	
	private String deviceModel; 
	private String description;
	private String tags;
	
	
	private String appVersion;
	private String deviceMachName;
	
	private double altitude;
	private double latitude;
	private double longitude;
	
	
	/**
	 * Stays -1 when the JSON details lack a direction; on the plain-EXIF path it comes from the
	 * native reader.
	 */
	private double direction;
	private double verticalAccuracy;
	
	private double gpsTimestamp;
	private String webPublicId;
	private String folderName;
	
	/**
	 * Keeps -1 until loadMetadata finds a dmd_datatxt object or the setter is called.
	 */
	private int     fieldOfViewX = -1;
	private String panoramaType = "";
	
	
	private String latitudeRef;
	private String longitudeRef;
	private String altitudeRef;	
	
	/**
	 * Returns the 16-byte MD5 digest of data, or null when the MD5 algorithm cannot be looked up.
	 */
	private byte[] md5Digest(byte[] data)
	{
		byte[] result = null;
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			md.update(data);
			result = md.digest();

		} catch (NoSuchAlgorithmException e) 
		{
		}
		return result;
	}
	
	
	/**
	 * The digest is read as a signed big-endian integer and made non-negative, then written in
	 * base 31, so the same path bytes always give the same name.
	 */
	private String computeHash()
	{
		byte[] digest = md5Digest(filePath.getBytes());
		BigInteger bigInt = new BigInteger(digest);
		String hash = bigInt.abs().toString(31);	
		
		return hash;	
	}
	
	
	public LinkedPanoramaItem(String itemId, String filePath) 
	{
		super();
		this.itemId = itemId;
		this.filePath = filePath;
	}
	
	/**
	 * Compares the argument's date with this one's, reversing the natural order: if this item is
	 * older, the result is positive and this item sorts after the newer one, giving a newest-first
	 * list. Both dates must be non-null.
	 */
	public int compareDate(LinkedPanoramaItem item)
	{
		return  item.getDate().compareTo(date);
	
	}
	
	
	
    public void loadMetadata()
    {
    	// Opened first and kept for the date and GPS fallbacks below; left null when the file
    	// cannot be read.
    	ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			Log.e("LinkedPanoramaItem", "Error: " + e.getMessage());
		}
    	
		// The native reader holds state until dealloc; isExifOk records that it still needs
		// releasing, so dealloc runs exactly once, either in the catch below or at the end.
		NativeExif.allocInit(filePath);
		boolean isExifOk = true;
		String userComment;
    	try
    	{
    		int readStep = 1024;
    		// readLimit starts at 0 and grows by 1024 per pass. A 2500-character comment stops
    		// after the third read, when readLimit is 3072.
    		int readLimit = 0;
    		
    		// Any failure here, including an empty comment, lands in the catch and switches to the
    		// Android reader.
    		if(NativeExif.isValid()==false)
    			throw new IOException("Exif is null");
    		
    		// read again with a larger limit until the comment is not truncated
    		do
    		{
    			readLimit+=readStep;
    			userComment = NativeExif.readUserComment();
    		} 
    		while((userComment!=null)&&(userComment.length()>=readLimit));
    		
    		if (userComment==null || userComment.isEmpty())
    			throw new JSONException("User Comment is null");
    	}
    	catch (Exception e) 
    	{
    		// native reader failed: fall back to the Android EXIF reader
    		NativeExif.dealloc();
    		isExifOk = false;
    		try 
    		{
    			ExifInterface fallbackExif = new ExifInterface(filePath);
    			userComment = fallbackExif.getAttribute(ExifInterface.TAG_USER_COMMENT);
			}
    		catch (IOException ex)
    		{
				// With no readable comment, only the date is filled, from the EXIF DateTime tag or
				// else the current time, and every other field keeps its default.
				String dateTime = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				try 
				{
					date = dateFormat.parse(dateTime);
				} catch (Exception parseError) 
				{
					date = new Date();
				}
				return;
    		}
    	}
    	
    	try
    	{
    		// Repeated because the fallback reader may return null or empty; throwing
    		// JSONException routes to the plain-EXIF branch.
    		if (userComment==null || userComment.isEmpty())
    			throw new JSONException("User Comment is null");
    		
    		JSONObject metadata = new JSONObject(userComment);
    		// A data_base64 key holds the real metadata as base64 JSON, which replaces the outer
    		// object; if decoding fails the outer object stays and is used as is.
    		if(metadata.has("data_base64"))
    		{
    			try {
					metadata = new JSONObject(new String(Base64Decoder.decode(metadata.getString("data_base64"))));
    			} catch (PanoramaException e) {
					e.printStackTrace();
				}
    		}
    		
    		JSONObject details = metadata.getJSONObject("dmd_details");
    		if (details == null)
    			throw new JSONException("DMD Details is null");
    		
    		// Each missing key takes a default: false, an empty string, 0, or -1 for direction.
    		// For example, details of {"altitude":120.5} give altitude 120.5 and latitude 0.
    		uploaded = details.has("is_uploaded")?details.getBoolean("is_uploaded"):false;
    		tags = details.has("tags")?details.getString("tags"):"";
    		altitude = details.has("altitude")?details.getDouble("altitude"):0;
    		description = details.has("description")?details.getString("description"):"";
    		direction = details.has("direction")?details.getInt("direction"):-1;
    		longitude = details.has("longitude")?details.getDouble("longitude"):0;
    		latitude = details.has("latitude")?details.getDouble("latitude"):0;
    		
    		verticalAccuracy = details.has("vertical_accuracy")?details.getDouble("vertical_accuracy"):0;
    		itemName = details.has("name")?details.getString("name"):"";
    		// creationTime is milliseconds since the epoch; 0 or absent means the current time is
    		// used.
    		long longCreationDate = details.has("creationTime")?details.getLong("creationTime"):0;
    		if(longCreationDate!=0)
    			date = new Date(longCreationDate);
    		else
    			date = new Date();
    		
    		published = details.has("pub")?details.getBoolean("pub"):false;
    		gpsTimestamp = details.has("gps_timestamp")?details.getDouble("gps_timestamp"):0;
    		
    		webPublicId = details.has("web_public_id")?details.getString("web_public_id"):"";
    		
    		deviceModel = details.has("device_model")?details.getString("device_model"):"";
    		deviceOsName = details.has("device_osname")?details.getString("device_osname"):"";
    		deviceOsVersion = details.has("device_osversion")?details.getString("device_osversion"):"";
    		deviceMachName = details.has("device_machname")?details.getString("device_machname"):"";
    		deviceHwModel = details.has("device_hwmodel")?details.getString("device_hwmodel"):"";
    		appVersion = details.has("app_version")?details.getString("app_version"):"";   				
    	
    		// dmd_datatxt is optional: when present, absent fovx becomes 0 and absent type becomes
    		// ""; when missing, both keep their earlier values.
    		if(metadata!=null)
    		{
    			JSONObject datatxt = metadata.has("dmd_datatxt")?metadata.getJSONObject("dmd_datatxt"):null;
    			if(datatxt!=null)
    			{
    				fieldOfViewX = datatxt!=null?(datatxt.has("fovx")?datatxt.getInt("fovx"):0):(0);
    				panoramaType = datatxt!=null?(datatxt.has("type")?datatxt.getString("type"):""):(0+"");
    				
    			}
    		}
    	}
    	catch (JSONException e)
    	{
    		// no usable metadata in the user comment: use the plain EXIF tags
    		String dateTime = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;
    		// The EXIF DateTime layout uses colons in the date part; a null or unparsable value
    		// throws inside parse and the current time is used. Fields already set from partial
    		// JSON before the exception are kept.
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    		try 
    		{
				date = dateFormat.parse(dateTime);
			} catch (Exception parseError) 
			{
				date = new Date();
			}
    		
    		if (exif != null)
    		{
    			// The position is kept as degree, minute and second rationals; getLatLong gives
    			// signed degrees, and leaves 0 when the tags are missing.
    			float[] latLong = new float[2];
    			exif.getLatLong(latLong);
    			latitude = latLong[0];
    			latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
    			
    			longitude = latLong[1];
    			longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
    			
    			// Missing altitude reads as 0.
    			altitude = exif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, 0);
    			altitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
    		}
    		
    		// Only read while the native reader is still allocated, that is, when it produced the
    		// comment.
    		if(isExifOk)
    			direction = NativeExif.readGPSImageDirectionRaw();
    	}
		
		if (isExifOk)
    		NativeExif.dealloc();
    }
	
	public void setFieldOfViewX(int fieldOfViewX) {
		this.fieldOfViewX = fieldOfViewX;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setPanoramaType(String panoramaType) {
		this.panoramaType = panoramaType;
	}
	public void setUploadPending(boolean uploadPending) {
		this.uploadPending = uploadPending;
	}
	
	public boolean isSelected() {
		return selected;
	}
	public String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Throws ClassCastException for anything that is not a LinkedPanoramaItem.
	 */
	@Override
	public int compareTo(Object other) {
		return compareDate ((LinkedPanoramaItem)other);
	}

	public String getDeviceOsName() {
		return deviceOsName;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	/**
	 * Two items are equal when their dates match, consistent with compareTo, regardless of path or
	 * id.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		
		if(!(o instanceof LinkedPanoramaItem))
			return false;
		
		if(compareDate((LinkedPanoramaItem)o)==0)
			return true;
		else
			return false;
			
	}

	public String getDeviceMachName() {
		return deviceMachName;
	}

	public String getDeviceHwModel() {
		return deviceHwModel;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The tags are stored as one string and split again on each call.
	 */
	public List<String> getTags() {
		return AppConstants.splitTags(tags);
	}

	public double getAltitude() {
		return altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDirection() {
		return direction;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFolderName() {
		return folderName;
	}

	/**
	 * A hidden folder under external storage named by the path hash, with a trailing slash, so the
	 * same file path always maps to the same directory.
	 */
	public String getLinkedDirectory()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/.DMD_Pano/.linked/" + computeHash() + "/";
	}

	public int getFieldOfViewX() {
		return fieldOfViewX;
	}

	public String getPanoramaType() {
		return panoramaType;
	}

	public Date getDate() {
		return date;
	}
	

}
