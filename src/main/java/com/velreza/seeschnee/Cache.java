/*
 * Pairs a stored object with the time it was wrapped.
 */
package com.velreza.seeschnee;

import java.util.Calendar;

public class Cache {
	Object data;
	Calendar date;
	
	public Cache(Object data) {
		this.data = data;
		this.date = Calendar.getInstance();
	}
}
