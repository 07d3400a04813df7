/*
 * Draws a heading-up compass screen with nearby POIs, redrawn on every GPS broadcast. The receiver
 * built in onCreate reads the last GPS fix and pulls the POI list from the POI engine service. It
 * then empties the compass layout, rebuilds it through drawCompass, drawAlertArea and drawPOI, and
 * prints details of the first POI lying ahead. All three draw methods size themselves from the
 * smaller side of the compass layout and share one distance-to-pixel factor. getSettings, run from
 * onResume, loads the radius, alert angle and display switches they read, and mClosestPOIPrinted
 * is shared between the receiver loop and drawPOI.
 */
package de.velmerix.piPOIAlert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.velmerix.pip.TextViewFitText;

public class ActivityCompass extends ActivityTemplate {
	ImageView mImageView_Compass;
	ImageView mImageView_DrivingDirection;
	ImageView mImageView_AlertArea;
	TextViewFitText mTextViewFitText_POIDescription;
	TextView mTextView_CompassNorth;
	TextView mTextView_CurrentSpeed;
	TextView mTextView_POICategory;
	TextView mTextView_POIDistance;
	TextView mTextView_POISpeedlimit;

	/**
	 * Sweep of the alert wedge in degrees, centred on the driving direction; it is passed straight
	 * to drawArc as the sweep angle.
	 */
	private int mAlertAreaAngle;
	/**
	 * Distance, in the unit of the POI distances, that maps to half the compass layout size; it is
	 * a divisor in both drawAlertArea and drawPOI, so it needs to be positive.
	 */
	private int mViewRadius;
	private boolean mShowPOIDescription;
	private boolean mShowPOICategory;
	private Boolean mShowCurrentSpeed;
	/**
	 * Start as the full display size. When the display is wider than tall, the receiver replaces
	 * them with the measured container size, and drawCompass uses them to centre the north label.
	 */
	int mHeightMain;
	int mWidthMain;
	/**
	 * Set once the first POI ahead has been handled in a receiver pass; drawPOI reads it before it
	 * is set for that POI, so only that POI is drawn enlarged and highlighted.
	 */
	boolean mClosestPOIPrinted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentView = R.layout.activity_compass;
		setContentView(mContentView);
		mThisActivity = this;
		
		// The nav drawer configuration supplies the main layout set next, which replaces the
		// content view set above; every findViewById below searches that layout.
		mNavConf = getNavDrawerConfiguration();

