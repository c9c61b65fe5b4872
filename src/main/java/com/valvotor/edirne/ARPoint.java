/*
 * Holds one point of interest: id, label, icon URL, location, distance from the user and the
 * screen rectangle of its last drawn marker. Points compare by distance, so sorting a list puts
 * the nearest first.
 */
package com.valvotor.edirne;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.location.Location;

public class ARPoint implements Comparable<ARPoint> {
	public int poiId = -1;
	public String iconUrl;
	public String label;
	public Location loc = new Location("");
	public float distance;
	public Bitmap iconImg = null;
	public RectF drawnRect;
	
	ARPoint() {
		this.drawnRect=new RectF();
		this.resetDrawnRect();
	}
	
	/**
	 * Fetches only while no icon is set; a failed fetch stores null, so a later call tries again.
	 */
	public void downloadIcon() {
		if (this.iconImg==null)
		{
			AsyncBitmapDownloader downloader=new AsyncBitmapDownloader(this.iconUrl, new AsyncBitmapDownloader.AsyncBitmapDownloaderListener() {
				
				@Override
				public void onDownloadCompleted(Bitmap response) {
					iconImg = response;
				}
			});
			downloader.execute("");
		}
	}
	
	@Override
	public int compareTo(ARPoint another) {
		return (this.distance>another.distance) ? 1 : ((this.distance<another.distance) ? -1 : 0);
	}
	
	/**
	 * All -1 makes the rectangle empty, so hitTest returns false until the marker is drawn again.
	 */
	public void resetDrawnRect() {
		this.drawnRect.set(-1, -1, -1, -1);
	}
	
	public boolean hitTest(float x, float y) {
		return this.drawnRect.contains(x, y);
	}
	
}
