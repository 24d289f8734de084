package com.ValmeNex.ZooAnimalsFree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ZooAnimalsFree extends Activity {

	private ZooAnimalsFreeView mZooView;
	private View mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mZooView = (ZooAnimalsFreeView) findViewById(R.id.zoo);
		mZooView.setParent(this);
		mAdView = findViewById(R.id.ad);
	}

	public void setAdviewVisible(boolean visible) {
		mAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
