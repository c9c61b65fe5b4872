/*
 * Robolectric tests of the 360 panorama viewer opened through MapHost.show360, for the panorama
 * ids and neighbour counts the comments name. With a third argument of 0 the viewer starts as
 * GL360Activity; with 1 it is added as a second child of mainLayout and Util holds a
 * GL360Fragment. Loading ends asynchronously, so waitFor polls until arrow views, tagged "100",
 * "101" and so on, appear or vanish. Renderer state is read through field() by field name.
 * Closing, by button, back or destroy, clears Util's references and loads MapWidget.on360Closed.
 */
package com.valvotor.edirne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class Panorama360Test extends AppTestBase {

	@Test
	public void fullScreenLoadsTheNearestPanoramaTurnsMovesAndCloses() throws Exception {
		launch();
		Util.getMapHost().show360(41.6779, 26.5593, 0);
		ActivityController<GL360Activity> controller = startedActivity(main, GL360Activity.class);
		View content = controller.get().findViewById(android.R.id.content);

		// edirneselimiye01 has two neighbours: one arrow each.
		waitFor("arrows", () -> content.findViewWithTag("101") != null);
		// Tag "101" present and "102" absent means exactly the two arrows "100" and "101".
		assertNull(content.findViewWithTag("102"));
		// The progress bar is hidden once the panorama has loaded.
		assertEquals(View.INVISIBLE, find(content, ProgressBar.class).getVisibility());

		// Dragging 100 px right turns the view 0.3 rad left of the panorama's yaw of 0.
		GL360SurfaceView view = Util.getGL360SurfaceView();
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 200, 100);
		touch(view, MotionEvent.ACTION_UP, 200, 100);
		// The heading is sent when the finger lifts: 0.3 rad is 17.19°, so turning left from yaw 0
		// gives 360 − 17.19 = 342.81.
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:MapWidget.on360LocationChanged(41.6779, 26.5593, 342.81"));
		GL360Renderer renderer = field(view, "mRenderer");
		// The renderer keeps the turn offset by π, so 0.3 rad appears as about 3.4416.
		assertEquals(Math.PI + 0.3, (Float) field(renderer, "angleY"), 0.001);
		// With no map host registered, lifting the finger tells nobody and does not crash.
		MapHost host = Util.getMapHost();
		Util.setMapHost(null);
		touch(view, MotionEvent.ACTION_UP, 200, 100);
		Util.setMapHost(host);

		// Spreading two fingers zooms in, by (scale - 1) / 10; pinching never zooms out past 0.
		pinch(view, 200, 400);
		float zoom = field(renderer, "zoomFactor");
		assertTrue(String.valueOf(zoom), zoom > 0.05f && zoom <= 0.1f);
		pinch(view, 400, 100);
		// The zoom must come back to exactly 0, with no tolerance.
		assertEquals(0, (Float) field(renderer, "zoomFactor"), 0);

		// Tapping the second arrow moves to edirneselimiye03, which has one neighbour.
		ImageView arrow = (ImageView) content.findViewWithTag("101");
		// The arrow's middle is given in drawable coordinates. The image matrix and the padding
		// turn it into a point in the parent's coordinates, because the tap is sent to the parent.
		float[] middle = {14, 33};
		arrow.getImageMatrix().mapPoints(middle);
		touch((View) arrow.getParent(), MotionEvent.ACTION_UP, middle[0] + arrow.getPaddingLeft(), middle[1] + arrow.getPaddingTop());
		waitFor("next panorama", () -> content.findViewWithTag("101") == null);
		assertNotNull(content.findViewWithTag("100"));
		// Lifting a finger again reports the new panorama's location, 41.6775, 26.5587.
		touch(view, MotionEvent.ACTION_UP, 200, 100);
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:MapWidget.on360LocationChanged(41.6775, 26.5587, "));

		find(content, Button.class).performClick();
		assertTrue(controller.get().isFinishing());
		// Only destroying the activity clears Util's activity and surface view and sends
		// on360Closed.
		controller.pause().stop().destroy();
		assertNull(Util.getGL360Activity());
		assertNull(Util.getGL360SurfaceView());
		assertEquals("javascript:MapWidget.on360Closed();", lastUrl());
	}

	@Test
	public void halfScreenDocksUnderTheMapAndFollowsNewLocations() {
		launch();
		LinearLayout mainLayout = (LinearLayout) main.findViewById(R.id.mainLayout);
		View content = main.findViewById(android.R.id.content);

		Util.getMapHost().show360(41.6779, 26.5593, 1);
		idle();
		// The docked viewer makes mainLayout's second child.
		assertEquals(2, mainLayout.getChildCount());
		assertNotNull(Util.getGL360Fragment());
		waitFor("arrows", () -> content.findViewWithTag("101") != null);

		// A second show360 while it is open loads edirneselimiye02 into it, with one neighbour.
		Util.getMapHost().show360(41.6783, 26.5599, 1);
		idle();
		waitFor("new panorama", () -> content.findViewWithTag("101") == null);
		// A new location reuses the open viewer, so the child count stays at two.
		assertEquals(2, mainLayout.getChildCount());

		// With the viewer docked, back closes the viewer, removing the second child.
		main.onBackPressed();
		idle();
		assertEquals(1, mainLayout.getChildCount());
		assertNull(Util.getGL360Fragment());
		assertNull(Util.getGL360Activity());
		assertEquals("javascript:MapWidget.on360Closed();", lastUrl());

		Util.getMapHost().show360(41.6779, 26.5593, 1);
		idle();
		// The fragment's own close button closes it the same way back did.
		find(Util.getGL360Fragment().getView(), Button.class).performClick();
		idle();
		assertEquals(1, mainLayout.getChildCount());
		assertNull(Util.getGL360Fragment());
		assertEquals("javascript:MapWidget.on360Closed();", lastUrl());
	}

	@Test
	public void noPanoramaNearOrNoTilesSaySoAndStopLoading() {
		launch();
		// No panorama lies in range of 41.0, 26.0, so the not-found alert is expected.
		Util.getMapHost().show360(41.0, 26.0, 0);
		GL360Activity gl = startedActivity(main, GL360Activity.class).get();
		assertAlertAndNoLoading(gl, R.string.panorama_not_found);

		// The service has the panorama, but no tiles of a face split in four.
		ShadowAlertDialog.reset();
		Util.setNumPanoramaFaceTiles(4);
		Util.getMapHost().show360(41.6779, 26.5593, 0);
		// The dialogs were reset first, so waitFor sees this new alert rather than the first.
		assertAlertAndNoLoading(gl, R.string.panorama_load_error);
		// No arrow appears when the tiles fail.
		assertNull(gl.findViewById(android.R.id.content).findViewWithTag("100"));
	}

	private static void pinch(View view, float fromSpan, float toSpan) {
		// Shifting pointer index 1 into the action's index bits makes POINTER_DOWN and POINTER_UP
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(view, MotionEvent.ACTION_DOWN, 1, fromSpan);
		fingers(view, MotionEvent.ACTION_POINTER_DOWN | second, 2, fromSpan);
		// Four moves step the span evenly; from 200 to 400 they are 250, 300, 350 and 400.
		for (int step = 1; step <= 4; step++)
			fingers(view, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * step / 4);
		fingers(view, MotionEvent.ACTION_POINTER_UP | second, 2, toSpan);
	}

	/** Fingers side by side about x 300, the given span apart. */
	private static void fingers(View view, int action, int count, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The first finger sits at 300 − span/2 and the second at 300 + span/2, so they lie
			// span apart; a span of 200 gives x 200 and 400.
			coords[i].x = 300 + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = 300;
		}
		// The event uses down and event times of 0, no meta or button state, and precision 1 on
		// both axes.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void assertAlertAndNoLoading(GL360Activity gl, int message) {
		// The alert comes asynchronously, and this wait only works if the latest dialog is null
		// until it arrives.
		waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gl.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(View.INVISIBLE, find(gl.findViewById(android.R.id.content), ProgressBar.class).getVisibility());
	}
}
