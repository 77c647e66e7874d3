/* Stand-in for Google Play services and the Maps SDK (not the real library): Play services always
 * report available, and the map only keeps its markers and camera; nothing is drawn. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private final String title;
	private String snippet;
	private LatLng position;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.title = options.title;
		this.snippet = options.snippet;
		this.position = options.position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void showInfoWindow() {
	}

	public void remove() {
		map.remove(this);
	}
}
