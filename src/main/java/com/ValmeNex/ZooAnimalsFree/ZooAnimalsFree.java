/*
 * Hosts the zoo drawing view, the ad banner and the about text from one layout, and turns
 * options-menu choices into calls on the view's draw thread. The view is given this activity
 * through setParent, and setAdviewVisible is the public way to show or hide the banner.
 */
package com.ValmeNex.ZooAnimalsFree;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class ZooAnimalsFree extends Activity {

	private ZooAnimalsFreeView mZooView;
	private View mAdView;
	private View mAboutView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mZooView = (ZooAnimalsFreeView) findViewById(R.id.zoo);
		mZooView.setParent(this);
		mAdView = findViewById(R.id.ad);
		mAboutView = findViewById(R.id.about_text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** About shows its text over the blanked surface; any other choice hides it again. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The thread is fetched on every choice rather than kept in a field, so whichever thread
		// the view holds now is the one told.
		ZooAnimalsFreeView.ZooAnimalThread thread = mZooView.getThread();
		boolean about = item.getItemId() == R.id.about;
		thread.setAbout(about);
		mAboutView.setVisibility(about ? View.VISIBLE : View.GONE);
		// Choices other than the three modes, About included, change only the about flag and text,
		// and the current mode stays.
		switch (item.getItemId()) {
		case R.id.mode_sounds:
			thread.setMode(ZooAnimalsFreeView.ZooAnimalThread.MODE_SOUNDS);
			break;
		case R.id.mode_a_says:
			thread.setMode(ZooAnimalsFreeView.ZooAnimalThread.MODE_A_SAYS);
			break;
		case R.id.mode_what:
			thread.setMode(ZooAnimalsFreeView.ZooAnimalThread.MODE_WHAT);
			break;
		}
		return true;
	}

	public void setAdviewVisible(boolean visible) {
		mAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
