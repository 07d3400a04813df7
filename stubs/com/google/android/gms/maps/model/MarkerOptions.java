// Stand-in for Google Play services' maps model (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// the settings of a marker to add: icon, anchor (fractions of the icon; default bottom centre), rotation
// (degrees clockwise) and position.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private BitmapDescriptor mIcon;
	private float mAnchorU = 0.5f;
	private float mAnchorV = 1f;
	private float mRotation;
	private LatLng mPosition;

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		mRotation = rotation;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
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
