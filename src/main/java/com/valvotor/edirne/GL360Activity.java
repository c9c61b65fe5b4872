/*
 * Full-screen host for the 360° view: a GL360SurfaceView with a close button and a progress bar
 * laid over it. The progress bar starts hidden and is handed to the surface view. The activity
 * registers itself in Util on creation. On destroy it clears the Util references to the activity,
 * fragment and surface view and tells the map host the view closed.
 */
package com.valvotor.edirne;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class GL360Activity extends Activity {

	private GL360SurfaceView glView;
	private ProgressBar mProgressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar=this.getActionBar();
		// getActionBar returns null when the theme has no action bar.
		actionBar.hide();
		this.mProgressBar=new ProgressBar(this);
		this.mProgressBar.setVisibility(ProgressBar.INVISIBLE);
		
		glView = new GL360SurfaceView(this,this.mProgressBar); // Allocate a GLSurfaceView
		RelativeLayout rl = new RelativeLayout(this);
		Button btn = new Button(this);
		btn.setText(this.getString(R.string.close));
		btn.setOnClickListener(new CloseBtnClickListener());
		rl.setGravity(Gravity.CENTER);
		rl.addView(glView);

		LinearLayout ll = new LinearLayout(this);
		ll.addView(btn);
		ll.addView(mProgressBar);
		rl.addView(ll);
		
		this.setContentView(rl);
		
		Util.setGL360Activity(this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items adds nothing to the menu.
		return true;
	}

	@Override
	protected void onPause() {
		// GLSurfaceView needs these lifecycle calls to pause and resume its rendering thread.
		super.onPause();

		// Ask the system to call onPause() on our GLSurfaceView

		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Ask the system to call onResume() on our GLSurfaceView

		glView.onResume();
	}
	
	@Override
	protected void onDestroy() {
		
		// çık 360 derece görünümünden
		Util.setGL360Activity(null);
		Util.setGL360Fragment(null);
		Util.setGL360SurfaceView(null);
		
		// mobildeki bir event ile 360 derece görünümünden çıkıldığını haber ver
		MapHost mapHost = Util.getMapHost();
		if (mapHost != null) {
			
			mapHost.returnOn360Closed();
		}
		super.onDestroy();
	}

	/**
	 * Finishing the registered activity leads to onDestroy, which does the Util cleanup and the
	 * map host notification.
	 */
	private class CloseBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View btn) {
			if (Util.getGL360Activity() != null) {
				Util.getGL360Activity().finish();
			}
		}

	}

}
