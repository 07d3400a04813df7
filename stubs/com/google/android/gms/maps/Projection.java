// Stand-in for Google Play services' maps client (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// converts between LatLng and screen pixels for one camera and view size. Web Mercator with a world
// 256 * 2^zoom pixels wide; the camera target sits at the view's centre and the map is turned so that
// the camera bearing points up.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
	private final double mWorld;
	private final double mTargetX;
	private final double mTargetY;
	private final double mCos;
	private final double mSin;
	private final double mCentreX;
	private final double mCentreY;

	Projection(CameraPosition camera, int width, int height) {
		mWorld = 256 * Math.pow(2, camera.zoom);
		mTargetX = worldX(camera.target);
		mTargetY = worldY(camera.target);
		double bearing = Math.toRadians(camera.bearing);
		mCos = Math.cos(bearing);
		mSin = Math.sin(bearing);
		mCentreX = width / 2.0;
		mCentreY = height / 2.0;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location) - mTargetX;
		// take the shorter way round the date line
		if (dx > mWorld / 2) dx -= mWorld;
		if (dx < -mWorld / 2) dx += mWorld;
		double dy = worldY(location) - mTargetY;
		// turn the map by -bearing, so that the bearing direction points up
		double sx = dx * mCos + dy * mSin;
		double sy = -dx * mSin + dy * mCos;
		return new Point((int) Math.round(mCentreX + sx), (int) Math.round(mCentreY + sy));
	}

	public LatLng fromScreenLocation(Point point) {
		double sx = point.x - mCentreX;
		double sy = point.y - mCentreY;
		double x = mTargetX + sx * mCos - sy * mSin;
		double y = mTargetY + sx * mSin + sy * mCos;
		double longitude = x / mWorld * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mWorld))));
		return new LatLng(latitude, longitude);
	}

	private double worldX(LatLng location) {
		return (location.longitude + 180) / 360 * mWorld;
	}

	private double worldY(LatLng location) {
		double sin = Math.sin(Math.toRadians(location.latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorld;
	}
}
