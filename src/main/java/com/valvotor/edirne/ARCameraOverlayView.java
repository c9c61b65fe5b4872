/*
 * Draws an augmented-reality overlay on top of the camera view: a labelled marker for each point
 * inside the camera's horizontal field of view, and a small radar disc in the top-right corner.
 * setARPoints measures each point's distance from the last known location, records the smallest
 * and largest distance and sorts the list nearest first. setAzimuth stores the heading and
 * triggers a redraw; angles are in radians throughout. Each drawn marker stores its screen
 * rectangle on its ARPoint, and onTouchEvent tests those rectangles when the finger lifts. A hit
 * closes the AR activity and passes the point's id to the map host.
 */
package com.valvotor.edirne;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ARCameraOverlayView extends View {
	
	/**
	 * Float.MAX_VALUE means no heading has arrived yet; until setAzimuth stores one, drawRadar
	 * skips the view wedge.
	 */
	private float mAzimuth=Float.MAX_VALUE;
	
	private Location mCenter;
	private int mRadarSize;
	
	/**
	 * Horizontal field of view in radians, in the same unit as the azimuth; it both filters points
	 * and maps an angle to an x pixel.
	 */
	private float mFOV;
	private int mWidth;
	private int mHeight;
	
	private Bitmap defaultIcon;
	
	private Paint radarRangePaint;
	private Paint radarFillPaint;
	private Paint radarPointPaint;
	private Paint debugTextPaint;
	private Paint markerBGPaint;
	private Paint markerTitlePaint;
	private Paint markerSubtitlePaint;
	
	/**
	 * Set by initialize on the first draw, so the radar size stays fixed at whatever the view
	 * measured then.
	 */
	private Boolean initialized=false;
	
	private List<ARPoint> mARPoints=new ArrayList<ARPoint>();
	
	public ARCameraOverlayView(Context context) {
		super(context);
	}
	
	/**
	 * Consumes every event so the view keeps receiving the gesture through ACTION_UP. The list is
	 * sorted nearest first, so where markers overlap, the nearer one (drawn on top) wins the hit.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			float touchX=event.getX();
			float touchY=event.getY();
			int count=mARPoints.size();
			for (int i=0;i<count;i++)
			{
				ARPoint arPoint=mARPoints.get(i);
				// Points outside the view keep the (-1,-1,-1,-1) rectangle, which is empty, so
				// they never match.
				if (arPoint.hitTest(touchX, touchY))
				{
					// The AR activity is finished and its Util reference cleared before the map
					// host is told which point was chosen.
					if (Util.getARActivity()!=null)
					{
						Util.getARActivity().finish();
						Util.setARActivity(null);
					}
					
					MapHost mapHost=Util.getMapHost();
					if (mapHost!=null)
						mapHost.returnOnArPointClicked(arPoint.poiId);
					
					return true;
				}
			}
			return true;
		}
		
		return true;
	} 
	
	/**
	 * Decoded on first use and reused for every point whose own icon has not arrived.
	 */
	private Bitmap getDefaultIcon() {
		if (this.defaultIcon==null)
		{
			this.defaultIcon=BitmapFactory.decodeResource(getResources(),R.drawable.poi_icon);
		}
		return this.defaultIcon;
	}
	
	public ARCameraOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ARCameraOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setCameraFOV(float fov) {
		this.mFOV=fov;
	}

	public void setAzimuth(float azimuth) {
		this.mAzimuth=azimuth;
		invalidate();
	}
	
	/**
	 * setARPoints overwrites this with Util.getLastLocation().
	 */
	public void setCenterLocation(Location location) {
		mCenter=location;
	}

	/**
	 * Distance range from the last setARPoints call; drawMarkers turns it into a marker scale and
	 * drawRadar into the radar's range.
	 */
	private float minDistance;
	private float maxDistance;
	
	/**
	 * Keeps the caller's list itself, so the sort below reorders that list in place. Each point
	 * also starts its icon download here.
	 */
	public void setARPoints(List<ARPoint> arPoints) {
		
		this.mCenter=Util.getLastLocation();
		this.mARPoints=arPoints;
		ARPoint arPoint;
		
		this.minDistance=Float.MAX_VALUE;
		this.maxDistance=Float.MIN_VALUE;
		
		int count=this.mARPoints.size();
		for (int i=0;i<count;i++)
		{
			arPoint=this.mARPoints.get(i);
			
			arPoint.downloadIcon();
			arPoint.distance=arPoint.loc.distanceTo(this.mCenter);
			
			if (arPoint.distance<this.minDistance)
				this.minDistance=arPoint.distance;

			if (arPoint.distance>this.maxDistance)
				this.maxDistance=arPoint.distance;
				
		}               
		
		Collections.sort(this.mARPoints);
		
		invalidate();
	}
	
	/**
	 * Returns the point's angle measured from the left edge of the view, in 0..FOV, or
	 * Float.MAX_VALUE if it lies outside. Example: azimuth 0.2 and FOV 1.0 give a start of -0.3,
	 * wrapped to 5.983. A bearing of 10° (0.1745 rad) gives a delta of -5.81, wrapped to 0.4745,
	 * which is inside the view.
	 */
	private float pointAngleInCameraView(ARPoint pt) {
		
		float startAngle=this.mAzimuth-0.5f*this.mFOV;
		if (startAngle<0)
			startAngle+=(float)(2*Math.PI);
		
		
		// bearingTo returns degrees in -180..180; converting and wrapping puts the bearing in
		// 0..2π, the same range as startAngle.
		float ptAngle=(float)Math.toRadians(mCenter.bearingTo(pt.loc));
		if (ptAngle<0)
			ptAngle+=(float)(2*Math.PI);
		
		
		
		float deltaAngle=ptAngle-startAngle;
		if (deltaAngle<0)
			deltaAngle=(float)(2*Math.PI)+deltaAngle;
		
								
		if (deltaAngle<=this.mFOV)
			return deltaAngle;
		else
			return Float.MAX_VALUE;
	}
	
	/**
	 * Size is re-read on every frame, but paints are built only once. The radar is drawn after the
	 * markers, so it stays above them.
	 */
	@Override
	public void draw(Canvas canvas) { 
		super.draw(canvas);
		
		this.mWidth = this.getWidth();
		this.mHeight = this.getHeight();
		
		initialize();
		drawMarkers(canvas);
		drawRadar(canvas);
	}
	
	private void initialize() {
		if (!initialized)
		{
			int minScreenSize=Math.min(this.mWidth, this.mHeight);
			
			// The radar diameter is a fifth of the shorter side, but at least 30 px; a 1080x1920
			// view gives 216, a radius of 108.
			this.mRadarSize=Math.max(minScreenSize/5,30);
					
			
			this.radarFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.radarFillPaint.setColor(0x7700ff00);
			this.radarFillPaint.setStyle(Paint.Style.FILL);
			
			this.radarPointPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.radarPointPaint.setColor(Color.WHITE);
			this.radarPointPaint.setStyle(Paint.Style.FILL);
			
			this.radarRangePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.radarRangePaint.setColor(0x77ffffff);
			this.radarRangePaint.setStyle(Paint.Style.FILL);
			
			this.markerBGPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.markerBGPaint.setColor(0xCC000000);
			this.markerBGPaint.setStyle(Paint.Style.FILL);
			
			this.markerTitlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.markerTitlePaint.setColor(Color.WHITE);
			this.markerTitlePaint.setStyle(Paint.Style.FILL);
			
			this.markerSubtitlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.markerSubtitlePaint.setColor(0xffaaaaaa);
			this.markerSubtitlePaint.setStyle(Paint.Style.FILL);
			
			this.debugTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			this.debugTextPaint.setColor(Color.BLACK);
			this.debugTextPaint.setStyle(Paint.Style.FILL);
			
			this.initialized=true;
		}
	}
	
	/**
	 * Centres the marker horizontally on x and vertically on the view's middle. Its rectangle is
	 * saved in pt.drawnRect for hit testing. Scale 1 gives padding 5, a 32 px icon, 10 px title
	 * text and 8 px subtitle text.
	 */
	private void drawMarker(ARPoint pt, Canvas c, int x,float scale) {
		
		Bitmap img = pt.iconImg;
		if (img == null) {
			img = this.getDefaultIcon();
		}
		
		String title=pt.label;
		int distance=(int) pt.distance;
		
		int markerPadding=(int) (5.0f*scale);
		int iconSize=(int) (32.0f*scale);
		float fontSize=10.0f*scale;
		float markerRounding=4.0f;
			
		RectF markerRect=new RectF();
		
		Rect titleBounds=new Rect();
		Rect subTBounds=new Rect();
		
		String subtitle=String.valueOf(distance)+" m";
		
		
		this.markerTitlePaint.setTextSize(fontSize);
		this.markerTitlePaint.getTextBounds(title, 0, title.length(), titleBounds);
		
		this.markerSubtitlePaint.setTextSize(0.8f*fontSize);
		this.markerSubtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), subTBounds);
		
		// The width holds the icon, the wider text line and three paddings (left, between, right).
		// The height fits whichever is taller: the icon or the two text lines.
		int markerWidth = iconSize+Math.max(titleBounds.width(), subTBounds.width())+markerPadding*3;
		int markerHeight = Math.max(iconSize+2*markerPadding, titleBounds.height()+subTBounds.height()+3*markerPadding);
		
		markerRect.left  =   x                          - markerWidth/2;
		markerRect.right =   x                          + markerWidth/2;
		markerRect.top   =   this.mHeight/2             - markerHeight/2;
		markerRect.bottom=   this.mHeight/2             + markerHeight/2;
		
		pt.drawnRect.set(markerRect);
		
		c.drawRoundRect(markerRect, markerRounding, markerRounding, this.markerBGPaint);

		Rect src=new Rect(0,0,img.getWidth(),img.getHeight());
		float aspectRatio=1.0f;
		// The ratio is always at most 1 and shortens the icon's shorter side only. A 64x32 icon at
		// scale 1 gets a 32x16 box.
		if (img.getWidth()!=img.getHeight())
		{
			aspectRatio=(float)img.getWidth()/(float)img.getHeight();
			if (aspectRatio>1)
			{
				aspectRatio=1.0f/aspectRatio;
			}
		}
		
		// The icon sits inside the top-left padding with its longer side equal to iconSize.
		Rect dst=new Rect((int)(markerRect.left+markerPadding),
						  (int)(markerRect.top+markerPadding),
						  (int)(markerRect.left+markerPadding+iconSize*(img.getWidth()<img.getHeight()?aspectRatio:1)),
						  (int)(markerRect.top+markerPadding+iconSize*(img.getHeight()<img.getWidth()?aspectRatio:1)));
		
		c.drawBitmap(img, src, dst, null);
		
		// Baselines: the title sits one padding plus its height below the top; the subtitle sits
		// one more padding plus its own height lower.
		c.drawText(title, 
				   (int)(markerRect.left+iconSize+2*markerPadding),
				   (int)(markerRect.top+markerPadding+titleBounds.height()),				   
				   this.markerTitlePaint);
		
		c.drawText(subtitle, 
				   (int)(markerRect.left+iconSize+2*markerPadding),
				   (int)(markerRect.top+2*markerPadding+titleBounds.height()+subTBounds.height()),				   
				   this.markerSubtitlePaint);
	}
	
	/**
	 * Walks the list backwards, from farthest to nearest, because it is sorted nearest first.
	 * Points outside the view get their hit rectangle reset so stale taps miss.
	 */
	private void drawMarkers(Canvas canvas) {
		
		ARPoint pt;
		float startAngle;
		float deltaAngle;
		float scale;
		
		if (this.mARPoints!=null)
		{
			int count=this.mARPoints.size();
			
			startAngle=this.mAzimuth-0.5f*this.mFOV;
			if (startAngle<0)
				startAngle+=(float)(2*Math.PI);
						
			// farthest points first so nearer markers are drawn on top
			for (int i=count-1;i>=0;i--)
			{
				pt=this.mARPoints.get(i);
				
				deltaAngle=this.pointAngleInCameraView(pt);
				
				if (deltaAngle==Float.MAX_VALUE)
				{
					pt.resetDrawnRect();
				}			
				else
				{				
					scale=1.0f;
					// The nearest point gets scale 2 and the farthest gets 1: with min 100, max
					// 500, a point at 300 gets 1.5. If all distances are equal the scale stays 1,
					// avoiding a division by zero.
					if (this.maxDistance!=this.minDistance)
						scale=1.0f+(this.maxDistance-pt.distance)/(this.maxDistance-this.minDistance);
					
					// Linear map: deltaAngle 0 is the left edge and deltaAngle FOV is the right
					// edge.
					float x=(float)this.mWidth*deltaAngle/this.mFOV;
					
					drawMarker(pt,canvas,(int)x,scale);
				}				
			}
		}
	}
	
	/**
	 * Plots every point as a dot on the radar, not only the visible ones, and then draws the
	 * field-of-view wedge.
	 */
	private void drawRadar(Canvas canvas) {
		
		int radarPadding=5;
		
		int radius=this.mRadarSize/2;
		
		float cx=this.mWidth-radius-radarPadding;
		float cy=radarPadding+radius;
		
		float angle;
		float d;
		float dx;
		float dy;
		
		canvas.drawCircle(cx, cy, radius, this.radarFillPaint);
		
		// The range extends 10% past the farthest point, so that point lands at about 91% of the
		// radius.
		float maxRadarRange=this.maxDistance * 1.1f;
		if (this.mARPoints!=null)
		{
			ARPoint pt;
			int count=this.mARPoints.size();
			
			for (int i=0;i<count;i++)
			{
				pt=this.mARPoints.get(i);
				
				// Turns a compass bearing (clockwise from north) into a math angle
				// (counterclockwise from east); dy is subtracted because screen y grows downward.
				angle=(float)(Math.PI/2-(float)Math.toRadians(this.mCenter.bearingTo(pt.loc)));
				d=mCenter.distanceTo(pt.loc);
				
				dx=(float)((d/maxRadarRange)*radius*Math.cos(angle));
				dy=(float)((d/maxRadarRange)*radius*Math.sin(angle));
				
				canvas.drawCircle(cx+dx, cy-dy, 2, this.radarPointPaint);
			}
		}
		
		angle=this.mFOV;
		// The heading is converted the same way as the dots. drawArc measures degrees clockwise
		// from +x, hence 2π minus the start. Example: azimuth 0 and FOV 1 give a start of 241.4°
		// and a sweep of 57.3°, centred on 270°, straight up.
		float dir = (float) (Math.PI/2 - this.mAzimuth);
		
		if (dir>2*Math.PI)
			dir-=2*Math.PI;
		else if (dir<0)
			dir+=2*Math.PI;
		
		if (this.mAzimuth!=Float.MAX_VALUE)
		{								
			float startAngle=dir+0.5f*angle;
			
			canvas.drawArc(new RectF(cx-radius,
									 cy-radius,
									 cx+radius,
									 cy+radius),
						   (float)Math.toDegrees(2*Math.PI-startAngle), 
						   (float)Math.toDegrees(angle), 
						   true, this.radarRangePaint);
		}
		
		// The north label sits at a fixed position near the top of the radar, since the radar
		// never rotates.
		canvas.drawText("N", cx-5, 17, this.radarPointPaint);
	}
	
	private void drawDebug(Canvas canvas) {
		
		String strLoc;
		
		if (this.mCenter==null)
			strLoc="Henüz konum yok";
		else 
			strLoc=String.valueOf(this.mCenter.getLatitude())+", "+String.valueOf(this.mCenter.getLongitude())+" @"+String.valueOf(this.mCenter.getAccuracy());
		
		canvas.drawText(strLoc, 80, 20, this.debugTextPaint);
	}
	
	
	
	
	
}
