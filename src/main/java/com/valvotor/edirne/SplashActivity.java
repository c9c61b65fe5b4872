/*
 * Shows a splash layout with a visible progress bar and registers itself in Util, so the map
 * page's hideSplash call can find and finish it.
 */
package com.valvotor.edirne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Harita sayfası hazır olana kadar gösterilen açılış ekranı.
 */

 public class SplashActivity extends Activity
{
    private ProgressBar progressBar; 

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Without this registration hideSplash would find no activity and the splash screen would
		// never close.
		Util.setSplashActivity(this);

        setContentView(R.layout.activity_splash);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Moves the progress bar to the top of its parent's drawing order, so the splash image
        // cannot cover it.
        progressBar.bringToFront();
		
    }
}
