/*
 * Robolectric tests of the AR screen. AR is opened through the registered MapHost, and the tests
 * check numbered point requests and their replies, the loading animation, where points land in the
 * overlay and which one a touch picks. They also check the compass azimuth, its magnetic-north
 * correction, how it follows the display rotation, and that Util drops the activity once it is
 * destroyed.
 */
package com.valvotor.edirne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

public class ARViewTest extends AppTestBase {

	// From the centre 41.6779, 26.5593: 300 m north, 200 m south and 100 m north.
	private static final String POINTS = "["
			+ "{\"id\":11,\"lat\":41.6806,\"lon\":26.5593,\"icon\":\"mosque.png\",\"label\":\"Kuzey uzak\"},"
			+ "{\"id\":13,\"lat\":41.6761,\"lon\":26.5593,\"icon\":\"bridge.png\",\"label\":\"Güney\"},"
			+ "{\"id\":12,\"lat\":41.6788,\"lon\":26.5593,\"icon\":\"museum.png\",\"label\":\"Kuzey yakın\"}]";

	/**
	 * Launches MainActivity, asks the MapHost it registered to show AR, then builds the ARActivity
	 * that was started; the test fails if none was started.
	 */
	private ActivityController<ARActivity> openAR() {
		launch();
		Util.getMapHost().showAR();
		return startedActivity(main, ARActivity.class);
	}

	@Test
	public void pointsOfTheLatestRequestAreShownAtTheirBearingAndPicked() throws Exception {
		// The device's camera sees 60 degrees across.
		Camera camera = Camera.open();
		// Set before ARCameraView opens the camera, which then hands this 60 degree angle, in
		// radians, to the overlay as its field of view.
		camera.getParameters().set("horizontal-view-angle", "60");
		camera.release();

		ARActivity ar = openAR().get();
		assertSame(ar, Util.getARActivity());
		ARCameraView cameraView = (ARCameraView) ar.findViewById(R.id.aRCameraView1);
		// Called by hand so the camera is opened and the view angle reported without waiting for a
		// real surface.
		cameraView.surfaceCreated(cameraView.getHolder());
		View loading = ar.findViewById(R.id.arProgressBar);
		ARCameraOverlayView overlay = (ARCameraOverlayView) ar.findViewById(R.id.aRCameraOverlayView1);
		MapHost page = Util.getMapHost();

		// No location yet: the points are asked for on the first one.
		assertEquals(main.getString(R.string.mapUrl), lastUrl());
		simulateLocation(41.6779, 26.5593);
		// The request carries its number, 1, then the fix with six decimals, as %f formats it.
		assertEquals("javascript:MapWidget.getARPoints(1,41.677900,26.559300);", lastUrl());
		assertEquals(View.VISIBLE, loading.getVisibility());

		// Reply 0 does not match the pending request 1, so the animation is hidden but the overlay
		// keeps an empty list.
		page.onARPointsReady(0, POINTS);
		idle();
		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertTrue(((List<ARPoint>) field(overlay, "mARPoints")).isEmpty());

		page.onARPointsReady(1, POINTS);
		idle();
		List<ARPoint> points = field(overlay, "mARPoints");
		// The points come back sorted by distance: 100 m, 200 m, then 300 m.
		assertEquals(12, points.get(0).poiId);
		assertEquals(13, points.get(1).poiId);
		assertEquals(11, points.get(2).poiId);
		// Icons arrive from background downloads, so the looper is run until every point has one.
		waitFor("icons", () -> points.stream().allMatch(p -> p.iconImg != null));

		// Facing 0.3 rad east of north, a point due north is 0.2236 rad into the 60 degree view.
		Util.updateLastAzimuth(0.3f);
		overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
		// The 60 degree view spans 1.0472 rad, so its left edge is at 0.3 - 0.5236 = -0.2236 rad,
		// and north lies 0.2236 / 1.0472, about 21% of the width, from the left.
		float x = overlay.getWidth() * 0.2236f / (float) Math.toRadians(60);
		assertEquals(x, points.get(0).drawnRect.centerX(), 2);
		assertEquals(x, points.get(2).drawnRect.centerX(), 2);
		// The southern point is far outside the view, so its drawnRect is expected to keep left at
		// -1.
		assertEquals(-1, points.get(1).drawnRect.left, 0);

		// The nearer of the two markers under the finger is picked.
		touch(overlay, MotionEvent.ACTION_UP, x, points.get(0).drawnRect.centerY());
		// Picking a point closes the AR screen and sends the point's id to the page as a
		// javascript: URL.
		assertTrue(ar.isFinishing());
		assertEquals("javascript:MapWidget.onARPointClicked(12);", lastUrl());
	}

