// Stand-in for Google Play services' maps model (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// a marker image, either a ready Bitmap or a drawable resource id that the map view decodes when drawing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap mBitmap;
	private final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		mBitmap = bitmap;
		mResourceId = resourceId;
	}

	/** The bitmap, or null when the image is a resource. */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** The drawable resource id, or 0 when the image is a bitmap. */
	public int getResourceId() {
		return mResourceId;
	}
}
