/*
 * Robolectric tests of the map page in the main activity. Each test first calls launch(), then
 * calls the MapHost that Util hands out directly, as the page script would. Results are checked
 * through the WebView's last loaded javascript: URL, the latest AlertDialog or whether the
 * activity is finishing.
 */
package com.valvotor.edirne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapPageTest extends AppTestBase {

	@Test
	public void mapPageIsShownWithMapHostAsItsBridge() {
		launch();
		WebView webView = (WebView) main.findViewById(R.id.webView);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The host registered under the JavaScript name "MapHost" must be the same instance Util
		// returns, or page calls and test calls would reach different objects.
		assertSame(Util.getMapHost(), shadowOf(webView).getJavascriptInterface("MapHost"));
		// The host keeps the WebView it is bound to; alertsAndGeolocationPromptAreAnswered reads
		// mWebView to reach the chrome client.
		assertSame(webView, Util.getMapHost().mWebView);
		assertEquals(main.getString(R.string.mapUrl), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void hideSplashClosesTheSplashForGood() {
		launch();
		SplashActivity splash = startedActivity(main, SplashActivity.class).get();

		Util.getMapHost().hideSplash();

		// The second launch below starts no activity, so once hideSplash has run the splash is not
		// shown again.
		assertTrue(splash.isFinishing());
		assertTrue(Util.getSplashHidden());
		launch();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void positionIsAnsweredAndWatchedUntilCleared() throws InterruptedException {
		launch();
		MapHost page = Util.getMapHost();

		// The page calls from its own thread; the WebView is called on the UI thread only.
		Thread pageThread = new Thread(() -> page.getCurrentPosition(7));
		pageThread.start();
		pageThread.join();
		// Right after join no javascript: URL is loaded yet; the answer only appears once idle()
		// runs the main looper, so this check must come before idle().
		assertFalse(lastUrl(), lastUrl().startsWith("javascript:"));
		idle();
		// With no location simulated yet, the one-shot answer carries zero coordinates, formatted
		// to six decimals.
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:MapWidget.hostCallback(7, {coords:{latitude:0.000000,longitude:0.000000"));

		page.watchPosition(8);
		simulateLocation(41.6779, 26.5593);
		// No idle() is needed here, and a watch answer repeats its id inside the object, unlike
		// the one-shot answers for 7 and 9; 41.6779 appears as 41.677900.
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:MapWidget.hostCallback(8, {id:8,coords:{latitude:41.677900,longitude:26.559300"));
		page.getCurrentPosition(9);
		idle();
		// After a fix, a one-shot request gets the last known location instead of zeros.
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:MapWidget.hostCallback(9, {coords:{latitude:41.677900"));

		page.clearWatch(0, 8);
		idle();
		// Clearing watch 8 sends its callback once more with an empty argument.
		assertEquals("javascript:MapWidget.hostCallback(8, );", lastUrl());
		simulateLocation(41.6783, 26.5599);
		// A later location leaves the last URL unchanged, so watch 8 no longer fires.
		assertEquals("javascript:MapWidget.hostCallback(8, );", lastUrl());
	}

	@Test
	public void alertsAndGeolocationPromptAreAnswered() {
		launch();
		Util.getMapHost().showAlert("Merhaba Edirne");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Merhaba Edirne", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Tamam", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		WebChromeClient chrome = shadowOf(Util.getMapHost().mWebView).getWebChromeClient();
		boolean[] confirmed = {false};
		// The JsResult records what it is completed with; onJsAlert returning true means the
		// client handled the alert and confirmed it.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(chrome.onJsAlert(null, "", "uyarı", result));
		assertTrue(confirmed[0]);

		boolean[] granted = {false};
		// The permission callback must be called with both allow and retain set for granted to
		// become true.
		chrome.onGeolocationPermissionsShowPrompt("http://localhost:8765", (origin, allow, retain) -> granted[0] = allow && retain);
		assertTrue(granted[0]);
	}

	@Test
	public void backAsksBeforeLeaving() {
		launch();
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Uygulamadan çıkmak istediğinizden emin misiniz?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The negative button must leave the activity running; idle() lets the click's effects run
		// before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}
}
