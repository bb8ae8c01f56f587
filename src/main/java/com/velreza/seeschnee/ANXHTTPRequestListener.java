/*
 * Callbacks for ANXHTTPRequest; the tag tells concurrent requests apart.
 */
package com.velreza.seeschnee;

public interface ANXHTTPRequestListener {
	public void ANXHTTPRequestFinished(String response, int tag);
	public void ANXHTTPRequestFailed(int tag);
}
