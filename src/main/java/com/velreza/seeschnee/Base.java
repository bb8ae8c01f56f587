/*
 * Common parent for the app's fragment screens. On creation it loads the shared Settings
 * application object, points the static Utils.context at this activity, opens the database and
 * applies the snow or lake theme from settings.mode. Subclasses fill the header bars through
 * initModeButton and initFavButton and override initView, which mode() calls after a theme switch.
 * The loading and alert helpers share the single pd dialog field. onPause and onResume bracket
 * each activity with the application's transition timer, so a return from the background restarts
 * at SplashActivity.
 */
package com.velreza.seeschnee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class Base extends FragmentActivity implements Constants{
	
	Settings settings;
	JSONObject result;
	String mode;
	Date lastUpdate;
	Map<String, String> queue;
	Map<String, String> urls;
	ProgressDialog pd;
	RelativeLayout top;
	LinearLayout buttonsLeft;
	LinearLayout buttonsRight;

	DbAdapter dbAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = (Settings) getApplicationContext();
		settings.load();
		Utils.context = this;
		lastUpdate = null;
		dbAdapter = new DbAdapter(this);
        dbAdapter.initDatabase();
		mode = settings.mode;
		// Subclasses call super.onCreate before setContentView, so updateStyle can find no views
		// here; its null checks cover that.
		updateStyle();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * id is looked up as a favorite for the current mode to pick the add or remove icon. Any
	 * earlier right-hand button is removed, and the new one is a 30 dp square.
	 */
	public void initFavButton(int id) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		Button btnFav = (Button) inflater.inflate(R.layout.button_favorite, null);
		Boolean isFav = dbAdapter.isFavorite(mode, id);
		if(mode.equals("snow")) {	
			if (isFav) {
				btnFav.setBackgroundResource(R.drawable.btn_remove_snow);
			} else {
				btnFav.setBackgroundResource(R.drawable.btn_add_snow);
			}
		} else {
			if (isFav) {
				btnFav.setBackgroundResource(R.drawable.btn_remove_lake);
			} else {
				btnFav.setBackgroundResource(R.drawable.btn_add_lake);
			}
		}
		buttonsRight = (LinearLayout) findViewById(R.id.buttons_right);
		buttonsRight.removeAllViews();
		buttonsRight.addView(btnFav, getButtonParams(30, "right"));		
	}
	
	public void initModeButton() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		Button btnMode = (Button) inflater.inflate(R.layout.button_mode, null);
		if(mode.equals("snow")) {	
			btnMode.setBackgroundResource(R.drawable.btn_mode_snow);
		} else {
			btnMode.setBackgroundResource(R.drawable.btn_mode_lake);
		}
		buttonsLeft = (LinearLayout) findViewById(R.id.buttons_left);
		buttonsLeft.removeAllViews();
		buttonsLeft.addView(btnMode, getButtonParams(0, "left"));
	}
	
	/**
	 * Any mode other than "snow" switches to "snow". The new mode is saved before the screen is
	 * restyled and rebuilt.
	 */
	public void mode(View v) {
		if(mode.equals("snow")) {	
			settings.mode = "lake";
			settings.save();
			mode = settings.mode;	
		} else {
			settings.mode = "snow";
			settings.save();
			mode = settings.mode;
		}
		updateStyle();
		initModeButton();
		initView();
	}
	
	public void initView() {	
	}
	
	/**
	 * size 0 or less gives a wrap-content width with a 30 dp height. For example, at density 2.0
	 * and size 30: 30*2+0.5 = 60.5, cast to 60 px square, with a 10 dp margin of 20 px on the
	 * inner side.
	 */
	public LinearLayout.LayoutParams getButtonParams(int size, String position) {
		final float scale = getResources().getDisplayMetrics().density;
    	LinearLayout.LayoutParams params;
    	int pixels;
    	if (size > 0) {
    		pixels = (int) (size * scale + 0.5f);
    		params = new LinearLayout.LayoutParams(pixels, pixels);
    	} else {
    		pixels = (int) (30 * scale + 0.5f);
    		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pixels);
    	}
    	pixels = (int) (10 * scale + 0.5f);
    	if (position.equals("left")) {
    		params.setMargins(0, 0, pixels, 0);
    	} else {
    		params.setMargins(pixels, 0, 0, 0);
    	}
    	return params;
	}
	
	public void updateStyle() {
		RelativeLayout bg = (RelativeLayout) findViewById(R.id.layout_bg);
		RelativeLayout head = (RelativeLayout) findViewById(R.id.top);
		if (bg != null) {
			// A mode other than "snow" or "lake" leaves the backgrounds unchanged.
			if(mode.equals("snow")) {
				bg.setBackgroundResource(R.drawable.background_snow);
			} else if(mode.equals("lake")) {
				bg.setBackgroundResource(R.drawable.background_lake);
			}
		}
		if (head != null) {
			if(mode.equals("snow")) {
				head.setBackgroundResource(R.drawable.nav_bg_snow);
			} else if(mode.equals("lake")) {
				head.setBackgroundResource(R.drawable.nav_bg_lake);
			}
		}
	}
	
	public void setHeadTitle(String title, int length) {
		TextView headline;
		String text;
		headline = (TextView) findViewById(R.id.headline);
		if (headline != null) {
			// Titles longer than length are cut and get "...". For example, "Schneehoehe" with
			// length 5 becomes "Schne...", which is length plus three characters.
			if (title.length() > length) {
				text = title.substring(0, length);
				text += "...";
				headline.setText(text);
			} else {
				headline.setText(title);
			}
		}
	}
	
	public void setHeadTitle(String title) {
		setHeadTitle(title, 100);
	}
	
	public void startLoading() {
		startLoading(this, "Laden", "Bitte warten");
	}
	
	public void startLoading(Context c) {
		startLoading(c, "Laden", "Bitte warten");
	}
	
	/**
	 * Only one dialog exists at a time. While pd is set, further calls are ignored until
	 * finishLoading clears it. The dialog is indeterminate and not cancelable.
	 */
	public void startLoading(Context c, String title, String message) {
		if (pd == null) {
    		pd = ProgressDialog.show(c, title, message, true, false);
    	}
	}
	
	public void refresh() {
		Utils.clearCache();
	}
	
	public void finishLoading() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	
	public void failedLoading() {
		failedLoading(this);
	}
	
	public void failedLoading(Context c) {
		showAlert("Fehler", "Leider ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u221a\u00a7ter erneut und \u221a\u00baberpr\u221a\u00bafen Sie Ihre Internetverbindung.", c);
	}
	
	public void showAlert(String title, String text) {
		showAlert(title, text, this);
	}
	
	public void showAlert(String title, String text, Context c) {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(c).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(text);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        dialog.cancel();
	      }
		});
		alertDialog.show();
	}
	
	public void log(Object msg) {
		// Messages appear only when BuildConfig.DEBUG is true.
		if (BuildConfig.DEBUG) {
			Log.i(Constants.TAG, msg.toString());
		}
	}
	
	/**
	 * Any parse failure, including null input, yields 0.0 instead of an exception.
	 */
	public Double getDouble(String value) {
		Double result;
		try {
			result = Double.parseDouble(value);
		} catch (Exception e) {
			result = 0.0;
		}
		return result;
	}
	
	/**
	 * Any parse failure, including null input, yields 0.
	 */
	public int getInt(String value) {
		int result;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit window format with dithering for smoother gradients.
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Settings are reloaded because another activity may have changed the mode.
    	settings.load();
		mode = settings.mode;
        Settings myApp = (Settings) this.getApplication();
        if (myApp.wasInBackground) {
        	log("was in bg");
        	// Splash and banner screens are excluded so the restart does not loop; disableUpdate
        	// is passed to SplashActivity.
        	if (!(this instanceof SplashActivity || this instanceof BannerActivity)) {
        		log("no splash or banner");
        		log(getClass().getName());
			    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			    intent.putExtra("disableUpdate", true);
			    startActivity(intent);
		    }
		}
    	// The timer is stopped only after the background check, so wasInBackground is read first.
    	myApp.stopActivityTransitionTimer();
	}
 
	@Override
	public void onPause() {
		super.onPause();
	  	((Settings) this.getApplication()).startActivityTransitionTimer();
	}
}
