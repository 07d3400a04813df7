// Stand-in for microlog4android's Logger (microlog4android is served under no Maven group here):
// debug() hands the message on to android.util.Log.d under a fixed tag.
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {
	private final String mTag;

	Logger(String tag) {
		mTag = tag;
	}

	public void debug(String message) {
		Log.d(mTag, String.valueOf(message));
	}
}
