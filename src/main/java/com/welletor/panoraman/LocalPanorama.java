/*
 * Holds data.txt as an ordered key-to-value map. loadInfo fills the map from the file, getters
 * read or parse entries, setters change only memory, and save() rewrites the whole file from the
 * map. Values are escaped so a tab or line break inside one cannot split its line. Nothing is
 * loaded on construction, so loadInfo must run before the getters see any details.
 */
package com.welletor.panoraman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A panorama shot on this device: the folder .DMD_Pano/&lt;name&gt;/ with data.txt, the frames
 * 00NN+0.jpeg, the preview image preview.jpg and the url.txt / link.txt maps. data.txt holds
 * "key&lt;TAB&gt;value" lines; its first line ends with the number of frames ("images&lt;TAB&gt;N"),
 * the viewer's lines (fovx, type) follow, and the details shown and edited by the app are kept
 * under the keys of the site's JSON (name, description, tags, latitude, ...). Ordered newest first.
 */
public class LocalPanorama implements Serializable, Comparable<LocalPanorama> {

	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	/**
	 * LinkedHashMap keeps keys in file order, so save() writes loaded lines back in the order they
	 * were read, with new keys after them.
	 */
	private LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

	public LocalPanorama(String name, String path) {
		this.name = name;
		this.path = path;
	}

	/** Reads data.txt again; a missing or unreadable file leaves no details. */
	public void loadInfo() {
		// Cleared first so keys removed from the file since the last read do not linger.
		data.clear();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(getDataFile()), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Limit 2 splits only at the first tab; a line with no tab is skipped.
				String[] parts = line.split("\t", 2);
				if (parts.length == 2)
					data.put(parts[0], unescape(parts[1]));
			}
		} catch (IOException e) {
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
	}

	/** Writes data.txt back, keeping its other lines (frame count, viewer data) in place. */
	public boolean save() {
		Writer writer = null;
		try {
			// FileOutputStream truncates data.txt, so the map must hold every line to be kept. A
			// false result means the write failed, possibly part way through.
			writer = new OutputStreamWriter(new FileOutputStream(getDataFile()), "UTF-8");
			for (Map.Entry<String, String> entry : data.entrySet())
				writer.write(entry.getKey() + "\t" + escape(entry.getValue()) + "\n");
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
				}
		}
	}

	private File getDataFile() {
		return new File(path, "data.txt");
	}

	private static String escape(String value) {
		// Backslash is replaced first so the backslashes added for line breaks and tabs are not
		// doubled. A tab inside a value becomes backslash-t, and a single backslash becomes two.
		return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
	}

	private static String unescape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Reverses escape: backslash-n gives a line break and backslash-t a tab. A backslash
			// before any other character gives that character, and a backslash at the very end is
			// kept as is.
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	private double getDouble(String key) {
		try {
			// A missing key passes null to parseDouble, which throws, so absent and malformed
			// values both read as 0.
			return Double.parseDouble(data.get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	private void set(String key, String value) {
		// null removes the key, so save() drops the line instead of writing a null.
		if (value == null)
			data.remove(key);
		else
			data.put(key, value);
	}

	/** The folder's name, which also names the exported files. */
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/** The same folder as getPath(). */
	public String getDirectory() {
		return path;
	}

	/** The image the viewer saves for this panorama and the lists show. */
	public String getImagePath() {
		return path + "/preview.jpg";
	}

	/** The name the user gave the panorama, or "" (as an empty edit field reads). */
	public String getTitle() {
		return data.containsKey("name") ? data.get("name") : "";
	}

	public void setTitle(String title) {
		set("name", title);
	}

	public String getDescription() {
		return data.containsKey("description") ? data.get("description") : "";
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public List<String> getTags() {
		// An empty list, never null, when the key is absent.
		return AppConstants.splitTags(data.get("tags"));
	}

	/** Tags as one comma-separated string. */
	public void setTags(String tags) {
		set("tags", tags);
	}

	public double getLatitude() {
		return getDouble("latitude");
	}

	public void setLatitude(double latitude) {
		// Stored with Double.toString, e.g. 48.8584 as "48.8584", which getDouble parses back
		// unchanged.
		data.put("latitude", Double.toString(latitude));
	}

	public double getLongitude() {
		return getDouble("longitude");
	}

	public void setLongitude(double longitude) {
		data.put("longitude", Double.toString(longitude));
	}

	public double getAltitude() {
		return getDouble("altitude");
	}

	public void setAltitude(double altitude) {
		data.put("altitude", Double.toString(altitude));
	}

	/** Compass direction of the first frame, in degrees. */
	public double getDirection() {
		return getDouble("direction");
	}

	/** When the panorama was shot, in milliseconds; the folder's date when data.txt has none. */
	public long getCreationTime() {
		// A missing or zero value falls back to the folder's lastModified, which File reports as 0
		// for a missing folder.
		long time = (long) getDouble("creation_time");
		return time > 0 ? time : new File(path).lastModified();
	}

	/** The creation time in seconds. */
	public long getTimestamp() {
		// Integer division drops the milliseconds, e.g. 1500 ms gives 1.
		return getCreationTime() / 1000;
	}

	public Date getDate() {
		return new Date(getCreationTime());
	}

	/**
	 * The device and version getters return null when data.txt has no such key.
	 */
	public String getDeviceModel() {
		return data.get("device_model");
	}

	public String getDeviceOsName() {
		return data.get("device_osname");
	}

	public String getDeviceOsVersion() {
		return data.get("device_osversion");
	}

	public String getDeviceMachineName() {
		return data.get("device_machname");
	}

	public String getDeviceHwModel() {
		return data.get("device_hwmodel");
	}

	public String getAppVersion() {
		return data.get("app_version");
	}

	@Override
	public int compareTo(LocalPanorama other) {
		// The larger time sorts first: comparing 2000 with 1000 gives -1, placing the 2000 one
		// ahead. Each comparison may read the folder's date from disk.
		long mine = getCreationTime(), theirs = other.getCreationTime();
		return mine < theirs ? 1 : mine > theirs ? -1 : 0;
	}
}
