/*
 * Runs in the background and decides which nearby points of interest deserve an alert, then shows
 * a floating window over other apps, plays a looping or one-shot sound, or both. A component in
 * the same process binds through LocalBinder and repeatedly passes the POIs currently in range to
 * releaseAlertIfNecessary, which filters them by speed, distance and heading and remembers which
 * ones have already fired. Settings come from the default shared preferences in getSettings, with
 * popup position and size stored separately for portrait and landscape. When configuration is
 * allowed, the user can drag or two-finger resize the popup, and the new geometry is written back
 * under the same preference keys. A partial wake lock is held from onCreate until onDestroy.
 */
package de.velmerix.piPOIAlert;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import de.velmerix.pip.TextViewFitText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServicePOIAlertEngine extends Service
{
	
	/**
	 * The same binder instance is returned to every client, so all bound callers reach this one
	 * service object directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Kept so anonymous listeners can pass the service as a Context when they open shared
	 * preferences.
	 */
	private ServicePOIAlertEngine mThis;
	/**
	 * Full width of the alert cone around the driving direction; half of it is allowed on each
	 * side.
	 */
	private int mAlertAreaAngle;
	private boolean mPopupAlert;
	private boolean mSoundAlert;
	private String mSoundfilePath;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * POIs that have already fired an alert; an entry stays only while that POI keeps appearing in
	 * the latest area list.
	 */
	private List<POI> mListPOIsDone = new ArrayList<POI>();
	private Boolean mPopupAlertAllowConfig;
	/**
	 * Layout of the current popup, changed in place by touch handling and by orientation changes.
	 */
	private WindowManager.LayoutParams mWMParams;
	private WindowManager mWindowManager;
	/**
	 * Refreshed each time a popup is built and used as the upper bound when resizing.
	 */
	private Point mDisplaySize = new Point();
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Margin by which the current speed must exceed a POI's speed limit before it alerts.
	 */
	private int mAlertBasedOnSpeedThreshold;
	private boolean mShowPOIDescription;
	private boolean mShowPOICategory;
	/**
	 * Popup and sound durations are in seconds and are multiplied by 1000 for the timers.
	 */
	private int mPopupAlertDuration;
	private int mPopupAlertPosX;
	private int mPopupAlertPosY;
	private int mPopupAlertWidth;
	private int mPopupAlertHeight;
	private int mPopupAlertBgColor;
	private int mSoundAlertDuration;
	/**
	 * The popup currently attached to the window manager, or null when none is shown.
	 */
	private View mView = null;
	/**
	 * Selects which set of preference keys (portrait or landscape) holds the popup geometry.
	 */
	private int mScreenOrientation;
	/**
	 * Derived from the background color in getSettings rather than stored.
	 */
	private int mPopupAlertTextColor;
	
	protected static final Logger mLogger = LoggerFactory.getLogger();
	
    @Override
	public void onCreate() 
	{
		super.onCreate();
		
		// The orientation must be known before getSettings, because it picks the geometry keys to
		// read.
		mThis = this;
		
		// Get Screen Orientation
		mScreenOrientation = getResources().getConfiguration().orientation;
		
		// Load settings
		getSettings();
		
        // Create wake lock
		if (mWakeLock == null) 
		{
            // A partial wake lock keeps the CPU running with the screen off, so alerts can still
            // be produced.
            PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE); 
            mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "piPOIAlert");
        }
        
        // Acquire wake lock
        if (!mWakeLock.isHeld()) 
        {
            // Acquired without a timeout, so it stays held until onDestroy releases it.
            mWakeLock.acquire();
        }
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service if it is killed; the intent is not read, so a
		// null redelivery does no harm.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	public class LocalBinder extends Binder
	{
		ServicePOIAlertEngine getService() 
		{
			return ServicePOIAlertEngine.this;
		}
	}

	@Override
	public void onDestroy()
	{
		// Release wake lock
		if (mWakeLock != null && mWakeLock.isHeld()) 
			mWakeLock.release();
		
		// Release media player
		if (mMediaPlayer!=null)
			mMediaPlayer.release();
			
		// Release View
		if (mView!=null)
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mView);
		}
	}
	
	/**
	 * A POI alerts only if all of these hold: it is not already done; the speed is unknown (-1) or
	 * speed minus threshold is at least its limit; its distance is within the radius, inclusive;
	 * and its angle lies strictly inside plus or minus half the cone. Example: at 60 km/h with
	 * threshold 10 and limit 50, 50 >= 50 fires, but 59 km/h gives 49 and does not. With an angle
	 * of 90 the bounds are -45 and 45, exclusive; integer halving makes 91 behave the same.
	 */
	public void releaseAlertIfNecessary(int aAlertAreaRadius, int aCurrentSpeedKMH, List<POI> aListPOIsinArea)
    {
    	// Iterate the list of POIs found in Area
		for (POI poi_in_area : aListPOIsinArea)
		{
			if ( !mListPOIsDone.contains(poi_in_area) &&				// is this POI already processed?
					((aCurrentSpeedKMH==-1) ||
							((aCurrentSpeedKMH - mAlertBasedOnSpeedThreshold) >= poi_in_area.getSpeedlimit())) &&
					(poi_in_area.getTMPDistance() <= aAlertAreaRadius) &&
					(poi_in_area.getTMPAngleToDrivingDirction() > -mAlertAreaAngle/2) &&
					(poi_in_area.getTMPAngleToDrivingDirction() < mAlertAreaAngle/2)
				)
			{
				// Release OnScreen Warning
				if (mPopupAlert)
    			{   
					// The popup shows before the sound starts, and both happen in the same pass
					// for one POI.
					releasePopupAlert(poi_in_area.getCategoryID(), poi_in_area.getSpeedlimit(), poi_in_area.getDescription());
    			}
    			
    			// Release Audio Warning
    			if (mSoundAlert)
    			{
    				playSoundAlert();
    			}

    			// Mark this POI as processed
    			mListPOIsDone.add(poi_in_area);
			}
		}
	
		// Clean up done POI list
		boolean found=false;
		// Drops done entries whose POI no longer appears in the current list, so a POI that leaves
		// and later returns can alert again. The match is by reference (==), while the check above
		// uses contains.
		for(int i=0; i<mListPOIsDone.size(); i++) 
		{
		    for(POI poi_in_area : aListPOIsinArea) 
		    {
		    	if (mListPOIsDone.get(i) == poi_in_area)
		    	{
		    		found=true;
		    		break;
		    	}
		    }
		    if (!found) 
		    {
		    	// Stepping back after the removal re-examines the element that shifted into slot
		    	// i.
		    	mListPOIsDone.remove(i);
		    	i--;
		    }
		    // Reset for the next done entry, because found is shared across outer iterations.
		    found=false;
		}
    }
	
    private void playSoundAlert()
    {
    	// With no sound file configured, no player is created at all.
    	if (mSoundfilePath!=null)
		{
			if (mMediaPlayer!=null)
			{
				// Stop and release active media player
	    		try
	    		{
		    		// A player that is still playing is stopped; a finished one is released too
		    		// before the reference is replaced.
		    		if (mMediaPlayer.isPlaying() )
		    		{
		    			mMediaPlayer.stop();
		    		}
		    		// Any existing player, playing or finished, is reset and released before a new
		    		// one replaces it, so only the latest alert's sound plays.
		    		mMediaPlayer.reset();
		    		mMediaPlayer.release();
	    		}
	    		catch(Exception ex)
	    		{
	    			// Ignore Exception
	    		}
			}
				
			// New instance of media player
			mMediaPlayer = new MediaPlayer();
			// Uses the alarm stream, so the alarm volume applies rather than the media volume.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Looping is turned on only when a duration is set; the timer below then ends it. With
			// a duration of zero the file plays once.
			if (mSoundAlertDuration>0)
				mMediaPlayer.setLooping(true);
			try
			{
				// If setting the source or preparing throws, the exception is swallowed and that
				// alert is silent.
				mMediaPlayer.setDataSource(mSoundfilePath);

				// Start playback once prepared
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
		            // Playback starts from the prepared callback, which is registered before
		            // prepare() is called below.
		            public void onPrepared(MediaPlayer mp)
		            {
		            	// Play song
		            	mp.start();
		            	
		            	// Activate auto release timer
		            	if (mSoundAlertDuration>0)
		            	{
		            		// Duration is in seconds, so 5 gives 5000 ms. onFinish acts on this
		            		// alert's player, not on a newer one that replaced it.
		            		CountDownTimer ctd = new CountDownTimer(mSoundAlertDuration*1000, 1000)
		            		{
		            			public void onTick(long millisUntilFinished) {
		            			}
		            			public void onFinish()
		            			{
		        		    		// Stop and release active media player
		            				try
		            				{
			            	    		// Stops and releases only if still playing when the timer
			            	    		// ends; mp is the player of this alert even if a newer one
			            	    		// has replaced it.
			            	    		if (mp.isPlaying() )
			            	    		{
			            	    			mp.stop();
			            	    			mp.reset();
			            	    			mp.release();
			            	    		}
		            				}
		            	    		catch(Exception ex)
		            	    		{
		            	    			// Ignore Exception
		            	    		}
		            	    	}
		            		};
		            		ctd.start();
		            	}
		            }
				});
				mMediaPlayer.prepare();
			}
			catch (Exception ex)
			{
				// Ignore Exception
			}
		}
    }
    
    /**
     * Builds a new overlay each time. Any popup already shown is removed first, so only the newest
     * one is tracked in mView.
     */
    public void releasePopupAlert(int aPOICategoryID, int aPOISpeedlimit, String aPOIDescription)
    {
    	if (mView!=null)
    	{
    		try
    		{
    			mWindowManager.removeView(mView);
    			mView = null;
    		}
    		catch (Exception ex)
    		{
    		}
    	}
    	
    	// Read Screen Size
    	mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display size is read with getSize on newer APIs and the older width and height
		// getters before that.
		Display display = mWindowManager.getDefaultDisplay(); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			display.getSize(mDisplaySize);
		else
			mDisplaySize.set(display.getWidth(), display.getHeight());
    	
    	//  Setup WindowManager - do not attached to any view yet	
    	mWMParams = new WindowManager.LayoutParams
    	(
    			mPopupAlertWidth,
    			mPopupAlertHeight,
    			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
    			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
    			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
   		 		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
    	PixelFormat.TRANSLUCENT);
    	// GRAVITY
    	mWMParams.gravity = Gravity.TOP | Gravity.LEFT;
    	// Top-left gravity makes x and y pixel offsets from the top-left corner of the screen.
    	mWMParams.x = mPopupAlertPosX;
    	mWMParams.y = mPopupAlertPosY;
    	mWMParams.width = mPopupAlertWidth;
    	mWMParams.height = mPopupAlertHeight;
    	
		//Popup
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		
		//Popup-View
		mView = inflater.inflate(R.layout.popup_poialert, null);
		
		// Reference Views
		if (mView!=null)
		{
			ImageView img_poiicon = (ImageView)mView.findViewById(R.id.img_poiicon);
			LinearLayout layout_Container = (LinearLayout) mView.findViewById(R.id.layout_container);
			TextView text_poiicon = (TextView)mView.findViewById(R.id.text_poiicon);
			TextViewFitText text_poidescription = (TextViewFitText)mView.findViewById(R.id.text_poidescription);
			TextView text_poicategory = (TextView)mView.findViewById(R.id.text_poicategory);
			
			layout_Container.setBackgroundColor(mPopupAlertBgColor);
			text_poidescription.setTextColor(mPopupAlertTextColor);
			text_poicategory.setTextColor(mPopupAlertTextColor);
			
			// The category's icon is decoded and scaled to 160 by 160 pixels, with filtering.
			Bitmap bitmap_scaledpoiicon = BitmapFactory.decodeResource(getResources(), POI.getPOIIcon(aPOICategoryID));
			bitmap_scaledpoiicon = Bitmap.createScaledBitmap(bitmap_scaledpoiicon, 160, 160, true);
			img_poiicon.setImageBitmap(bitmap_scaledpoiicon);
			
			// Text drawn on the icon: a positive speed limit wins (50 shows "50"). Otherwise
			// category 3 shows "V", categories 1, 2 and 4 show "?", and any other category shows
			// nothing.
			if (aPOISpeedlimit>0)
			{
				text_poiicon.setText(""+aPOISpeedlimit);
	        }
	        else if (aPOICategoryID==3)
	        {
				text_poiicon.setText("V");
	        }
	        else if (aPOICategoryID==1||aPOICategoryID==2||aPOICategoryID==4)
	        {
				text_poiicon.setText("?");
	        }
	        else
			{
				text_poiicon.setText("");
			}
			
			// A hidden description or category is not removed; its view is squeezed to a height of
			// 20.
			if (mShowPOIDescription)
				text_poidescription.setText(aPOIDescription);
			else
				text_poidescription.setHeight(20);

			if (mShowPOICategory)
				text_poicategory.setText(getResources().getString(POI.getPOICategory(aPOICategoryID)));
			else
				text_poicategory.setHeight(20);
			
			// Optional attach touch listener
			if (mPopupAlertAllowConfig)
			{
				// Touch listener for dragging and resizing the popup; start from the current position
	    		mLastTouchX = mWMParams.x;
	    		mLastTouchY = mWMParams.y;
	    			    		
	    		mView.setOnTouchListener(new View.OnTouchListener() 
	    		{
	    			public boolean onTouch(View aView, MotionEvent aEvent) 
	    			{
	    				
	    				// The masked action separates the action type from the pointer index
	    				// needed for multi-touch events.
	    				final int action = MotionEventCompat.getActionMasked(aEvent);
	    				final int pindex = MotionEventCompat.getActionIndex(aEvent);
	    				final int pid = aEvent.getPointerId(pindex);
	    				
	    				switch (action) 
	    				{
	    				case MotionEvent.ACTION_DOWN:
	    				    try
	    				    {
	    					    mFirstPointerId = pid;
		    					// Stores the offset between the finger and the window origin so
		    					// dragging keeps the grab point. Example: window at x 100, finger
		    					// rawX 130 gives offset 30; moving the finger to 200 places the
		    					// window at 170.
		    					mLastTouchX = aEvent.getRawX()- mWMParams.x;
		    					mLastTouchY = aEvent.getRawY()- mWMParams.y;
		    					return true;
	    				    }
	    				    catch (Exception ex)
	    				    {
	    				    	
	    				    }
	    					break;

	    				case MotionEvent.ACTION_POINTER_DOWN:
	    				    try
	    				    {
	    						// A second finger is recorded in view-local coordinates, and the
	    						// gesture switches from moving the popup to resizing it.
	    						mTouchPoints.put(pid, new PointF(aEvent.getX(pindex), aEvent.getY(pindex)));
	    				    	mIsMultiTouch = true;
	    				    	return true;
	    				    }
	    				    catch (Exception ex)
	    				    {
	    				    	
	    				    }
	    				    break;

	    				case MotionEvent.ACTION_MOVE:
	    				    try
	    				    {
	    				    	
		    					if (!mIsMultiTouch)
		    					{
		    						// Dragging updates both the live layout and the field that is
		    						// persisted on release.
		    						mPopupAlertPosX = mWMParams.x = Math.round(aEvent.getRawX()- mLastTouchX);
			    					mPopupAlertPosY = mWMParams.y = Math.round(aEvent.getRawY()- mLastTouchY);
		    					}
		    					else
		    					{
		    						final int c = aEvent.getPointerCount();
		    						for (int i=0; i < c; i++)
		    						{
		    					    	final int id = aEvent.getPointerId(i);
	    					    		try
	    					    		{
	    					    			// Only secondary pointers resize the popup
	    					    			if (id != mFirstPointerId)
	    					    			{
			    					    		int dx = Math.round(aEvent.getX(i)-mTouchPoints.get(id).x);
			    					    		int dy = Math.round(aEvent.getY(i)-mTouchPoints.get(id).y);
			    					    		mTouchPoints.get(id).set(aEvent.getX(i), aEvent.getY(i));
			    					    		if (mDisplaySize.x >= (mWMParams.width = mWMParams.width+dx))
				    					    		mPopupAlertWidth = mWMParams.width;
				    					    		else
				    					    			mPopupAlertWidth = mWMParams.width = mDisplaySize.x;
			    					    		if (mDisplaySize.y >= (mWMParams.height = mWMParams.height+dy))
				    					    		mPopupAlertHeight = mWMParams.height;
			    					    		else
			    					    			mPopupAlertHeight = mWMParams.height = mDisplaySize.y;
	    					    			}
	    					    		}
	    					    		catch(IndexOutOfBoundsException ex)
	    					    		{
	    					    			
	    					    		}
		    						}
		    					}
			    				// Applies the new position or size to the attached window
			    				// immediately.
			    				mWindowManager.updateViewLayout( mView, mWMParams );
			    				return true;
	    				    }
	    				    catch (Exception ex)
	    				    {
	    				    	
	    				    }
		    				break;
	    					
	    				case MotionEvent.ACTION_UP:
	    				    try
	    				    {
	    				    	// A multi-touch gesture saves the size; a single-finger gesture
	    				    	// saves the position. Keys follow the current orientation,
	    				    	// matching what getSettings reads back.
	    				    	if (mIsMultiTouch)
	    				    	{
	    				    		// Persiste size
	    				    		// 1. Lookup
	    				    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mThis);
	    				    		// 2. Get Editor
	    				    		SharedPreferences.Editor editor = preferences.edit();
	    				    		// 3. Save size
	    				    		if (mScreenOrientation==Configuration.ORIENTATION_PORTRAIT)
	    				    		{
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_WIDTH, mWMParams.width);
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_HEIGHT, mWMParams.height);
	    				    		}
	    				    		else
	    				    		{
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_WIDTH, mWMParams.width);
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_HEIGHT, mWMParams.height);
	    				    		}
	    				    		// 4. Commit
	    				    		editor.commit();
	    				    	}
	    				    	else
	    				    	{
	    				    		// Persiste x,y coordinates
	    				    		// 1. Lookup
	    				    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mThis);
	    				    		// 2. Get Editor
	    				    		SharedPreferences.Editor editor = preferences.edit();
	    				    		// 3. Save position
	    				    		if (mScreenOrientation==Configuration.ORIENTATION_PORTRAIT)
	    				    		{
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_POSX, mWMParams.x);
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_POSY, mWMParams.y);
	    				    		}
	    				    		else
	    				    		{
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_POSX, mWMParams.x);
		    				    		editor.putInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_POSY, mWMParams.y);
	    				    		}
	    				    		// 4. Commit
	    				    		editor.commit();
	    				    	}
	    				    	// Clears the gesture state so the next touch starts again in drag
	    				    	// mode.
	    				    	mFirstPointerId = INVALID_POINTER_ID;
	    				    	mIsMultiTouch = false;
	    						return true;
	    				    }
	    				    catch (Exception ex)
	    				    {
	    				    	
	    				    }
	    					break;
	    				
	    				case MotionEvent.ACTION_POINTER_UP:
	    				    try
	    				    {
	    						// Forgets a lifted secondary finger. mIsMultiTouch stays set until
	    						// the last finger lifts.
	    						mTouchPoints.remove(pid);
	    				    	return true;
	    				    }
	    				    catch (Exception ex)
	    				    {
	    				    	
	    				    }
	    				    break;
	    				}
	    				// Reached by any other action, such as cancel, and by any case whose
	    				// handler threw.
	    				return false;
	    			}
	    		});
			}
	
			// The popup is attached here, and the timer below is created only after that.
			mWindowManager.addView(mView, mWMParams);
			// the timer removes this popup; a newer one that replaced it keeps its own time
			final View view = mView;
			
			// Activate auto release timer
			CountDownTimer ctd = new CountDownTimer(mPopupAlertDuration*1000, 1000)
			{
				public void onTick(long millisUntilFinished) 
				{
				}
				public void onFinish()
				{
		    		try
		    		{
		    			mWindowManager.removeView(view);
		    			// mView is cleared only if no newer popup has replaced it, so a newer
		    			// popup's reference is kept.
		    			if (mView == view) mView = null;
		    		}
		    		catch(Exception ex)
		    		{
		    			//Ignore Exceptions
		    		}
		    	}
			}.start();
		}
    }

	/**
	 * Reloads every setting for the new orientation and moves and resizes a visible popup to that
	 * orientation's stored geometry.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Notify
		super.onConfigurationChanged(newConfig);
		
		// Read current screen orientation
		mScreenOrientation = newConfig.orientation;
		
		// Load settings
		getSettings();
		
		// Popup changes
		if (mView!=null)
		{
			// Update if necessary
			mWMParams.x = mPopupAlertPosX;
			mWMParams.y = mPopupAlertPosY;
			mWMParams.width = mPopupAlertWidth;
			mWMParams.height = mPopupAlertHeight;

			mWindowManager.updateViewLayout( mView, mWMParams );
		}
	}
	
	/**
	 * Refreshes every alert setting from the default preferences. mScreenOrientation must be set
	 * beforehand, because it chooses the portrait or landscape geometry keys. Each value falls
	 * back to its default when the key is absent.
	 */
	public void getSettings()
	{
		// Lookup preferences
		SharedPreferences sharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(this);
        mAlertAreaAngle = sharedPreferences.getInt(ActivitySettings.PREFKEY_ALERTAREAANGLE, ActivitySettings.PREFKEY_ALERTAREAANGLE_DEFAULTVALUE);
        mPopupAlert = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_POPUPALERT, ActivitySettings.PREFKEY_POPUPALERT_DEFAULTVALUE);
        mPopupAlertDuration = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_DURATION, ActivitySettings.PREFKEY_POPUPALERTDURATION_DEFAULTVALUE);
        
        // Read values of actual screen orientation
        if (mScreenOrientation==Configuration.ORIENTATION_PORTRAIT)
        {
			mPopupAlertPosX = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_POSX, ActivitySettings.PREFKEY_POPUPALERT_POS_DEFAULTVALUE);
			mPopupAlertPosY = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_POSY, ActivitySettings.PREFKEY_POPUPALERT_POS_DEFAULTVALUE);
	        mPopupAlertWidth = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_WIDTH, ActivitySettings.PREFKEY_POPUPALERT_WIDTH_DEFAULTVALUE);
	        mPopupAlertHeight = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_PORTRAIT_HEIGHT, ActivitySettings.PREFKEY_POPUPALERT_HEIGHT_DEFAULTVALUE);
        }
        else
        {
			mPopupAlertPosX = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_POSX, ActivitySettings.PREFKEY_POPUPALERT_POS_DEFAULTVALUE);
			mPopupAlertPosY = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_POSY, ActivitySettings.PREFKEY_POPUPALERT_POS_DEFAULTVALUE);
	        mPopupAlertWidth = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_WIDTH, ActivitySettings.PREFKEY_POPUPALERT_WIDTH_DEFAULTVALUE);
	        mPopupAlertHeight = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_LANDSCAPE_HEIGHT, ActivitySettings.PREFKEY_POPUPALERT_HEIGHT_DEFAULTVALUE);
        }
        mPopupAlertBgColor = sharedPreferences.getInt(ActivitySettings.PREFKEY_POPUPALERT_BGCOLOR, ActivitySettings.PREFKEY_POPUPALERT_BGCOLOR_DEFAULTVALUE);
        mPopupAlertAllowConfig = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_POPUPALERT_ALLOWCONFIG, ActivitySettings.PREFKEY_POPUPALERT_ALLOWCONFIG_DEFAULTVALUE);
        mSoundAlert = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_SOUNDALERT, ActivitySettings.PREFKEY_SOUNDALERT_DEFAULTVALUE);
        mSoundfilePath = sharedPreferences.getString(ActivitySettings.PREFKEY_ALERTSOUNDFILE, ActivitySettings.PREFKEY_ALERTSOUNDFILE_DEFAULTVALUE);
        mSoundAlertDuration = sharedPreferences.getInt(ActivitySettings.PREFKEY_SOUNDALERTDURATION, ActivitySettings.PREFKEY_SOUNDALERTDURATION_DEFAULTVALUE);
        mAlertBasedOnSpeedThreshold = sharedPreferences.getInt(ActivitySettings.PREFKEY_ALERTBASEDONSPEED_THRESHOLD, ActivitySettings.PREFKEY_ALERTBASEDONSPEEDTHRESHOLD_DEFAULTVALUE);
        mShowPOIDescription = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_SHOWPOIDESCRIPTION, ActivitySettings.PREFKEY_SHOWPOIDESCRIPTION_DEFAULTVALUE);
        mShowPOICategory = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_SHOWPOICATEGORY, ActivitySettings.PREFKEY_SHOWPOICATEGORY_DEFAULTVALUE);
        
        // Calculate contrast color
        mPopupAlertTextColor = ActivityTemplate.calcContrastColor(mPopupAlertBgColor);
	}
	
	/**
	 * Scans the running services for this class's fully qualified name. It returns false when the
	 * system returns no list or no entry matches.
	 */
	public static boolean isServicePOIAlertEngineRunning(ContextWrapper aContextWrapper)
	{
		// Lookup running services
		ActivityManager activityManager = (ActivityManager) aContextWrapper.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServicesList = activityManager.getRunningServices(Integer.MAX_VALUE);
		if (runningServicesList != null)
		{
			Iterator<ActivityManager.RunningServiceInfo> iterator = runningServicesList.iterator();
			while (iterator.hasNext())
			{
				if ("de.velmerix.piPOIAlert.ServicePOIAlertEngine".equals(iterator.next().service.getClassName()))
					return true;
			}
		}
		return false;
	}
    
    
    // Multi-Touch handling
    private static final int INVALID_POINTER_ID = -1;
    /**
     * During a drag these hold the finger's offset from the window origin, not an absolute
     * position.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * The finger that started the gesture; it drags the popup but never resizes it.
     */
    private int mFirstPointerId = INVALID_POINTER_ID;
    /**
     * Last known view-local position of each secondary finger, keyed by pointer id.
     */
    private SparseArrayCompat<PointF> mTouchPoints = new SparseArrayCompat<PointF>();
	/**
	 * Set when a second finger touches down; it switches ACTION_MOVE to resizing and ACTION_UP to
	 * saving the size.
	 */
	private boolean mIsMultiTouch = false;
}
