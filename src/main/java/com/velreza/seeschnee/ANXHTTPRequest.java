/*
 * Runs Utils.getUrlData on this worker thread and treats a null result as failure. The no-argument
 * Handler binds to the looper of the thread that constructs the request, so listener callbacks run
 * there. The URL, tag and delegate must be set before start().
 */
package com.velreza.seeschnee;

import android.os.Handler;
import android.os.Message;

/*
 * Loads a URL on its own thread and reports the result
 * to the listener through a handler.
 */
public class ANXHTTPRequest extends Thread implements Constants {

	private int tag;
	private String url;
	private String response;
	private ANXHTTPRequestListener listener;
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        	if (message.what == Constants.OK) {
				listener.ANXHTTPRequestFinished(response, tag);
        	} else {
        		listener.ANXHTTPRequestFailed(tag);
        	}
        }
    };
	
	public void run() {
		response = Utils.getUrlData(url);
		if (response == null) {
			handler.sendEmptyMessage(Constants.FAIL);
		} else {
			// response is written before the message is sent, so handleMessage reads the finished
			// value.
			handler.sendEmptyMessage(Constants.OK);
		}
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setTag(int tag) {
		this.tag = tag;
	}
	
	public void setDelegate(ANXHTTPRequestListener listener) {
		this.listener = listener;
	}
}
