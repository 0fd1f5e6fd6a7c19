/*
 * Shows a map with a single pin for a stored position. When allow_edit is true, the user can drop,
 * drag or remove the pin, or move it to the device's current fix. Starting coordinates come from
 * saved state or the intent, and a zero latitude or longitude means there is no pin. The nested
 * listeners hold the activity and write straight into its package-private fields: location
 * listeners fill currentLatitude, currentLongitude and markerAltitude, while pin actions set
 * marker, hasMarker and locationChanged. On back or home, saveMarkerLocation copies the pin into
 * latitude, longitude and altitude, and setResultIntent returns them only when something changed.
 */
package com.welletor.panoraman.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welletor.panoraman.AppConstants;

public class LocationEditActivity extends android.support.v7.app.AppCompatActivity
{
    private LocationManager locationManager;
    private LocationListener gpsListener;
    private LocationListener networkListener;
    private boolean allowEdit;
    GoogleMap map;
    ImageButton getLocationButton;
    ImageButton centerPinButton;
    ImageButton removePinButton;
    private ImageButton mapModeButton;
    Marker marker;
    double latitude;
    double longitude;
    private double altitude;
    double currentLatitude;
    double currentLongitude;
    /**
     * Set by any pin drop, drag or removal; it decides between RESULT_OK and RESULT_CANCELED.
     */
    boolean locationChanged;
    /**
     * Can be true while marker is null, when the map was not available as the pin was made.
     */
    boolean hasMarker;
    /**
     * Time of the last GPS fix in milliseconds. It stays 0 until a fix arrives, which lets network
     * fixes through.
     */
    long updateTime;
    boolean mapReady;
    /**
     * Altitude of the last fix. It is 0 when the fix had no altitude or came from the network, and
     * saveMarkerLocation treats 0 as no altitude.
     */
    double markerAltitude;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

	setContentView(R.layout.map_view);

	final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
	actionBar.setDisplayShowTitleEnabled(false);
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setIcon(android.R.color.transparent);

	// These keys must match the ones written in onSaveInstanceState.
	if (savedInstanceState != null)
	{
	    AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
	    allowEdit = savedInstanceState.getBoolean("allow_edit");
	    latitude = savedInstanceState.getDouble("extra_latitude");
	    longitude = savedInstanceState.getDouble("extra_longitude");
	    altitude = savedInstanceState.getDouble("extra_altitude");
	} else
	{
	    allowEdit = getIntent().getBooleanExtra("allow_edit", false);
	    // A default of 0 is later read as no stored position.
	    latitude = getIntent().getDoubleExtra("extra_latitude", 0);
	    longitude = getIntent().getDoubleExtra("extra_longitude", 0);
	    altitude = getIntent().getDoubleExtra("extra_altitude", 0);
	}

	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	gpsListener = new GpsLocationListener(this);
	networkListener = new NetworkLocationListener(this);

	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

	// When Play services are not available, an error dialog with request code 1 is shown and the
	// zoom controls are left as they are.
	if (status != ConnectionResult.SUCCESS)
	{
	    int requestCode = 1;
	    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
	    dialog.show();

	} else
	{
	    map.getUiSettings().setZoomControlsEnabled(false);
	}

	getLocationButton = (ImageButton) this.findViewById(R.id.imageButtonGetLocation);
	centerPinButton = (ImageButton) this.findViewById(R.id.imageButtonCenterPin);
	removePinButton = (ImageButton) this.findViewById(R.id.imageButtonRemovePin);
	mapModeButton = (ImageButton) this.findViewById(R.id.imageButtonMapMode);

