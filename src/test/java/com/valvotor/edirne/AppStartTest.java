package com.valvotor.edirne;

import static org.junit.Assert.assertEquals;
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
		prefs.edit().putString("mapUrl", "http://localhost:8765/map/?saved").commit();

		launch();

		SplashActivity splash = startedActivity(main, SplashActivity.class).get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
		// The map page was loaded from the saved setting; the unsaved ones come from the resources.
		assertEquals("http://localhost:8765/map/?saved", lastUrl());
		assertEquals(main.getString(R.string.iconUrl), Util.getAppSettings().iconUrl);
		assertNotNull(main.findViewById(R.id.mainLayout));

		waitFor("settings saved", () -> "http://localhost:8765/map/".equals(prefs.getString("mapUrl", null)));
		assertEquals("edirne-key", prefs.getString("earthmineKey", null));

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders())
			assertTrue(provider, shadowOf(lm).getLocationUpdateListeners(provider).contains(main));
	}
}
