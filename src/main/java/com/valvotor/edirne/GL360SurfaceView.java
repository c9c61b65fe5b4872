/*
 * Shows a 360° panorama drawn by GL360Renderer and turns touch input into view angles: one-finger
 * drags set pitch (mAngleX) and yaw (mAngleY), and pinches set a zoom factor. Over the GL view it
 * lays a FrameLayout of arrow images, one per connection of the current panorama.
 * setCurrentPanorama rebuilds the arrows, and every touch event re-rotates them from the shared
 * angles. Lifting a finger sends the current heading to the map host. Tapping an arrow maps the
 * touch back through the arrow's matrix and asks the renderer to load that connection's panorama.
 */
package com.valvotor.edirne;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class GL360SurfaceView extends GLSurfaceView {

	/**
	 * These sizes are static and are overwritten in the constructor from the arrow drawable's
	 * intrinsic size, so the listed values apply only until the first view is built.
	 */
	private static int ARROW_WIDTH            = 28;
	private static int ARROW_HEIGHT           = 48;
	private static int ARROW_HEIGHT_DRAWN     = 68;
	private static int ARROW_PADDING          = 68;

	/**
	 * The container is created on the first updateArrowButtons call and arrowContainerAdded
	 * ensures it is added to the activity content just once. arrowImages keeps the same order as
	 * currentPanorama.connections, so image i belongs to connection i.
	 */
	private FrameLayout         arrowContainer      = null;
	private boolean             arrowContainerAdded = false;
	private List<ImageView>     arrowImages         = new ArrayList<ImageView>();
	private int                 arrowLeftMargin = 0;
	private int                 arrowTopMargin  = 0;
	
	private GL360Renderer mRenderer = null;
	private float mScaleFactor = 1.f;
	private float mPreviousX = 0.0f;
	private float mPreviousY = 0.0f;
	/**
	 * Pitch in radians, clamped to ±π/2. Yaw in radians, starting at π, which getViewHeading maps
	 * to a view yaw of 0 degrees.
	 */
	private float mAngleX   = 0.0f;
	private float mAngleY   = (float)Math.PI;

	private ScaleGestureDetector mScaleDetector;

	private Panorama currentPanorama = null;
	private ProgressBar mProgressBar;
		
	public GL360SurfaceView(Context context, ProgressBar progressBar) {
		super(context);
		
		arrowTouchListener = new ArrowTouchListener();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

	    // The client version must be set before setRenderer, or the renderer gets a GLES 1
	    // context.
	    setEGLContextClientVersion(2);
		mRenderer = new GL360Renderer(context, this);
		setRenderer(mRenderer);		

		mProgressBar = progressBar;

		Drawable arrowImg = getResources().getDrawable(R.drawable.arrow);
		ARROW_WIDTH = arrowImg.getIntrinsicWidth();
		ARROW_HEIGHT = arrowImg.getIntrinsicHeight();
		// The drawn height is 1.4 times the bitmap height, and the padding around each arrow
		// equals it. For example, a 20×40 drawable gives a drawn height and padding of 56.
		ARROW_HEIGHT_DRAWN = (int)(1.4 * ARROW_HEIGHT);
		ARROW_PADDING        = ARROW_HEIGHT_DRAWN;

		Util.setGL360SurfaceView(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		// MotionEvent reports input details from the touch screen
	    // and other input controls. In this case, you are only
	    // interested in events where the touch position changed.

	    float x = e.getX();
	    float y = e.getY();
	    
	    // The scale detector sees every event first so that isInProgress is current when
	    // ACTION_MOVE is handled below.
	    mScaleDetector.onTouchEvent(e);

	    switch (e.getAction()) {
	    
	        case MotionEvent.ACTION_UP:

	        	if (currentPanorama != null) {
	                float heading = getViewHeading();
	        		
	        		MapHost    mapHost    = Util.getMapHost();        		
	        		if (mapHost != null)
	        			mapHost.returnOn360LocationChanged(currentPanorama.lat, currentPanorama.lon, heading);
	        	}
	        	
	        	break;
	        
	        case MotionEvent.ACTION_MOVE:
	        	
        		// If scaling, cancel the rotation
        		if (mScaleDetector.isInProgress())
        			break;
	        	
        		// A vertical drag changes pitch and a horizontal drag changes yaw. For example,
        		// 100 px right adds 0.3 rad of yaw, and 100 px down adds 0.2 rad of pitch, which
        		// is then clamped to ±π/2.
        		float dx = x - mPreviousX;
	            float dy = y - mPreviousY;
	            
	            float coefX = 0.003f;
	            float coefY = 0.002f;

	            mAngleX += coefY * dy;
	            if (mAngleX > Math.PI/2)
	            	mAngleX = (float)(Math.PI/2);
	            else if (mAngleX < -Math.PI/2)
	            	mAngleX = -(float)(Math.PI/2);
	            
	            mAngleY += coefX * dx;
	            // Negative yaw is wrapped up by 2π. Yaw above 2π is left as it is.
	            if (mAngleY < 0)
	            	mAngleY += 2 * Math.PI;
	            
	            mRenderer.setAngleX(mAngleX);
	            mRenderer.setAngleY(mAngleY);
	            
	            requestRender();
	            
	            break;
	            
	    }

	    // The position is stored on every action, including ACTION_DOWN, so the first move of a
	    // new gesture measures from the touch-down point and not from where the last gesture
	    // ended.
	    mPreviousX = x;
	    mPreviousY = y;
	    
	    rotateArrowButtons();
	    
	    return true;
	}
	
	public void loadPanoramaAtLocation(double lat, double lon) {
		mRenderer.loadPanoramaAtLocation(lat, lon);
	}
	
	/**
	 * Requires currentPanorama to be set. viewYaw is (π − mAngleY) in degrees: mAngleY π gives 0
	 * and π/2 gives 90. With viewYaw −30 and panorama yaw −90, the panorama yaw becomes 270 and
	 * the heading 240. The sum is raised by 360 only when it is negative.
	 */
	public float getViewHeading() {
		float viewYaw = (float)(((Math.PI - mAngleY)/Math.PI) * 180);
		float panoramaYaw = (float)currentPanorama.yaw;
        if (panoramaYaw < 0) panoramaYaw += 360;
        float heading = viewYaw + panoramaYaw;
        if (heading < 0) heading += 360;
        
        return heading;
	}
	
	public void showLoadingAnimation() {
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingAnimation() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	public void setCurrentPanorama(Panorama pano) {
		currentPanorama = pano;
		updateArrowButtons();
	}
	
	private ArrowTouchListener arrowTouchListener;
		
	/**
	 * Only ACTION_UP selects an arrow. The touch point minus the padding is mapped through the
	 * inverse of each image's own matrix back into unrotated arrow space, where the arrow spans
	 * 0..ARROW_WIDTH by 0..ARROW_HEIGHT_DRAWN plus a 4 px tolerance. The first image in list order
	 * that contains the point wins.
	 */
	public class ArrowTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				
				float eventX         = event.getX() - ARROW_PADDING;
				float eventY         = event.getY() - ARROW_PADDING;
				float[] paddingXY    = new float[]{ARROW_PADDING, ARROW_PADDING};
				android.graphics.Matrix rotationMatrix = arrowContainer.getMatrix();
				rotationMatrix.mapPoints(paddingXY);
				float[] eventXY       = new float[]{eventX, eventY};
				android.graphics.Matrix inverseRotationMatrix = new android.graphics.Matrix();
				rotationMatrix.invert(inverseRotationMatrix);
				inverseRotationMatrix.mapPoints(eventXY);

				int tol = 4;
				
				int numImages = arrowImages.size();
				for (int i = 0; i < numImages; i++) {
					ImageView img = arrowImages.get(i);

					android.graphics.Matrix invertMatrix = new android.graphics.Matrix();
					img.getImageMatrix().invert(invertMatrix);
					
					float[] eventXY1      = new float[]{eventX, eventY};
					invertMatrix.mapPoints(eventXY1);					
					
					int x = (int)eventXY1[0];
					int y = (int)eventXY1[1];

					boolean touched = 
						(x >= -tol && x <= ARROW_WIDTH + tol) 
						&& 
						(y >= -tol && y <= ARROW_HEIGHT_DRAWN + tol);

					if (touched) {
						String strTag = (String)img.getTag();
						// Tags are "100" plus the connection index, so tag − 100 recovers the
						// index into connections.
						int tag = Integer.parseInt(strTag);
						Panorama moveTo = currentPanorama.connections.get(tag - 100);
						mRenderer.loadPanoramaWithId(moveTo.panoId);
						
						return true;
					}
				}
			}
			
			return false;			
		}
	}
	
	public class ArrowBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View btn) {
			// Uses the same tag-to-connection mapping as the touch listener.
			String strTag = (String)btn.getTag();
			int tag = Integer.parseInt(strTag);
			Panorama moveTo = currentPanorama.connections.get(tag - 100);
			mRenderer.loadPanoramaWithId(moveTo.panoId);
		}
	}
	
	public void updateArrowButtons() {
		if (currentPanorama != null) {
			Activity activity = Util.getGL360Activity();

			Display display = activity.getWindowManager().getDefaultDisplay();        
			Point size = new Point();
			display.getSize(size);    	
			int width = size.x;
			int height = size.y;

			// The container is the arrow plus padding on each side, centred horizontally, with its
			// top placed 2.5 drawn heights above the display bottom. Example: on a 1080×1920
			// display with width 20 and drawn height and padding 56, w is 132, h is 168, the left
			// margin is 474 and the top margin is 1780.
			int w = ARROW_WIDTH + ARROW_PADDING * 2;
			int h = ARROW_HEIGHT_DRAWN + ARROW_PADDING * 2;
			arrowLeftMargin = (width -  w) / 2;
			arrowTopMargin  = (int)(height - ARROW_HEIGHT_DRAWN * 2.5);

			FrameLayout.LayoutParams layoutParams
			= new FrameLayout.LayoutParams(w, h);
			layoutParams.leftMargin = arrowLeftMargin;
			layoutParams.topMargin  = arrowTopMargin;

			if (!arrowContainerAdded) {
				arrowContainer = new FrameLayout(activity);
				activity.addContentView(arrowContainer, layoutParams);
				arrowContainerAdded = true;
			}

			arrowContainer.setLayoutParams(layoutParams);
			arrowContainer.setClickable(true);
			arrowContainer.setOnTouchListener(arrowTouchListener);
			
			// The pivot sets the point about which setRotationX in rotateArrowButtons tilts the
			// container: its horizontal centre, padding plus drawn height from the top.
			arrowContainer.setPivotX(w/2);
			arrowContainer.setPivotY(ARROW_PADDING + ARROW_HEIGHT_DRAWN);

			// Old images are removed first so that arrowImages stays index-aligned with the new
			// connections.
			clearArrowImages();

			final int numConnections = currentPanorama.connections.size();
			for (int i = 0; i < numConnections; i++) {
				RelativeLayout.LayoutParams params
				= new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = 0;
				params.topMargin  = 0;

				ImageView imageView = new ImageView(activity);
				imageView.setPadding(ARROW_PADDING, ARROW_PADDING, ARROW_PADDING, ARROW_PADDING);

				imageView.setTag(String.valueOf(i + 100));
				imageView.setImageResource(R.drawable.arrow);

				arrowContainer.addView(imageView, params);

				arrowImages.add(imageView);
			}

			rotateArrowButtons();
		}
	}

	/**
	 * Returns early when there is no panorama or no connection. Each arrow turns by −(viewYaw +
	 * panoramaYaw − connectionYaw) degrees. Because the translation is applied to points before
	 * the rotation, the arrow's bottom centre is moved to the origin and rotated about it. For
	 * example, viewYaw 0 with panorama and connection yaw both 90 gives no rotation.
	 */
	public void rotateArrowButtons() {
		if (currentPanorama != null) {
			final int numConnections = currentPanorama.connections.size();

			if (numConnections == 0) return;
			
			float viewYaw = (float)(((Math.PI - mAngleY)/Math.PI) * 180);
			float panoramaYaw = (float)currentPanorama.yaw;
			if (panoramaYaw < 0) panoramaYaw += 360;
			for (int i = 0; i < numConnections; i++) {
				Panorama connection = currentPanorama.connections.get(i);

				float      connectionYaw = (float)connection.yaw;
				if (connectionYaw < 0) connectionYaw += 360;
				float      rotationYaw   = viewYaw + panoramaYaw - connectionYaw;

				ImageView  img      = arrowImages.get(i);
				android.graphics.Matrix matrix = new android.graphics.Matrix();
				img.setScaleType(ImageView.ScaleType.MATRIX);
				matrix.preRotate(-rotationYaw);
				matrix.preTranslate(-0.5f * ARROW_WIDTH, -ARROW_HEIGHT_DRAWN);
				img.setImageMatrix(matrix);        
			}

			float maxPersp = 1.0995574f;
			// The tilt is π/2 − |pitch|, capped at maxPersp (about 63°). A level view gets the
			// capped tilt, and looking straight up or down gets 0.
			float perspRot = (float)(Math.PI/2 - Math.abs(mAngleX));
			if (perspRot > maxPersp)
				perspRot = maxPersp;
			
			if (mAngleX < 0) {
			}
			
			// setRotationX takes degrees, hence the conversion from radians.
			arrowContainer.setRotationX((float)(perspRot/Math.PI*180));
		}
	}

	/**
	 * Removes the arrow images and then the container from its parent view.
	 */
	public void cleanup() {
		clearArrowImages();

		if (arrowContainerAdded) {
			ViewGroup vg = (ViewGroup)arrowContainer.getParent();
            vg.removeView(arrowContainer);
		}
	}

	/**
	 * Each image is detached from its parent before the list is emptied, so a rebuild never leaves
	 * orphaned views in the container.
	 */
	private void clearArrowImages() {
		int numImages = arrowImages.size();
		for (int i = 0; i < numImages; i++) {
			ImageView img = arrowImages.get(i);

			ViewGroup vg = (ViewGroup)img.getParent();
            vg.removeView(img);
		}

		arrowImages.clear();
	}
	
    /**
     * The accumulated scale is clamped to 1..8, so the renderer zoom (scale − 1)/10 stays within
     * 0..0.7. For example, a scale of 3 gives 0.2.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 8.0f));

            mRenderer.setZoomFactor((mScaleFactor - 1.f)/ 10.f);

            requestRender();

            return true;
        }
    }
	
}
