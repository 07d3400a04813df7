// Stand-in for Google Play services' maps client (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// the view of a GoogleMap: a plain light grey background and each marker's image at its projected point,
// turned by the marker's rotation and placed by its anchor. Resource images are decoded with this view's
// resources and kept per resource id.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

class MapCanvasView extends View {
	private final GoogleMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final SparseArray<Bitmap> mResourceBitmaps = new SparseArray<Bitmap>();

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE0, 0xE0, 0xE0));
		Projection projection = mMap.getProjection();
		for (MarkerOptions marker : mMap.getMarkers()) {
			Point point = projection.toScreenLocation(marker.getPosition());
			canvas.save();
			canvas.translate(point.x, point.y);
			// A marker is not flat on the map: its rotation turns it against the screen, whatever the
			// camera bearing (so an unrotated arrow points up, the way the map is turned).
			canvas.rotate(marker.getRotation());
			Bitmap bitmap = bitmapOf(marker.getIcon());
			canvas.drawBitmap(bitmap, -marker.getAnchorU() * bitmap.getWidth(),
					-marker.getAnchorV() * bitmap.getHeight(), mPaint);
			canvas.restore();
		}
	}

	private Bitmap bitmapOf(BitmapDescriptor icon) {
		if (icon.getBitmap() != null) {
			return icon.getBitmap();
		}
		int resId = icon.getResourceId();
		Bitmap bitmap = mResourceBitmaps.get(resId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), resId);
			mResourceBitmaps.put(resId, bitmap);
		}
		return bitmap;
	}
}
