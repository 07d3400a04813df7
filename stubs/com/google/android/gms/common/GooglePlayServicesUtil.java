// Stand-in for Google Play services' availability check (the real one asks the Play services app, which
// this machine lacks): the stand-ins are always there, so the check succeeds; the error dialog is a plain
// AlertDialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static final int SUCCESS = 0;

	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are missing or unusable (error code " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
