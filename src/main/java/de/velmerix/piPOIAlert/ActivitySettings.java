/*
 * Runs the app's settings screen: it picks a light or dark theme from the stored preferences
 * before the activity is built, loads the preference XML, and sets each summary from the stored
 * values. It also starts, if needed, and binds the POI and GPS services. While the screen is
 * resumed, onSharedPreferenceChanged reacts to each edit by refreshing summaries or setting flags.
 * onDestroy reads those flags to make the POI service re-read its settings or to restart the GPS
 * service, and only then unbinds. Leaving by back or the up button opens ActivityCompass.
 */
package de.velmerix.piPOIAlert;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.velmerix.pip.FileDialog;

/**
 * Each PREFKEY_ string is a stored preference key, and its _DEFAULTVALUE partner is the fallback
 * passed to the matching SharedPreferences getter. The listener interface is registered only
 * between onResume and onPause.
 */
public class ActivitySettings extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String PREFKEY_GLOBALGPSICON = "prefkey_GlobalGPSIcon";
	public static final boolean PREFKEY_GLOBALGPSICON_DEFAULTVALUE = true;
	public static final String PREFKEY_GPSMINTIMEBETWEENUPDATES = "prefkey_GPSMinTimeBetweenUpdates";
	public static final int PREFKEY_GPSMINTIMEBETWEENUPDATES_DEFAULTVALUE = 1500;
	public static final String PREFKEY_VIEWAREARADIUS = "prefkey_ViewRadius";
	public static final int PREFKEY_VIEWAREARADIUS_DEFAULTVALUE = 2500;
	public static final String PREFKEY_DYNAMICALERTAREARADIUS = "prefkey_DynamicAlertAreaRadius";
	public static final boolean PREFKEY_DYNAMICALERTAREARADIUS_DEFAULTVALUE = true;
	public static final String PREFKEY_FIXALERTAREARADIUS = "prefkey_FixAlertAreaRadius";
	public static final int PREFKEY_FIXALERTAREARADIUS_DEFAULTVALUE = 1000;
	public static final String PREFKEY_MINIMUMALERTAREARADIUS = "prefkey_MinimumAlertAreaRadius";
	public static final int PREFKEY_MINIMUMALERTAREARADIUS_DEFAULTVALUE = 250;
	public static final String PREFKEY_ALERTAREAANGLE = "prefkey_AlertAreaAngle";
	public static final int PREFKEY_ALERTAREAANGLE_DEFAULTVALUE = 100;
	public static final String PREFKEY_ALERTDUETIME = "prefkey_AlertDueTime";
	public static final int PREFKEY_ALERTDUETIME_DEFAULTVALUE = 15;

	public static final String PREFKEY_POPUPALERT = "prefkey_PopupAlert";
	public static final boolean PREFKEY_POPUPALERT_DEFAULTVALUE = true; // yes
	public static final String PREFKEY_POPUPALERT_DURATION = "prefkey_PopupAlertDuration";
	public static final int PREFKEY_POPUPALERTDURATION_DEFAULTVALUE = 8;
	public static final String PREFKEY_POPUPALERT_BGCOLOR = "prefkey_PopupAlertBgColor";
	public static final int PREFKEY_POPUPALERT_BGCOLOR_DEFAULTVALUE = 0xFF333434;
  public static final String PREFKEY_POPUPALERT_ALLOWCONFIG = "prefkey_PopupAlertAllowConfig";
  public static final boolean PREFKEY_POPUPALERT_ALLOWCONFIG_DEFAULTVALUE= true;
  // Landscape: X/Y/W/H
  public static final String PREFKEY_POPUPALERT_LANDSCAPE_POSX= "prefkey_PopupAlert_Landscape_PosX";
  public static final String PREFKEY_POPUPALERT_LANDSCAPE_POSY= "prefkey_PopupAlert_Landscape_PosY";
  public static final String PREFKEY_POPUPALERT_LANDSCAPE_WIDTH= "prefkey_PopupAlert_Landscape_Width";
  public static final String PREFKEY_POPUPALERT_LANDSCAPE_HEIGHT= "prefkey_PopupAlert_Landscape_Height";
  // Portrait: X/Y/W/H
  public static final String PREFKEY_POPUPALERT_PORTRAIT_POSX= "prefkey_PopupAlert_Portrait_PosX";
  public static final String PREFKEY_POPUPALERT_PORTRAIT_POSY= "prefkey_PopupAlert_Portrait_PosY";
  public static final String PREFKEY_POPUPALERT_PORTRAIT_WIDTH= "prefkey_PopupAlert_Portrait_Width";
  public static final String PREFKEY_POPUPALERT_PORTRAIT_HEIGHT= "prefkey_PopupAlert_Portrait_Height";

  public static final int PREFKEY_POPUPALERT_WIDTH_DEFAULTVALUE= 300;
  public static final int PREFKEY_POPUPALERT_HEIGHT_DEFAULTVALUE= 250;
  public static final int PREFKEY_POPUPALERT_POS_DEFAULTVALUE= 0;

  public static final String PREFKEY_SHOWPOIDESCRIPTION = "prefkey_ShowPOIDescription";
	public static final boolean PREFKEY_SHOWPOIDESCRIPTION_DEFAULTVALUE = true;
	public static final String PREFKEY_SHOWPOICATEGORY = "prefkey_ShowPOICategory";
	public static final boolean PREFKEY_SHOWPOICATEGORY_DEFAULTVALUE = true;
	public static final String PREFKEY_SHOWCURRENTSPEED = "prefkey_ShowCurrentSpeed";
	public static final boolean PREFKEY_SHOWCURRENTSPEED_DEFAULTVALUE = true;
	public static final String PREFKEY_KEEPBACKLIGHTON = "prefkey_KeepBacklightOn";
	public static final boolean PREFKEY_KEEPBACKLIGHTON_DEFAULTVALUE = false; // no
	public static final String PREFKEY_SOUNDALERT = "prefkey_SoundAlert";
	public static final boolean PREFKEY_SOUNDALERT_DEFAULTVALUE = true;
	public static final String PREFKEY_SOUNDALERTDURATION = "prefkey_SoundAlertLength";
	public static final int PREFKEY_SOUNDALERTDURATION_DEFAULTVALUE = -1;
	public static final String PREFKEY_ALERTSOUNDFILE = "prefkey_AlertSoundfile";
	public static final String PREFKEY_ALERTSOUNDFILE_DEFAULTVALUE = "";
	public static final String PREFKEY_ALERTBASEDONSPEED = "prefkey_AlertBasedOnSpeed";
	public static final boolean PREFKEY_ALERTBASEDONSPEED_DEFAULTVALUE = false;
	public static final String PREFKEY_ALERTBASEDONSPEED_THRESHOLD = "prefkey_AlertBasedOnSpeedThreshold";
	public static final int PREFKEY_ALERTBASEDONSPEEDTHRESHOLD_DEFAULTVALUE = 0;
	public static final String PREFKEY_URLPOIFILE = "prefkey_URLPOIFile";
	public static final String PREFKEY_URLPOIFILE_DEFAULTVALUE = "";
	public static final String PREFKEY_SOURCEPRIORITYCATEGORY = "prefkey_SourcePriorityCategory";
	public static final String PREFKEY_SOURCEPRIORITYCATEGORY_DEFAULTVALUE = "poi_description";
	public static final String PREFKEY_THEME = "prefkey_Theme";
	public static final String PREFKEY_THEME_DEFAULTVALUE = "Dark";
	public static final String PREFKEY_ROTATEMAPDRIVINGDIRECTION = "prefkey_RotateMapDrivingDirection";
	public static final boolean PREFKEY_ROTATEMAPDRIVINGDIRECTION_DEFAULTVALUE = true;
	public static final String PREFKEY_SHOWPANICBUTTON = "prefkey_ShowPanicButton";
	public static final boolean PREFKEY_SHOWPANICBUTTON_DEFAULTVALUE = false;
	public static final String PREFKEY_POIICONSIZE = "prefkey_POIIconSize";
  public static final int PREFKEY_POIICONSIZE_DEFAULTVALUE = 4;

  public static final String PREFKEY_MINIVIEW_ALLOWCONFIG = "prefkey_MiniViewAllowConfig";
  public static final boolean PREFKEY_MINIVIEW_ALLOWCONFIG_DEFAULTVALUE= true;
  public static final String PREFKEY_MINIVIEW_SHOWCOMPASS = "prefkey_MiniViewShowCompass";
  public static final boolean PREFKEY_MINIVIEW_SHOWCOMPASS_DEFAULTVALUE= true;
  public static final String PREFKEY_MINIVIEW_BGCOLOR = "prefkey_MiniViewBgColor";
  public static final int PREFKEY_MINIVIEW_BGCOLOR_DEFAULTVALUE = 0xFF333434;
  // Landscape: X/Y/W/H
  public static final String PREFKEY_MINIVIEW_LANDSCAPE_POSX= "prefkey_MiniView_Landscape_PosX";
  public static final String PREFKEY_MINIVIEW_LANDSCAPE_POSY= "prefkey_MiniView_Landscape_PosY";
  public static final String PREFKEY_MINIVIEW_LANDSCAPE_WIDTH= "prefkey_MiniView_Landscape_Width";
  public static final String PREFKEY_MINIVIEW_LANDSCAPE_HEIGHT= "prefkey_MiniView_Landscape_Height";
  // Portrait: X/Y/W/H
  public static final String PREFKEY_MINIVIEW_PORTRAIT_POSX= "prefkey_MiniView_Portrait_PosX";
  public static final String PREFKEY_MINIVIEW_PORTRAIT_POSY= "prefkey_MiniView_Portrait_PosY";
  public static final String PREFKEY_MINIVIEW_PORTRAIT_WIDTH= "prefkey_MiniView_Portrait_Width";
  public static final String PREFKEY_MINIVIEW_PORTRAIT_HEIGHT= "prefkey_MiniView_Portrait_Height";

  public static final int PREFKEY_MINIVIEW_WIDTH_DEFAULTVALUE= 250;
  public static final int PREFKEY_MINIVIEW_HEIGHT_DEFAULTVALUE= 450;
  public static final int PREFKEY_MINIVIEW_POS_DEFAULTVALUE= 0;

	/**
	 * Request code passed to startActivityForResult for the sound-file dialog and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_SOUNDFILE = 2;
	/**
	 * Set only when the GPS min-time key changes while the GPS service is bound, and consumed in
	 * onDestroy to stop and restart that service.
	 */
	private boolean mRestartGPSEngine = false;
	/**
	 * Set by keys that affect the POI engine. In onDestroy either this flag or the next one leads
	 * to the same call, mServicePOIEngine.getSettings().
	 */
	private boolean mRereadServicePOIEngineSettings= false;
  private boolean mRereadServicePOIAlertEngineSettings= false;
	/**
	 * Filled by getSettings before super.onCreate so that setTheme can use it.
	 */
	protected String mTheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept so the anonymous click listener below can pass the activity to
		// isServicePOIEngineRunning, where plain this would mean the listener.
		mThis= this;
		// The theme has to be read here because setTheme only takes effect if it is called before
		// super.onCreate builds the window.
		getSettings();  // We need the theme right now.
	      // Only the exact value "Light" picks the light branch; the default "Dark" and any other
	      // value fall to the dark themes. Within each branch the newest API level is checked
	      // first, so for example API 21 or higher gets the Material theme.
	      if (mTheme.equals("Light")) {
	      	 if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	       	    setTheme(android.R.style.Theme_Material_Light); 
	       	  } else if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	       	    setTheme(android.R.style.Theme_DeviceDefault_Light);
	       	  } else if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	       	    setTheme(android.R.style.Theme_Holo_Light);
	       	  } else {
	       	    setTheme(R.style.Theme_AppCompat_Light);
	       	  }
	      } else {
	      	 if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	      	    setTheme(android.R.style.Theme_Material); 
	      	  } else if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	      	    setTheme(android.R.style.Theme_DeviceDefault);
	      	  } else if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	      	    setTheme(android.R.style.Theme_Holo);
	      	  } else {
	      	    setTheme(R.style.Theme_AppCompat);
	      	  }
	      }
	      
		super.onCreate(savedInstanceState);
 		// Only the sound-file and popup-release preferences are null-checked; the other lookups
 		// below expect their keys to exist in this resource.
 		addPreferencesFromResource(R.xml.preferences);
    setActionBar();

    {
			// The fixed radius can be edited only while the dynamic radius is off.
			// onSharedPreferenceChanged applies the same rule again when the switch changes.
			Preference pref_dynamicalertarearadius= findPreference(PREFKEY_DYNAMICALERTAREARADIUS);
			Preference pref_fixalertarearadius= findPreference(PREFKEY_FIXALERTAREARADIUS);
			pref_fixalertarearadius.setEnabled(! pref_dynamicalertarearadius.getSharedPreferences().getBoolean(PREFKEY_DYNAMICALERTAREARADIUS, PREFKEY_DYNAMICALERTAREARADIUS_DEFAULTVALUE));
    }

			Preference pref_soundfile = findPreference(PREFKEY_ALERTSOUNDFILE);
      if( pref_soundfile!= null) {
        pref_soundfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          // Show dialog for selecting the alert sound/music file 
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // FileDialog starts at external storage and offers only files with the listed
            // extensions. The chosen path comes back as the RESULT_PATH extra in onActivityResult.
            Intent intent = new Intent(getBaseContext(), FileDialog.class);
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("FORMAT_FILTER", new String[] { "wav", "mp3", "mid", "ogg" });
            intent.putExtra("SELECTION_MODE", 1);
            startActivityForResult(intent, REQUEST_SOUNDFILE);
            // Returning true marks the click as handled, so no default preference handling
            // follows.
            return true;
          }
        });

        // The summary shows the stored path; with the empty default the summary is empty.
        pref_soundfile.setSummary(getPreferenceScreen().getSharedPreferences().getString(PREFKEY_ALERTSOUNDFILE, PREFKEY_ALERTSOUNDFILE_DEFAULTVALUE));
      }

			Preference pref_urlpoifile = findPreference(PREFKEY_URLPOIFILE);

				// An empty URL shows the descriptive resource text as the summary instead of a
				// blank line.
				String url_poifile= getPreferenceScreen().getSharedPreferences().getString(PREFKEY_URLPOIFILE, PREFKEY_URLPOIFILE_DEFAULTVALUE);
				if( url_poifile.equals( null) || url_poifile.equals( "")) {
				  pref_urlpoifile.setSummary( getResources().getString( R.string.urlpoifile_description));
				} else {
			    pref_urlpoifile.setSummary( url_poifile);
				}

			Preference pref_sourceprioritycategory = findPreference(PREFKEY_SOURCEPRIORITYCATEGORY);
			String poi_source_prio_cat= getPreferenceScreen().getSharedPreferences().getString(PREFKEY_SOURCEPRIORITYCATEGORY, PREFKEY_SOURCEPRIORITYCATEGORY_DEFAULTVALUE);
			// Only "filename" selects the file text; the default "poi_description" and any other
			// value show the description text.
			if( poi_source_prio_cat.equals( "filename")) {
			  pref_sourceprioritycategory.setSummary( getResources().getString( R.string.sourcepriocategory_description_file));
			} else {
		    pref_sourceprioritycategory.setSummary( getResources().getString( R.string.sourcepriocategory_description_desc));
			}

      Preference pref_theme = findPreference(PREFKEY_THEME);
      String theme= getPreferenceScreen().getSharedPreferences().getString(PREFKEY_THEME, PREFKEY_THEME_DEFAULTVALUE);
      if( theme.equals( "Light")) {
        pref_theme.setSummary( getResources().getString( R.string.theme_description_light));
      } else {
        pref_theme.setSummary( getResources().getString( R.string.theme_description_dark));
      }

  		// This key appears only as a click target here and is never read as a setting. A click
  		// asks the POI service to release its dummy popup alert.
  		Preference pref_popupalertposition= findPreference("prefkey_PopupAlertReleaseDummy");
			if( pref_popupalertposition!= null) {
	  		pref_popupalertposition.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
		  		  // Binding is asynchronous, so mServicePOIEngine stays null until
		  		  // onServiceConnected runs. The service must be both bound and running before it
		  		  // is called.
		  		  if(( mServicePOIEngine != null) && ServicePOIEngine.isServicePOIEngineRunning( mThis)) {
	   		      mServicePOIEngine.releaseDummyPopupAlert();
		  		  }
				    return true;
				  }
			  });
			}


		    {
			    // The service is started before it is bound, so it keeps running after onDestroy
			    // unbinds it. With BIND_AUTO_CREATE alone it would stop when the last client
			    // unbinds.
			    mIntentServicePOIEngine= new Intent(this, ServicePOIEngine.class);
			    if( !ServicePOIEngine.isServicePOIEngineRunning( this)) {
			      startService(mIntentServicePOIEngine);
	        }
			    // Returns at once; mServicePOIEngine and mIsBound_POI are set later in
			    // mConnectionPOIEngine.
			    bindService(mIntentServicePOIEngine, mConnectionPOIEngine, Context.BIND_AUTO_CREATE);
		    }

		    {
			    mIntentServiceGPSEngine= new Intent( this, ServiceGPSEngine.class);
			    if( !ServiceGPSEngine.isServiceGPSEngineRunning( this)) {
			      startService( mIntentServiceGPSEngine);
	        }
			    bindService(mIntentServiceGPSEngine, mConnectionGPSEngine, Context.BIND_AUTO_CREATE);
		    }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setActionBar() {
	  // The runtime check protects older devices; @TargetApi only silences the lint warning for
	  // the getActionBar call.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    ActionBar actionbar = getActionBar();
	    if( actionbar != null) {
	      // Show an up button
	      actionbar.setDisplayHomeAsUpEnabled(true);
	    }
	  }
  }

  /**
   * Reads just the theme, because onCreate needs it before the preference screen exists.
   */
  protected void getSettings() {
	  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	  mTheme= sharedPref.getString(PREFKEY_THEME, PREFKEY_THEME_DEFAULTVALUE);
	}

	/**
	 * One branch per key. Each branch refreshes a summary, sets a deferred flag, or, for the GPS
	 * icon, calls the service at once. Keys with no branch, such as the popup and mini-view
	 * position keys, are ignored here.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) // New settings selected
  {
		// Unlike the other keys, this change goes straight to the GPS service instead of waiting
		// for onDestroy.
		if ( key.equals( PREFKEY_GLOBALGPSICON)) {
			// Global GPS icon
		  mServiceGPSEngine.setGlobalGPSIcon( sharedPreferences.getBoolean( key, PREFKEY_GLOBALGPSICON_DEFAULTVALUE));
		}
		else if ( key.equals( PREFKEY_GPSMINTIMEBETWEENUPDATES)) {
			// Restart GPS engine as soon as we leave the settings activity
			if( mIsBound_GPS== true) {
				mRestartGPSEngine= true;
			}
		}
		else if ( key.equals( PREFKEY_SHOWPANICBUTTON)) {
			mRereadServicePOIEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_VIEWAREARADIUS)) {
			mRereadServicePOIEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_ALERTBASEDONSPEED)) {
			mRereadServicePOIEngineSettings= true;
			mRereadServicePOIAlertEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_ALERTBASEDONSPEED_THRESHOLD)) {
			mRereadServicePOIEngineSettings= true;
			mRereadServicePOIAlertEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_DYNAMICALERTAREARADIUS)) {
			// Same enabling rule as in onCreate, so the fixed-radius field follows the switch
			// while the screen is open.
			Preference pref_fixalertarearadius= findPreference(PREFKEY_FIXALERTAREARADIUS);
			pref_fixalertarearadius.setEnabled(! sharedPreferences.getBoolean(PREFKEY_DYNAMICALERTAREARADIUS, PREFKEY_DYNAMICALERTAREARADIUS_DEFAULTVALUE));
			mRereadServicePOIEngineSettings= true;
		}
    else if ( key.equals( PREFKEY_ALERTDUETIME)) {
      mRereadServicePOIEngineSettings= true;
    }

    else if ( key.equals( PREFKEY_POPUPALERT_DURATION)) {
      mRereadServicePOIAlertEngineSettings= true;
    }
    else if ( key.equals( PREFKEY_POPUPALERT_ALLOWCONFIG)) {
      mRereadServicePOIAlertEngineSettings= true;
    }
    else if ( key.equals( PREFKEY_POPUPALERT_BGCOLOR)) {
      mRereadServicePOIAlertEngineSettings= true;
    }

    else if ( key.equals( PREFKEY_FIXALERTAREARADIUS)) {
			mRereadServicePOIEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_MINIMUMALERTAREARADIUS)) {
			mRereadServicePOIEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_ALERTSOUNDFILE)) {
			// The summary shows the new path right away, and the alert engine is flagged to
			// re-read its settings.
			Preference pref_soundfile= findPreference(key);
			pref_soundfile.setSummary( sharedPreferences.getString(key, PREFKEY_ALERTSOUNDFILE_DEFAULTVALUE));
      mRereadServicePOIAlertEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_SOUNDALERTDURATION)) {
		  mRereadServicePOIAlertEngineSettings= true;
		}
		else if ( key.equals( PREFKEY_URLPOIFILE)) {
			Preference pref_urlpoifile = findPreference(PREFKEY_URLPOIFILE);
			// Empty falls back to the descriptive text, as in onCreate.
			String url_poifile= sharedPreferences.getString(key, PREFKEY_URLPOIFILE_DEFAULTVALUE);
			if( url_poifile.equals( null) || url_poifile.equals( "")) {
			  pref_urlpoifile.setSummary( getResources().getString( R.string.urlpoifile_description));
			} else {
		    pref_urlpoifile.setSummary( url_poifile);
			}
		}
		else if ( key.equals( PREFKEY_SOURCEPRIORITYCATEGORY)) {
			Preference pref_sourceprioritycategory = findPreference(PREFKEY_SOURCEPRIORITYCATEGORY);
			String poi_source_prio_cat= sharedPreferences.getString(key, PREFKEY_SOURCEPRIORITYCATEGORY_DEFAULTVALUE);
			if( poi_source_prio_cat.equals( "filename")) {
			  pref_sourceprioritycategory.setSummary( getResources().getString( R.string.sourcepriocategory_description_file));
			} else {
		    pref_sourceprioritycategory.setSummary( getResources().getString( R.string.sourcepriocategory_description_desc));
			}
		}
    else if ( key.equals( PREFKEY_THEME)) {
      Preference pref_theme = findPreference(PREFKEY_THEME);
      String theme= sharedPreferences.getString(key, PREFKEY_THEME_DEFAULTVALUE);
      if( theme.equals( "Light")) {
        pref_theme.setSummary( getResources().getString( R.string.theme_description_light));
      } else {
        pref_theme.setSummary( getResources().getString( R.string.theme_description_dark));
      }
    }
	}

	// Called when the file dialog activity exits with the file path selected by the user
  public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// A cancelled dialog leaves the stored path unchanged, but the summaries below are still
		// refreshed only on RESULT_OK.
		if (resultCode == Activity.RESULT_OK) {
      if (requestCode == REQUEST_SOUNDFILE) {
  			SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
  			SharedPreferences.Editor editor= prefs.edit();
  			// onActivityResult runs before onResume, so the change listener is not yet registered
  			// when this commit happens. That is why the summaries are set again by hand below.
  			editor.putString(PREFKEY_ALERTSOUNDFILE, data.getStringExtra("RESULT_PATH"));
  			editor.commit();
      }
			// Re-install current values
			Preference pref_soundfile= findPreference(PREFKEY_ALERTSOUNDFILE);
			pref_soundfile.setSummary( getPreferenceScreen().getSharedPreferences().getString(PREFKEY_ALERTSOUNDFILE, PREFKEY_ALERTSOUNDFILE_DEFAULTVALUE));
			
			Preference pref_urlpoifile = findPreference(PREFKEY_URLPOIFILE);
				String url_poifile= getPreferenceScreen().getSharedPreferences().getString(PREFKEY_URLPOIFILE, PREFKEY_URLPOIFILE_DEFAULTVALUE);
				if( url_poifile.equals( null) || url_poifile.equals( "")) {
				  pref_urlpoifile.setSummary( getResources().getString( R.string.urlpoifile_description));
				} else {
			    pref_urlpoifile.setSummary( url_poifile);
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so edits are handled only while the screen is
		// visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		// The services are contacted before they are unbound because mServicePOIEngine can only be
		// used while the POI binding is still active.
		super.onDestroy();
    // Re-read settings in POIEngine
		if( mRereadServicePOIEngineSettings || mRereadServicePOIAlertEngineSettings) {
			if( mIsBound_POI) {
				mServicePOIEngine.getSettings();
			}
		}

		if (mIsBound_GPS)
        	unbindService(mConnectionGPSEngine);

    // The GPS service is unbound just before this stop, so stopService can end it. It is started
    // again only if it really stopped, and the new start reads the changed update interval.
    if (mRestartGPSEngine) {
        	stopService(mIntentServiceGPSEngine);
		    if( !ServiceGPSEngine.isServiceGPSEngineRunning( this)) {
		      startService( mIntentServiceGPSEngine);
        }
	    }

    // The POI service is unbound last and keeps running, because it was also started with
    // startService.
    if (mIsBound_POI)
      unbindService(mConnectionPOIEngine);
	}
	
	// <OptionsMenu>
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added lets the action bar show the up button without any
		// menu entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		switch( item.getItemId()){
			case android.R.id.home: {
				// Up opens ActivityCompass and finishes this screen rather than returning to
				// whatever screen opened it.
				startActivity( new Intent( this, ActivityCompass.class)); 
				finish();
				b= true;
	    	break;
	    }
		  default: {
	      b= super.onOptionsItemSelected(item);
	      break;
	    }
		}
    return b;
	}
	
	public void onBackPressed() {
    super.onBackPressed();
		// super.onBackPressed already finishes the activity; ActivityCompass is then started
		// explicitly.
		startActivity( new Intent( this, ActivityCompass.class));
		finish();
	}
	// </OptionsMenu>

	// <GPSEngine>
	private boolean mIsBound_GPS= false;
	private ServiceGPSEngine mServiceGPSEngine;
  private Intent mIntentServiceGPSEngine;

	private ServiceConnection mConnectionGPSEngine= new ServiceConnection() {
    // Casts to the service's LocalBinder, so this works only for a service in the same process.
    public void onServiceConnected(ComponentName className, IBinder service) {
    	ServiceGPSEngine.LocalBinder binder= (ServiceGPSEngine.LocalBinder) service;
    	mServiceGPSEngine= binder.getService();
    	mIsBound_GPS= true;
    }

    public void onServiceDisconnected(ComponentName name) {
    	// Clearing the flag makes later checks such as onDestroy and the min-time branch skip this
    	// service.
    	mIsBound_GPS= false;
    }
	};
	// </GPSEngine>

	// <POIEngine>
	private boolean mIsBound_POI= false;
	private ServicePOIEngine mServicePOIEngine;
  private Intent mIntentServicePOIEngine;
  private ActivitySettings mThis;

  private ServiceConnection mConnectionPOIEngine= new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
    	ServicePOIEngine.LocalBinder binder= (ServicePOIEngine.LocalBinder) service;
    	mServicePOIEngine= binder.getService();
    	mIsBound_POI= true;
    }

    public void onServiceDisconnected(ComponentName name) {
    	mIsBound_POI= false;
    }
  };
	// </POIEngine>

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The result of super is ignored and false is returned, so the framework's default
        // handling still runs, including showing nested screens.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        // If the user has clicked on a preference screen, set up the screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && preference instanceof PreferenceScreen) {
            initializeActionBar((PreferenceScreen) preference);
        }

        return false;
    }

    /** Sets up the action bar for an {@link PreferenceScreen} */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initializeActionBar(PreferenceScreen preferenceScreen) {
        // getDialog returns null until the nested screen is shown as a dialog, which is why it is
        // checked below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && preferenceScreen != null) {
        	
            final Dialog dialog = preferenceScreen.getDialog();

            if (dialog != null) {
                // Inialize the action bar
                dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

                // Apply custom home button area click listener to close the PreferenceScreen because PreferenceScreens are dialogs which swallow
                // events instead of passing to the activity
                View homeBtn = dialog.findViewById(android.R.id.home);

                if (homeBtn != null) {
                    View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };

                    // Prepare yourselves for some hacky programming
                    ViewParent homeBtnContainer = homeBtn.getParent();

                    // The home button is an ImageView inside a FrameLayout
                    if (homeBtnContainer instanceof FrameLayout) {
                        ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

                        if (containerParent instanceof LinearLayout) {
                            // This view also contains the title text, set the whole view as clickable
                            ((LinearLayout) containerParent).setOnClickListener(dismissDialogClickListener);
                        } else {
                            // Just set it on the home button
                            ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                        }
                    } else {
                        // The 'If all else fails' default case
                        homeBtn.setOnClickListener(dismissDialogClickListener);
                    }
                }
            }
        }
    }
}
