package de.velmerix.piPOIAlert;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Started service that listens for GPS fixes, broadcasts when a better fix is accepted, and keeps
 * a GPS status notification up to date.
 */
public class ServiceGPSEngine extends Service implements LocationListener,
		GpsStatus.Listener {

	// --- Variables ---
	
	protected static final Logger mLogger = LoggerFactory.getLogger();
	
	// gps connection & location 
	protected LocationManager  mLocationManager;
	/**
	 * Hands this same service instance to clients bound from within the app.
	 */
	private final IBinder      mBinder = new LocalBinder();
	/**
	 * Best fix accepted so far; null until the first fix, which isBetterLocation always accepts.
	 */
	private Location           mCurrentLocation;
	
	// GPS status notification icon
	private NotificationManager         mNotificationManager;
	private Notification                mNotification_gpsstatus;
	/**
	 * Kept so later updates reuse the title and click action and change only the icon and text.
	 */
	private NotificationCompat.Builder  mNotificationBuilder;
	
	// settings
	private int                 mMinimumTimeBetweenGPSUpdates;
	/**
	 * Read in getSettings and set by setGlobalGPSIcon, which also shows or hides the notification.
	 */
	private boolean             mGlobalGPSIcon; 

	// internal variables
	private boolean             hasToastStatusMessageBeenReleased = false;
	/**
	 * Metres a fix must move before a new update is delivered.
	 */
	private final static long   MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 10;
	/**
	 * Milliseconds, compared against differences of Location.getTime(); 10000 ms is 10 s.
	 */
	private static final int    MAXIMUM_TIME_BETWEEN_UPDATES = 10000;
	/**
	 * The drawable id doubles as the notification id; notify and cancel must use the same value.
	 */
	private static final int    NOTIFICATIONID_STATUSICON    = R.drawable.ic_stat_notify_sat;
	
	
	// --- Constructor ---
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// read settings
		getSettings();
		
		// setup GPS
		try {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 

			// Minimum time comes from the settings in milliseconds (1500 by default); callbacks
			// arrive on the thread running onCreate.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					mMinimumTimeBetweenGPSUpdates, 
					MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
					this);
			// Without this registration onGpsStatusChanged is never called.
			mLocationManager.addGpsStatusListener(this);

		} catch ( Exception e ) {
			// gps setup failed

			Toast.makeText(this, R.string.gps_error, Toast.LENGTH_SHORT).show();
		}   
				
		// start gps status icon notification
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
		mNotificationBuilder = new NotificationCompat.Builder(this);
		mNotificationBuilder.setContentTitle("GPS Status"); 
			
		// check if gps provider is available
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) 
		{ 
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat);
			mNotificationBuilder.setContentText(getResources().getString(R.string.gps_provider_enabled));
		} 
		else 
		{ // gps provider not available 
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat_red);
			mNotificationBuilder.setContentText(getResources().getString(R.string.gps_provider_disabled));
		} 
					
		// action to be taken when user clicks the gps notification: open activitycompass
		Intent notificationIntent = new Intent(this, ActivityCompass.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT replaces any existing PendingIntent for this
		// activity instead of adding another.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		mNotificationBuilder.setContentIntent(contentIntent);
			
		// display the notification, but with limited features so user wont swipe it away
		mNotification_gpsstatus = mNotificationBuilder.build();
		
		// Set on the built object; each rebuild from the builder sets it again.
		mNotification_gpsstatus.flags |= Notification.FLAG_NO_CLEAR;
		
		// release the notification icon
		if (mGlobalGPSIcon) mNotificationManager.notify(ServiceGPSEngine.NOTIFICATIONID_STATUSICON, mNotification_gpsstatus);
	 }	
	
	
	// --- Service Events ---
	
	/* Events: on start of service */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		// onStartCommand runs on every startService call; the toast appears only once per service
		// instance.
		if (!hasToastStatusMessageBeenReleased) {
			// output a status message
			Toast.makeText(this, R.string.gps_service_started, Toast.LENGTH_SHORT).show();

			// display status will be released, skip it from now on
			hasToastStatusMessageBeenReleased = true;
		}
		
		// The system recreates the service after killing it; the intent is not used, so a null
		// intent on restart does no harm.
		return Service.START_STICKY;
	}
	
	/* Events: on start of binding */
	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	}
	
	/* Events: on destroy */
	@Override
	public void onDestroy() {
		 // Notification and listeners are removed before the service is torn down, so no callbacks
		 // reach a destroyed service.
		 mNotificationManager.cancel(NOTIFICATIONID_STATUSICON);
		 
		 mLocationManager.removeUpdates(this);
		 mLocationManager.removeGpsStatusListener(this);
		 
		 super.onDestroy();
		 
		 Toast.makeText(this, R.string.gps_service_stopped, Toast.LENGTH_SHORT).show();
		 
		 hasToastStatusMessageBeenReleased = false;
	 }
	
	
	// --- Method ---
	
	/* local binder class */
	public class LocalBinder extends Binder {
	        /**
	         * Package-private; callers in this package cast the binder from onBind to reach the
	         * service.
	         */
	        ServiceGPSEngine getService() {
               return ServiceGPSEngine.this;
	        }
	}   
	
	
	// --- Event ---
	
	/**
	 * Event ServiceGPSEngine_onLocationChanged
	 * Called when a new location fix is available
	 * 
	 * @param location - new GPS location reading
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		if ( isBetterLocation(location, mCurrentLocation) )
		{
			// location is more valuable then previous location
			mCurrentLocation = location;
			
			// inform gui listeners via callback
			Intent intent = new Intent("de.velmerix.piPOIAlert.ReceiverGPS");
			
			// The broadcast carries no extras; it only signals that a better fix was accepted.
			sendBroadcast(intent);
		}
	}

	
	/**
	 * Event ServiceGPSEngine_onStatusChanged
	 * Called when provider status has changed
	 * @param provider
	 * @param status
	 * @param extras
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// do nothing

	}

	/**
	 * Event ServiceGPSEngine_onProviderDisabled
	 * Called if provider is disabled
	 * @param provider
	 */
	@Override
	public void onProviderDisabled(String provider) { 
		// change notification icon
		
		if ( mGlobalGPSIcon ) {
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat_red);
			mNotificationBuilder.setContentText(getResources().getString(R.string.gps_provider_disabled));
			mNotification_gpsstatus = mNotificationBuilder.build();
			mNotification_gpsstatus.flags |= Notification.FLAG_NO_CLEAR;
		
			mNotificationManager.notify(ServiceGPSEngine.NOTIFICATIONID_STATUSICON, mNotification_gpsstatus);
		}
		
		
		// output a toast message
		Toast.makeText(this, R.string.gps_provider_disabled, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Event ServiceGPSEngine_onProviderEnabled
	 * Called if provider is enabled
	 * @param provider
	 */
	@Override
	public void onProviderEnabled(String provider) {
		// change notification icon

		if ( mGlobalGPSIcon ) {
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat);
			mNotificationBuilder.setContentText(getResources().getString(R.string.gps_provider_enabled));
			mNotification_gpsstatus = mNotificationBuilder.build();
			mNotification_gpsstatus.flags |= Notification.FLAG_NO_CLEAR;
			
			mNotificationManager.notify(ServiceGPSEngine.NOTIFICATIONID_STATUSICON, mNotification_gpsstatus);
		}
		
		// output a toast message
		Toast.makeText(this, R.string.gps_provider_enabled, Toast.LENGTH_LONG).show();
	}

	/** 
	 * Event ServiceGPSEngine_onGpsStatusChanged
	 * mLocationManager.addGpsStatusListener(this); has to be activated to fire these events
	 * @param event
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		// Stays 0 if the status cannot be read, which shows the red icon and "0" in the text.
		int countedSatellites = 0;

		// Only satellite status events update the icon; start, stop and first-fix events are
		// ignored.
		switch (event) {
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			if ( mGlobalGPSIcon ) {
				// try to access the gps provider
				try { 
					// get status message
					GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);

					// calculate number of satellites
					if (gpsStatus != null) { 

						Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
						Iterator<GpsSatellite> satelliteIterator = satellites.iterator();
						while (satelliteIterator.hasNext()) { 
							GpsSatellite gpsSatellite = satelliteIterator.next(); 
							// Only satellites used in the fix are counted, not every visible one.
							if (gpsSatellite.usedInFix()) { 
								countedSatellites++; 
							} 
						}
					} 
				} 
				catch (Exception e) { 
					// gpstatus access failed
				} 

				try {
					if (countedSatellites == 0) { 
						mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat);
					} 
					// Resulting bands: 0 to 2 satellites red, 3 to 4 yellow, 5 or more green.
					if (countedSatellites <= 2) { 
						mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat_red);
					}
					else if (countedSatellites <= 4) { 
						mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat_yellow);
					} else { 
						mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sat_green);
					} 

					// For example "5 satellites", using the localized word.
					mNotificationBuilder.setContentText(countedSatellites + " " + getResources().getString(R.string.satellites));
					mNotification_gpsstatus = mNotificationBuilder.build();
					mNotification_gpsstatus.flags |= Notification.FLAG_NO_CLEAR;

					// notify changes
					mNotificationManager.notify(ServiceGPSEngine.NOTIFICATIONID_STATUSICON, mNotification_gpsstatus);
				} 
				catch (Exception e) { 
					// unable to update gpstatus icon
				}
			}
			break;
		}		
	}
	
	
	// --- Methods ---
	
	public void setGlobalGPSIcon(boolean aStatus)
	{
		// the GPS events below post the icon only while this is set
		mGlobalGPSIcon = aStatus;
		if ( aStatus ) {
			// Reposts the last built notification as it stands.
			mNotificationManager.notify(ServiceGPSEngine.NOTIFICATIONID_STATUSICON, mNotification_gpsstatus);
		} else {
			mNotificationManager.cancel(NOTIFICATIONID_STATUSICON);
		}
	}

	
	// --- Private function ---
	
	/* 
	 * private function to get settings variables
	 */
	private void getSettings()
	{
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
		// Read once at creation, so a changed interval takes effect only after the service is
		// restarted.
		this.mMinimumTimeBetweenGPSUpdates = sharedPreferences.getInt(ActivitySettings.PREFKEY_GPSMINTIMEBETWEENUPDATES, ActivitySettings.PREFKEY_GPSMINTIMEBETWEENUPDATES_DEFAULTVALUE);
		this.mGlobalGPSIcon                = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_GLOBALGPSICON, ActivitySettings.PREFKEY_GLOBALGPSICON_DEFAULTVALUE);
	}
	
	/* 
	 * function to determine if servicGPSEngine is running 
	 */
    public static boolean isServiceGPSEngineRunning( ContextWrapper aContextWrapper ) {
    
    	// reference to the activity manager
        ActivityManager manager = (ActivityManager) aContextWrapper.getSystemService(Context.ACTIVITY_SERVICE);

        // try to find instance of servicegpsengine .. if found, return true
        List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if ( services != null ) {
            for (RunningServiceInfo runningServiceInfo : services) {
                // Matched by fully qualified class name, so this string must change if the class
                // is renamed or moved.
                if ("de.velmerix.piPOIAlert.ServiceGPSEngine".equals( runningServiceInfo.service.getClassName())){
                    return true;
                }
            }
        }
        
        // no instance of servicegpsengine has been found
        return false;
    }
    
    
    /*
    * Determines whether one Location reading is better than the current Location fix
    *
    * @param location  The new Location that you want to evaluate
    * @param currentBestLocation  The current Location fix, to which you want to compare the new one
    */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    	boolean returnValue;
    	
    	if (currentBestLocation == null) {
    		// A new location is always better than no location
    		returnValue = true;
    	} else {

    		// Check whether the new location fix is newer or older
    		boolean isSignificantlyNewer = (location.getTime() - currentBestLocation.getTime()) > MAXIMUM_TIME_BETWEEN_UPDATES;
    		// Example: new fix at t=20000 ms and current at t=5000 ms gives a difference of 15000
    		// > 10000, so the new fix is significantly newer; -15000 would make it significantly
    		// older.
    		boolean isSignificantlyOlder = (location.getTime() - currentBestLocation.getTime()) < -MAXIMUM_TIME_BETWEEN_UPDATES;
    		boolean isNewer              = (location.getTime() - currentBestLocation.getTime()) > 0;

    		if (isSignificantlyNewer) {
    			// If it's been more than ten seconds since the current location, use the new location
    			returnValue = true;
    		} else if (isSignificantlyOlder) {
    			// If the new location is more than ten seconds older, it must be worse
    			returnValue = false;
    		} else {

    			// Check whether the new location fix is more or less accurate
    			int     accuracyDelta            = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    			// Accuracy is a radius in metres, where lower is better. The cast truncates, so
    			// 5.4 against 5.0 gives a delta of 0, and neither fix counts as more or less
    			// accurate.
    			boolean isLessAccurate           = accuracyDelta > 0;
    			boolean isMoreAccurate           = accuracyDelta < 0;
    			// Worse by more than 200 metres.
    			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    			// Check if the old and new location are from the same provider
    			boolean isFromSameProvider = isSameProvider( location.getProvider(),
    					currentBestLocation.getProvider());

    			// Determine location quality using a combination of timeliness and accuracy
    			if ( isMoreAccurate) {
    				// A more accurate fix wins even if it is up to 10 s older.
    				returnValue = true;
    			} else if (isNewer && !isLessAccurate) {
    				returnValue = true;
    			} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
    				returnValue = true;
    			} else {
    				// A fix that is not newer and not more accurate is rejected.
    				returnValue = false;
    			}
    		}
    	}

    	return returnValue;
    }

    /** 
     * Determines whether the two providers are the same
     * 
     * @param provider1
     * @param provider2
     */
    private boolean isSameProvider(String provider1, String provider2) {
    	// Two null providers count as the same.
    	if (provider1 == null) {
    		return provider2 == null;
    	}
    	return provider1.equals(provider2);
    }
}
