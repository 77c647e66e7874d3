/* Stand-in for Google Play services and the Maps SDK (not the real library): Play services always
 * report available, and the map only keeps its markers and camera; nothing is drawn. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMapLongClickListener longClickListener;
	private OnMarkerDragListener dragListener;
	private LatLng target;
	private float zoom;

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		longClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) target = update.target;
		if (!Float.isNaN(update.zoom)) zoom = update.zoom;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, for a run to look at. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The camera's target and zoom, for a run to look at. */
	public String getCamera() {
		return target + " @" + zoom;
	}

	/** What a user's long press on the map does: the listener hears of it. */
	public void longClick(LatLng point) {
		if (longClickListener != null) longClickListener.onMapLongClick(point);
	}

	/** What a user's drag of a draggable marker does, told to the drag listener. */
	public void drag(Marker marker, LatLng to) {
		if (dragListener != null) dragListener.onMarkerDragStart(marker);
		marker.setPosition(to);
		if (dragListener != null) dragListener.onMarkerDragEnd(marker);
	}
}
