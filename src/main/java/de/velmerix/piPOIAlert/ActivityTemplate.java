package de.velmerix.piPOIAlert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import de.velmerix.pip.FileDialog;
import de.velmerix.pip.NavDrawerActivityConfiguration;
import de.velmerix.pip.NavDrawerAdapter;
import de.velmerix.pip.NavDrawerItem;
import de.velmerix.pip.NavMenuItem;
import de.velmerix.pip.NavMenuSection;

import java.util.HashMap;
import java.util.List;

/**
 *-------------------------------------------------------------------------------------------------
 * Functional design:
 *			Abstract main activity.
 *
 *-------------------------------------------------------------------------------------------------
 */
abstract public class ActivityTemplate extends ActionBarActivity {
     /**
      * Configuration
      */
     protected NavDrawerActivityConfiguration mNavConf;
     protected int mContentView;

     protected CharSequence mTitle;
     protected CharSequence mDrawerTitle;
     protected DrawerLayout mDrawerLayout;
     protected ListView mDrawerList;
     protected ActionBarDrawerToggle mDrawerToggle;

     protected String mFilePath;
     protected List<POI> mListPOIsinArea = null;
     
     /**
      * Accessing SharedPreferences
      */
     protected String mTheme;
     protected int mDrawableCompass;
     /**
      * Defaults to 4 when the preference is unset.
      */
     protected int mPOIIconSize; 
     protected String mPOIURLs;
     protected boolean mKeepBacklightOn;
     protected AudioManager mAudiomanager;
     protected int mVolumeInit;
     
