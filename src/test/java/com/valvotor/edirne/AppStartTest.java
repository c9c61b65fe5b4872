/*
 * Robolectric tests of start-up. They cover the splash screen, settings taken first from saved
 * preferences and resources and then from the stub server's download, and location listening on
 * every provider. They also check that settings are refreshed on the first fix only, that
 * listening stops when the activity is destroyed, and that the last location is seeded from the
 * most accurate cached fix.
 */
package com.valvotor.edirne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

	@Test
	public void startShowsSplashLoadsSettingsAndFollowsLocation() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// The preferences file is named after MainActivity; a mapUrl saved here is used for the
		// first page load, before any download.
		prefs.edit().putString("mapUrl", "http://localhost:8765/map/?saved").commit();

		launch();

		SplashActivity splash = startedActivity(main, SplashActivity.class).get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
		// The map page was loaded from the saved setting; the unsaved ones come from the resources.
		assertEquals("http://localhost:8765/map/?saved", lastUrl());
		assertEquals(main.getString(R.string.iconUrl), Util.getAppSettings().iconUrl);
		assertNotNull(main.findViewById(R.id.mainLayout));

		// The settings downloaded from the stub server, including the key, are written over the
		// saved ones.
		waitFor("settings saved", () -> "http://localhost:8765/map/".equals(prefs.getString("mapUrl", null)));
		assertEquals("edirne-key", prefs.getString("earthmineKey", null));

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// MainActivity itself is the listener, and it must be registered for each provider the
		// manager reports.
		for (String provider : lm.getAllProviders())
			assertTrue(provider, shadowOf(lm).getLocationUpdateListeners(provider).contains(main));

		// The settings are asked for again on the first location fix only.
		prefs.edit().clear().commit();
		simulateLocation(41.6779, 26.5593);
		waitFor("settings saved again", () -> prefs.contains("mapUrl"));
		prefs.edit().clear().commit();
		simulateLocation(41.6783, 26.5599);
		long second = System.currentTimeMillis();
		// Half a second of running the looper gives a second refresh time to save; the preferences
		// must still be empty afterwards.
		waitFor("a while", () -> System.currentTimeMillis() > second + 500);
		assertFalse(prefs.contains("mapUrl"));

		// A destroyed activity, such as one rotated away, follows no provider any more.
		mainController.pause().stop().destroy();
		for (String provider : lm.getAllProviders())
			assertFalse(provider, shadowOf(lm).getLocationUpdateListeners(provider).contains(main));
	}

	@Test
	public void theMostAccurateCachedFixSeedsTheLastLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50, 2000));
		// The GPS fix is newer but less accurate, 50 m against 10 m, so the network fix is
		// expected to win on accuracy.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 1000));
		launch();
		assertEquals(LocationManager.NETWORK_PROVIDER, Util.getLastLocation().getProvider());
	}

	/**
	 * Both fixes share one position, so only provider, accuracy and time differ.
	 */
	private static Location fix(String provider, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(41.6779);
		location.setLongitude(26.5593);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}
}
