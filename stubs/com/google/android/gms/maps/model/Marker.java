// Stand-in for Google Play services' maps model (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// a marker on the map, holding the values of its MarkerOptions as they were when it was added.
package com.google.android.gms.maps.model;

public class Marker {
	private final BitmapDescriptor mIcon;
	private final float mAnchorU;
	private final float mAnchorV;
	private final float mRotation;
	private final LatLng mPosition;

	public Marker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("marker position is not set");
		}
		mIcon = options.getIcon();
		mAnchorU = options.getAnchorU();
		mAnchorV = options.getAnchorV();
		mRotation = options.getRotation();
		mPosition = options.getPosition();
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	public float getRotation() {
		return mRotation;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
