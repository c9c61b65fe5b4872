/*
 * Fetches the URL given to the constructor off the UI thread and hands the response body, or null,
 * to the listener on the UI thread. The arguments passed to execute are ignored.
 */
package com.valvotor.edirne;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncDownloader extends AsyncTask<String, Void, String> {

	public interface AsyncDownloadListener {
		void onDownloadCompleted(String response);
	}

	AsyncDownloadListener listener = null;
	String url;

	AsyncDownloader(
			String url,
			AsyncDownloadListener listener) {
		this.listener = listener;
		this.url = url;
	}

	/**
	 * The body of a 200 response; null on any other response or on any exception.
	 */
	@Override
	protected String doInBackground(String... params) {
		String s = null;
		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection) new URL(this.url).openConnection();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				s = Util.convertStreamToString(con.getInputStream());
			}
		} catch (Exception ex) {
		} finally {
			// con is still null if the URL is malformed or openConnection throws, so disconnect
			// runs only when a connection was opened.
			if (con != null)
				con.disconnect();
		}
		return s;
	}

	@Override
	protected void onPostExecute(String response) {

		if (listener != null) {
			listener.onDownloadCompleted(response);
		}
	}
}
