// Stand-in for Google Play services' maps client (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// keeps the markers and the camera, tells its OnCameraChangeListener when the camera moves (at once, without
// animation) and has its view (if shown) redrawn. No tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 14, 0);
	private OnCameraChangeListener mCameraListener;
	private View mView;

	GoogleMap() {
	}

	/** The view that draws this map, or null while none is shown. */
	void setView(View view) {
		mView = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	public void clear() {
		mMarkers.clear();
		redraw();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		redraw();
	}

	/** The markers in the order they were added (drawn in that order). */
	public List<MarkerOptions> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<MarkerOptions>(mMarkers));
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** A projection for the current camera and the view's current size (0x0 while there is no view or layout). */
	public Projection getProjection() {
		int width = mView == null ? 0 : mView.getWidth();
		int height = mView == null ? 0 : mView.getHeight();
		return new Projection(mCamera, width, height);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		mCamera = update.mPosition;
		if (mCameraListener != null) {
			mCameraListener.onCameraChange(mCamera);
		}
		if (callback != null) {
			callback.onFinish();
		}
		redraw();
	}

	private void redraw() {
		if (mView != null) {
			mView.invalidate();
		}
	}
}
