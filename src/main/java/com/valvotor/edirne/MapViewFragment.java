/*
 * Inflates the map layout and enables JavaScript and geolocation in its WebView. It then registers
 * one MapHost both in Util and as the page's MapHost object, and loads the map URL from the app
 * settings.
 */
package com.valvotor.edirne;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Harita web sayfasını gösterir; MapHost sayfanın JavaScript köprüsüdür.
 */
public class MapViewFragment extends Fragment {

	@Override
	public View onCreateView(
	        LayoutInflater inflater,
	        ViewGroup container,
	        Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_map, container, false);
		WebView webView = (WebView) view.findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);

		// MapHost bağlamı Activity olarak kullanır.
		MapHost mapHost = new MapHost(this.getActivity(), webView);
		Util.setMapHost(mapHost);
		// The object is added before loadUrl so that it exists for the page's scripts when the
		// page first loads.
		webView.addJavascriptInterface(mapHost, "MapHost");

		webView.loadUrl(Util.getAppSettings().mapUrl);
		return view;
	}
}