	if (allowEdit)
	{

	    // A zero in either coordinate means no pin; for example, latitude 0 with longitude 30 gets
	    // no pin. Only this branch makes the pin draggable and listens for drags.
	    if (latitude != 0 && longitude != 0)
	    {
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(latitude, longitude));
		options.draggable(true);
		if (map != null)
		{
		    marker = map.addMarker(options);
		    map.setOnMarkerDragListener(new PinMarkerListener(this));
		}
		moveCameraTo(latitude, longitude, true);
		hasMarker = true;
	    }
	} else
	{
	    // In read-only mode the pin is fixed and the three editing buttons are hidden; the map
	    // mode button stays.
	    if (latitude != 0 && longitude != 0)
	    {
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(latitude, longitude));
		options.draggable(false);
		if (map != null)
		{
		    marker = map.addMarker(options);
		}
		moveCameraTo(latitude, longitude, true);
		hasMarker = true;
	    }
	    getLocationButton.setVisibility(View.INVISIBLE);
	    centerPinButton.setVisibility(View.INVISIBLE);
	    removePinButton.setVisibility(View.INVISIBLE);
	}

	getLocationButton.setOnClickListener(new GetLocationClickListener(this));
	centerPinButton.setOnClickListener(new CenterPinClickListener(this));
	removePinButton.setOnClickListener(new RemovePinClickListener(this));
	mapModeButton.setOnClickListener(new MapModeClickListener(this));

	// Without a pin, the remove button acts as a drop-pin button and centering is disabled.
	// placePin and RemovePinClickListener switch these states back and forth.
	if (!hasMarker)
	{
	    removePinButton.setImageDrawable(getResources().getDrawable(
		    android.R.drawable.ic_menu_add));
	    removePinButton.setContentDescription(getResources().getString(R.string.drop_pin));
	    centerPinButton.setEnabled(false);
	}

	// No fix can have arrived yet, because location updates start in onResume. The button
	// therefore starts disabled, and a location listener enables it.
	if (currentLongitude == 0 && currentLatitude == 0)
	    getLocationButton.setEnabled(false);

	// Tablets follow the sensor in landscape; all other devices stay in portrait.
	if (AppConstants.isTablet)
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	else
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	outState.putBoolean("is_tablet", AppConstants.isTablet);
	outState.putBoolean("allow_edit", allowEdit);
	outState.putDouble("extra_latitude", latitude);
	outState.putDouble("extra_longitude", longitude);
	outState.putDouble("extra_altitude", altitude);
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	if (allowEdit)
	{
	    // Requests at most one update every 60 s from each provider, with no minimum distance.
	    // Updates are requested only when editing, because only editing uses the current fix.
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0,
		    gpsListener);
	    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000,
		    0, networkListener);
	    // Passing in the last GPS fix enables the button right away instead of waiting for a new
	    // fix. Only the GPS provider's last location is read.
	    Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    if (loc != null)
		gpsListener.onLocationChanged(loc);
	}
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	if (allowEdit)
	{
	    // Pairs with onResume so that updates stop while the screen is not in front.
	    locationManager.removeUpdates(gpsListener);
	    locationManager.removeUpdates(networkListener);
	}
    }

    @Override
    protected void onStart()
    {
	super.onStart();

	String flurryID = "FLURRY_API_KEY_DEFAULT";
	if (this.getPackageName().equals("com.welletor.panoramafa"))
	    flurryID = "FLURRY_API_KEY_2";
	else if (this.getPackageName().equals("com.welletor.bemobi"))
	    flurryID = "FLURRY_API_KEY_3";
	else if (this.getPackageName().equals("com.welletor.panorama"))
	    flurryID = "FLURRY_API_KEY_4";
	FlurryAgent.onStartSession(this, flurryID);
	// send flurry event
	FlurryAgent.logEvent("VIEW_MAP");

    }

    @Override
    protected void onStop()
    {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed()
    {
	// Copies the pin only when editing changed it; setResultIntent then reports either OK or
	// cancelled.
	if (allowEdit && locationChanged)
	    saveMarkerLocation();
	setResultIntent();
	super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
	boolean out = true;
	switch (item.getItemId())
	{
	case android.R.id.home:
	    if (allowEdit && locationChanged)
		saveMarkerLocation();
	    setResultIntent();
	    // Calls finish() instead of super.onBackPressed(), after the same save and result steps.
	    finish();
	    break;
	default:
	    out = super.onOptionsItemSelected(item);
	    break;
	}
	return out;
    }

    private void saveMarkerLocation()
    {
	// When there is no pin or no marker object, all three values are cleared to 0, which reads as
	// no position.
	if (marker != null && hasMarker)
	{
	    latitude = marker.getPosition().latitude;
	    longitude = marker.getPosition().longitude;
	    // Keep the measured altitude only when the pin is close to the current position
	    if (markerAltitude != 0 && (currentLatitude != 0 || currentLongitude != 0))
	    {
		// distanceBetween writes the distance in meters into distance[0]. A pin 60 m from the fix
		// keeps markerAltitude, while one 250 m away sets altitude to 0. When markerAltitude is 0
		// or there is no fix, altitude keeps its earlier value.
		float distance[] = new float[1];
		Location.distanceBetween(latitude, longitude, currentLatitude,
			currentLongitude, distance);
		if (Math.abs(distance[0]) <= 100)
		    altitude = markerAltitude;
		else
		    altitude = 0;
	    }
	} else
	{
	    latitude = 0;
	    longitude = 0;
	    altitude = 0;
	}
    }

    private void setResultIntent()
    {
	// Only a drop, drag or removal sets locationChanged. Without one, the caller gets
	// RESULT_CANCELED and no extras.
	if (locationChanged)
	{
	    Intent intent = new Intent();
	    intent.putExtra("extra_latitude", latitude);
	    intent.putExtra("extra_longitude", longitude);
	    intent.putExtra("extra_altitude", altitude);
	    setResult(Activity.RESULT_OK, intent);
	} else
	{
	    setResult(Activity.RESULT_CANCELED);
	}

    }

    public void moveCameraTo(final double latitude, final double longitude)
    {
	if (map != null)
	{
	    CameraPosition current = map.getCameraPosition();
	    // Compares both positions rounded down to two decimals and animates only when they differ.
	    // For example, a camera at 48.2081 and a target at 48.2049 both give 48.20, so with equal
	    // longitudes nothing moves and CameraMoveCallback never runs.
	    if (Math.floor(current.target.latitude * 100) / 100 != Math.floor(latitude * 100) / 100
		    || Math.floor(current.target.longitude * 100) / 100 != Math.floor(longitude * 100) / 100)
		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude,
			longitude)), new CameraMoveCallback(this));
	}
    }

    public void moveCameraTo(final double latitude, final double longitude, boolean animate)
    {
	// Both branches end in the two-argument method, which always animates. The flag only decides
	// whether a zoom to 15 may happen first.
	if (map != null)
	    if (animate)
	    {
		CameraPosition current = map.getCameraPosition();
		// If the camera's zoom is under 15, an update built from 15 runs first and the target goes to
		// its callback. Otherwise the move is immediate.
		if (current.zoom < 15)
		    map.animateCamera(CameraUpdateFactory.zoomTo(15.0f),
			    new ZoomThenMoveCallback(this, latitude, longitude));
		else
		    moveCameraTo(latitude, longitude);
	    } else
	    {
		moveCameraTo(latitude, longitude);
	    }
    }

    /** Puts a draggable pin at the position, or moves the pin that is there. */
    void placePin(double latitude, double longitude)
    {
	LatLng position = new LatLng(latitude, longitude);
	// hasMarker can be true while marker is null; in that case the else branch adds a new marker
	// if the map exists.
	if (hasMarker && marker != null)
	    marker.setPosition(position);
	else if (map != null)
	{
	    marker = map.addMarker(new MarkerOptions().position(position).draggable(true));
	    map.setOnMarkerDragListener(new PinMarkerListener(this));
	}
	// Set even when the map is null and no marker could be added. saveMarkerLocation still clears
	// the values then, because it also needs a marker.
	hasMarker = true;
	locationChanged = true;
	removePinButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_delete));
	removePinButton.setContentDescription(getResources().getString(R.string.remove_pin));
	centerPinButton.setEnabled(true);
    }

    /** A GPS fix: position and altitude of the device. */
    static class GpsLocationListener implements LocationListener
    {
	final LocationEditActivity activity;

	GpsLocationListener(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onLocationChanged(Location location)
	{
	    activity.currentLatitude = location.getLatitude();
	    activity.currentLongitude = location.getLongitude();
	    // A value of 0 means no altitude, and saveMarkerLocation skips it.
	    activity.markerAltitude = location.hasAltitude() ? location.getAltitude() : 0;
	    // Timestamp that NetworkLocationListener reads to hold off network fixes.
	    activity.updateTime = System.currentTimeMillis();
	    activity.getLocationButton.setEnabled(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
    }

    /** A network fix, used only when no GPS fix came in the last two minutes; it has no altitude. */
    static class NetworkLocationListener extends GpsLocationListener
    {
	NetworkLocationListener(LocationEditActivity activity)
	{
	    super(activity);
	}

	@Override
	public void onLocationChanged(Location location)
	{
	    // 120000 ms is two minutes: a network fix 90 s after a GPS fix is dropped, while one at
	    // 150 s is kept. Before any GPS fix, updateTime is 0, so network fixes pass. This listener
	    // does not update updateTime.
	    if (System.currentTimeMillis() - activity.updateTime < 120000)
		return;
	    activity.currentLatitude = location.getLatitude();
	    activity.currentLongitude = location.getLongitude();
	    activity.markerAltitude = 0;
	    activity.getLocationButton.setEnabled(true);
	}
    }

    /** The pin was dragged to a new place. */
    static class PinMarkerListener implements GoogleMap.OnMarkerDragListener
    {
	private final LocationEditActivity activity;

	PinMarkerListener(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onMarkerDragStart(Marker marker)
	{
	}

	@Override
	public void onMarkerDrag(Marker marker)
	{
	}

	@Override
	public void onMarkerDragEnd(Marker marker)
	{
	    // Only records that something changed; the position is read from the marker in
	    // saveMarkerLocation.
	    activity.marker = marker;
	    activity.locationChanged = true;
	}
    }

    /** Puts the pin at the device's current position. */
    static class GetLocationClickListener implements View.OnClickListener
    {
	private final LocationEditActivity activity;

	GetLocationClickListener(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
	    // The location listeners enable this button, so this normally runs after a fix has been
	    // stored.
	    activity.placePin(activity.currentLatitude, activity.currentLongitude);
	    activity.moveCameraTo(activity.currentLatitude, activity.currentLongitude, true);
	}
    }

    /** Brings the pin back to the middle of the map. */
    static class CenterPinClickListener implements View.OnClickListener
    {
	private final LocationEditActivity activity;

	CenterPinClickListener(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
	    if (activity.hasMarker && activity.marker != null)
		activity.moveCameraTo(activity.marker.getPosition().latitude,
			activity.marker.getPosition().longitude, true);
	}
    }

    /** Takes the pin off the map, or drops one in the middle of the map when there is none. */
    static class RemovePinClickListener implements View.OnClickListener
    {
	private final LocationEditActivity activity;

	RemovePinClickListener(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
	    // Removing the pin sets locationChanged, so leaving the screen returns OK with the zeros
	    // from saveMarkerLocation.
	    if (activity.hasMarker)
	    {
		if (activity.marker != null)
		    activity.marker.remove();
		activity.marker = null;
		activity.hasMarker = false;
		activity.locationChanged = true;
		activity.removePinButton.setImageDrawable(activity.getResources().getDrawable(
			android.R.drawable.ic_menu_add));
		activity.removePinButton.setContentDescription(activity.getResources().getString(R.string.drop_pin));
		activity.centerPinButton.setEnabled(false);
	    } else if (activity.map != null)
	    {
		// With no pin, a new one is dropped at the current camera center.
		LatLng target = activity.map.getCameraPosition().target;
		activity.placePin(target.latitude, target.longitude);
	    }
	}
    }

    /** Switches between the street map and the satellite view with labels. */
    static class MapModeClickListener implements View.OnClickListener
    {
	private final LocationEditActivity activity;

	MapModeClickListener(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
	    if (activity.map != null)
		activity.map.setMapType(activity.map.getMapType() == GoogleMap.MAP_TYPE_NORMAL
			? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
	}
    }

    /** The camera reached the position it was sent to. */
    static class CameraMoveCallback implements GoogleMap.CancelableCallback
    {
	private final LocationEditActivity activity;

	CameraMoveCallback(LocationEditActivity activity)
	{
	    this.activity = activity;
	}

	@Override
	public void onFinish()
	{
	    // Set only when a move animation finishes. Moves skipped by the two-decimal check leave it
	    // unchanged.
	    activity.mapReady = true;
	}

	@Override
	public void onCancel()
	{
	}
    }

    /** Once zoomed in, moves the camera to the position. */
    static class ZoomThenMoveCallback implements GoogleMap.CancelableCallback
    {
	private final LocationEditActivity activity;
	private final double latitude;
	private final double longitude;

	ZoomThenMoveCallback(LocationEditActivity activity, double latitude, double longitude)
	{
	    this.activity = activity;
	    this.latitude = latitude;
	    this.longitude = longitude;
	}

	@Override
	public void onFinish()
	{
	    // Runs the two-decimal check against the camera after zooming. onCancel does nothing, so
	    // if the zoom is interrupted, the move is dropped.
	    activity.moveCameraTo(latitude, longitude);
	}

	@Override
	public void onCancel()
	{
	}
    }
}
