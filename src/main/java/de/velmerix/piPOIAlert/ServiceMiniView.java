/*
 * Keeps a small always-on-top overlay window that shows the nearest point of interest ahead, and
 * optionally a rotating compass with POI dots and an alert sector, plus the current speed.
 * onCreate reads size, position and colours from the shared preferences for the current screen
 * orientation. It inflates a vertical or horizontal layout, depending on whether height exceeds
 * width, and adds it to the WindowManager. Each broadcast with the GPS action redraws the contents
 * from the last known GPS fix and the POI list held by the bound ServicePOIEngine. When
 * configuration is allowed, one finger drags the window and further fingers resize it; on release
 * the result is written back to the preferences and the layout is swapped if the aspect has
 * changed.
 */
package de.velmerix.piPOIAlert;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import de.velmerix.pip.TextViewFitText;

import java.util.Iterator;
import java.util.List;

public class ServiceMiniView extends Service {
	protected final static Logger mLogger = LoggerFactory.getLogger();
	private Intent mIntentServicePOIEngine;
	/**
	 * Filled by mConnectionPOIEngine once binding completes and null until then; binding is
	 * asynchronous, so code that reads it checks for null or checks that the engine is running.
	 */
	private ServicePOIEngine mServicePOIEngine;
	private boolean mIsServicePOIEngineBound;

	private BroadcastReceiver mGPSBroadcastReceiver;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWMParams;
	/**
	 * Lets the anonymous receiver and touch listener reach the service as a Context, where this
	 * would be the inner object.
	 */
	private ServiceMiniView mThis;
	private View mView;
	private LinearLayout mLayout_Container;
	private RelativeLayout mLayout_Compass;
	private TextView mTextView_POIIconText;
	private ImageView mImageView_POIIcon;
	private TextViewFitText mTextViewFitText_POIDescription;
	private TextView mTextView_POIDistance;
	private ImageView mImageView_Compass;
	private ImageView mImageView_AlertArea;
	private TextView mTextView_CurrentSpeed;
	private LayoutInflater mLayoutInflater;
	/**
	 * Last list fetched from the engine; it is kept between broadcasts, so while the engine is not
	 * bound the previous list (null at first) is drawn again.
	 */
	private List<POI> mListPOIsinArea;
	/**
	 * Position and size are window pixels for the current orientation; mViewRadius is the
	 * real-world distance mapped onto half of the compass area; mDrawableCompass is the compass
	 * image chosen in createView to contrast with the background.
	 */
	private int mPosX, mPosY, mWidth, mHeight, mViewRadius, mAlertAreaAngle, mBgColor, mTextColor, mDrawableCompass;
	private Boolean mShowCurrentSpeed, mAllowConfig, mShowCompass;
	/**
	 * Selects whether the portrait or landscape preference keys are read in getSettings and
	 * written after a drag or resize.
	 */
	private int mScreenOrientation;

	/**
	 * Screen size in pixels, used as the upper bound when the window is resized by touch.
	 */
	private Point mDisplaySize = new Point();
	/**
	 * True once the info panel shows a POI during the current redraw; reset at every broadcast so
	 * the first POI ahead wins.
	 */
	private boolean mClosestPOIPrinted=false;

	@Override
	public IBinder onBind(Intent intent) {
		// Runs only as a started service; returning null means no client can bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThis=this;
		// Must be set before getSettings, because the orientation decides which position and size
		// keys are read.
		mScreenOrientation=getResources().getConfiguration().orientation;
		getSettings();
		mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		// Display.getSize exists only from API 13; older devices fall back to the deprecated width
		// and height getters.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(mDisplaySize);
		}
		else {
			mDisplaySize.set(display.getWidth(), display.getHeight());
		}

