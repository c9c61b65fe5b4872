/*
 * Posts a form-encoded request to the configured panorama service on a background thread, signed
 * with an MD5 of key, secret and Unix seconds. From the first panorama in the reply it reads the
 * id, position, yaw and each connection's id and relative yaw. It then builds the face image URLs
 * and calls loadImages, all still off the UI thread. The listener gets the result on the UI
 * thread: null when the reply has no body or lists no panoramas.
 */
package com.valvotor.edirne;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncPanoramaDownloader extends AsyncTask<String, Void, Panorama> {

	public interface AsyncPanoramaDownloaderListener {
		void onDownloadCompleted(Panorama response);
	}

	AsyncPanoramaDownloaderListener listener;
	Panorama panorama;
	private String strRequest;

	AsyncPanoramaDownloader(String strRequest,
			AsyncPanoramaDownloaderListener listener) {
		this.listener = listener;
		this.strRequest = strRequest;
	}

	@Override
	protected Panorama doInBackground(String... params) {

		HttpClient httpClient = new DefaultHttpClient();
		try {

			AppSettings appSettings = Util.getAppSettings();
			String earthmineServiceUrl = appSettings.earthmineServiceUrl;
			String earthmineSecret = appSettings.earthmineSecret;
			String earthmineKey = appSettings.earthmineKey;
			// Whole seconds, for example 12345678 ms becomes "12345"; the same string goes into
			// the signature and the timestamp parameter.
			String strTime = String.valueOf(System.currentTimeMillis() / 1000);

			String sig = Util.md5(earthmineKey + earthmineSecret + strTime);
			String requestUrl = earthmineServiceUrl + "?sig=" + sig
					+ "&timestamp=" + strTime;

			HttpPost httpPost = new HttpPost(requestUrl);
			httpPost.setHeader("x-earthmine-auth-id", earthmineKey);
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			StringEntity reqBody = new StringEntity(strRequest, HTTP.UTF_8);
			httpPost.setEntity(reqBody);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();

			String strResponse = null;
			if (resEntity != null) {

				InputStream instream = resEntity.getContent();
				strResponse = Util.convertStreamToString(instream);
				Log.i("Response", strResponse);
				instream.close();

				if (strResponse != null) {

					JSONObject json = new JSONObject(strResponse);
					JSONObject result = json.getJSONObject("result");
					JSONArray panoramas = result.getJSONArray("panoramas");

					// An empty list returns null before any Panorama is created.
					if (panoramas.length() == 0) {
						return null;
					}

					// Kept in a field so the catch block and the final return share it; it stays
					// null if the response has no entity.
					this.panorama = new Panorama();

					JSONObject panoObj = panoramas.getJSONObject(0);
					String panoId = panoObj.getString("pano-id");

					JSONObject loc = panoObj.getJSONObject("location");
					JSONObject orientation = panoObj
							.getJSONObject("pano-orientation");
					JSONArray connections = panoObj.getJSONArray("connections");
					int connectionCount = connections.length();

					// set panorama current values
					this.panorama.panoId = panoId;
					this.panorama.lat = loc.getDouble("lat");
					this.panorama.lon = loc.getDouble("lon");
					this.panorama.yaw = orientation.getDouble("yaw");

					for (int i = 0; i < connectionCount; i++) {
						JSONObject c = connections.getJSONObject(i);
						JSONObject relativeLoc = c
								.getJSONObject("relative-location");

						// Connections carry only an id and a yaw relative to this panorama; no
						// position or images are loaded for them.
						Panorama connection = new Panorama();
						connection.panoId = c.getString("pano-id");
						connection.yaw = relativeLoc.getDouble("yaw");
						this.panorama.connections.add(connection);
					}

					// compute urls for the current panorama
					this.panorama.faceImageUrls = Util
							.getPanoramaFaceUrlList(panoId);
					this.panorama.loadImages();
				}

			}

		} catch (Exception ex) {
			this.panorama = new Panorama();
		} finally {
			// Runs on every path, including the early null return, so the client's connections are
			// always released.
			httpClient.getConnectionManager().shutdown();
		}

		// After an exception the result is a Panorama without images, which the listener tells
		// apart from null (no panorama found).
		return this.panorama;
	}

	@Override
	protected void onPostExecute(Panorama panorama) {
		this.listener.onDownloadCompleted(panorama);
	}
}
