package com.velreza.seeschnee;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

/**
 * A list row or detail: a resort or lake ("place"), a Bundesland ("region") or a letter header
 * ("section").
 */
public class Place {
	private int id;
	private String name;
	private LatLng location;
	/**
	 * Rows start as "place"; region and letter-header rows must call setType themselves.
	 */
	private String type = "place";
	/**
	 * Fields keyed by name, e.g. "Beschreibung" or "Attribute" (see StartTest); null until setData
	 * is called.
	 */
	private Map<String, String> data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}
}
