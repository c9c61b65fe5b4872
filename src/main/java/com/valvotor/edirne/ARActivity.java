package com.valvotor.edirne;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

/**
 * Camera preview with the AR overlay on top. While open it is Util's AR activity. The compass
 * (accelerometer and magnetic field) gives the azimuth of the camera direction in radians, for the
 * display's rotation and corrected for magnetic north, to Util.updateLastAzimuth.
 */
public class ARActivity extends Activity implements SensorEventListener {

	private ARCameraOverlayView overlayView;
	private ProgressBar progressBar;
	private SensorManager sensorManager;

	private float[] gravity = null;
	private float[] geomagnetic = null;

	// Device axes that remapCoordinateSystem maps onto the world's X and Y for the display rotation.
	private int axisX;
	private int axisY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ar);

		overlayView = (ARCameraOverlayView) findViewById(R.id.aRCameraOverlayView1);
		progressBar = (ProgressBar) findViewById(R.id.arProgressBar);
		findViewById(R.id.arCloseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				setDeviceOrientation(Orientation.ORIENTATION.LANDSCAPE, 90, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X);
				break;
			case Surface.ROTATION_180:
				setDeviceOrientation(Orientation.ORIENTATION.PORTRAIT, 180, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z);
				break;
			case Surface.ROTATION_270:
				setDeviceOrientation(Orientation.ORIENTATION.LANDSCAPE, 270, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X);
				break;
			default:
				setDeviceOrientation(Orientation.ORIENTATION.PORTRAIT, 0, SensorManager.AXIS_X, SensorManager.AXIS_Z);
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Util.setARActivity(this);
	}

	private void setDeviceOrientation(Orientation.ORIENTATION o, int angle, int axisX, int axisY) {
		Util.setDeviceOrientation(o);
		Util.setDeviceOrientationAngle(angle);
		this.axisX = axisX;
		this.axisY = axisY;
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			if (sensor != null)
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Util.setARActivity(null);
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();

		float[] r = new float[9];
		if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
			return;

		float[] outR = new float[9];
		SensorManager.remapCoordinateSystem(r, axisX, axisY, outR);

		// The remapped Y axis is the camera direction. In east, up, south coordinates the
		// compensation matrix turns it about the up axis by the magnetic declination.
		float[] dir = {outR[1], outR[7], -outR[4]};
		Matrix compensation = Util.getMagneticNorthCompensation();
		synchronized (compensation) {
			dir = compensation.multiply(dir);
		}
		Util.updateLastAzimuth((float) Math.atan2(dir[0], -dir[2]));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void setCameraFOV(float fov) {
		overlayView.setCameraFOV(fov);
	}

	public void setAzimuth(float azimuth) {
		overlayView.setAzimuth(azimuth);
	}

	public void setCenterLocation(Location location) {
		overlayView.setCenterLocation(location);
	}

	public void setARPoints(List<ARPoint> arPoints) {
		overlayView.setARPoints(arPoints);
	}

	public void showLoadingAnimation() {
		// MapHost.updateARPoints calls this from the page's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideLoadingAnimation() {
		progressBar.setVisibility(View.INVISIBLE);
	}
}
