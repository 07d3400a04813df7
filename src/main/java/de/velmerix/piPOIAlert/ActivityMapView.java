/*
 * Draws the driver's position, the alert area and nearby POIs on a Google map, and fills a details
 * panel for the first POI ahead. Each GPS broadcast reads the last known GPS fix, fetches POIs
 * from the bound engine service and clears the map. It then adds the direction arrow, the
 * alert-area wedge and one marker per POI before animating the camera onto the position. The
 * receiver and drawPOI share mClosestPOIPrinted: it is reset before the POI loop and set once the
 * panel is filled, so the POI that fills the panel is also the one drawn highlighted. Zoom, angle,
 * display flags and rotation come from preferences read in getSettings on every resume.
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
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.velmerix.pip.TextViewFitText;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public class ActivityMapView extends ActivityTemplate {
    TextView mTextView_CurrentSpeed;
    TextViewFitText mTextViewFitText_POIDescription;
    TextView mTextView_POICategory;
    TextView mTextView_POIDistance;
    TextView mTextView_POISpeedlimit;
    // True once a POI has been written to the details panel during the current redraw; drawPOI
    // reads it to decide on highlighting.
    boolean mClosestPOIPrinted = false;
    // Width in degrees of the alert wedge drawn by drawAlertArea.
    private int mAlertAreaAngle;
    private GoogleMap mMap;
    private SupportMapFragment mMap_Fragment;
    private int mMinimumTimeBetweenGPSUpdates;
    // Set from the view radius in getSettings, then overwritten whenever the user zooms, through
    // the camera listener.
    private float mMapZoom;
    private boolean mShowPOIDescription;
    private boolean mShowPOICategory;
    private boolean mShowCurrentSpeed;
    private boolean mRotateMapDrivingDirection;

    // ------------------------------------------------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mContentView = R.layout.activity_map;
        mThisActivity = this;
        mNavConf = getNavDrawerConfiguration();

        setContentView(mNavConf.getMainLayout());

        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(mNavConf.getDrawerLayoutId());
        mDrawerList = (ListView) findViewById(mNavConf.getLeftDrawerId());

        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(mNavConf.getBaseAdapter());

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        initDrawerShadow();

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                mThisActivity,
                mDrawerLayout,
                mNavConf.getDrawerOpenDesc(),
                mNavConf.getDrawerCloseDesc()
        ) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // -- Setup Drawer

        mMap_Fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mMap = mMap_Fragment.getMap();

        mTextView_CurrentSpeed = (TextView) findViewById(R.id.text_currentspeed);
        mTextViewFitText_POIDescription = (TextViewFitText) findViewById(R.id.text_poidescription);
        mTextView_POICategory = (TextView) findViewById(R.id.text_poicategory);
        mTextView_POIDistance = (TextView) findViewById(R.id.text_poidistance);
        mTextView_POISpeedlimit = (TextView) findViewById(R.id.text_poispeedlimit);

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Keeps the user's zoom when it is above 10; zooming out to 9 makes the next
                // redraw use 14.
                if ( position.zoom > 10){
                    mMapZoom = position.zoom;
                }else{
                    mMapZoom = 14;
                }
            }
        });

        mGPSBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // getLastKnownLocation throws SecurityException without location permission; that
                // case is handled at the end by a message in the panel.
                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                try {

                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // none while the GPS is switched off: nothing to draw until the next fix
                    if (location == null) return;
                    LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());

                    // Started on every broadcast; the engine's POIs replace mListPOIsinArea only
                    // once it is bound.
                    startServicePOIEngine();
                    if ( mServicePOIEngine != null ) {
                        mListPOIsinArea = mServicePOIEngine.getPOIsinArea();
                    }else{
                        startServicePOIEngine();
                        // the map draws with the engine's direction and radius: wait for the binding
                        return;
                    }
                    // Everything is redrawn from scratch, so each marker lasts for one broadcast.
                    mMap.clear();

                    if ( mShowCurrentSpeed) {
                        // Converts m/s to km/h and truncates: 25 m/s gives 90km/h.
                        mTextView_CurrentSpeed.setText((int) (location.getSpeed() * 3.6) + "km/h");
                    }
                    // With a north-up map the arrow carries the heading. With a rotating map the
                    // camera bearing carries it and the arrow stays at 0, so the arrow points up
                    // on screen either way.
                    float drivingdirection = 0;
                    if( ! mRotateMapDrivingDirection ) {
                        drivingdirection =  (float) mServicePOIEngine.getDrivingDirection(false);
                    }

                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.direction_arrow))
                            .anchor(0.5f, 0.5f)
                            .rotation(drivingdirection)
                            .position(currentPosition));

                    // Uses mServicePOIEngine, which is non-null here because the unbound case has
                    // already returned.
                    drawAlertArea(currentPosition);

                    // Reset before the loop so the first POI ahead in this update can claim the
                    // panel and the highlight.
                    mClosestPOIPrinted =false;
                    mTextViewFitText_POIDescription.setText("");
                    mTextView_POICategory.setText("");
                    mTextView_POIDistance.setText("");
                    mTextView_POISpeedlimit.setText("");

                    if (!mListPOIsinArea.isEmpty()) {

                        for (POI poi : mListPOIsinArea) {
                            // Drawn before the flag is set, so drawPOI still sees false for the
                            // POI that is about to fill the panel.
                            drawPOI(poi);

                            if( mShowPOIDescription || mShowPOICategory) {
                                int angletodrivingdirection = poi.getTMPAngleToDrivingDirction();
                                // Ahead means an angle strictly between -90 and 90; only the first
                                // such POI in list order is shown.
                                if (!mClosestPOIPrinted && angletodrivingdirection > -90 && angletodrivingdirection < 90) {

                                    if( mShowPOIDescription){
                                        mTextViewFitText_POIDescription.setText(poi.getDescription());
                                    } else {
                                        // A field that is turned off is shrunk to 20 pixels
                                        // instead of showing text.
                                        mTextViewFitText_POIDescription.setHeight(20);
                                    }

                                    if( mShowPOICategory) {
                                        mTextView_POICategory.setText(getResources().getString(POI.getPOICategory(poi.getCategoryID())));
                                    } else {
                                        mTextView_POICategory.setHeight(20);
                                    }

                                    mTextView_POIDistance.setText(poi.getTMPDistance() + "m");

                                    // A limit of 0 or less leaves the field blank from the reset
                                    // above.
                                    if (poi.getSpeedlimit() > 0) {
                                        mTextView_POISpeedlimit.setText(poi.getSpeedlimit() + "km/h");
                                    }

                                    mClosestPOIPrinted = true;
                                }
                            }else {
                                // With both description and category off, the details layout is
                                // hidden and the map layout takes the full size. Setting the flag
                                // here means only the first POI in the list can be highlighted.
                                // The layout lookups repeat for each POI, and any exception from
                                // them is ignored.
                                mClosestPOIPrinted = true;

                                try {
                                    findViewById(R.id.layout_poidetails).setVisibility(View.GONE);

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                                    findViewById(R.id.layout_map).setLayoutParams(layoutParams);
                                }catch (Exception e){

                                }
                            }
                        }

                        // Reached when POIs exist but none lies ahead.
                        if( ! mClosestPOIPrinted) {
                            mTextViewFitText_POIDescription.setText(getResources().getString(R.string.no_poi_in_range));
                        }

                    } else {

                        if( mShowPOIDescription || mShowPOICategory){
                            mTextViewFitText_POIDescription.setText(getResources().getString(R.string.no_poi_in_range));
                        }
                    }

                    // Mirrors the marker rotation above: the camera takes the heading only when
                    // the map rotates.
                    drivingdirection = 0;
                    if( mRotateMapDrivingDirection ) {
                        drivingdirection =  (float) mServicePOIEngine.getDrivingDirection(false);
                    }

                    LatLng currentPosition_bottomcenter = currentPosition;
                    View map_view = mMap_Fragment.getView();

                    // move the camera target up so the current position is shown in the lower part of the map
                    if ( mRotateMapDrivingDirection && map_view != null ) {


                        // Shifts the target a quarter of the map height up the screen. With an 800
                        // px view and the position at y 400, the target is taken at y 200, so
                        // after centring the position sits at y 600, in the lower half.
                        Point mappoint_bottomcenter = mMap.getProjection().toScreenLocation(currentPosition);
                        mappoint_bottomcenter.set(mappoint_bottomcenter.x, mappoint_bottomcenter.y - map_view.getHeight() / 4);
                        currentPosition_bottomcenter = mMap.getProjection().fromScreenLocation(mappoint_bottomcenter);
                    }

                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(currentPosition_bottomcenter)
                            .zoom(mMapZoom)
                            .bearing(drivingdirection)
                            .build();

                    // The animation lasts the minimum time between GPS updates, in milliseconds,
                    // so it runs until about the next redraw.
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                            mMinimumTimeBetweenGPSUpdates, null);

                } catch (SecurityException e){
                    // Only the description field reports the missing permission; the map is left
                    // as it was.
                    mTextViewFitText_POIDescription.setText(getResources().getString(R.string.gps_error_permission));
                }
            }
        };

        startServicePOIEngine();

        IntentFilter filter = new IntentFilter("de.velmerix.piPOIAlert.ReceiverGPS");


        this.registerReceiver(mGPSBroadcastReceiver,filter);

        // Shown until the first broadcast overwrites the panel.
        mTextViewFitText_POIDescription.setText(this.getResources().getString(R.string.waiting_for_gps));


        Tracker t = getTracker(ActivityTemplate.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("de.velmerix.pipioialert.ActivityMap" );
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    protected void onDestroy()
    {
        try{
            unregisterReceiver(mGPSBroadcastReceiver);
        }catch (Exception e){

        }

        // --Unbind from the service
        if (mIsServicePOIEngineBound)
        {
            unbindService(mConnectionPOIEngine);
            mIsServicePOIEngineBound = false;
        }

        super.onDestroy();
    }

    public void onResume(){
        super.onResume();

        getSettings();

        if ( mKeepBacklightOn ){
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void getSettings(){

        super.getSettings();

        // Reads the keys and defaults that ActivitySettings defines, after the superclass has
        // loaded its own settings.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        mMinimumTimeBetweenGPSUpdates = sharedPref.getInt(ActivitySettings.PREFKEY_GPSMINTIMEBETWEENUPDATES, ActivitySettings.PREFKEY_GPSMINTIMEBETWEENUPDATES_DEFAULTVALUE);

        int viewRadius = sharedPref.getInt(ActivitySettings.PREFKEY_VIEWAREARADIUS, ActivitySettings.PREFKEY_VIEWAREARADIUS_DEFAULTVALUE);
        mAlertAreaAngle = sharedPref.getInt(ActivitySettings.PREFKEY_ALERTAREAANGLE, ActivitySettings.PREFKEY_ALERTAREAANGLE_DEFAULTVALUE);

        mShowCurrentSpeed = sharedPref.getBoolean(ActivitySettings.PREFKEY_SHOWCURRENTSPEED, ActivitySettings.PREFKEY_SHOWCURRENTSPEED_DEFAULTVALUE);
        mShowPOIDescription = sharedPref.getBoolean(ActivitySettings.PREFKEY_SHOWPOIDESCRIPTION, ActivitySettings.PREFKEY_SHOWPOIDESCRIPTION_DEFAULTVALUE);
        mShowPOICategory = sharedPref.getBoolean(ActivitySettings.PREFKEY_SHOWPOICATEGORY, ActivitySettings.PREFKEY_SHOWPOICATEGORY_DEFAULTVALUE);
        mRotateMapDrivingDirection = sharedPref.getBoolean(ActivitySettings.PREFKEY_ROTATEMAPDRIVINGDIRECTION, ActivitySettings.PREFKEY_ROTATEMAPDRIVINGDIRECTION_DEFAULTVALUE);

        // Only the starting zoom comes from the view radius: 2500 gives 14, 1000 gives 15.
        if ( viewRadius >= 2000){
            mMapZoom = 14;
        }else{
            mMapZoom = 15;
        }
    }

    public float dpToPx(int dp)
    {
        // Adds 0.5 for rounding but returns a float; with density 2, 152 dp gives 304.5, which
        // callers round.
        return (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void drawAlertArea(LatLng aPosition){

        // A large radius at high zoom gives a large bitmap; running out of memory skips the wedge
        // for this update only.
        try {

            // Turns the engine's alert radius into a width in dp using the zoom. At zoom 14, 512 *
            // 16384 / 55000000 ≈ 0.1525, so a radius of 500 gives 2 * 500 * 0.1525 = 152.5,
            // truncated to 152 dp.
            double transformFactor =  512 * Math.pow(2,mMapZoom) / 55000000;
            int rect_width_dp = (int) (2* mServicePOIEngine.getAlertAreaRadius() * transformFactor);

            float rect_size = dpToPx(rect_width_dp);

            if (rect_size > 0) {

                RectF rectf_alertarea = new RectF(0, 0, rect_size, rect_size);

                // A square bitmap sized to the rounded pixel width, 305 px for the example above.
                Bitmap bitmap_alertarea = Bitmap.createBitmap(Math.round(rect_size), Math.round(rect_size), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap_alertarea);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);

                // Android measures arcs clockwise from 3 o'clock, so 270 is straight up. A 60
                // degree angle gives a wedge from 240 to 300, centred on up. Integer division
                // rounds odd angles down: 45 starts at 248.
                canvas.drawArc(rectf_alertarea, 270 - mAlertAreaAngle / 2, mAlertAreaAngle, true, paint);

                // Like the arrow, the wedge takes the heading only when the map does not rotate.
                float drivingdirection = 0;
                if (!mRotateMapDrivingDirection) {
                    drivingdirection = (float) mServicePOIEngine.getDrivingDirection(false);
                }

                BitmapDescriptor bitmapdescriptor = BitmapDescriptorFactory.fromBitmap(bitmap_alertarea);
                mMap.addMarker(new MarkerOptions().icon(bitmapdescriptor)
                        .anchor(0.5f, 0.5f)
                        .rotation(drivingdirection)
                        .position(aPosition));

            }
        }catch (OutOfMemoryError e){

        }
    }

    private void drawPOI(POI aPOI){
        // Icon size follows the icon-size setting: a factor of 1.5 gives a 33 px icon with text
        // size 9.
        int poi_icon_size = Math.round(22 * mPOIIconSize) ;
        int angletodrivingdirection = aPOI.getTMPAngleToDrivingDirction();

        Bitmap bitmap_scaledpoiicon  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), POI.getPOIIcon(aPOI.getCategoryID())), poi_icon_size, poi_icon_size, true);
        Canvas canvas = new Canvas(bitmap_scaledpoiicon );

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(mPOIIconSize * 6);

        // A positive speed limit is printed on the icon. Otherwise category 3 gets "V", categories
        // 1, 2 and 4 get "?", and any other category gets no text.
        if ( aPOI.getSpeedlimit() > 0) {

            // ascent is negative, so subtracting half of it moves the baseline down and roughly
            // centres the text vertically; the extra 2 px lifts it slightly.
            canvas.drawText("" + aPOI.getSpeedlimit(),  poi_icon_size / 2, poi_icon_size / 2 - 2 - paint.ascent() / 2, paint);

        } else {

            int category_id = aPOI.getCategoryID();
            if (category_id == 3) {
                canvas.drawText("V", poi_icon_size / 2, poi_icon_size / 2 - 2 - paint.ascent() / 2, paint);
            }
            else if (category_id == 1 || category_id == 2 || category_id == 4) {
                canvas.drawText("?", poi_icon_size / 2, poi_icon_size / 2 - 2 - paint.ascent() / 2, paint);
            }
        }

        BitmapDescriptor bitmapdescriptor;

        // Uses the same test as the panel: the first POI ahead, seen while the flag is still
        // false, gets its icon passed through highlightImage with 150.
        if (!mClosestPOIPrinted && angletodrivingdirection > -90 && angletodrivingdirection < 90) {
            bitmapdescriptor = BitmapDescriptorFactory.fromBitmap(highlightImage(bitmap_scaledpoiicon, 150));
        } else{
            bitmapdescriptor = BitmapDescriptorFactory.fromBitmap(bitmap_scaledpoiicon);
        }

        // Anchored at its centre on the POI's coordinates, with no rotation.
        mMap.addMarker(new MarkerOptions().icon(bitmapdescriptor).anchor(0.5f, 0.5f)
                .position(new LatLng(aPOI.getLatitude(), aPOI.getLongitude())));

    }

}
