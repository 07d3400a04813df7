// Stand-in for Google Play services' analytics client (analytics lives in the Play services app and
// Google's servers, which this machine lacks): one instance per process that makes Trackers; they send
// nothing anywhere and only log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics(context);
		}
		return sInstance;
	}

	/** A tracker configured by an XML resource; it is named after that resource. */
	public Tracker newTracker(int xmlRes) {
		return new Tracker(mContext.getResources().getResourceEntryName(xmlRes));
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
