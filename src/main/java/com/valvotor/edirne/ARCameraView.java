package com.valvotor.edirne;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the back camera's preview while the view has a surface, and releases the camera when the
 * surface goes away. The camera's horizontal view angle goes to the AR activity's overlay.
 */
public class ARCameraView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera = null;

	public ARCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Back camera sensors are mounted at 90 degrees to the natural orientation.
			camera.setDisplayOrientation((450 - Util.getDeviceOrientationAngle()) % 360);
		} catch (Exception e) {
			releaseCamera();
			return;
		}

		ARActivity arActivity = Util.getARActivity();
		if (arActivity != null) {
			arActivity.setCameraFOV((float) Math.toRadians(camera.getParameters().getHorizontalViewAngle()));
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
