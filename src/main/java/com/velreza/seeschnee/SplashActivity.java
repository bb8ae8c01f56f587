/*
 * Starts a background refresh of the snow and lake data, then finds which banner to show and opens
 * BannerActivity. On create, unless the `disableUpdate` extra is true, it fetches two XML feeds.
 * Each request sends the last stored update stamp, and each non-empty answer is written to
 * `dbAdapter` on its own thread. On each resume it starts a 2-second timer and requests the banner
 * XML, which supplies the name, link, duration and possibly the mode. It then downloads the banner
 * image on a worker thread. `showBannerView` saves the mode and, after a short delay, opens
 * BannerActivity with the banner extras.
 */
package com.velreza.seeschnee;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SplashActivity extends Base {
	
	/**
	 * "notset" is a sentinel value. `getBannerInfos` overwrites it with `settings.mode`, and only
	 * when that value is still "notset" does the banner feed decide the mode.
	 */
	private String appMode = "notset";
	private Boolean disableUpdate;
	private Element rootLake;
	private Element rootSnow;
	/**
	 * Stays 3000 when the feed fails or a parse error happens before the duration line, and is
	 * still passed to BannerActivity.
	 */
	private int bannerDuration = 3000;
	private String bannerUrl;
	private String bannerName;
	private String bannerLink;
	/**
	 * Becomes true 2000 ms after `onResume`, set by `timedOut`.
	 */
	private Boolean timeout = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// Defaults to false, so updates run unless the caller passes true. The value is also
		// forwarded to BannerActivity.
		disableUpdate = this.getIntent().getBooleanExtra("disableUpdate", false);
		
		if(!disableUpdate) {
			loadData();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Handler h = new Handler();
		// The timer starts before the banner request so a slow response shortens the final wait.
		// For example, if the answer arrives at 2.5 s, the timer has already fired and
		// BannerActivity starts about 10 ms later instead of 1500 ms later.
		h.postDelayed(timedOut, 2000);
		this.getBannerInfos();
	}
	
	
	private void getBannerInfos() {
		String url = "http://ads.example/mobexp/export/high/573";
		this.appMode = this.settings.mode;
		
		ANXHTTPRequest request = new ANXHTTPRequest();
		request.setUrl(url);
		request.setDelegate(new ANXHTTPRequestListener() {
			
			@Override
			public void ANXHTTPRequestFinished(String response, int tag) {
				try {
					Element root = DocumentBuilderFactory.newInstance()
							.newDocumentBuilder()
							.parse(new ByteArrayInputStream(response.getBytes()))
							.getDocumentElement();
					
					// Gives `id` "7" and `version` "3" the name "7_3". Utils uses it as the image
					// cache file name, so a new version is stored as a new file.
					bannerName = root.getAttribute("id") + "_" + root.getElementsByTagName("version").item(0).getTextContent();
					bannerLink = root.getElementsByTagName("url").item(0).getTextContent();
					bannerDuration = Integer.parseInt(root.getElementsByTagName("duration").item(0).getTextContent());
					
					
					// The feed's mode is used only when settings held none. "summer" maps to
					// "lake" and any other value maps to "snow".
					if(appMode.equals("notset")) {
						log("MODE NOT SET");
						appMode = root.getElementsByTagName("mode").item(0).getTextContent();
						
						log("MODE FROM API: "+appMode);
						
						if(appMode.equals("summer")) {
							appMode = "lake";
						}
						else {
							appMode = "snow";
						}
					}
					else {
						log("MODE ALREADY SET "+appMode);
					}
					
					String url = root.getElementsByTagName("media").item(0).getTextContent();
					getBannerImage(url);
				}
				catch(Exception e) {
					log("parseError getBannerInfos");
					e.printStackTrace();
					showBannerView();
				}
			}

			@Override
			public void ANXHTTPRequestFailed(int tag) {
				// On a failed request `bannerName`, `bannerLink` and the default duration go to
				// BannerActivity without any image download.
				getBannerImage(null);
			}
		});
		request.start();
	}
	
	private void getBannerImage(String url) {
		bannerUrl = url;
		if(bannerUrl != null) {
			Thread t = new Thread(bannerLoader);
			t.start();
		}
		else {
			showBannerView();
		}
	}
	
	private Runnable bannerLoader = new Runnable() {
		@Override
		public void run() {
			// Only the side effect matters here, which is caching the image on storage under
			// `bannerName`. The returned bitmap is dropped.
			Utils.getImageFromUrl(bannerUrl, bannerName);
			bannerHandler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Built during field initialization on the thread creating the activity, so `showBannerView`
	 * runs on that thread's looper rather than on the download thread.
	 */
	private Handler bannerHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			showBannerView();
		}
	};
	
	
	private Runnable timedOut = new Runnable() {
		@Override
		public void run() {
			timeout = true;
		}
	};
	
	private void showBannerView() {
		// Any other stored or parsed value is coerced to "snow" before it is persisted.
		if(!appMode.equals("snow") && !appMode.equals("lake")) {
			appMode = "snow";
		}
		this.settings.mode = appMode;
		this.settings.save();
		
		// The normal delay is 1500 ms. Once the 2-second timer has fired it drops to 10 ms.
		int duration = 1500;
		if(timeout)
			duration = 10;
		
		Handler h = new Handler();
		h.postDelayed(showBanner, duration);
	}
	
	private Runnable showBanner = new Runnable() {
		
		@Override
		public void run() {
			Intent i = new Intent(getApplicationContext(), BannerActivity.class);
			i.putExtra("disableUpdate", disableUpdate);
			i.putExtra("bannerName", bannerName);
			i.putExtra("bannerDuration", bannerDuration);
			i.putExtra("bannerLink", bannerLink);
			startActivity(i);
			log("start activity");
		}
	};
	
	
	private void loadData() {
		// The stamps are sent as the `t` parameter and refer to the last stored update for each
		// data set.
		int lastUpdateSnow = this.dbAdapter.getLastUpdate("snow");
		int lastUpdateLake = this.dbAdapter.getLastUpdate("lake");
		
		final String urlSnow = "http://www.bergfex.at/export/velreza/schigebiete/?t="+lastUpdateSnow;
		final String urlLake = "http://www.bergfex.at/export/velreza/badeseen/?t="+lastUpdateLake;
		
		log(urlSnow);
		log(urlLake);
		
		ANXHTTPRequest snow = new ANXHTTPRequest();
		snow.setUrl(urlSnow);
		snow.setDelegate(new ANXHTTPRequestListener() {
			
			@Override
			public void ANXHTTPRequestFinished(String response, int tag) {
				try {
					// A blank body starts no insert thread, so the stored stamp stays unchanged.
					if(!response.trim().equals("")) {
						rootSnow = DocumentBuilderFactory.newInstance()
								.newDocumentBuilder()
								.parse(new ByteArrayInputStream(response.getBytes()))
								.getDocumentElement();
						
						Thread insert = new Thread(insertDataSnow);
						insert.start();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void ANXHTTPRequestFailed(int tag) {
				
			}
		});
		snow.start();
		
		
		ANXHTTPRequest lake = new ANXHTTPRequest();
		lake.setUrl(urlLake);
		lake.setDelegate(new ANXHTTPRequestListener() {
			
			@Override
			public void ANXHTTPRequestFinished(String response, int tag) {
				try {
					if(!response.trim().equals("")) {
						rootLake = DocumentBuilderFactory.newInstance()
								.newDocumentBuilder()
								.parse(new ByteArrayInputStream(response.getBytes()))
								.getDocumentElement();
						
						Thread insert = new Thread(insertDataLake);
						insert.start();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void ANXHTTPRequestFailed(int tag) {
				
			}
		});
		lake.start();
	}
	
	/**
	 * The field is a Thread used as a Runnable. It reads `rootSnow`, which must be assigned before
	 * the thread starts. The stamp is written after all rows, so an exception part-way leaves the
	 * old stamp for the next fetch.
	 */
	private Thread insertDataSnow = new Thread() {
		public void run() {
			int update = Integer.parseInt(rootSnow.getAttribute("t"));
			
			NodeList elements = rootSnow.getElementsByTagName("resort");
			
			for(int i=0;i<elements.getLength();i++) {
				Element e = (Element)elements.item(i);
				dbAdapter.updateSnow(e);
			}
			dbAdapter.setLastUpdate("snow", update);
		}
	};
	
	/**
	 * Same flow as the snow insert, reading `Badesee` elements from `rootLake` and storing the
	 * stamp under "lake".
	 */
	private Thread insertDataLake = new Thread() {
		public void run() {
			int update = Integer.parseInt(rootLake.getAttribute("t"));
			
			NodeList elements = rootLake.getElementsByTagName("Badesee");
			
			for(int i=0;i<elements.getLength();i++) {
				Element e = (Element)elements.item(i);
				dbAdapter.updateLake(e);
			}
			dbAdapter.setLastUpdate("lake", update);
		}
	};
}