	@Test
	public void updateAndTimeOutOfPointRequests() {
		// Here the fix comes first, so request 1 is sent as soon as AR opens.
		simulateLocation(41.6779, 26.5593);
		ARActivity ar = openAR().get();
		View loading = ar.findViewById(R.id.arProgressBar);
		assertEquals("javascript:MapWidget.getARPoints(1,41.677900,26.559300);", lastUrl());

		Util.getMapHost().updateARPoints();
		idle();
		// Each update raises the request number, here to 2, and shows the loading animation again.
		assertEquals("javascript:MapWidget.getARPoints(2,41.677900,26.559300);", lastUrl());
		assertEquals(View.VISIBLE, loading.getVisibility());
		// A time-out for the pending number hides the animation even though no points arrived.
		Util.getMapHost().onARPointsTimedOut(2);
		idle();
		assertEquals(View.INVISIBLE, loading.getVisibility());
	}

	private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	/**
	 * The sensors are added before the activity resumes, because onResume registers only the
	 * sensors that getDefaultSensor finds at that moment.
	 */
	private ActivityController<ARActivity> openARWithCompass() {
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		return openAR();
	}

	@Test
	public void compassTurnsTheOverlayCorrectedForMagneticNorth() throws Exception {
		ActivityController<ARActivity> controller = openARWithCompass();
		ARCameraOverlayView overlay = (ARCameraOverlayView) controller.get().findViewById(R.id.aRCameraOverlayView1);

		// Held upright, the camera facing magnetic north, then east.
		send(sensors, accelerometer, 0, 9.81f, 0);
		send(sensors, magnetic, 0, -40, -20);
		assertEquals(0, Util.getLastAzimuth(), 0.01);
		send(sensors, magnetic, -20, -40, 0);
		assertEquals(Math.PI / 2, Util.getLastAzimuth(), 0.01);
		// The overlay is expected to hold exactly the azimuth Util last received.
		assertEquals(Util.getLastAzimuth(), (Float) field(overlay, "mAzimuth"), 0);

		// After a location fix the azimuth is true north's: magnetic north is the declination east of it.
		simulateLocation(41.6779, 26.5593);
		send(sensors, magnetic, 0, -40, -20);
		// The expected declination is computed the same way, for this fix at sea level and the
		// current time, instead of being fixed as a number.
		float declination = new GeomagneticField(41.6779f, 26.5593f, 0, System.currentTimeMillis()).getDeclination();
		assertEquals(Math.toRadians(declination), Util.getLastAzimuth(), 0.01);
		// Without a clear declination the check above would pass even with no correction applied.
		assertTrue(Math.abs(declination) > 1);

		controller.get().findViewById(R.id.arCloseButton).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity removes it from Util.
		assertEquals(null, Util.getARActivity());
	}

	@Test
	public void compassFollowsTheDisplayRotation() {
		// Set before the activity is created, because onCreate reads the rotation once to pick the
		// remapping axes.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		openARWithCompass();
		assertEquals(Orientation.ORIENTATION.LANDSCAPE, Util.getDeviceOrientation());
		assertEquals(90, Util.getDeviceOrientationAngle());

		// Turned on its left side, the camera facing magnetic north, then east.
		send(sensors, accelerometer, 9.81f, 0, 0);
		send(sensors, magnetic, -40, 0, -20);
		assertEquals(0, Util.getLastAzimuth(), 0.01);
		send(sensors, magnetic, -40, 20, 0);
		assertEquals(Math.PI / 2, Util.getLastAzimuth(), 0.01);
	}

	/**
	 * Delivers one reading to every listener registered on the shadow sensor manager.
	 */
	private static void send(SensorManager sensors, Sensor sensor, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}
}