		// TYPE_SYSTEM_ALERT makes the window float over other apps; FLAG_NOT_FOCUSABLE leaves key
		// input with the app below, and FLAG_NOT_TOUCH_MODAL passes touches outside the window
		// through to it.
		mWMParams=new WindowManager.LayoutParams(mWidth, mHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		mGPSBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The fix is read from the LocationManager rather than from the broadcast intent,
				// so the intent only acts as a trigger.
				Location loc_currentlocation=((LocationManager)getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// none while the GPS is switched off: nothing to draw until the next fix
				if (loc_currentlocation==null) return;
				// Restarts the engine if it stopped and requests a binding if none exists; because
				// binding completes later, mServicePOIEngine can still be null right after this
				// call.
				startServicePOIEngine();
				if (mServicePOIEngine!=null) {
					mListPOIsinArea=mServicePOIEngine.getPOIsinArea();
				}
				else {
					startServicePOIEngine();
				}
				// The panel is cleared first so a POI from the previous pass does not remain when
				// no POI ahead is found in this one.
				mClosestPOIPrinted=false;
				if (mView!=null) {
					mImageView_POIIcon.setImageBitmap(null);
					mTextView_POIIconText.setText(null);
		    		mTextViewFitText_POIDescription.setText(null);
		    		mTextView_POIDistance.setText(null);
					if (mLayout_Compass!=null) {
		    			// Drops the compass, alert sector, speed text and POI dots from the last
		    			// pass; they are re-added in this order, so later views draw on top of
		    			// earlier ones.
		    			mLayout_Compass.removeAllViewsInLayout();
		    			// Compass rotation and alert radius both come from the engine, so they are
		    			// drawn only while it is bound and running.
		    			if ((mShowCompass) && (mServicePOIEngine!=null) && ServicePOIEngine.isServicePOIEngineRunning(mThis)) {
		    				drawCompass();
		    				drawAlertArea();
		    			}
		    			if (mShowCurrentSpeed) {
							// Location speed is in metres per second; multiplying by 3.6 gives
							// km/h, and the int cast truncates, e.g. 13.9 m/s gives 50.04 and
							// shows 50km/h.
							mTextView_CurrentSpeed.setText(((int)(loc_currentlocation.getSpeed()*3.6)+"km/h"));
		    	    		mLayout_Compass.addView(mTextView_CurrentSpeed);
		    			}
					}
		    		if (mListPOIsinArea!=null) {
			    		if (!mListPOIsinArea.isEmpty()) {
			        		// The first POI in list order whose angle lies within ±90° fills the
			        		// panel, so the engine's list order decides which one is shown; every
			        		// POI still gets a compass dot.
			        		for (POI poi:mListPOIsinArea) {
			    				if (mShowCompass) {
			    					drawPOI(loc_currentlocation,poi);
			    				}
			        			int angletodrivingdirection=poi.getTMPAngleToDrivingDirction();
			    				if (!mClosestPOIPrinted) {
				    				// Only angles strictly between -90 and 90 degrees relative to
				    				// the driving direction count as ahead; a POI exactly abeam at
				    				// ±90 is skipped.
				    				if ((angletodrivingdirection>-90) && (angletodrivingdirection<90)) {
	
				    					// The category icon is decoded and scaled to 160×160 px
				    					// anew on each broadcast.
				    					Bitmap bitmap_scaledpoiicon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), POI.getPOIIcon(poi.getCategoryID())), 160, 160, true);
				    		    		mImageView_POIIcon.setImageBitmap(bitmap_scaledpoiicon);
	
				    		    		// A positive speed limit is shown as its number; otherwise
				    		    		// category 3 shows V, categories 1, 2 and 4 show a
				    		    		// question mark, and any other category shows nothing.
				    		    		if (poi.getSpeedlimit()>0) {
				    						mTextView_POIIconText.setText(poi.getSpeedlimit()+"");
				    					}
				    					else {
				    			    		if (poi.getCategoryID()==3) {
					    						mTextView_POIIconText.setText("V");
					    					}
				    			    		else if ((poi.getCategoryID()==1) || (poi.getCategoryID()==2) || (poi.getCategoryID()==4)) {
					    						mTextView_POIIconText.setText("?");
				    			    		}
				    						else {
					    						mTextView_POIIconText.setText("");
				    						}
				    					}
	
				    		    		mTextViewFitText_POIDescription.setText(poi.getDescription());
				    		    		mTextView_POIDistance.setText(poi.getTMPDistance()+"m");
				    			    	mClosestPOIPrinted=true;
				    				}
			    				}
			    				// Set on each pass through the loop until a POI qualifies, then
			    				// overwritten by that POI's description; if none is ahead, the
			    				// text remains after the loop.
			    				if (!mClosestPOIPrinted) {
				    				mTextViewFitText_POIDescription.setText(getResources().getString(R.string.no_poi_in_range));
			    				}
			    			}
			    		}
			        	else {
		    				// An empty list shows the same message as a list with no POI ahead.
		    				mTextViewFitText_POIDescription.setText(getResources().getString(R.string.no_poi_in_range));
			    		}
		    		}
				}
			}
		};
		// Starting the engine here gives the binding time to complete before the first GPS
		// broadcast arrives.
		startServicePOIEngine();
		IntentFilter filter=new IntentFilter("de.velmerix.piPOIAlert.ReceiverGPS");
		registerReceiver(mGPSBroadcastReceiver, filter);
		
		// With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, the same
		// frame as getRawX/getRawY used when dragging.
		mWMParams.gravity=Gravity.TOP | Gravity.LEFT;
		mWMParams.x=mPosX;
		mWMParams.y=mPosY;
		mWMParams.width=mWidth;
		mWMParams.height=mHeight;

		mLayoutInflater=(LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
		// A square window (height equal to width) gets the horizontal layout.
		if (mHeight>mWidth) {
			mView=mLayoutInflater.inflate(R.layout.service_miniview_vertical, null);
		}
		else {
			mView=mLayoutInflater.inflate(R.layout.service_miniview_horizontal, null);
		}
		if (mView!=null) {
			createView();
		}
		mWindowManager.addView(mView, mWMParams);	
	}
	
	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored
		// so the rest of the teardown still runs.
		try {
			unregisterReceiver(mGPSBroadcastReceiver);
		} catch (Exception e) {
		}
		
		// Unbinding only while bound avoids the exception unbindService throws for a connection it
		// does not know.
		if (mIsServicePOIEngineBound) {
			unbindService(mConnectionPOIEngine);
			mIsServicePOIEngineBound=false;
		}
		
		if (mView!=null) {
			WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
			wm.removeView(mView);
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged(aNewConfig);
		// The new orientation selects the other stored position and size; these are applied to the
		// current view first, and the view is replaced only if the aspect no longer matches the
		// inflated layout.
		mScreenOrientation=aNewConfig.orientation;
		getSettings();
		mWMParams.x=mPosX;
		mWMParams.y=mPosY;
		mWMParams.width=mWidth;
		mWMParams.height=mHeight;
		mWindowManager.updateViewLayout(mView,mWMParams);
		if (mHeight>mWidth) {
			// The container's orientation shows which of the two layouts is currently inflated.
			if (mLayout_Container.getOrientation()!=LinearLayout.VERTICAL) {
		    	mWindowManager.removeView(mView);
				mView=mLayoutInflater.inflate(R.layout.service_miniview_vertical, null);
				mWMParams.x=mPosX;
				mWMParams.y=mPosY;
				mWMParams.width=mWidth;
				mWMParams.height=mHeight;
				if (mView!=null) {
					// The new view starts empty; its contents are filled on the next GPS
					// broadcast.
					createView();
					mWindowManager.addView(mView, mWMParams);
				}
			}
		}
		else {
			if (mLayout_Container.getOrientation()!=LinearLayout.HORIZONTAL) {
		    	mWindowManager.removeView(mView);
				mView=mLayoutInflater.inflate(R.layout.service_miniview_horizontal, null);
				mWMParams.x=mPosX;
				mWMParams.y=mPosY;
				mWMParams.width=mWidth;
				mWMParams.height=mHeight;
				if (mView!=null) {
					createView();
					mWindowManager.addView(mView, mWMParams);
				}
			}
		}
	}

	/**
	 * Reloads every display setting; called from onCreate and again on each configuration change,
	 * with mScreenOrientation already set.
	 */
	protected void getSettings() {
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mViewRadius=sharedpreferences.getInt(ActivitySettings.PREFKEY_VIEWAREARADIUS,ActivitySettings.PREFKEY_VIEWAREARADIUS_DEFAULTVALUE);
		mAlertAreaAngle=sharedpreferences.getInt(ActivitySettings.PREFKEY_ALERTAREAANGLE,ActivitySettings.PREFKEY_ALERTAREAANGLE_DEFAULTVALUE);
		mShowCurrentSpeed=sharedpreferences.getBoolean(ActivitySettings.PREFKEY_SHOWCURRENTSPEED, ActivitySettings.PREFKEY_SHOWCURRENTSPEED_DEFAULTVALUE);
		mShowCompass = sharedpreferences.getBoolean(ActivitySettings.PREFKEY_MINIVIEW_SHOWCOMPASS, ActivitySettings.PREFKEY_MINIVIEW_SHOWCOMPASS_DEFAULTVALUE);
		mAllowConfig = sharedpreferences.getBoolean(ActivitySettings.PREFKEY_MINIVIEW_ALLOWCONFIG, ActivitySettings.PREFKEY_MINIVIEW_ALLOWCONFIG_DEFAULTVALUE);

		if (mScreenOrientation==Configuration.ORIENTATION_PORTRAIT) {
			mPosX = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_POSX, ActivitySettings.PREFKEY_MINIVIEW_POS_DEFAULTVALUE);
			mPosY = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_POSY, ActivitySettings.PREFKEY_MINIVIEW_POS_DEFAULTVALUE);
			mWidth = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_WIDTH, ActivitySettings.PREFKEY_MINIVIEW_WIDTH_DEFAULTVALUE);
			mHeight = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_HEIGHT, ActivitySettings.PREFKEY_MINIVIEW_HEIGHT_DEFAULTVALUE);
		}
		else {
			mPosX = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_POSX, ActivitySettings.PREFKEY_MINIVIEW_POS_DEFAULTVALUE);
			mPosY = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_POSY, ActivitySettings.PREFKEY_MINIVIEW_POS_DEFAULTVALUE);
			mWidth = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_WIDTH, ActivitySettings.PREFKEY_MINIVIEW_WIDTH_DEFAULTVALUE);
			mHeight = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_HEIGHT, ActivitySettings.PREFKEY_MINIVIEW_HEIGHT_DEFAULTVALUE);
		}
		mBgColor = sharedpreferences.getInt(ActivitySettings.PREFKEY_MINIVIEW_BGCOLOR, ActivitySettings.PREFKEY_MINIVIEW_BGCOLOR_DEFAULTVALUE);
		// Text colour is derived from the background colour rather than stored, and createView
		// uses it to pick the compass drawable.
		mTextColor = ActivityTemplate.calcContrastColor(mBgColor);
	}

	/**
	 * Must run after every inflate, because all view fields and the touch listener have to point
	 * into the current mView, not into a view already removed from the window.
	 */
	protected void createView() {
		mLayout_Container=(LinearLayout) mView.findViewById(R.id.layout_container);
		mLayout_Compass=(RelativeLayout) mView.findViewById(R.id.layout_compass);
		mImageView_POIIcon=(ImageView) mView.findViewById(R.id.img_poiicon);
		mTextView_POIIconText=(TextView) mView.findViewById(R.id.text_poiicon);
		mTextViewFitText_POIDescription=(TextViewFitText) mView.findViewById(R.id.text_poidescription);
		mTextView_POIDistance=(TextView) mView.findViewById(R.id.text_poidistance);
		mImageView_Compass=(ImageView) mView.findViewById(R.id.img_compass);
		mImageView_AlertArea=(ImageView) mView.findViewById(R.id.img_alertarea);
		mTextView_CurrentSpeed=(TextView) mView.findViewById(R.id.text_currentspeed);

		mLayout_Container.setBackgroundColor(mBgColor);
		mTextViewFitText_POIDescription.setTextColor(mTextColor);
		mTextView_POIDistance.setTextColor(mTextColor);
		mTextView_CurrentSpeed.setTextColor(mTextColor);

		// Only exactly black selects the black compass; any other contrast colour selects the
		// white one.
		if (mTextColor==Color.BLACK) {
			mDrawableCompass=R.drawable.ic_compass_black;
		}
		else {
			mDrawableCompass=R.drawable.ic_compass_white;
		}
		
		if (mAllowConfig) {
			// Placeholder values only; the first ACTION_DOWN replaces them with the finger's
			// offset inside the window.
			mLastTouchX = mWMParams.x;
			mLastTouchY = mWMParams.y;
			mView.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View aView, MotionEvent aEvent) {
	            	boolean l_ret=false;
	    			final int l_action = MotionEventCompat.getActionMasked(aEvent);
	    			int l_pointerid, l_index, l_dX, l_dY, l_pointcount;
	    			
	    			// Get the index of the started, stopped or moved pointer
	    			l_index = MotionEventCompat.getActionIndex(aEvent);
	    			l_pointerid = aEvent.getPointerId(l_index);
	            
	    			switch (l_action) {
	    			case MotionEvent.ACTION_DOWN:
	    				mFirstPointerId=l_pointerid;
	    				// Stores the finger's offset from the window's top-left corner; e.g.
	    				// window at x=100 and finger at rawX=130 gives 30, so a move to rawX=180
	    				// puts the window at x=150, keeping the same point under the finger.
	    				mLastTouchX = aEvent.getRawX() - mWMParams.x;
	    				mLastTouchY = aEvent.getRawY() - mWMParams.y;
	    				l_ret=true;
	    				break;

	    			case MotionEvent.ACTION_POINTER_DOWN:
	    				// Each additional finger is recorded in view coordinates as the baseline
	    				// for resizing; mIsMultiTouch stays true until ACTION_UP, so lifting that
	    				// finger does not switch back to dragging.
	    				mTouchPoints.put(l_pointerid, new PointF(aEvent.getX(l_index), aEvent.getY(l_index)));       
	    				mIsMultiTouch=true;
	    				l_ret=true;
	    				break;

	    			case MotionEvent.ACTION_MOVE:
	       				if (!mIsMultiTouch) {
	                        // mPosX and mPosY follow the drag so that a later layout swap re-adds
	                        // the window at the new place.
	                        mPosX=mWMParams.x=Math.round(aEvent.getRawX() - mLastTouchX);
	            	        mPosY=mWMParams.y=Math.round(aEvent.getRawY() - mLastTouchY);
	       				}
	       				else {
		                    l_pointcount = aEvent.getPointerCount();
		                    for(int i = 0; i < l_pointcount; i++) {
		                        int l_id = aEvent.getPointerId(i);
		                        try {
		                        	// The first finger is skipped; every other finger's movement
		                        	// since its previous event is added to the size, e.g. width
		                        	// 300 plus a 20 px move gives 320, capped at the display
		                        	// width.
		                        	if (l_id!=mFirstPointerId) {
		                        		l_dX = Math.round(aEvent.getX(i) - mTouchPoints.get(l_id).x);
		                        		l_dY = Math.round(aEvent.getY(i) - mTouchPoints.get(l_id).y);
		                        		mTouchPoints.get(l_id).set(aEvent.getX(i), aEvent.getY(i));
		                        		// The compound assignment grows the window width before
		                        		// the comparison; if it then exceeds the display, both the
		                        		// window width and mWidth are clamped to the display
		                        		// width.
		                        		if (mDisplaySize.x>=(mWMParams.width+=l_dX)) {
		                        			mWidth=mWMParams.width;
		                        		}
		                        		else {
		                        			mWidth=mWMParams.width=mDisplaySize.x;
		                        		}
		                        		if (mDisplaySize.y>=(mWMParams.height+=l_dY)) {
		                        			mHeight=mWMParams.height;
		                        		}
		                        		else {
		                        			mHeight=mWMParams.height=mDisplaySize.y;
		                        		}
		                        	}
		                        } catch (IndexOutOfBoundsException e) {
		                        }
		                    }
	       				}
	           			// One layout update applies either the new position or the new size.
	           			mWindowManager.updateViewLayout(mView,mWMParams);
	    				l_ret=true;
	    				break;

	    			case MotionEvent.ACTION_UP:
	    				// A gesture that used several fingers stores only the size; a
	    				// single-finger drag stores only the position, each under the keys for the
	    				// current orientation.
	    				if (mIsMultiTouch) {
		    				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mThis);
		    				SharedPreferences.Editor editor = sharedpreferences.edit();
	    					if (mScreenOrientation==Configuration.ORIENTATION_PORTRAIT) {
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_WIDTH, mWMParams.width);
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_HEIGHT, mWMParams.height);
	    					}
	    					else {
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_WIDTH, mWMParams.width);
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_HEIGHT, mWMParams.height);
	    					}
		    				editor.commit();
	    					// A resize can make the window taller than wide or the reverse; the
	    					// matching layout is then inflated, and createView installs this
	    					// listener on the new view.
	    					if (mHeight>mWidth) {
	    						if (mLayout_Container.getOrientation()!=LinearLayout.VERTICAL) {
	    					    	mWindowManager.removeView(mView);
	    							mView=mLayoutInflater.inflate(R.layout.service_miniview_vertical, null);
	    							mWMParams.x=mPosX;
	    							mWMParams.y=mPosY;
	    							mWMParams.width=mWidth;
	    							mWMParams.height=mHeight;
	    							if (mView!=null) {
	    								createView();
	    								mWindowManager.addView(mView, mWMParams);
	    							}
	    						}
	    					}
	    					else { 
	    						if (mLayout_Container.getOrientation()!=LinearLayout.HORIZONTAL) {
	    					    	mWindowManager.removeView(mView);
	    							mView=mLayoutInflater.inflate(R.layout.service_miniview_horizontal, null);
	    							mWMParams.x=mPosX;
	    							mWMParams.y=mPosY;
	    							mWMParams.width=mWidth;
	    							mWMParams.height=mHeight;
	    							if (mView!=null) {
	    								createView();
	    								mWindowManager.addView(mView, mWMParams);
	    							}
	    						}
	    					}
	    				}
	    				else {
		    				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mThis);
		    				SharedPreferences.Editor editor = sharedpreferences.edit();
	    					if (mScreenOrientation==Configuration.ORIENTATION_PORTRAIT) {
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_POSX, mWMParams.x);
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_PORTRAIT_POSY, mWMParams.y);
	    					}
	    					else {
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_POSX, mWMParams.x);
			    				editor.putInt(ActivitySettings.PREFKEY_MINIVIEW_LANDSCAPE_POSY, mWMParams.y);
	    					}
		    				editor.commit();
	    				}
	    				// Clears the gesture state so the next touch starts as a plain drag.
	    				mFirstPointerId=INVALID_POINTER_ID;
	    				mIsMultiTouch=false;
	   					l_ret=true;
	    				break;

	    			case MotionEvent.ACTION_POINTER_UP:
	    				// Drops the lifted finger's baseline; the first finger is never stored
	    				// there, so removing it changes nothing.
	    				mTouchPoints.remove(l_pointerid);
	    				l_ret=true;
	    				break;
	    			}
	               	// Returning true for the handled actions makes the view receive the rest of
	               	// the gesture.
	               	return l_ret;
	            }
			});
		}

	}
	
	// Connection to the POI Engine
	protected ServiceConnection mConnectionPOIEngine=new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Because we have bound to an explicit service that is running in our own process, we can cast its IBinder to a concrete class and directly access it.
			ServicePOIEngine.LocalBinder l_binder=(ServicePOIEngine.LocalBinder)service;
			mServicePOIEngine=l_binder.getService();
			mIsServicePOIEngineBound=true;
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the flag makes the next startServicePOIEngine call start and bind the
			// engine again.
			mIsServicePOIEngineBound=false;
		}
	};


	/**
	 * Started when the engine is not running or not bound, then bound if not bound; since an
	 * unbound state always takes the first branch, the intent is set whenever binding is
	 * attempted.
	 */
	protected void startServicePOIEngine() {
		if (!ServicePOIEngine.isServicePOIEngineRunning(this) || !mIsServicePOIEngineBound) {
			mIntentServicePOIEngine=new Intent(this, ServicePOIEngine.class);
			startService(mIntentServicePOIEngine);
		}
		if (!mIsServicePOIEngineBound) {
			// Bind the service
			if ((mIntentServicePOIEngine!=null) && (mConnectionPOIEngine!=null)) {
				bindService(mIntentServicePOIEngine, mConnectionPOIEngine, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private static final int INVALID_POINTER_ID = -1;
	private float mLastTouchX;
	private float mLastTouchY;
	private int mFirstPointerId = INVALID_POINTER_ID;
	/**
	 * Maps pointer ids of the additional fingers to their last position, as used by the resize
	 * branch of the touch listener.
	 */
	private SparseArrayCompat<PointF> mTouchPoints = new SparseArrayCompat<PointF>();
	private boolean mIsMultiTouch=false;

	/**
	 * Draws the compass sized to the smaller side of the compass area; that size is zero before
	 * the first layout pass, which skips the drawing. The bitmap is rotated by the negative
	 * driving direction in degrees, e.g. heading 90 rotates it by -90, and ScaleType.CENTER shows
	 * the rotated bitmap unscaled in the centre.
	 */
	private void drawCompass() {
		if (mLayout_Compass!=null) {
			int l_sizecompass_layout=Math.min(mLayout_Compass.getWidth(), mLayout_Compass.getHeight());
			if ((l_sizecompass_layout>0) && (mImageView_Compass!=null) && (mDrawableCompass>-1) && ServicePOIEngine.isServicePOIEngineRunning(this)) {
	    		Matrix matrix_transform = new Matrix();
	    		matrix_transform.postRotate((float)-mServicePOIEngine.getDrivingDirection(false));
	        	Bitmap bitmap_unscaledcompass = BitmapFactory.decodeResource(getResources(), mDrawableCompass);
	        	Bitmap bitmap_scaledcompass = Bitmap.createScaledBitmap(bitmap_unscaledcompass, l_sizecompass_layout, l_sizecompass_layout, true);
	        	Bitmap bitmap_rotatedcompass = Bitmap.createBitmap(bitmap_scaledcompass, 0, 0, bitmap_scaledcompass.getWidth(), bitmap_scaledcompass.getHeight(), matrix_transform, true);
	    		mImageView_Compass.setScaleType(ScaleType.CENTER);
	    		mImageView_Compass.setImageBitmap(bitmap_rotatedcompass);
	    		mLayout_Compass.addView(mImageView_Compass);
			}
		}
	}
	
	private void drawAlertArea() {
		// Alert Area
		int l_sizecompass_layout=Math.min(mLayout_Compass.getWidth(), mLayout_Compass.getHeight());
		// Pixels per distance unit, e.g. a 200 px area with radius 500 gives 0.2, so an alert
		// radius of 250 yields a 100 px square.
		double l_transformfactor=l_sizecompass_layout/((double)(2*mViewRadius));
		float rect_size = Math.round(mServicePOIEngine.getAlertAreaRadius()*2*l_transformfactor);
		if (rect_size >0) {
			RectF rectf_alertarea = new RectF(0, 0, rect_size, rect_size);
			// Bitmap.createBitmap rejects a zero size, which the positive-size check above
			// prevents.
			Bitmap bitmap_alertarea=Bitmap.createBitmap(Math.round(rect_size),Math.round(rect_size), Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap_alertarea);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			// Canvas angles run clockwise from three o'clock, so 270 is straight up; an angle of
			// 60 draws a pie wedge from 240 to 300 degrees centred on the driving direction.
			canvas.drawArc (rectf_alertarea, (270-mAlertAreaAngle/2), mAlertAreaAngle, true, paint);
			mImageView_AlertArea.setImageBitmap(bitmap_alertarea);
			mLayout_Compass.addView(mImageView_AlertArea);
		}
	}
	
	/**
	 * Places one dot per POI on the compass: the initial great-circle bearing from the fix to the
	 * POI in radians, minus the driving direction in radians, gives the angle relative to the
	 * heading. That angle is lifted into 0..2π when negative, then converted from polar to screen
	 * offsets. The negated cosine makes angle zero point up, since screen y grows downward.
	 */
	private void drawPOI(Location loc_currentlocation, POI aPOI) {
		int l_sizecompass_layout=Math.min(mLayout_Compass.getWidth(), mLayout_Compass.getHeight());
		int poi_distance=aPOI.getTMPDistance();
		double dLon = Math.toRadians((aPOI.getLongitude()-loc_currentlocation.getLongitude()));
		double lat1 = Math.toRadians(loc_currentlocation.getLatitude());
		double lat2 = Math.toRadians(aPOI.getLatitude());
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
		double angle_rad = Math.atan2(y, x);
		double dangle_rad = angle_rad-mServicePOIEngine.getDrivingDirection(true);
		if (dangle_rad<0) {
			dangle_rad+=2*Math.PI;
		}
		double l_transformfactor=l_sizecompass_layout/((double)(2*mViewRadius));
		double xPOI=l_transformfactor*poi_distance*Math.sin(dangle_rad);
		double yPOI=-l_transformfactor*poi_distance*Math.cos(dangle_rad);
		View poiview=mLayoutInflater.inflate(R.layout.poiview_circle, mLayout_Compass, false);
		if (poiview!=null) {
			ViewGroup.MarginLayoutParams viewgrouplayoutparams_poiicon=new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			RelativeLayout.LayoutParams layoutparams_poiicon=new RelativeLayout.LayoutParams(viewgrouplayoutparams_poiicon);
			// Offsets are measured from the area's centre less 2 px; e.g. a 200 px area, radius
			// 500 and a POI 250 away at 90° gives xPOI=50, yPOI≈0, and margins of 148 and 98.
			layoutparams_poiicon.setMargins((int)((l_sizecompass_layout/2-2)+Math.round(xPOI)), (int)((l_sizecompass_layout/2-2)+Math.round(yPOI)), 0, 0);
			poiview.setLayoutParams(layoutparams_poiicon);
			mLayout_Compass.addView(poiview);
		}
	}
	
	// Check if this service is running
	public static boolean isServiceMiniViewRunning(ContextWrapper aContextWrapper) {
	    ActivityManager manager = (ActivityManager) aContextWrapper.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the match below cannot be missed
		// through truncation; the check compares class names against this class.
		List<ActivityManager.RunningServiceInfo> runningServicesList=manager.getRunningServices(Integer.MAX_VALUE);
		if (runningServicesList!=null) {
			Iterator<ActivityManager.RunningServiceInfo> iterator = runningServicesList.iterator();
		    while (iterator.hasNext()) {
		        if ("de.velmerix.piPOIAlert.ServiceMiniView".equals(iterator.next().service.getClassName())) { 
		            return true;
		        }
		    }
		}
	    return false;
	}

}
