// Stand-in for Google Play services' analytics Tracker (analytics lives in the Play services app and
// Google's servers, which this machine lacks): keeps the screen name and logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mName;
	private String mScreenName;

	Tracker(String name) {
		mName = name;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d("piPOIAlert", "analytics hit not sent (tracker " + mName + ", screen " + mScreenName + "): " + hit);
	}
}