		setContentView(mNavConf.getMainLayout());
		
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout)findViewById(mNavConf.getDrawerLayoutId());
		mDrawerList = (ListView)findViewById(mNavConf.getLeftDrawerId());
        mDrawerList.setAdapter(mNavConf.getBaseAdapter());

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        initDrawerShadow();
        
        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                mThisActivity,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                mNavConf.getDrawerOpenDesc(),  /* "open drawer" description for accessibility */
                mNavConf.getDrawerCloseDesc()  /* "close drawer" description for accessibility */
                ) {
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);


		// These view instances are reused on every redraw: the receiver removes all views from the
		// compass layout, and the draw methods add the same instances back.
		mImageView_Compass = (ImageView) findViewById(R.id.img_compass);
		mTextView_CompassNorth = (TextView) findViewById(R.id.text_compassnorth);
		mImageView_DrivingDirection = (ImageView) findViewById(R.id.img_drivingdirection);
		mImageView_AlertArea = (ImageView) findViewById(R.id.img_alertarea);
		mTextView_CurrentSpeed = (TextView) findViewById(R.id.text_currentspeed);
		mTextViewFitText_POIDescription = (TextViewFitText) findViewById(R.id.text_poidescription);
		mTextView_POICategory = (TextView) findViewById(R.id.text_poicategory);
		mTextView_POIDistance = (TextView) findViewById(R.id.text_poidistance);
		mTextView_POISpeedlimit = (TextView) findViewById(R.id.text_poispeedlimit);

		
		// Full display size in pixels, the starting values for centring the north label.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mWidthMain = dm.widthPixels;
		mHeightMain = dm.heightPixels;
		
		
		// Runs once per ReceiverGPS broadcast and redraws the whole screen; the intent's extras
		// are not read, and the position always comes from the last known GPS fix.
		mGPSBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				try {
					// Throws SecurityException without location permission; the catch at the end
					// turns that into a permission message in the description box.
					Location location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
					// none while the GPS is switched off: nothing to draw until the next fix
					if (location == null) return;

					// The engine is started on every pass. The list is only refreshed when the
					// service reference is set; otherwise the previous list is kept and another
					// start is requested.
					startServicePOIEngine();
					if (mServicePOIEngine != null) {
						mListPOIsinArea = mServicePOIEngine.getPOIsinArea();
					}
					else {
						startServicePOIEngine();
					}
					
					// Only when the display is wider than tall, the container's measured size
					// replaces the display size; a failed lookup leaves the old values in place.
					if (mWidthMain > mHeightMain) {
						try {
							LinearLayout layout_container = (LinearLayout) findViewById(R.id.layout_container);
							mHeightMain = layout_container.getMeasuredHeight();
							mWidthMain = layout_container.getMeasuredWidth();
						}
						catch (Exception e) {
							;
						}
					}


					RelativeLayout layout_compass = (RelativeLayout) findViewById(R.id.layout_compass);

				    if (layout_compass != null) {
					    // Emptying the layout first lets the draw calls below add the same view
					    // instances again, since adding a view that still has a parent throws.
					    layout_compass.removeAllViewsInLayout();
					    // Compass and alert area need the driving direction and alert radius from
					    // a running engine, so both are skipped without it.
					    if ((mServicePOIEngine != null) && (ServicePOIEngine.isServicePOIEngineRunning(mThisActivity))) {
				    	    drawCompass();
				    	    drawAlertArea();
					    }
				        
				        if (mShowCurrentSpeed)
				        {
				        	// getSpeed is in metres per second; times 3.6 gives km/h, truncated by
				        	// the cast, e.g. 13.9 m/s gives 50 km/h.
				        	mTextView_CurrentSpeed.setText((int)(location.getSpeed() * 3.6) + "km/h");
				            layout_compass.addView(mTextView_CurrentSpeed);            	
				        }
				    }
					
					// print POI description
					
					mClosestPOIPrinted = false;
					// Every detail field is cleared first so a pass with no POI ahead leaves no
					// stale text.
					mTextViewFitText_POIDescription.setText("");
					mTextView_POICategory.setText("");
					mTextView_POIDistance.setText("");
					mTextView_POISpeedlimit.setText("");
					
					if (!mListPOIsinArea.isEmpty()) {
						for (POI poi : mListPOIsinArea) {
							// drawPOI runs before the flag is updated for this POI, so the POI
							// whose details are printed below is the one drawn highlighted.
							drawPOI(location, poi);
							
							if (mShowPOIDescription || mShowPOICategory) {
								int angletodrivingdirection = poi.getTMPAngleToDrivingDirction();
								// Only a POI within 90 degrees either side of the driving
								// direction counts as ahead, and list order decides which is
								// first, e.g. angles 120 then 30 pick the second.
								if ((!mClosestPOIPrinted) && (angletodrivingdirection > -90) && (angletodrivingdirection < 90)) {
									if (mShowPOIDescription) {
							        	mTextViewFitText_POIDescription.setText(poi.getDescription());							        							        
									}
									else {
										// With descriptions off, the box is shrunk to a height of
										// 20 pixels instead of being filled.
										mTextViewFitText_POIDescription.setHeight(20);
									}

									if (mShowPOICategory) {
										mTextView_POICategory.setText(getResources().getString(POI.getPOICategory(poi.getCategoryID())));							        						        
									}
									else {
										mTextView_POICategory.setHeight(20);
									}
									
						        	mTextView_POIDistance.setText(poi.getTMPDistance()+"m");							        
									// A speed limit of zero or less counts as none, and the field
									// stays empty.
									if (poi.getSpeedlimit() > 0) {
										mTextView_POISpeedlimit.setText(poi.getSpeedlimit()+"km/h");
									}
									
									mClosestPOIPrinted = true;
								}
							}
							else {
								// With both detail switches off, the flag is set after the first
								// POI, so no later POI gets the highlight. The details panel is
								// hidden so the map fills the container, and this repeats for each
								// POI.
								mClosestPOIPrinted = true;
				    	        // Hide description text boxes and enlarge map view
				    	        try {
									findViewById(R.id.layout_poidetails).setVisibility(View.GONE);
				
									LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(
						                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
									findViewById(R.id.layout_map).setLayoutParams(childParam);							
								}
								catch (Exception e) {
									;
								}
				    	        
							}
						}
						// Only reached with details on and no POI ahead, since the hidden-details
						// branch always sets the flag.
						if (!mClosestPOIPrinted) {
							mTextViewFitText_POIDescription.setText(getResources().getString(R.string.no_poi_in_range));							
						}
					}
					else {
						if (mShowPOIDescription || mShowPOICategory) {
							mTextViewFitText_POIDescription.setText(getResources().getString(R.string.no_poi_in_range));
						}
					}
				}
				catch (SecurityException e) {
					mTextViewFitText_POIDescription.setText(getResources().getString(R.string.gps_error_permission));
				}
			}
			
		};

		startServicePOIEngine();
        
		// Only broadcasts with this action trigger a redraw; onDestroy unregisters the receiver.
		IntentFilter intentGPSReceiverFilter = new IntentFilter("de.velmerix.piPOIAlert.ReceiverGPS");
		registerReceiver(mGPSBroadcastReceiver, intentGPSReceiverFilter);
		
		// The light theme shows the black compass image until drawCompass replaces it with a
		// bitmap decoded from mDrawableCompass.
		if (mTheme.equals("Light")) {
			ImageView imageView_compass = (ImageView) findViewById(R.id.img_compass);
			if (imageView_compass != null) {
				imageView_compass.setImageResource(R.drawable.ic_compass_black);
			}
		}

		// Shown until the first broadcast that finds a GPS fix.
		mTextViewFitText_POIDescription.setText(getResources().getString(R.string.waiting_for_gps));

		Tracker t = getTracker(TrackerName.GLOBAL_TRACKER);
		
		t.setScreenName("de.velmerix.pipioialert.ActivityCompass");
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}
	
	@Override
	protected void onDestroy() {
		
    	try {
    		// unregisterReceiver throws if the receiver is not registered; the exception is
    		// swallowed so the service below still gets unbound.
    		unregisterReceiver(mGPSBroadcastReceiver);
    	}
    	catch (Exception e) {
    		;
    	}

    	if (mIsServicePOIEngineBound)
	    {
    		// The bound flag is cleared so a later call does not unbind a second time.
    		unbindService(mConnectionPOIEngine);
            mIsServicePOIEngineBound = false;
    	}
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preferences are reloaded on every resume, so changed settings apply from the next
		// broadcast on.
		getSettings();

		if (mKeepBacklightOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
    }

	@Override
	protected void getSettings() {
		super.getSettings();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Each value falls back to the default from ActivitySettings when nothing is stored.
		mViewRadius = sharedPreferences.getInt(ActivitySettings.PREFKEY_VIEWAREARADIUS, ActivitySettings.PREFKEY_VIEWAREARADIUS_DEFAULTVALUE);
		mAlertAreaAngle = sharedPreferences.getInt(ActivitySettings.PREFKEY_ALERTAREAANGLE, ActivitySettings.PREFKEY_ALERTAREAANGLE_DEFAULTVALUE);
		mShowCurrentSpeed = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_SHOWCURRENTSPEED, ActivitySettings.PREFKEY_SHOWCURRENTSPEED_DEFAULTVALUE);
		mShowPOIDescription = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_SHOWPOIDESCRIPTION, ActivitySettings.PREFKEY_SHOWPOIDESCRIPTION_DEFAULTVALUE);
		mShowPOICategory = sharedPreferences.getBoolean(ActivitySettings.PREFKEY_SHOWPOICATEGORY, ActivitySettings.PREFKEY_SHOWPOICATEGORY_DEFAULTVALUE);
		
	}
	

    private void drawCompass() {
        // A failed bitmap allocation (OutOfMemoryError) skips the rest of the compass for this
        // pass, and the next broadcast tries again.
        try {
            RelativeLayout layout_compass = (RelativeLayout) findViewById(R.id.layout_compass);

            if (layout_compass != null) {
            	// The dial is a square fitting the smaller side of the layout, and that side is
            	// zero until the layout has been measured, so nothing is drawn before then.
            	int sizeCompassLayout = Math.min(layout_compass.getWidth(), layout_compass.getHeight());

            	if (sizeCompassLayout > 0) {
	            	// Rotate the compass
	            	Matrix matrix_transform = new Matrix();
	            	// Rotating by minus the heading keeps the direction of travel at the top while
	            	// the dial turns. The false variant goes to postRotate, which takes degrees,
	            	// and the true variant below goes to Math.sin, which takes radians.
	            	matrix_transform.postRotate((float) -mServicePOIEngine.getDrivingDirection(false));

	            	Bitmap bitmap_scaledcompass = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), mDrawableCompass), sizeCompassLayout, sizeCompassLayout, true);

	            	// Rotating a square by an angle that is not a right angle yields a larger
	            	// bounding bitmap; the CENTER scale type shows it unscaled around the view
	            	// centre, so the dial keeps its size.
	            	Bitmap bitmap_rotatedcompass = Bitmap.createBitmap(bitmap_scaledcompass, 0, 0, bitmap_scaledcompass.getWidth(), bitmap_scaledcompass.getHeight(), matrix_transform, true);
	            	mImageView_Compass.setScaleType(ScaleType.CENTER);
	            	mImageView_Compass.setImageBitmap(bitmap_rotatedcompass);
	                layout_compass.addView(mImageView_Compass);
	                
	                // Driving direction indicator
	            	layout_compass.addView(mImageView_DrivingDirection);

	            	// Draw "North"
	                mTextView_CompassNorth.setText("N");

	                int center_width;
	                int center_height;
	                // In portrait, the label is centred horizontally on the full width and
	                // vertically on the dial. In landscape it is the other way round, using
	                // mHeightMain, which may hold the container height.
	                if (mHeightMain > mWidthMain) {
		                center_width = (mWidthMain / 2) - (mTextView_CompassNorth.getWidth() / 2);
		                center_height = (sizeCompassLayout / 2) - (mTextView_CompassNorth.getHeight() / 2);	                	
	                }
	                else {
		                center_width = (sizeCompassLayout / 2) - (mTextView_CompassNorth.getWidth() / 2);
		                center_height = (mHeightMain / 2) - (mTextView_CompassNorth.getHeight() / 2);	                	                	
	                }
	                    
	                // Twice the label height is taken off the diameter, so the label stays inside
	                // the dial rim.
	                int text_height = mTextView_CompassNorth.getHeight() * 2;
	                RelativeLayout.LayoutParams layoutparams_north = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	                // The label sits on a circle of radius (size - text_height) / 2 at minus the
	                // heading. At heading 0 it is straight above centre; at 90 degrees it moves to
	                // the left. For example, with size 600 and label height 40 the radius is 260,
	                // and the portrait top margin at heading 0 is 300 - 20 - 260 = 20.
	                layoutparams_north.setMargins(
	                        (int) (center_width - ((sizeCompassLayout - text_height) / 2) * Math.sin(mServicePOIEngine.getDrivingDirection(true))),
	                        (int) (center_height - ((sizeCompassLayout - text_height) / 2) * Math.cos(mServicePOIEngine.getDrivingDirection(true))),
	                        0, 0);	                
	                mTextView_CompassNorth.setLayoutParams(layoutparams_north);
	                layout_compass.addView(mTextView_CompassNorth);
	            }
            }
        }
        catch (OutOfMemoryError e) {;}
    }

    private void drawAlertArea() {
        /* Alert area is an arc around the driving direction,
        * outside of that a POI is not "see-able"
        */

        try {
            RelativeLayout layout_compass = (RelativeLayout) findViewById(R.id.layout_compass);

            int sizeCompassLayout = Math.min(layout_compass.getWidth(), layout_compass.getHeight());
                    
            // Pixels per distance unit, with half the layout size covering mViewRadius; e.g. 600
            // px and radius 500 give 0.6.
            double transformFactor = sizeCompassLayout / (2.0 * mViewRadius);
            // Diameter of the alert circle in pixels, e.g. alert radius 250 gives round(250 * 2 *
            // 0.6) = 300; a zero diameter is skipped, since a bitmap of size zero cannot be
            // created.
            float rect_size = Math.round(mServicePOIEngine.getAlertAreaRadius() * 2 * transformFactor);

            if (rect_size > 0) {
	            RectF rectf_alertarea = new RectF(0, 0, rect_size, rect_size);
	
	            // bitmap to draw the alert area on, with an antialiased paint
	            Bitmap bitmap_alertarea = Bitmap.createBitmap(Math.round(rect_size),Math.round(rect_size), Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bitmap_alertarea);
	        
	            // drawArc angles run clockwise from three o'clock, so 270 points up, and starting
	            // at 270 minus half the sweep centres the wedge on the heading. For example, 60
	            // degrees spans 240 to 300, and odd angles lose half a degree to integer division.
	            // With useCenter and a stroke style, the result is an outlined pie wedge.
	            Paint paint = new Paint();
	            paint.setAntiAlias(true);
	            paint.setColor(Color.WHITE);
	            paint.setStyle(Paint.Style.STROKE);
	
	            // calculate the start angle, so the arc is drawn around the center of the driving direction
	            canvas.drawArc(rectf_alertarea, 270 - (mAlertAreaAngle / 2), mAlertAreaAngle, true, paint);
	            mImageView_AlertArea.setImageBitmap(bitmap_alertarea);

	            layout_compass.addView(mImageView_AlertArea);            	
	        } 
        }
        catch (OutOfMemoryError e) {;}
    }

    private void drawPOI(Location aLocation, POI aPOI) {
		RelativeLayout layout_compass = (RelativeLayout) findViewById(R.id.layout_compass);

		int sizeCompassLayout = Math.min(layout_compass.getWidth(), layout_compass.getHeight());

		int poi_distance = aPOI.getTMPDistance();

        // Calculate point of POI relative to driving direction with geometry
       	// Calculate the bearing from the current location to the POI (relative to north)
        double dLon = Math.toRadians(aPOI.getLongitude() - aLocation.getLongitude());
        double lat1 = Math.toRadians(aLocation.getLatitude());
        double lat2 = Math.toRadians(aPOI.getLatitude());

        // Initial great-circle bearing from the current position to the POI: atan2 of y and x
        // gives radians clockwise from north, between -pi and pi.
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double y = Math.sin(dLon) * Math.cos(lat2);
                    
        // Calculate the angle between driving direction and geographical direction
        double angle_rad = Math.atan2(y, x);
        // Subtracting the heading gives the POI's angle relative to the direction of travel;
        // adding 2 pi keeps it non-negative without changing the sine and cosine below.
        double dangle_rad = angle_rad - mServicePOIEngine.getDrivingDirection(true);

        if (dangle_rad < 0) {
        	dangle_rad += 2 * Math.PI;
        }
         
        // Same factor as in drawAlertArea, so POIs and the alert wedge share one scale.
        double transformFactor = sizeCompassLayout / (2.0 * mViewRadius);
        // Offsets from the compass centre, with y negated because screen y grows downwards. At
        // factor 0.6, a POI 100 ahead lands 60 px above centre, and one at 90 degrees lands 60 px
        // to the right.
        double xPOI = (poi_distance * transformFactor) * Math.sin(dangle_rad);
        double yPOI = -(transformFactor * poi_distance) * Math.cos(dangle_rad);
        
        View poiview = getLayoutInflater().inflate(R.layout.poiview_icontext, layout_compass, false);
        int angletodrivingdirection = aPOI.getTMPAngleToDrivingDirction();
        // Icon edge in pixels, 22 times the icon size setting, e.g. 2.0 gives 44.
        int poi_icon_size = Math.round(mPOIIconSize * 22);
        // Extra pixels around a highlighted icon, passed to highlightImage.
        int poi_icon_size_shadow = 200;
        
	    RelativeLayout.LayoutParams layoutparams_poiicon = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	    Bitmap bitmap_unscaledpoiicon = BitmapFactory.decodeResource(getResources(), POI.getPOIIcon(aPOI.getCategoryID()));
	    Bitmap bitmap_scaledpoiicon = Bitmap.createScaledBitmap(bitmap_unscaledpoiicon, poi_icon_size, poi_icon_size, true);
        if (poiview != null) {
            ImageView imageview_poiicon = (ImageView) poiview.findViewById(R.id.poi_icon);
            imageview_poiicon.setId(aPOI.getID());

            // Same test as in the receiver, so the first POI ahead in a pass gets the enlarged
            // icon. Half of icon plus shadow is subtracted to keep it centred, e.g. size 600 and
            // icon 44 give a left margin of 300 - 122 + x.
            if ((!mClosestPOIPrinted) && (angletodrivingdirection > -90) && (angletodrivingdirection < 90)) {
    	        layoutparams_poiicon.setMargins(
    	                (int) ((sizeCompassLayout / 2) - ((poi_icon_size + poi_icon_size_shadow) / 2) + Math.round(xPOI)), 
    	                (int) ((sizeCompassLayout / 2) - ((poi_icon_size + poi_icon_size_shadow) / 2) + Math.round(yPOI)), 
    	                0, 0);
                imageview_poiicon.setMinimumHeight(poi_icon_size + poi_icon_size_shadow);
                imageview_poiicon.setMinimumWidth(poi_icon_size + poi_icon_size_shadow);
                imageview_poiicon.setImageBitmap(highlightImage(bitmap_scaledpoiicon, poi_icon_size_shadow));
            }
            else {
    	        // Plain icons subtract only half their own size, so the icon centre lands on the
    	        // computed point.
    	        layoutparams_poiicon.setMargins(
    	                (int) ((sizeCompassLayout / 2) - (poi_icon_size / 2) + Math.round(xPOI)), 
    	                (int) ((sizeCompassLayout / 2) - (poi_icon_size / 2) + Math.round(yPOI)), 
    	                0, 0);
            	imageview_poiicon.setMinimumHeight(poi_icon_size);
            	imageview_poiicon.setMinimumWidth(poi_icon_size);
            	imageview_poiicon.setImageBitmap(bitmap_scaledpoiicon);            	
            }
            
            imageview_poiicon.setLayoutParams(layoutparams_poiicon);
    
            TextView textview_poiicontext= (TextView) poiview.findViewById(R.id.poi_icon_text);
            textview_poiicontext.setId(aPOI.getID());
    
            if ((!mClosestPOIPrinted) && (angletodrivingdirection > -90) && (angletodrivingdirection < 90)) {
            	textview_poiicontext.setMinimumHeight(poi_icon_size + poi_icon_size_shadow);
            	textview_poiicontext.setMinimumWidth(poi_icon_size + poi_icon_size_shadow);            	
            }
            else {
            	textview_poiicontext.setMinimumHeight(poi_icon_size);
            	textview_poiicontext.setMinimumWidth(poi_icon_size);
            	
            }
            
            textview_poiicontext.setTextColor(Color.BLACK);
            textview_poiicontext.setTextSize(mPOIIconSize * 4);
    
            // The text reuses the icon's layout params, so the label lies over the icon. A speed
            // limit takes precedence over the category markers, and other categories without a
            // limit get no text and keep their inflated params.
            if (aPOI.getSpeedlimit() > 0) {
                textview_poiicontext.setText("" + aPOI.getSpeedlimit());
        		textview_poiicontext.setLayoutParams(layoutparams_poiicon);
            }
            else {
                int category_id = aPOI.getCategoryID();
                if ((category_id == 3)) {
                    textview_poiicontext.setText("V");
            		textview_poiicontext.setLayoutParams(layoutparams_poiicon);
                }
                else if ((category_id == 1) || (category_id == 2) || (category_id == 4)) {
                    textview_poiicontext.setText("?");
            		textview_poiicontext.setLayoutParams(layoutparams_poiicon);
                }
            }
            
            // Each POI adds a freshly inflated view, which the receiver's next pass removes again.
            layout_compass.addView(poiview);
        }
    }

}
