package com.valvotor.edirne;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * Starts the stub server once, resets Util's static state and launches the app as its launcher
 * would. The tests play the map page's part through the MapHost the app registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected MainActivity main;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startStubAndResetUtil() throws IOException {
		try {
			StubServer.start(StubServer.DEFAULT_PORT);
		} catch (BindException alreadyRunning) {
		}
		Util.setMapHost(null);
		Util.updateLastLocation(null);
		Util.updateLastAzimuth(Float.MAX_VALUE);
		Util.setSplashHidden(false);
		Util.setSplashActivity(null);
		Util.setARActivity(null);
		Util.setGL360Activity(null);
		Util.setGL360Fragment(null);
		Util.setGL360SurfaceView(null);
		Util.setMagneticNorthCompensation(new Matrix());
		Util.setNumPanoramaFaceTiles(1);
	}

	protected MainActivity launch() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		return main;
	}

	/** Builds and shows the next activity of the given type that the given one started. */
	protected static <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> type) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
			if (intent == null)
				fail("not started: " + type.getSimpleName());
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	protected static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	protected static String lastUrl() {
		WebView webView = Util.getMapHost().mWebView;
		return shadowOf(webView).getLastLoadedUrl();
	}

	protected static void simulateLocation(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background downloads finish. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	/** A private field's value, for state that the app keeps to itself. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** The first view of the given type below root, depth first. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
