// Stand-in for Google Play services' maps client (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// a camera move; this one holds the camera position to go to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition mPosition;

	CameraUpdate(CameraPosition position) {
		mPosition = position;
	}
}
