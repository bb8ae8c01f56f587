/*
 * Splash-style screen that shows a cached banner image for a set time and then opens TabView,
 * unless it was launched only to be dismissed. Timer, tap and link paths all cancel the same
 * pending showApp callback.
 */
package com.velreza.seeschnee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class BannerActivity extends Base {
	
	private Handler handler;
	private int bannerDuration;
	private Boolean disableUpdate;
	private Boolean showed;
	private String bannerName;
	private String bannerLink;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banner);
		showed = false;
		disableUpdate = getIntent().getBooleanExtra("disableUpdate", false);
		bannerName = getIntent().getStringExtra("bannerName");
		// The default duration is 3000 ms when no extra is given.
		bannerDuration = getIntent().getIntExtra("bannerDuration", 3 * 1000);
		bannerLink = getIntent().getStringExtra("bannerLink");
		showBanner();
	}
	
	public void onResume() {
		super.onResume();
	}
	
	private Runnable showApp = new Runnable() {
		public void run() { showTabView(); }
	};
	
	private void showBanner() {
		ImageView banner = (ImageView) findViewById(R.id.banner);
		log(bannerName);
		// With no cached bitmap, the banner is skipped and the next screen opens at once.
		Bitmap bannerBitmap = Utils.checkImageCache(bannerName);
		if (bannerBitmap != null) {
			banner.setImageBitmap(bannerBitmap);
			handler = new Handler();
			handler.postDelayed(showApp, bannerDuration);
		} else {
			showTabView();
		}
	}
	
	public void showTabView(View v) {
		showTabView();
	}
	
	public void openBannerLink(View v) {
		if (handler != null) {
			handler.removeCallbacks(showApp);
		}
		settings.ignoreBackground = true;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLink));
		startActivity(browserIntent);
	}
	
	/**
	 * disableUpdate makes the banner simply close and reveal the activity beneath. Otherwise the
	 * showed flag keeps a tap and the timer from both launching TabView.
	 */
	private void showTabView() {
		if (handler != null) {
			handler.removeCallbacks(showApp);
		}
		if (disableUpdate) {
			finish();
		} else if (!showed) {
			showed = true;
			Intent intent = new Intent(getApplicationContext(), TabView.class);
			startActivity(intent);
		}
	}
}
