/*
 * Shows a statistics screen with the number of loaded points of interest for each type code, taken
 * from ServicePOIEngine while that service runs. onCreate reads the theme preference through
 * getSettings, applies the theme, inflates the layout, binds the count views and wires the
 * expandable GPX panel. It then fills the counts only if the engine is running. The action bar's
 * up arrow is routed to the back action in onOptionsItemSelected.
 */
package de.velmerix.piPOIAlert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.velmerix.pip.ExpandablePanel;

/**
 * Holds one TextView per POI type plus a total, all bound once in onCreate and written only there.
 */
public class ActivityPOIStatistic extends ActionBarActivity {

	/**
	 * These view fields stay null until onCreate binds them after setContentView.
	 */
	TextView mTextView_speedlimit_fix;
	TextView mTextView_speedlimit_variable;
	TextView mTextView_speedlimitmobil;
	TextView mTextView_speedlimitlaser;
	TextView mTextView_distance;
	TextView mTextView_trafficlight;
	TextView mTextView_petrolstation;
	TextView mTextView_bump;
	TextView mTextView_safety;
	TextView mTextView_toll;
	TextView mTextView_gpx_traditional;
	TextView mTextView_gpx_multi;
	TextView mTextView_gpx_virtual;
	TextView mTextView_gpx_letter;
	TextView mTextView_gpx_earth;
	TextView mTextView_gpx_event;
	TextView mTextView_gpx_lab;
	TextView mTextView_unknown;
	
	TextView mTextView_summe;
	
	/**
	 * Filled by getSettings and read once in onCreate to pick the theme.
	 */
	protected String mTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getSettings must run first, or mTheme is still null and the equals call fails. The theme
		// is set before super.onCreate and setContentView so the inflated views use it. Any value
		// other than "Light" falls back to BaseTheme.
		getSettings();
		if ( mTheme.equals("Light") )
			setTheme( R.style.BaseTheme_Light );
		else
			setTheme( R.style.BaseTheme );

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poistatistic);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mTextView_speedlimit_fix = (TextView)findViewById(R.id.textView_speedlimit_fix);
		mTextView_speedlimit_variable = (TextView)findViewById(R.id.textView_speedlimit_variable);
		mTextView_speedlimitmobil = (TextView)findViewById(R.id.textView_speedlimitmobil);
		mTextView_speedlimitlaser = (TextView)findViewById(R.id.textView_speedlimitlaser);
		mTextView_distance = (TextView)findViewById(R.id.textView_distance);
		mTextView_trafficlight = (TextView)findViewById(R.id.textView_trafficlight);
		mTextView_petrolstation = (TextView)findViewById(R.id.textView_petrolstation);
		mTextView_bump = (TextView)findViewById(R.id.textView_bump);
		mTextView_safety = (TextView)findViewById(R.id.textView_safety);
		mTextView_toll = (TextView)findViewById(R.id.textView_toll);
		mTextView_gpx_traditional=(TextView)findViewById(R.id.textView_GPX_traditional);
		mTextView_gpx_multi=(TextView)findViewById(R.id.textView_GPX_multi);
		mTextView_gpx_virtual=(TextView)findViewById(R.id.textView_GPX_virtual);
		mTextView_gpx_letter=(TextView)findViewById(R.id.textView_GPX_letter);
		mTextView_gpx_earth=(TextView)findViewById(R.id.textView_GPX_earth);
		mTextView_gpx_event=(TextView)findViewById(R.id.textView_GPX_event);
		mTextView_gpx_lab=(TextView)findViewById(R.id.textView_GPX_lab);
		mTextView_unknown = (TextView)findViewById(R.id.textView_unknown);
		
		mTextView_summe = (TextView)findViewById(R.id.textView_summe);
		
        // The cast assumes the layout declares this id as an ExpandablePanel.
        ExpandablePanel gpx_panel = (ExpandablePanel) findViewById( R.id.expandablePanelGPX );
        gpx_panel.setOnExpandListener( new ExpandablePanel.OnExpandListener() {

			@Override
			public void onCollapse(View handle, View content) {
				// The listener treats the panel handle as a Button and swaps its label: gpx_more
				// while collapsed, gpx_less while expanded.
				Button handle_button = (Button)handle;
				handle_button.setText( R.string.gpx_more );
			}

			@Override
			public void onExpand(View handle, View content) {
				Button handle_button = (Button)handle;
				handle_button.setText( R.string.gpx_less );
			}
        	
        });

		// POI counts per POI type code
		if ( ServicePOIEngine.isServicePOIEngineRunning( this ) ) {
			// If the service is not running, none of these setText calls happen and every view
			// keeps the text from the layout. Prefixing "" turns the returned count into a string,
			// so a count of 7 shows as "7".
			mTextView_speedlimit_fix.setText(""+ServicePOIEngine.getPOICount( this, 1 ));
			mTextView_speedlimit_variable.setText(""+ServicePOIEngine.getPOICount( this, 3 ));
			mTextView_speedlimitmobil.setText( "" + ServicePOIEngine.getPOICount( this, 4 ) );
			mTextView_speedlimitlaser.setText( "" + ServicePOIEngine.getPOICount( this, 2 ) );
			mTextView_distance.setText("" + ServicePOIEngine.getPOICount( this, 20 ));
			mTextView_trafficlight.setText( "" + ServicePOIEngine.getPOICount( this, 10 ) );
			mTextView_petrolstation.setText( "" + ServicePOIEngine.getPOICount( this, 100 ) );
			mTextView_bump.setText( "" + ServicePOIEngine.getPOICount( this, 210 ) );
			mTextView_safety.setText( "" + ServicePOIEngine.getPOICount( this, 220 ) );
			mTextView_toll.setText(""+ServicePOIEngine.getPOICount( this, 200 ));
			mTextView_gpx_traditional.setText( "" + ServicePOIEngine.getPOICount( this, 500 ) );
			mTextView_gpx_multi.setText( ""+ ServicePOIEngine.getPOICount( this, 510 ) );
			mTextView_gpx_virtual.setText( ""+ ServicePOIEngine.getPOICount( this, 520 ) );
			mTextView_gpx_letter.setText( "" + ServicePOIEngine.getPOICount( this, 530 ) );
			mTextView_gpx_earth.setText( "" + ServicePOIEngine.getPOICount( this, 540 ) );
			mTextView_gpx_event.setText( "" + ServicePOIEngine.getPOICount( this, 550 ) );
			mTextView_gpx_lab.setText( "" + ServicePOIEngine.getPOICount( this, 560 ) );
			mTextView_unknown.setText( "" + ServicePOIEngine.getPOICount( this, -1 ) );	
			
			// The total comes from the getPOICount overload without a type code. It is shown as
			// the sum string, then ": ", then the number, e.g. a total of 42 ends in ": 42".
			mTextView_summe.setText( getResources().getString(R.string.sum) + ": " + ServicePOIEngine.getPOICount(this) );
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu. The up arrow is
		// still handled in onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret_val = false;
		
		// The up arrow is treated like the back key and the event is marked as handled. Every
		// other item id is passed to the superclass, whose result is returned.
		switch ( item.getItemId() ) {
			case android.R.id.home:
				onBackPressed();
				ret_val = true;
				break;
			default:
				ret_val = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret_val;
	}
	
	protected void getSettings() {
		// Reads the theme key from the default shared preferences. The ActivitySettings default is
		// used when the key has never been saved.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
		mTheme = sp.getString(ActivitySettings.PREFKEY_THEME, ActivitySettings.PREFKEY_THEME_DEFAULTVALUE); 
	}
	
}
