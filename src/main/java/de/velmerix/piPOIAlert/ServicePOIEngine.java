/*
 * Runs as a background Android service that turns GPS broadcasts into nearby-POI alerts. On each
 * GPS broadcast it reads the last known GPS fix and updates the driving direction and alert
 * radius. It reloads a longitude-sorted batch of POIs from the database when needed, filters that
 * batch down to POIs within the view radius, and hands them to the bound alert engine. It also
 * starts and stops the GPS and alert services, reacts to quit and panic broadcasts, and can show a
 * floating panic button that empties the POI table and shuts everything down.
 */
package de.velmerix.piPOIAlert;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServicePOIEngine extends Service {
	/**
	 * Returned from onBind so that clients in the same process can call this service's public
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		ServicePOIEngine getService() {
			return ServicePOIEngine.this;
		}
	}

	protected static final Logger mLogger = LoggerFactory.getLogger();
	/**
	 * Set in onCreate; the quit and panic receivers and the panic button listener use it to stop
	 * this service.
	 */
	private Service mThis = null;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Filled in asynchronously by mConnectionPOIAlertEngine, so it stays null until binding
	 * completes; callers check it or mIsPOIAlertEngineBound first.
	 */
	private ServicePOIAlertEngine mServicePOIAlertEngine;
	private BroadcastReceiver mGPSBroadcastReceiver;
	private Intent mIntentServiceGPSEngine, mIntentServicePOIAlertEngine;
	private boolean mIsPOIAlertEngineBound;
	/**
	 * mLastLocation is the previous fix, used for the direction. mLocationLastPOIBatch is the
	 * position where mListPOIBatch was last loaded.
	 */
	private Location mLastLocation, mLocation, mLocationLastPOIBatch;
	/**
	 * The same driving direction held twice: in radians as computed, and in degrees normalized
	 * into 0..360.
	 */
	private double mDrivingDirectionRad, mDrivingDirection;
	private int mViewRadius, mAlertAreaRadius, mFixAlertAreaRadius,
			mMinimumAlertAreaRadius, mAlertDueTime;
	private boolean mDynamicAlertAreaRadius, mAlertBasedOnSpeed;
	/**
	 * Must stay sorted by longitude, because determineClosestPOIinLongitudeOrder binary-searches
	 * it.
	 */
	private List<POI> mListPOIBatch = new ArrayList<POI>();
	/**
	 * Cleared and refilled on every fix. getPOIsinArea and the alert engine receive this same list
	 * object, not a snapshot.
	 */
	private List<POI> mListPOIsinArea = new ArrayList<POI>();
	private View mPanicButtonView;
	private WindowManager mWindowManager;

	private ServiceConnection mConnectionPOIAlertEngine = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServicePOIAlertEngine.LocalBinder binder = (ServicePOIAlertEngine.LocalBinder) service;
			mServicePOIAlertEngine = binder.getService();
			// Guards the per-fix call to releaseAlertIfNecessary and the unbind in onDestroy.
			mIsPOIAlertEngineBound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			mIsPOIAlertEngineBound = false;
		}
	};

	/**
	 * Tells the activities to close, then stops this service; onDestroy does the teardown.
	 */
	private final BroadcastReceiver quit_piPOIAlert = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendBroadcast(new Intent("de.velmerix.piPOIAlert.QUIT_ACTIVITY"));
			mThis.stopSelf();
		}
	};

	/**
	 * Same as quit, but first empties the POI table; the panic button click does the same three
	 * steps.
	 */
	private final BroadcastReceiver panic_piPOIAlert = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			truncatePOIDatabase(mThis);
			sendBroadcast(new Intent("de.velmerix.piPOIAlert.QUIT_ACTIVITY"));
			mThis.stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		mThis = this;
		getSettings();

		// Used until the first fix recomputes the radius.
		mAlertAreaRadius = mMinimumAlertAreaRadius;

		mIntentServiceGPSEngine = new Intent(this, ServiceGPSEngine.class);
		mIntentServicePOIAlertEngine = new Intent(this,
				ServicePOIAlertEngine.class);
		// Created here but only registered in onStartCommand. The intent's content is ignored; the
		// position is always taken from LocationManager's last known GPS fix, and a null fix is
		// skipped.
		mGPSBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				mLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (mLocation != null) {

					// Driving direction (in Rad) should be calculated before this mLastLocation
					// is changed due to a location update has been received
					if (mLastLocation != null)
						determineDrivingDirection(mLocation);

					if (mDynamicAlertAreaRadius) {
						// Location.getSpeed is in m/s. For example, 20 m/s with a due time of 10
						// gives 200; with a minimum of 300, the radius becomes 300.
						int alertarearadius_tmp = (int) (mLocation.getSpeed() * mAlertDueTime);
						if (alertarearadius_tmp > mMinimumAlertAreaRadius) {
							mAlertAreaRadius = alertarearadius_tmp;
						} else {
							mAlertAreaRadius = mMinimumAlertAreaRadius;
						}
					} else {
						mAlertAreaRadius = mFixAlertAreaRadius;
					}

					// This must come after determineDrivingDirection, which compares the new fix
					// against the previous mLastLocation.
					mLastLocation = mLocation;

					// On the first fix, load the batch around the current position; the distance
					// below is then 0, so it is not loaded twice.
					if (mLocationLastPOIBatch == null) {
						mLocationLastPOIBatch = mLocation;
						getPotentialPOIBatch();
					}
					int iDistanceBetweenLastPOIBatch = POI
							.distanceBetween(
									mLocationLastPOIBatch.getLongitude(),
									mLocationLastPOIBatch.getLatitude(),
									mLocation.getLongitude(),
									mLocation.getLatitude());
					// Reload once the user is more than 35000 (in POI.distanceBetween units) from
					// where the current batch was loaded.
					if (iDistanceBetweenLastPOIBatch > 35000)
						getPotentialPOIBatch();

					determinePOIsInArea();

					if (mIsPOIAlertEngineBound && mLocation != null) {
						int CurrentSpeed = -1;
						if (mAlertBasedOnSpeed) {
							// Converts m/s to km/h, so 25 m/s gives 90. -1 is passed when
							// speed-based alerting is off.
							CurrentSpeed = (int) (mLocation.getSpeed() * 3.6);
						}
						mServicePOIAlertEngine.releaseAlertIfNecessary(
								mAlertAreaRadius, CurrentSpeed, mListPOIsinArea);
					}
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The GPS engine is started on every call; the alert engine is started only if it is not
		// already running. Binding completes later, so fixes that arrive before onServiceConnected
		// produce no alerts.
		startService(mIntentServiceGPSEngine);

		if (!ServicePOIAlertEngine.isServicePOIAlertEngineRunning(this))
			startService(mIntentServicePOIAlertEngine);

		bindService(mIntentServicePOIAlertEngine, mConnectionPOIAlertEngine,
				Context.BIND_AUTO_CREATE);

		registerReceiver(mGPSBroadcastReceiver, new IntentFilter(
				"de.velmerix.piPOIAlert.ReceiverGPS"));
		// Panic and quit broadcasts are only accepted from senders that hold
		// Manifest.permission.CONTROL.
		registerReceiver(panic_piPOIAlert, new IntentFilter(
				"de.velmerix.piPOIAlert.PANIC"), Manifest.permission.CONTROL, null);
		registerReceiver(quit_piPOIAlert, new IntentFilter(
				"de.velmerix.piPOIAlert.QUIT"), Manifest.permission.CONTROL, null);

		// START_STICKY asks the system to restart the service after it is killed; the intent
		// argument is not used here.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister failures are swallowed, for example when onStartCommand never registered the
		// receivers.
		try {
			unregisterReceiver(mGPSBroadcastReceiver);
			unregisterReceiver(panic_piPOIAlert);
			unregisterReceiver(quit_piPOIAlert);
		} catch (Exception e) {

		}

		if (mIsPOIAlertEngineBound)
			unbindService(mConnectionPOIAlertEngine);
		if (ServicePOIAlertEngine.isServicePOIAlertEngineRunning(this))
			stopService(mIntentServicePOIAlertEngine);
		if (ServiceGPSEngine.isServiceGPSEngineRunning(this))
			stopService(mIntentServiceGPSEngine);
		// Removes the overlay button so that no window outlives the service.
		if (mPanicButtonView != null && mPanicButtonView.isShown()) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(mPanicButtonView);
		}

	}

	/**
	 * Public so it can be called again after the preferences change. The new radii take effect on
	 * the next GPS fix. It also refreshes the alert engine's settings and shows or hides the panic
	 * button to match the preference.
	 */
	public void getSettings() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		mViewRadius = sharedPreferences.getInt(
				ActivitySettings.PREFKEY_VIEWAREARADIUS, ActivitySettings.PREFKEY_VIEWAREARADIUS_DEFAULTVALUE);
		mAlertBasedOnSpeed = sharedPreferences.getBoolean(
				ActivitySettings.PREFKEY_ALERTBASEDONSPEED, ActivitySettings.PREFKEY_ALERTBASEDONSPEED_DEFAULTVALUE);
		mDynamicAlertAreaRadius = sharedPreferences.getBoolean(
				ActivitySettings.PREFKEY_DYNAMICALERTAREARADIUS, ActivitySettings.PREFKEY_DYNAMICALERTAREARADIUS_DEFAULTVALUE);
		mAlertDueTime = sharedPreferences.getInt(
				ActivitySettings.PREFKEY_ALERTDUETIME, ActivitySettings.PREFKEY_ALERTDUETIME_DEFAULTVALUE);
		mFixAlertAreaRadius = sharedPreferences.getInt(
				ActivitySettings.PREFKEY_FIXALERTAREARADIUS, ActivitySettings.PREFKEY_FIXALERTAREARADIUS_DEFAULTVALUE);
		mMinimumAlertAreaRadius = sharedPreferences.getInt(
				ActivitySettings.PREFKEY_MINIMUMALERTAREARADIUS, ActivitySettings.PREFKEY_MINIMUMALERTAREARADIUS_DEFAULTVALUE);
		Boolean ShowPanicButton = sharedPreferences.getBoolean(
				ActivitySettings.PREFKEY_SHOWPANICBUTTON, ActivitySettings.PREFKEY_SHOWPANICBUTTON_DEFAULTVALUE);

		if (mServicePOIAlertEngine != null)
			mServicePOIAlertEngine.getSettings();

		if (ShowPanicButton) {
			// Only created when not already present, so repeated calls do not stack overlays.
			if (mPanicButtonView == null)
				showPanicButton();
		} else {
			if (mPanicButtonView != null && mPanicButtonView.isShown()) {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				wm.removeView(mPanicButtonView);
				mPanicButtonView = null;
			}
		}
	}

	/**
	 * Adds a 90 by 90 TYPE_SYSTEM_ALERT overlay at the bottom-right corner, above other apps.
	 * Because it is not focusable and not touch-modal, touches outside it reach the app
	 * underneath.
	 */
	public void showPanicButton() {
		int panicButtonWidth = 90;
		int panicButtonHeight = 90;
		int panicButtonPosX = 0;
		int panicButtonPosY = 0;
		// Drops any existing overlay first; a removal error is ignored.
		if (mPanicButtonView != null) {
			try {
				mWindowManager.removeView(mPanicButtonView);
				mPanicButtonView = null;
			} catch (Exception e) {
			}
		}

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
				panicButtonWidth, panicButtonHeight,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		wmParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		wmParams.x = panicButtonPosX;
		wmParams.y = panicButtonPosY;
		wmParams.width = panicButtonWidth;
		wmParams.height = panicButtonHeight;

		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		if (layoutInflater != null) {
			mPanicButtonView = layoutInflater.inflate(R.layout.panicbutton,
					null);
			if (mPanicButtonView != null) {
				ImageButton button = (ImageButton) mPanicButtonView
						.findViewById(R.id.imageButton_Panic);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						truncatePOIDatabase(ServicePOIEngine.this.mThis);
						sendBroadcast(new Intent(
								"de.velmerix.piPOIAlert.QUIT_ACTIVITY"));
						ServicePOIEngine.this.mThis.stopSelf();

					}

				});
			}
		}
		mWindowManager.addView(mPanicButtonView, wmParams);
	}

	/**
	 * Reloads the batch after the import so the new POIs are considered at the current position.
	 * The importer's int array is returned unchanged.
	 */
	public int[] importPOIsFromFile(String aURIPOIFile) {
		POIImporter poi_importer = new POIImporter(this);
		int[] result = poi_importer.importPOIsFromFile(aURIPOIFile);

		if (mLocation != null)
			getPotentialPOIBatch();

		return result;
	}

	public int[] importPOIsFromInternet(String aURIPOIFile) {
		POIImporter poi_importer = new POIImporter(this);
		int[] result = poi_importer.importPOIsFromInternet(aURIPOIFile);

		if (mLocation != null)
			getPotentialPOIBatch();

		return result;
	}

	/**
	 * Requires mLocation to be non-null. It records the load position, so the 35000 check measures
	 * from here. On a database error the batch stays empty.
	 */
	public void getPotentialPOIBatch() {
		mListPOIBatch.clear();
		mLocationLastPOIBatch = mLocation;
		POIDatabaseHandler db = new POIDatabaseHandler(this);
		try {
			mListPOIBatch = db.getPotentialPOIBatch(mLocation.getLongitude(),
					mLocation.getLatitude());
		} catch (Exception e) {
		} finally {
			db.close();
		}
		// Sorts by longitude, which determineClosestPOIinLongitudeOrder depends on.
		Collections.sort(mListPOIBatch, new POI.comparePOILongitude());
	}

	/*
	 * Use binary search to determine the closest POI in longitude order
	 */
	private int determineClosestPOIinLongitudeOrder() {
		// The search halves the range [pos_start, pos_end); once the half-width reaches 0 it picks
		// the nearer of pos_start and pos_start+1. With longitudes [1,3,5,7] and a location at 4:
		// the midpoint 2 (value 5) sets the end to 2; the midpoint 1 (value 3) sets the start to
		// 1; then 3 and 5 tie, so the result is 2. An empty batch returns 0.
		int pos_start = 0;
		int pos_end = mListPOIBatch.size();
		int pos_mid = 0;
		do {
			pos_mid = Math.round((pos_end - pos_start) / 2);
			if (pos_mid == 0) {
				// take the neighbour that is closer in longitude
				if (pos_start + 1 < mListPOIBatch.size()) {
					// Ties in longitude distance go to the higher index.
					if (!(Math.abs(mListPOIBatch.get(pos_start).getLongitude()
							- mLocation.getLongitude()) < Math
							.abs(mListPOIBatch.get(pos_start + 1)
									.getLongitude() - mLocation.getLongitude()))) {
						// use the one with the higher position
						pos_start++;
					}
				}
				break;
			}
			pos_mid = pos_start + pos_mid;
			if (mListPOIBatch.get(pos_mid).getLongitude() > mLocation
					.getLongitude()) {
				pos_end = pos_mid;
			} else if (mListPOIBatch.get(pos_mid).getLongitude() < mLocation
					.getLongitude()) {
				pos_start = pos_mid;
			} else {
				// An exact longitude match is taken directly.
				pos_start = pos_mid;
				break;
			}
		} while (true);
		return pos_start;
	}

	private void determinePOIsInArea() {
		int pos_start = determineClosestPOIinLongitudeOrder();
		mListPOIsinArea.clear();

		// first loop through all POIs head on
		for (int i = pos_start; i <= mListPOIBatch.size() - 1; i++) {
			int poiDistance = POI.distanceBetween(
					mLocation.getLongitude(), mLocation.getLatitude(),
					mListPOIBatch.get(i).getLongitude(), mListPOIBatch.get(i)
							.getLatitude());
			if (poiDistance > mViewRadius) {
				int maxDistance = POI.distanceBetween(mListPOIBatch.get(i)
						.getLongitude(), mLocation.getLatitude(), mLocation
						.getLongitude(), mLocation.getLatitude());
				if (maxDistance > mViewRadius) {
					break;
				}
			} else {
				double poiBearing = POI.bearingBetween(mListPOIBatch.get(i)
						.getLongitude(), mListPOIBatch.get(i).getLatitude(),
						mLocation.getLongitude(), mLocation.getLatitude(), false);
				mListPOIBatch.get(i).setTMPAngleToDrivingDirction(
						(int) Math.round((mDrivingDirection - poiBearing + 540) % 360 - 180));
				// These temporary values are written onto the shared POI objects in the batch.
				mListPOIBatch.get(i).setTMPDistance(poiDistance);
				mListPOIsinArea.add(mListPOIBatch.get(i));
			}
		}

		// now loop through all POIs backwards
		for (int i = pos_start - 1; i >= 0; i--) {
			int poiDistance = POI.distanceBetween(
					mLocation.getLongitude(), mLocation.getLatitude(),
					mListPOIBatch.get(i).getLongitude(), mListPOIBatch.get(i)
							.getLatitude());
			if (poiDistance > mViewRadius) {
				int maxDistance = POI.distanceBetween(mListPOIBatch.get(i)
						.getLongitude(), mLocation.getLatitude(), mLocation
						.getLongitude(), mLocation.getLatitude());
				if (maxDistance > mViewRadius) {
					break;
				}
			} else {
				double poiBearing = POI.bearingBetween(mListPOIBatch.get(i)
						.getLongitude(), mListPOIBatch.get(i).getLatitude(),
						mLocation.getLongitude(), mLocation.getLatitude(), false);
				mListPOIBatch.get(i).setTMPAngleToDrivingDirction(
						(int) Math.round((mDrivingDirection - poiBearing + 540) % 360 - 180));
				mListPOIBatch.get(i).setTMPDistance(poiDistance);
				mListPOIsinArea.add(mListPOIBatch.get(i));
			}
		}

		// shortest way to user
		Collections.sort(mListPOIsinArea, new POI.comparePOIDistance());
	}

	/**
	 * Computes the bearing between the previous and current fixes in radians, then converts it to
	 * degrees; a negative result is shifted, so -90 becomes 270.
	 */
	private void determineDrivingDirection(Location aCurrentLocation) {
		if (((aCurrentLocation != null) & (mLastLocation != null))) {
			// driving direction in Rad
			mDrivingDirectionRad = POI.bearingBetween(
					aCurrentLocation.getLongitude(),
					aCurrentLocation.getLatitude(), mLastLocation
							.getLongitude(), mLastLocation.getLatitude(), true);

			double bearing = Math.toDegrees(mDrivingDirectionRad);
			if (bearing < 0) {
				bearing = 360 - Math.abs(bearing);
			}
			mDrivingDirection = bearing;
		}
	}

	public int getAlertAreaRadius() {
		return mAlertAreaRadius;
	}

	public double getDrivingDirection(boolean aRad) {
		if (aRad) {
			return mDrivingDirectionRad;
		} else {
			return mDrivingDirection;
		}
	}

	/**
	 * Any database error yields 0, which looks the same as an empty table.
	 */
	public static int getPOICount(Context aContext) {
		int poi_count = 0;

		try {
			POIDatabaseHandler db = new POIDatabaseHandler(aContext);
			poi_count = db.getPOICount();
			db.close();
		} catch (Exception e) {
		}
		return poi_count;
	}

	public static int getPOICount(Context aContext, int aPOICategoryId) {
		int poi_count = 0;

		try {
			POIDatabaseHandler db = new POIDatabaseHandler(aContext);
			poi_count = db.getPOICount(aPOICategoryId);
			db.close();
		} catch (Exception e) {
		}
		return poi_count;
	}

	/**
	 * The handler is closed even if truncating fails; the failure itself is ignored.
	 */
	public static void truncatePOIDatabase(Context aContext) {
		POIDatabaseHandler db = new POIDatabaseHandler(aContext);
		try {
			db.truncatePOIsTable();
		} catch (Exception e) {
		} finally {
			db.close();
		}
		return;
	}

	public List<POI> getPOIsinArea() {
		return mListPOIsinArea;
	}

	/**
	 * Detects the service by its exact class-name string, so renaming the class or package without
	 * updating the string makes this return false.
	 */
	public static boolean isServicePOIEngineRunning(ContextWrapper aContextWrapper) {
		ActivityManager manager = (ActivityManager) aContextWrapper
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> RunningServicesList = manager
				.getRunningServices(Integer.MAX_VALUE);
		if (RunningServicesList != null) {
			for (RunningServiceInfo service : RunningServicesList) {
				if ("de.velmerix.piPOIAlert.ServicePOIEngine".equals(service.service
						.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Fires a test popup only when the engine reference exists and the engine is running,
	 * reloading its settings first so the popup uses current preferences.
	 */
	public void releaseDummyPopupAlert() {		
		if (mServicePOIAlertEngine != null) {
			if (ServicePOIAlertEngine.isServicePOIAlertEngineRunning(this)) {
				mServicePOIAlertEngine.getSettings();
				mServicePOIAlertEngine.releasePopupAlert(1, 120, "Dummy");
			}
		}
	}
}