     /**
      * Handling the ServicePOIEngine
      */
     protected Intent mIntentServicePOIEngine;
     protected boolean mIsServicePOIEngineBound;
     protected volatile ServicePOIEngine mServicePOIEngine;
     protected ProgressDialog mProgressDialog;
     protected Intent mIntentServiceMiniView;
     /** receives GPS Updates from ServicePOIEngine */
	 protected BroadcastReceiver mGPSBroadcastReceiver;
	 /**
	  * Static, so one reference is shared by all instances and subclasses. Toasts and intents use
	  * it instead of this.
	  */
	 static Activity mThisActivity = null;
     /** logger */
     protected static final Logger mLogger = LoggerFactory.getLogger();
	/** account for google analytics */
	public enum TrackerName {
		GLOBAL_TRACKER,
	}
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Creates one tracker per enum value on first use and caches it. Synchronized so concurrent
	 * callers get the same instance.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker;
			if (trackerId == TrackerName.GLOBAL_TRACKER)
				tracker = analytics.newTracker(R.xml.global_tracker);
			else
				tracker = analytics.newTracker(null);
			mTrackers.put(trackerId, tracker);

		}
		return mTrackers.get(trackerId);
	}
     
	// Request Codes
	static final int REQUEST_IMPORTFILE    			= 1;
	/**
	 * The request codes must stay distinct, because onActivityResult() tells the two imports apart
	 * by them.
	 */
	static final int REQUEST_IMPORTINTERNET    		= 2;
	
	/**
	 * Result of the last import: [0] is the number of POIs imported, [1] the number of parse
	 * errors or a negative code (-98 download failed, -99 read failed). Both start at -1, which
	 * shows no toast. If an import throws, the previous values stay and are reported again.
	 */
	protected int[] import_status = {-1, -1};
	
	
	// Defines callbacks for service binding, passed to bindService()
	protected ServiceConnection mConnectionPOIEngine = new ServiceConnection() {
	    // The bound flag is set only here. onServiceDisconnected() clears the flag but leaves
	    // mServicePOIEngine set.
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// We've bound to LocalService, cast the IBinder and get LocalService instance
	        ServicePOIEngine.LocalBinder binder = (ServicePOIEngine.LocalBinder) service;
	        mServicePOIEngine = binder.getService();
	        mIsServicePOIEngineBound = true;
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	mIsServicePOIEngineBound = false;
	    }
	};

	/**
	 * getSettings() must run before setTheme(), and setTheme() before super.onCreate(), so the
	 * chosen theme is in place before any view is inflated. Any mTheme other than "Light" gets the
	 * dark theme.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// load preference variables
		getSettings();
		
		 //try swith theme to light
	     if (mTheme.equals("Light"))
	     {
	    	 setTheme(R.style.BaseTheme_Light);
	    	 mDrawableCompass = R.drawable.ic_compass_black;
	     }
	     else
	     {
	    	 setTheme(R.style.BaseTheme);
	    	 mDrawableCompass = R.drawable.ic_compass_white;
	     }
		
	     super.onCreate(savedInstanceState);
	     
	     /** get and save audio manager */
	     mAudiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	     // The alarm volume at creation is kept so onDestroy() can restore it after the volume
	     // keys have changed it.
	     mVolumeInit = mAudiomanager.getStreamVolume(AudioManager.STREAM_ALARM);
	     
	     /** set if backlight should stay on */
	     if (mKeepBacklightOn)
	    	 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	     /**
          * register to get quit command*/
         registerReceiver(quitActivity, new IntentFilter("de.velmerix.piPOIAlert.QUIT_ACTIVITY"));
         
         /**
          * check if less than five pois in Database and show dialog*/
         LessThanFivePOIsWarning();
	}

     @Override
     public void onStart() {
          super.onStart();
 	}

     @Override
     public void onStop() {
          super.onStop();
     }

     /**
      * Restores the alarm volume saved in onCreate(). unregisterReceiver() throws if the receiver
      * is not registered, hence the empty catch.
      */
     @Override
     protected void onDestroy() {
    	 /** reset possibly changed stream ALARM volume */
    	 if (mAudiomanager != null)
    		 mAudiomanager.setStreamVolume(AudioManager.STREAM_ALARM, mVolumeInit, 0);
         try {
             unregisterReceiver(quitActivity);
         } catch (Exception e) {}
         
         super.onDestroy();
         
     }
     
	 /**
	  * Volume keys change the alarm stream volume, the menu key toggles the drawer.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // The volume keys are consumed and change STREAM_ALARM rather than the default stream.
		 // Returning true keeps the system from also handling them.
		 switch (keyCode)
		 {
		 case KeyEvent.KEYCODE_MENU:
			 // mDrawerLayout and mDrawerList must be set up by the subclass before keys arrive.
			 if (mDrawerLayout.isDrawerOpen(mDrawerList))
			 {
				 mDrawerLayout.closeDrawer(mDrawerList);
			 }
			 else
			 {
				 mDrawerLayout.openDrawer(mDrawerList);
			 }
			 return true;
		 case KeyEvent.KEYCODE_VOLUME_UP:
			 mAudiomanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			 return true;
		 case KeyEvent.KEYCODE_VOLUME_DOWN:
			 mAudiomanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			 return true;
		 default:
			 return (super.onKeyDown(keyCode, event));
		 } 
	 }
	 
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          // Inflate the menu; this adds items to the action bar if it is present.
          MenuInflater inflater = getMenuInflater();
          // The menu variant follows the same theme choice made in onCreate().
          if (mTheme.equals("Light"))
               inflater.inflate(R.menu.menu_main_light, menu);
          else
               inflater.inflate(R.menu.menu_main_dark, menu);
          return super.onCreateOptionsMenu(menu);
     }

	/**
	 * Overrides setTitle to change the title also in the support action bar.
	 * The title is kept in "mTitle".
	 */
	@Override
	public void setTitle(CharSequence title) {
		// Needs a support action bar. getSupportActionBar() must not return null here.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every listed id must exist in the inflated menu, because findItem() returns null for an
		// unknown id.
		if (mNavConf.getActionMenuItemsToHideWhenDrawerOpen() != null) {
			boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
			for (int iItem : mNavConf.getActionMenuItemsToHideWhenDrawerOpen()) {
				menu.findItem(iItem).setVisible(!drawerOpen);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in the action bar clicked; goto parent activity.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
						// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent.
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, upIntent);
			}
			return true;
		case R.id.pois_in_db:
			startActivity(new Intent(this, ActivityPOIStatistic.class));
			return true;
		// The import actions are consumed but do nothing unless the POI engine service is running.
		case R.id.import_pois_from_file:
			if (ServicePOIEngine.isServicePOIEngineRunning(this)) {
				/** enter dialog to select file*/
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
				intent.putExtra("FORMAT_FILTER", POIImporter.FORMAT_FILTER);
	            intent.putExtra("SELECTION_MODE", 1);
				startActivityForResult(intent, REQUEST_IMPORTFILE);
			}
			return true;
		case R.id.import_pois_from_internet:
			/** start import dialog */
			if (ServicePOIEngine.isServicePOIEngineRunning(this)) {
				Intent intent = new Intent(getBaseContext(), DialogSelectPOIProvider.class);
				startActivityForResult(intent, REQUEST_IMPORTINTERNET);
			}
			return true;
		case R.id.truncate_poi_db:
			if (ServicePOIEngine.isServicePOIEngineRunning(this)) {
				// truncate POI Database
				ServicePOIEngine.truncatePOIDatabase(this);
	            // The count is read back from the database after truncation.
	            Toast.makeText(mThisActivity, ServicePOIEngine.getPOICount(this) + " " + getResources().getString(R.string.pois_in_db), Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
     
     @Override
     protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          if (resultCode == RESULT_OK) 
          {
  				// Read for both request codes. An internet import overwrites it with RESULT_URL
  				// below.
  				mFilePath = data.getStringExtra("RESULT_PATH");
        	    // Binding completes asynchronously. mServicePOIEngine is set only once
        	    // onServiceConnected() has run.
        	    if (mServicePOIEngine == null) {
      	    		startServicePOIEngine();
        	    }

        	    if(requestCode == REQUEST_IMPORTFILE)
                {
        	    	
	                mProgressDialog = ProgressDialog.show(this, "Working...", getResources().getString(R.string.import_poi_file), true, false);
	
					// The import runs off the UI thread. The progress dialog is dismissed before
					// the result is posted, so the result toast appears after the dialog has
					// closed.
					new Thread() {
							public void run() {
			 	    	    	// NORM_PRIORITY + 2 gives priority 7.
			 	    	    	setPriority(Thread.NORM_PRIORITY + 2); // make priority of thread a little bit higher than standard
			 	    	    	try {
			 	    	    	   if (mServicePOIEngine == null) {
			 	    	    		   startServicePOIEngine();
			 	    	    	   }
			 	    	    	   // the binding connects on the main thread; the import waits for it
			 	    	    	   while (mServicePOIEngine == null) Thread.sleep(50);
			 					   import_status = mServicePOIEngine.importPOIsFromFile(mFilePath);
			 	    	    	}
			 	    	    	catch  (Exception e) {
			 	    	    		
			 	    	    	}
			 	    			if (mProgressDialog != null && mProgressDialog.isShowing()) // otherwise dialog will leak!!
			 	    				mProgressDialog.dismiss();
			 	    			
			 	    	        /**
			 	    	         * show result*/
			 	    			Message poi_status_message = new Message();
			 	    	        poi_status_message.arg1 = import_status[0];
			 	    	        poi_status_message.arg2 = import_status[1];
			 	                messageHandler.sendMessage(poi_status_message);
	
						}
					}.start();    
                }
        	    else if (requestCode == REQUEST_IMPORTINTERNET) 
        	    {
        	    	mFilePath = data.getStringExtra("RESULT_URL");
	                mProgressDialog = ProgressDialog.show(this, "Working...", getResources().getString(R.string.import_poi_file), true, false);

        	    	new Thread() {
						public void run() {
		 	    	    	setPriority(Thread.NORM_PRIORITY + 2); // make priority of thread a little bit higher than standard
		 	    	    	try {
		 	    	    	   if (mServicePOIEngine == null) {
		 	    	    		   startServicePOIEngine();
		 	    	    	   }
		 	    	    	   while (mServicePOIEngine == null) Thread.sleep(50);
			 					import_status = mServicePOIEngine.importPOIsFromInternet(mFilePath);
		 	    	    	}
		 	    	    	catch  (Exception e) {
		 	    	    		
		 	    	    	}
		 	    			if (mProgressDialog != null && mProgressDialog.isShowing()) // otherwise dialog will leak!!
		 	    				mProgressDialog.dismiss();
		 	    			
		 	    	        /**
		 	    	         * show result*/
		 	    			Message poi_status_message = new Message();
		 	    	        poi_status_message.arg1 = import_status[0];
		 	    	        poi_status_message.arg2 = import_status[1];
		 	                messageHandler.sendMessage(poi_status_message);

					}
				}.start();    
        	    }
          }
     }

	protected NavDrawerActivityConfiguration getNavDrawerConfiguration() {

		// Each id's hundreds digit matches its section (1xx views, 2xx general).
		// onNavItemSelected() switches on these ids, so keep both in sync.
		NavDrawerItem[] menu = new NavDrawerItem[] {
				NavMenuSection.create(100, getResources().getString(R.string.views)),
				NavMenuItem.create(101, getResources().getString(R.string.compass), "ic_menu_compass", true, this),
				NavMenuItem.create(102, getResources().getString(R.string.map), "ic_menu_map", true, this),
				NavMenuItem.create(103, getResources().getString(R.string.mini), "ic_menu_mini", false, this),
				NavMenuItem.create(104, getResources().getString(R.string.list), "ic_menu_list", true, this),
				NavMenuItem.create(105, getResources().getString(R.string.background), "ic_menu_background", false, this),
				NavMenuSection.create(200, getResources().getString(R.string.general)),
				NavMenuItem.create(201, getResources().getString(R.string.settings), "ic_menu_settings", true, this),
				NavMenuItem.create(202, getResources().getString(R.string.stop_miniview), "ic_menu_quit", false, this),
				NavMenuItem.create(203, getResources().getString(R.string.stop_services), "ic_menu_quit", false, this)};

		NavDrawerActivityConfiguration navDrawerActivityConfiguration = new NavDrawerActivityConfiguration();
		// mContentView must be set before this is called.
		navDrawerActivityConfiguration.setMainLayout(mContentView);
		navDrawerActivityConfiguration.setDrawerLayoutId(R.id.main);
		navDrawerActivityConfiguration.setLeftDrawerId(R.id.left_drawer);
		navDrawerActivityConfiguration.setNavItems(menu);
		navDrawerActivityConfiguration.setDrawerShadow(R.drawable.drawer_shadow);
		navDrawerActivityConfiguration.setDrawerOpenDesc(R.string.drawer_open);
		navDrawerActivityConfiguration.setDrawerCloseDesc(R.string.drawer_close);
		navDrawerActivityConfiguration.setBaseAdapter(new NavDrawerAdapter(this, R.layout.navdrawer_item, menu));

		return navDrawerActivityConfiguration;
	}

	/**
	 * Handles the selection of a navigation drawer item.
	 */
	protected void onNavItemSelected(int id) {
		Intent intent;
		switch (id) {
		case 101:
			startActivity(new Intent(mThisActivity, ActivityCompass.class));
			finish();
			break;
		case 102:
			// The map view needs Google Play services. isMapClass() already shows an error dialog
			// when they are missing.
			if (isMapClass())
			{
				startActivity(new Intent(mThisActivity, ActivityMapView.class));
				finish();
			}
			else
			{
				Toast.makeText(mThisActivity, 
						getResources().getString(R.string.nogooglemapslib), 
						Toast.LENGTH_LONG).show();
			}
			break;
		case 103:
			// Start Miniview Service and close activity
			startService(new Intent(mThisActivity, ServiceMiniView.class));
			finish();
			break;
		case 104:
			startActivity(new Intent(mThisActivity, ActivityListView.class));
			finish();
			break;
		case 105:
			finish();
			break;
		case 201:
			intent = new Intent(this, ActivitySettings.class);
			startActivity(intent);
			finish();
			break;
		case 202:
			if (ServiceMiniView.isServiceMiniViewRunning(this)) {
				mIntentServiceMiniView = new Intent(this, ServiceMiniView.class);
				stopService(mIntentServiceMiniView);
			}
			break;
		case 203:
			try {
				// The GPS receiver may not be registered. unregisterReceiver() then throws, which
				// is ignored.
				unregisterReceiver(mGPSBroadcastReceiver);
			} catch (Exception e) {
			}
			// Stop Mini View Service if active
			if (ServiceMiniView.isServiceMiniViewRunning(this)) {
				mIntentServiceMiniView = new Intent(this, ServiceMiniView.class);
				stopService(mIntentServiceMiniView);
			}
			// Shutdown ServicePOIEngine
			if (ServicePOIEngine.isServicePOIEngineRunning(this)) {
				// Unbind from the service
			    if (mIsServicePOIEngineBound) {
			        // A service that is still bound is not destroyed by stopService(), so the
			        // unbind has to come first.
			        unbindService(mConnectionPOIEngine);
			        mIsServicePOIEngineBound = false;
			    }
			    // Stop Service
				stopService(mIntentServicePOIEngine);
			}
			finish();
			break;
		}
	}

	/**
	 * Sets the shadow of the drawer layout.
	 */
	protected void initDrawerShadow() {
		// Set the drawer shadow
		mDrawerLayout.setDrawerShadow(mNavConf.getDrawerShadow(), GravityCompat.START);
	}

	 /**
	  * get variables from shared preferences
	  */
	 protected void getSettings(){
	     SharedPreferences prefs;
	     prefs = PreferenceManager.getDefaultSharedPreferences(this);
	     
	     /** Theme Settings */
	     mTheme = prefs.getString(ActivitySettings.PREFKEY_THEME, ActivitySettings.PREFKEY_THEME_DEFAULTVALUE);
	     /** POI Icon Settings */
		 mPOIIconSize  = prefs.getInt(ActivitySettings.PREFKEY_POIICONSIZE, ActivitySettings.PREFKEY_POIICONSIZE_DEFAULTVALUE);
		 
		 /** Backlight settings*/
		 mKeepBacklightOn = prefs.getBoolean(ActivitySettings.PREFKEY_KEEPBACKLIGHTON, ActivitySettings.PREFKEY_KEEPBACKLIGHTON_DEFAULTVALUE);
		 /** POI URL string */ 
		 mPOIURLs = prefs.getString(ActivitySettings.PREFKEY_URLPOIFILE, ActivitySettings.PREFKEY_URLPOIFILE_DEFAULTVALUE);
	 }

     /**
      * The service is started as well as bound, so it keeps running after unbinding until
      * stopService() is called. The start is repeated when the service is running but not yet
      * bound from this activity.
      */
     protected void startServicePOIEngine() {
         // check if ServicePOIEngine is running otherwise start it
         if (!ServicePOIEngine.isServicePOIEngineRunning(this) || !mIsServicePOIEngineBound) {
             mIntentServicePOIEngine = new Intent(this, ServicePOIEngine.class);
             startService(mIntentServicePOIEngine);
         }
         if (!mIsServicePOIEngineBound && mIntentServicePOIEngine != null && mConnectionPOIEngine != null) {
        	 bindService(mIntentServicePOIEngine, mConnectionPOIEngine, Context.BIND_AUTO_CREATE);
         }
     }
    
     /**
      * Shows the result of a POI import, sent from the import thread.
      */
     Handler messageHandler = new Handler(new Handler.Callback() {
 		@Override
 	    public boolean handleMessage( Message msg )
 	    {
 	        try {
 		        if(msg.arg1 > 0) {
		            Toast.makeText(mThisActivity,msg.arg1 + " POIs imported", Toast.LENGTH_LONG).show();
		        }
		        // arg2 > 0 with arg1 == 0 means nothing was imported and every entry failed. This
		        // is reported as an unreadable file, not as a count of parse errors.
		        if(msg.arg2 > 0 && msg.arg1 == 0){
		            Toast.makeText(mThisActivity,"Error: File can't be read", Toast.LENGTH_LONG).show();
		        }
		        else if(msg.arg2 > 0) {
		            Toast.makeText(mThisActivity,msg.arg2 + " parsing errors", Toast.LENGTH_LONG).show();
		        }
		        else
		        	switch (msg.arg2) {
		        	case -98:
			            Toast.makeText(mThisActivity,"Error: File can't be downloaded", Toast.LENGTH_LONG).show();
		        		break;
		        	case -99:
			            Toast.makeText(mThisActivity,"Error: File can't be read. Wrong charset?", Toast.LENGTH_LONG).show();
		        		break;
		        	}
 	        } catch(Exception e) {
 	            return false;
 	        }
 	        return true;
 		}
 	});

     /**
      * Upon any activity(child or parent) getting a "de.velmerix.piPOIAlert.QUIT_ACTIVITY" Intent it'll
      * finish itself.  
      */
     private final BroadcastReceiver quitActivity = new BroadcastReceiver() {
 		@Override
 		public void onReceive(Context ctx, Intent intent) {
 			ActivityTemplate.this.finish();
 		}
 	};
    
 	/**
 	 * Alert dialog if less than five POIs in database
 	 */
 	public void LessThanFivePOIsWarning()
 	{
	    // Fewer than five means 0 to 4 POIs.
	    if (ServicePOIEngine.getPOICount(this) < 5) {
	        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle(getResources().getString(R.string.pois_in_db));
	        alertDialog.setMessage(getResources().getString(R.string.less_than_five_pois));
	        alertDialog.setIcon(R.drawable.ic_poi);

	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.import_pois_from_file),
	                new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int which) {
						if (ServicePOIEngine.isServicePOIEngineRunning(ActivityTemplate.this)) {
							/** enter dialog to select file*/
							Intent intent = new Intent(getBaseContext(), FileDialog.class);
							intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
							intent.putExtra("FORMAT_FILTER", POIImporter.FORMAT_FILTER);
				            intent.putExtra("SELECTION_MODE", 1);
				
							startActivityForResult(intent, REQUEST_IMPORTFILE);
			    
						}
        	   }
	        });
	
	        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dismiss),
            	    new DialogInterface.OnClickListener() {
             	   // Closing the dialog is the only effect of this button.
             	   public void onClick(DialogInterface dialog, int which) {
	           	   }
            });
	
	        alertDialog.show();
	    }
 	}
 	
 	 /**
     * Checks if Google Play services are available, shows an error dialog otherwise.
     * 
     * @return true if available
     */
    public boolean isMapClass() {
        try {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                // 0 is the success status of the Play services check. Any other status shows the
                // library's error dialog.
                if (status != 0) {
                        GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
                        return false;
                }
                return true;
        } catch (Exception e) {
              mLogger.debug("ActivityTemplate - " + e.getMessage() + "\n" + e.toString());
               return false;
        }
    }
 	
 	/**
 	 * Creates a new Bitmap with a white highlighted AndroidIcon.
 	 */
 	public static Bitmap highlightImage(Bitmap aSrc, int aSize) {
 	       // The output is aSize larger in each dimension and the icon is drawn at aSize/2,
 	       // leaving an even margin for the glow. Example: a 48x48 icon with aSize 8 gives 56x56,
 	       // with the icon at (4,4).
 	       int width = aSrc.getWidth() + aSize;
 	       int height = aSrc.getHeight() + aSize;
 	       // Create result bitmap output 
 	       Bitmap bmOut = Bitmap.createBitmap(width , height, Bitmap.Config.ARGB_8888);
 	       // Canvas
 	       Canvas canvas = new Canvas(bmOut);
 	       // init
 	       canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
 	       int blurRadius = 15;    
 	       // define a Blurmaskfilter for the alphachannel
 	       Paint ptBlur = new Paint();
 	       ptBlur.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
 	       // Use the alpha to extract a copy of original bitmap
 	       int[] offsetXY = new int[2];
 	       // calculate shadow offset
 	       int iOffsetX = aSize/2;
 	       int iOffsetY = aSize/2;
 	       // extractAlpha() with a blur paint fills offsetXY with where the blurred mask sits
 	       // relative to the source. The offsets are added to the shadow position so the glow
 	       // stays centred on the icon.
 	       Bitmap bmAlpha = aSrc.extractAlpha(ptBlur, offsetXY);
 	       // color the extracted shadow
 	       Paint ptAlphaColor = new Paint();
 	       ptAlphaColor.setColor(Color.WHITE);
 	       // draw blurred shadow
 	       canvas.drawBitmap(bmAlpha, offsetXY[0]+iOffsetX, offsetXY[1]+iOffsetY, ptAlphaColor);
 	       // draw original icon over blurred shadow to cut it
 	       canvas.drawBitmap(aSrc, aSize/2, aSize/2,null);
 	       // release extracted alpha copy
 	       bmAlpha.recycle();
 	       // bmAlpha is recycled after drawing. The caller owns bmOut.
 	       return bmOut;
 	}
 	
 	/**
 	 * Returns black or white, depending on which contrasts more with
 	 * aColor, based on the weighted brightness of its RGB components.
 	 */
 	public static int calcContrastColor(int aColor) {
 	       int iColor;
 	       // get the relative brightness of a color
 	       double dRelativeBrightness = ((0.299d*Color.red(aColor))+(0.587d*Color.green(aColor))+(0.114d*Color.blue(aColor)))/255d;
 	       // True when brightness is above 0.5. Exactly 0.5 returns white. The alpha of aColor is
 	       // ignored and the result is always opaque.
 	       if (1 - dRelativeBrightness < 0.5d) {
 	               iColor = 0;
 	       } else {
 	               iColor = 255;
 	       }
 	       return Color.rgb(iColor, iColor, iColor);
 	}
 	
 	protected class DrawerItemClickListener implements ListView.OnItemClickListener {
 		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 			// position indexes straight into the configured item array, so the adapter must list
 			// the items in the same order.
 			NavDrawerItem selectedItem = mNavConf.getNavItems()[position];
 			// This may call finish(). The lines after it still run on the finishing activity.
 			onNavItemSelected(selectedItem.getId());
 			// update selected item and title, then close the drawer
 			mDrawerList.setItemChecked(position, true);
 			if (selectedItem.updateActionBarTitle()) {
 				setTitle(selectedItem.getLabel());
 			}
 			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
 				mDrawerLayout.closeDrawer(mDrawerList);
 			}
 		}
 	}
     
     
}
