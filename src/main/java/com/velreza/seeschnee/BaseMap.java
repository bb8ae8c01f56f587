/*
 * Map-screen counterpart of Base, built on MapActivity. It loads the shared Settings, sets
 * Utils.context and offers the same loading-dialog, error-alert and window-format helpers. It has
 * no theme, database or background-timer handling.
 */
package com.velreza.seeschnee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.maps.MapActivity;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class BaseMap extends MapActivity implements Constants {
	
	Settings settings;
	JSONObject result;
	Date lastUpdate;
	Map<String, String> queue;
	Map<String, String> urls;
	ProgressDialog pd;
	RelativeLayout top;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = (Settings) getApplicationContext();
		settings.load();
		Utils.context = this;
		lastUpdate = null;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void startLoading() {
		startLoading(this, "Laden", "Bitte warten");
	}
	
	public void startLoading(Context c) {
		startLoading(c, "Laden", "Bitte warten");
	}
	
	/**
	 * pd guards against stacking dialogs; finishLoading must run before another one can appear.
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
		// Unlike Base.log, this logs regardless of BuildConfig.DEBUG.
		Log.i(Constants.TAG, msg.toString());
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);	
	}
}
