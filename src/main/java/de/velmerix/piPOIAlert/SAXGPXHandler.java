/*
 * Builds POIs from GPX waypoints during a SAX parse. startElement starts a POI from a wpt's lon
 * and lat attributes, characters buffers element text, and endElement keeps desc and type text
 * until the closing wpt, which sets the description and geocaching category and adds the POI to
 * the list getParsedPOIs returns.
 */
package de.velmerix.piPOIAlert;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXGPXHandler extends DefaultHandler {
	private POI mPOI;
	private List<POI> mPois;
	private String mPOI_description_tmp = "";
	private String mPOI_type_tmp = "";

	private StringBuilder mTempVal;

	public List<POI> getParsedPOIs(){
		return this.mPois;
	}

	public SAXGPXHandler(){
		mPois = new ArrayList<POI>();
	}
	
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {
		// Reset at every start tag, so the buffer holds only the text of the most recently opened
		// element.
		mTempVal = new StringBuilder(); //reset
        if(qName.equalsIgnoreCase("wpt")) {
        	//create a new empty POI object. will be filled with new information bits until its creation is done in the on closing tag </wpt>
			String longitude = attributes.getValue("lon");
			String latitude = attributes.getValue("lat");
        	mPOI = new POI(Double.valueOf(longitude), Double.valueOf(latitude), "", 0, -1);
        }
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (mTempVal != null)
			for (int i = start; i < start + length; i++) {
				mTempVal.append(ch[i]);
			}
	}
	
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	if (qName.equalsIgnoreCase("wpt")) {
    		//save data of the POI
    		try {
        		// For example, desc "Traditional Cache, Nice spot" with type "Traditional Cache"
        		// becomes ", Nice spot", then "Nice spot".
        		mPOI_description_tmp = mPOI_description_tmp.replaceFirst(mPOI_type_tmp, "");
        		mPOI_description_tmp = mPOI_description_tmp.replaceAll(", ", "");
        		mPOI.setDescription(mPOI_description_tmp);
        		mPOI.setCategoryID(POI.determineGeocachingCategoryID(mPOI_type_tmp));
    			mPois.add(mPOI);
    		} catch (Exception e) {}
    		// Cleared so the next waypoint does not inherit these values.
    		mPOI_description_tmp = "";
    		mPOI_type_tmp = "";
    		
    	} else if (qName.equalsIgnoreCase("desc")) {
    		mPOI_description_tmp = mTempVal.toString();
    	} else if (qName.equalsIgnoreCase("type")) {
    		mPOI_type_tmp = mTempVal.toString();
    	}
    }
}
