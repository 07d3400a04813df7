/*
 * Shows the POIs that the engine service reports ahead of the driver as a list under the shared
 * navigation drawer. onCreate builds the drawer, registers a receiver for the GPS broadcast action
 * and shows a single waiting row. Each broadcast then pulls the engine's POIs into
 * mListPOIsinArea, rebuilds mPOIValues as one string map per row and installs a fresh
 * POIArrayAdapter. The ListView is found through the content-change hook, so setListAdapter first
 * makes sure a list layout is set. onResume reapplies the settings, and onDestroy unregisters the
 * receiver and unbinds the engine.
 */
package de.velmerix.piPOIAlert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ActivityListView extends ActivityTemplate {

    /**
     * Used only to post the focus request onto the main thread's queue after each content change.
     */
    private Handler mHandler = new Handler();
    /**
     * False until the first content change; later changes reinstall mAdapter on the newly
     * looked-up list.
     */
    private boolean mFinishedStart = false;
    protected ListAdapter mAdapter;
    protected ListView mList;
    private Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };
    /**
     * Rows handed to the adapter. They are cleared and refilled in place on every broadcast, so
     * the same list object backs each new adapter.
     */
    ArrayList<Map<String, String>> mPOIValues = new ArrayList<>();

    /**
     * Makes sure the list layout exists before the superclass restores view state into it.
     */
    public void onRestoreInstanceState(Bundle state) {
        ensureList();
        super.onRestoreInstanceState(state);
    }


    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // Runs after every setContentView, so mList always points at the list in the current
        // layout; a layout without R.id.list is rejected.
        this.mList = ((ListView)this.findViewById(R.id.list));
        if(this.mList == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        } else {
            if(this.mFinishedStart) {
                this.setListAdapter(this.mAdapter);
            }

            this.mHandler.post(this.mRequestFocus);
            this.mFinishedStart = true;
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        // Locking on the activity keeps mAdapter and the list's adapter paired when two callers
        // set them at once.
        synchronized(this) {
            this.ensureList();
            this.mAdapter = adapter;
            this.mList.setAdapter(adapter);
        }
    }

    private void ensureList() {
        // Only when no list was found yet does it set the list layout, which leads to
        // onSupportContentChanged filling mList.
        if(this.mList == null) {
            this.setContentView(R.layout.activity_listview);
        }

    }

    // ------------------------------------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mContentView = R.layout.activity_listview;
        mThisActivity = this;


		/*
			Setup Navigation Drawer
		 */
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

        /*
            Setup GPS Receiver
         */
        mGPSBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The engine is asked to start on every broadcast. While it is not yet bound,
                // mListPOIsinArea keeps its previous value for this rebuild.
                startServicePOIEngine();
                if ( mServicePOIEngine != null ) {
                    mListPOIsinArea = mServicePOIEngine.getPOIsinArea();
                }else{
                    startServicePOIEngine();
                }

                buildPOIListData();
                setListAdapter(new POIArrayAdapter(ActivityListView.this, mPOIValues, mPOIIconSize));

            }
        };

        startServicePOIEngine();

        IntentFilter filter = new IntentFilter("de.velmerix.piPOIAlert.ReceiverGPS");


        this.registerReceiver(mGPSBroadcastReceiver,filter);

        // Placeholder row until the first GPS broadcast arrives: angle "0", empty distance and
        // speed limit, category "-1".
        mPOIValues.add(putData(this.getResources().getString(R.string.waiting_for_gps), "0", "", "", "-1"));

        setListAdapter(new POIArrayAdapter(this, mPOIValues, mPOIIconSize));

        /*
            Setup Google Analytics
         */

        Tracker t = getTracker(ActivityTemplate.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("de.velmerix.pipioialert.ActivityList" );
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    protected void onDestroy()
    {
        try{
            // Any exception from unregistering is discarded so the unbind and super.onDestroy
            // still run.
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

        // Settings are reread on every resume, so a screen-on change made in the settings screen
        // takes effect on return.
        getSettings();

        if ( mKeepBacklightOn ){
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void buildPOIListData(){

        // Keeps only POIs strictly ahead: an angle of 45 is listed, but -90 or 90 is not. If every
        // POI in range lies behind, the list stays empty with no placeholder row.
        int size =mListPOIsinArea.size();
        mPOIValues.clear();

        if (size > 0) {

            for(POI poi : mListPOIsinArea){

                int angletodrivingdirection = poi.getTMPAngleToDrivingDirction();
                if ( angletodrivingdirection > -90 && angletodrivingdirection < 90) {
                    mPOIValues.add(putData(poi.getDescription(), String.valueOf(poi.getTMPAngleToDrivingDirction()), String.valueOf(poi.getTMPDistance()) + "m", String.valueOf(poi.getSpeedlimit()), String.valueOf(poi.getCategoryID())));
                }
            }

        } else {

            mPOIValues.add(putData(this.getResources().getString(R.string.no_poi_in_range), "0","","","-1"));
        }

    }

    /**
     * Wraps one row in the five keys the adapter receives. Every value is a string, so callers
     * convert numbers before passing them.
     */
    private HashMap<String, String> putData(String aDescription, String aAngle, String aDistance, String aSpeedlimit, String aCategoryID){
        HashMap<String, String> item = new HashMap<>();
        item.put("description", aDescription);
        item.put("angle", aAngle);
        item.put("distance", aDistance);
        item.put("speedlimit", aSpeedlimit);
        item.put("categoryid", aCategoryID);
        return item;
    }
}
