/*
 * Fetches one bitmap on a background thread and hands it to the listener on the UI thread. Any
 * failure yields null.
 */
package com.valvotor.edirne;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class AsyncBitmapDownloader extends AsyncTask<String, Void, Bitmap> {

	public interface AsyncBitmapDownloaderListener {
		void onDownloadCompleted(Bitmap response);
	}

	AsyncBitmapDownloaderListener listener = null;
	String url;

	AsyncBitmapDownloader(
			String url,
			AsyncBitmapDownloaderListener listener) {
		this.listener = listener;
		this.url = url;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap b = null;

		try {
			b = Util.downloadImageFromPath(this.url);
		} catch (Exception ex) {
		}
		return b;
	}

	@Override
	protected void onPostExecute(Bitmap response) {

		if (listener != null) {
			listener.onDownloadCompleted(response);
		}
	}
}
