/*
 * Embeds the same 360° view as a fragment inside the host activity's main layout, with a close
 * button and a progress bar over the GL surface. Once attached, it registers the host activity and
 * itself in Util. The close button calls finishSelf, which frees the surface view's textures and
 * removes both the layout child and the fragment. It then clears the Util references and tells the
 * map host the view closed.
 */
package com.valvotor.edirne;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class GL360Fragment extends Fragment {

	private GLSurfaceView glView;
	private ProgressBar mProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		Activity activity=this.getActivity();
	    // The host activity is stored as the 360 activity, so anything that finishes
	    // Util.getGL360Activity() would close the whole host.
	    Util.setGL360Activity(activity);
		Util.setGL360Fragment(this);
	}
	
	@Override
	public View onCreateView(
	        LayoutInflater inflater, 
	        ViewGroup container,
	        Bundle savedInstanceState) {

		Activity activity=this.getActivity();
		
		this.mProgressBar=new ProgressBar(activity);
		this.mProgressBar.setVisibility(ProgressBar.INVISIBLE);
		
		this.glView = new GL360SurfaceView(activity,this.mProgressBar); // Allocate a GLSurfaceView
		RelativeLayout rl = new RelativeLayout(activity);
		Button btn = new Button(activity);
		btn.setText(activity.getString(R.string.close));
		btn.setOnClickListener(new CloseBtnClickListener(this));
		rl.setGravity(Gravity.CENTER);
		rl.addView(this.glView);
		
		LinearLayout ll = new LinearLayout(activity);
		ll.addView(btn);
		ll.addView(mProgressBar);
		rl.addView(ll);
		
		return rl;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Ask the system to call onPause() on our GLSurfaceView

		this.glView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ask the system to call onResume() on our GLSurfaceView

		this.glView.onResume();
	}
	
	/**
	 * The texture cleanup runs first, while the view is still in the layout.
	 * Util.setGL360Activity(null) clears only the reference; the host activity keeps running.
	 */
	public void finishSelf() {
		
		// bu activity e ait texture ları serbest bırak 
		GL360SurfaceView glView = Util.getGL360SurfaceView();
		if (glView != null) {
			
			glView.cleanup();
		}
		
		Activity activity = this.getActivity();
		FragmentManager mgr = activity.getFragmentManager();
		// mainLayout must be a LinearLayout with at least two children, and index 1 is taken to be
		// this fragment's container.
		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.mainLayout);
		// ikinci layout u sil 360 yi de silmiş olur.
		ll.removeViewAt(1);
		// commit is asynchronous, so getActivity() above has already captured the host before the
		// removal is applied.
		mgr.beginTransaction()
		   .remove(this)
           .commit();
		
		Util.setGL360Activity(null);
		Util.setGL360Fragment(null);
		Util.setGL360SurfaceView(null);
		
		// mobildeki bir event ile 360 derece görünümünden çıkıldığını haber ver
		MapHost mapHost = Util.getMapHost();
		if (mapHost != null) {
			
			mapHost.returnOn360Closed();
		}
	
	}
	
	/**
	 * Holds the fragment explicitly so that a click always closes this instance.
	 */
	private class CloseBtnClickListener implements View.OnClickListener {
		
		GL360Fragment fragment;
		
		CloseBtnClickListener(GL360Fragment f) {
			fragment = f;
		}

		@Override
		public void onClick(View btn) {
			fragment.finishSelf();
		}

	}

}
