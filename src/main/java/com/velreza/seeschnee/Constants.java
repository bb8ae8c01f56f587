/*
 * Shared log tag, cache lifetime and the status codes ANXHTTPRequest sends.
 */
package com.velreza.seeschnee;

public interface Constants {
	static final int CACHE_LIFETIME = 60 * 60;
	static final String TAG = "SEEUNDSCHNEE";
	static final int FAIL = 0, OK = 1, INVALID = 2;
}
