/*
 * Entry activity: it loads app settings from private preferences, using string resources as
 * defaults, then downloads a settings JSON and saves it over them. It also subscribes to location
 * updates from every provider. Each fix is published through Util together with a rotation matrix
 * built from the local magnetic declination. The back key closes an open 360 fragment and notifies
 * the map host, or otherwise asks for confirmation before leaving.
 */
package com.valvotor.edirne;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.Menu;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity implements LocationListener {
	
	private static GeomagneticField gmf = null;
	/**
	 * Both are static and shared by all instances. The matrix object is handed to Util after every
	 * update, and writes to it lock on it.
	 */
	private static final Matrix magneticNorthCompensation = new Matrix();

	private LocationManager locationManager;
	
	/**
	 * Settings are downloaded once more on the first location fix after creation.
	 */
	private Boolean firstLocationReceived = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The splash activity is started before super.onCreate unless Util reports it already
		// hidden.
		if(!Util.getSplashHidden())	{
			showSplash();
		}
		super.onCreate(savedInstanceState);
		loadAppSettings();
		updateAppSettings();

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Register the listener with the Location Manager to receive location updates
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			// A time and distance of 0 request every update each provider produces.
			locationManager.requestLocationUpdates(provider, 0, 0, this);        
		}

		if (locationManager != null) {
			// Seeds Util with the best cached fix so a location exists before the first update
			// arrives.
			Location loc = getLastBestLocation();
			if (loc != null)
				Util.updateLastLocation(loc);
		}

		setContentView(R.layout.activity_main);
	}
	
	private void showSplash(){
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {

		super.onPause();		
	}

	// Updates go on while the AR and 360 views cover this activity, and stop when it is destroyed.
	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Picks the fix with the smallest accuracy value, in metres. Recency counts only while no fix
	 * has beaten Float.MAX_VALUE. For example, fixes with accuracy 50 and 20 return the one with
	 * 20 whatever their times. Returns null when no provider has a cached fix.
	 */
	private Location getLastBestLocation()
	{
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider: matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				if (accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
				else if (bestAccuracy == Float.MAX_VALUE && time > bestTime){
					bestResult = location;
					bestTime = time;
				}
			}
		}

		return bestResult;
	}

	private void loadAppSettings() {
		Display display = getWindowManager().getDefaultDisplay();        
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		
		int min = Math.min(width, height);
		if (min > 512)
		{
		}
		AppSettings appSettings = Util.getAppSettings();

		// Each setting is read by key, falling back to its string resource. The keys must match
		// those written by saveAppSettings.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		appSettings.mapUrl = sharedPref.getString("mapUrl", 
				getResources().getString(R.string.mapUrl));

		appSettings.BelnetUrl = sharedPref.getString("BelnetUrl", 
				getResources().getString(R.string.BelnetUrl));

		appSettings.iconUrl = sharedPref.getString("iconUrl", 
				getResources().getString(R.string.iconUrl));
		
		appSettings.earthmineServiceUrl = sharedPref.getString("earthmineServiceUrl", 
				getResources().getString(R.string.earthmineServiceUrl));
		
		appSettings.earthmineSecret = sharedPref.getString("earthmineSecret", 
				getResources().getString(R.string.earthmineSecret));
		
		appSettings.earthmineKey = sharedPref.getString("earthmineKey", 
				getResources().getString(R.string.earthmineKey));
		
		appSettings.earthminePanoramaUrl = sharedPref.getString("earthminePanoramaUrl", 
				getResources().getString(R.string.earthminePanoramaUrl));		
	}

	public void saveAppSettings() {
		AppSettings appSettings = Util.getAppSettings();

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("mapUrl", appSettings.mapUrl);
		editor.putString("BelnetUrl", appSettings.BelnetUrl);
		editor.putString("iconUrl", appSettings.iconUrl);
		editor.putString("earthmineServiceUrl", appSettings.earthmineServiceUrl);
		editor.putString("earthmineSecret", appSettings.earthmineSecret);
		editor.putString("earthmineKey", appSettings.earthmineKey);
		editor.putString("earthminePanoramaUrl", appSettings.earthminePanoramaUrl);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	private void updateAppSettings() {
		String requestUrl = getString(R.string.updateUrl);
		
		class DownloadListener implements AsyncDownloader.AsyncDownloadListener {

			@Override
			public void onDownloadCompleted(String response) {
				// A null response leaves the current settings unchanged.
				if (response != null) {
					AppSettings appSettings = Util.getAppSettings();
					
					try {
						// Fields are assigned in order. A missing key throws, which leaves the
						// earlier fields updated in memory and skips saveAppSettings.
						JSONObject json = new JSONObject(response);
						appSettings.mapUrl = json.getString("mapUrl");
						appSettings.BelnetUrl = json.getString("BelnetUrl");
						appSettings.iconUrl = json.getString("iconUrl");
						appSettings.earthmineServiceUrl = json.getString("earthmineServiceUrl");
						appSettings.earthmineSecret = json.getString("earthmineSecret");
						appSettings.earthmineKey = json.getString("earthmineKey");
						appSettings.earthminePanoramaUrl = json.getString("earthminePanoramaUrl");
						saveAppSettings();
					} catch (Exception e) {}
				}
			}			
		}

		AsyncDownloader downloader
		= new AsyncDownloader(requestUrl, new DownloadListener());
		downloader.execute("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows an options menu with no items added.
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!firstLocationReceived) {
			updateAppSettings();
			firstLocationReceived = true;
		}
		
		
		// The declination depends on position and date, so it is recomputed from each fix at the
		// current time.
		gmf = new GeomagneticField(
				(float)location.getLatitude(),
				(float)location.getLongitude(),
				(float)location.getAltitude(),
				System.currentTimeMillis());

		// The declination is negated and converted to radians. For example, 5° east gives about
		// −0.087 rad.
		float dec = (float)Math.toRadians(-gmf.getDeclination());

		synchronized (magneticNorthCompensation) {
			magneticNorthCompensation.toIdentity();
			// The cos/sin entries form a rotation by dec about the second, vertical axis.
			magneticNorthCompensation.set(
					FloatMath.cos(dec),  0,  FloatMath.sin(dec), 
					0         ,  1,  0        , 
					-FloatMath.sin(dec), 0,  FloatMath.cos(dec));
		}
		Util.setMagneticNorthCompensation(magneticNorthCompensation);

		Util.updateLastLocation(location);
	}

	@Override public void onProviderEnabled(String provider) {}

	@Override public void onProviderDisabled(String provider) {}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onBackPressed()
	{
		// While a 360 fragment is open, back closes it, clears its Util references and tells the
		// map host. It does not leave the activity.
		if(Util.getGL360Fragment() != null ){
			Util.getGL360Fragment().finishSelf();
			Util.setGL360Activity(null);
			Util.setGL360Fragment(null);
			Util.setGL360SurfaceView(null);
			
			MapHost    mapHost    = Util.getMapHost();
			if(mapHost != null)
				mapHost.returnOn360Closed();
		}
		else{
			// The dialog cannot be cancelled. Only the positive button passes the back press on to
			// the default handling.
			new AlertDialog.Builder(this)
			.setMessage("Uygulamadan çıkmak istediğinizden emin misiniz?")
			.setCancelable(false).setPositiveButton("Evet", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.super.onBackPressed();
				}
			}).setNegativeButton("Hayır", null)
			.show();
		
		}
	}
}
