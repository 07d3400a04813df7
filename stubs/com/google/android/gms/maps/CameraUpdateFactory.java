// Stand-in for Google Play services' maps client (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// makes CameraUpdates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		if (cameraPosition == null) {
			throw new NullPointerException("camera position is null");
		}
		return new CameraUpdate(cameraPosition);
	}
}
