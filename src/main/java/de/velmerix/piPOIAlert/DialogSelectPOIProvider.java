package de.velmerix.piPOIAlert;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

public class DialogSelectPOIProvider extends ActionBarActivity
{
	protected ActionBar mActionBar = null;
	
	protected String mPOIURLs = null;
	protected String[] mArrPOIURLs = null;
	protected String mTheme = null;
	
	private RadioGroup mRadioGroupPOIProvider = null;
	
	// intent result constants
	public static final String RESULT_URL = "RESULT_URL";
	
	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		// Must run before setTheme and super.onCreate, because the theme has to be applied before
		// any view exists.
		getSettings();
		
		// do settings before creating views
    	if (mTheme.equals("Light")) setTheme(R.style.BaseTheme_Light);
		else setTheme(R.style.BaseTheme);
		
		super.onCreate(aSavedInstanceState);
		
        // return RESULT_CANCELED
        setResult(RESULT_CANCELED, getIntent());
        
		// set layout
		setContentView(R.layout.dialog_selectpoiprovider);
		
		// setup actionbar
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		
		// get views
		mRadioGroupPOIProvider = (RadioGroup)findViewById(R.id.radioPOIProvider);
		Button buttonSubmit = (Button)findViewById(R.id.buttonSelect);
		
		// if selectable provider unknown advise user
		if ((mPOIURLs == null) || (mPOIURLs.equals("")))
		{
			TextView textView_poiurltip = new TextView(this);
			textView_poiurltip.setPadding(0, 25, 0, 25);
			textView_poiurltip.setText(getResources().getString(R.string.urlpoifile_nourltip));
			mRadioGroupPOIProvider.addView(textView_poiurltip);
		}
		else
		{
			// handle provider differently
			if (mPOIURLs.equals("\nMapaRadar.com - Alert Points for Brazil"))
			{
				// add tip for provider 
				{
					TextView textView_poiurltip = new TextView(this);
					textView_poiurltip.setPadding(0, 25, 0, 25);
					textView_poiurltip.setText(getResources().getString(R.string.urlpoifile_nourltip));
					mRadioGroupPOIProvider.addView(textView_poiurltip);
				}
			}

			// list POI provider
			mArrPOIURLs = mPOIURLs.split("\\r?\\n");   
			for (int current = 0; current <= (mArrPOIURLs.length - 1); current++)
			{
				// pre-process url (might contain spaces around)
				mArrPOIURLs[current] = mArrPOIURLs[current].trim();
				
				// skip empty lines
				if (!mArrPOIURLs[current].equals(""))
				{
					// create RadioButton
					RadioButton radioButton_poiprovider = new RadioButton(this);
					// The id is the index into mArrPOIURLs and is read back on submit. Skipped
					// empty lines leave gaps, e.g. an empty stored list gives a single button with
					// id 1.
					radioButton_poiprovider.setId(current);
					radioButton_poiprovider.setPadding(0, 0, 0, 25);
					
					// set drawable
					Drawable icon;
					// The first match wins, so a line containing two names gets the earlier logo.
					// Locale.ENGLISH keeps lowercasing independent of the device language.
					if (mArrPOIURLs[current].toLowerCase(Locale.ENGLISH).contains("poiplaza")) icon = getResources().getDrawable(R.drawable.logo_poiplaza);
					else if (mArrPOIURLs[current].toLowerCase(Locale.ENGLISH).contains("garmin")) icon = getResources().getDrawable(R.drawable.logo_garmin);
					else if (mArrPOIURLs[current].toLowerCase(Locale.ENGLISH).contains("maparadar")) icon = getResources().getDrawable(R.drawable.logo_maparadar);
					else if (mArrPOIURLs[current].toLowerCase(Locale.ENGLISH).contains("scdb")) icon = getResources().getDrawable(R.drawable.logo_scdb);
					else if (mArrPOIURLs[current].toLowerCase(Locale.ENGLISH).endsWith("kml")) icon = getResources().getDrawable(R.drawable.logo_kml);
					else icon = getResources().getDrawable(R.drawable.logo_unknown);
					
					// set image above text
					radioButton_poiprovider.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
					 
					// set text
					radioButton_poiprovider.setText(mArrPOIURLs[current]);
					
					// add RadioButton to RadioGroup
					mRadioGroupPOIProvider.addView(radioButton_poiprovider);
				}
			} // end for loop to check all URLs
		} // end if else URL list is empty
		
		buttonSubmit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				try
				{
					RadioButton selectRadio = (RadioButton)findViewById(mRadioGroupPOIProvider.getCheckedRadioButtonId());
					// With nothing checked, findViewById gets -1 and returns null. The dialog
					// then ends without a result, as when cancelled.
					getIntent().putExtra(RESULT_URL, mArrPOIURLs[selectRadio.getId()]);
				}
				catch (Exception ex) {finish(); return;} // something went wrong
				
		        setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}
	
	protected void getSettings()
	{
		// load stored settings
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// get shared preferences
		mTheme = sharedPreferences.getString(ActivitySettings.PREFKEY_THEME, ActivitySettings.PREFKEY_THEME_DEFAULTVALUE);
		mPOIURLs = sharedPreferences.getString(ActivitySettings.PREFKEY_URLPOIFILE, ActivitySettings.PREFKEY_URLPOIFILE_DEFAULTVALUE);
		// Always appended, so afterwards mPOIURLs is never empty. Its first line is empty when the
		// stored list was empty.
		mPOIURLs = mPOIURLs.concat("\nMapaRadar.com - Alert Points for Brazil");
	}
}
