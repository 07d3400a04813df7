package de.velmerix.piPOIAlert;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX KML Handler
 */
public class SAXKMLHandler extends DefaultHandler {
	
	// --- Variables ---
	
	private POI                mPOI;
	/**
	 * Recreated at every start tag, so it holds only the text seen since the most recent opening
	 * tag; null until the first one, so text before any element is dropped.
	 */
	private StringBuilder      tempVal;
	private String             poi_description_tmp = "";
	private String             poi_name_tmp        = "";
	private String             poi_styleurl_tmp    = "";
	

	// --- Parser Handler ---
	
	/* create getter */
	public List<POI> getParsedPOIs() {
		// Returns the list the handler itself fills, so it is complete only after parsing has
		// finished.
		return mPois;
	}	

	/* 
	 * handler if tag was started 
	 * params: tag name as string
	 *         tag attributes
	 */
	@Override
	public void startElement(String s, String localName, String qName, Attributes attributes) throws SAXException {
	 	
		// temp for character return value
		tempVal = new StringBuilder();
		
		// check if tag is a POI
		if (qName.equalsIgnoreCase("Placemark")) 
		{
			// set mPOI to null (so garbage collector will clean up the variable)
			mPOI = null;
			
			// create new POI
			mPOI = new POI( 0.0, 0.0, "", 0, -1);			
		}
	}

	/*
	 * handler for capturing text between tags
	 * params: buffer, start point in buffer, size in buffer 
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(tempVal != null) {
			for (int i=start; i < start +length; i++) {
				tempVal.append(ch[i]);
			}
		}
	}
	
	/*
	 * handler, if tag was ended
	 * params: tag name as string
	 */
	@Override
	public void endElement(String s, String localName, String qName) throws SAXException {
	
		// check if POI has ended
		if( qName.equalsIgnoreCase("Placemark") ) 
		{
			// If building the POI throws, that Placemark is dropped, but the temp fields below are
			// still reset.
			try {
				// determine POI type from Description, speedlimit and CategoryID
				POI poi_tmp = POI.determinePOIDetails(poi_styleurl_tmp, poi_description_tmp, poi_name_tmp);
				
				// set correct properties for the new POI; determinePOIDetails gives no description, the name is the POI's text
				mPOI.setDescription( poi_name_tmp );
				mPOI.setSpeedlimit( poi_tmp.getSpeedlimit() );
				mPOI.setCategoryID( poi_tmp.getCategoryID() );
				
				// add the POI to POI list
				mPois.add(mPOI);
				
			} 
			catch (Exception ex) {
				// skip illegal POI
			}
		
			// reset the temp variables
			poi_description_tmp = "";
			// Cleared so that a Placemark without its own name, description or styleUrl does not
			// inherit the previous one's.
			poi_name_tmp        = "";
			poi_styleurl_tmp    = "";
			
		} 
		// get the name of the poi from the tag "name"
		else if( qName.equalsIgnoreCase("name") ) {
			// Any name element overwrites this, including one outside a Placemark, which then
			// stays until the next Placemark ends.
			poi_name_tmp        = tempVal.toString();
		} 
		// get the description of poi for further analysis
		else if( qName.equalsIgnoreCase("description") )
		{
			poi_description_tmp = tempVal.toString();
		}
		// get the styleurl of poi for further analysis
		else if( qName.equalsIgnoreCase("styleUrl") ) 
		{
			poi_styleurl_tmp    = tempVal.toString();
		} 
		// accept only coordinates for longitude and latitude, no height
		else if ( qName.equalsIgnoreCase("coordinates") && 
				mPOI != null &&
				tempVal.toString().trim().matches("-?[0-9]{1,3}.[0-9]+,-?[0-9]{1,3}.[0-9]+.*")
				)
		{
			// KML coordinates are "longitude,latitude[,altitude]", e.g. "13.404954,52.520008,0"
			// splits into three parts; the altitude part is ignored. Text not matching the pattern
			// leaves the POI at 0.0, 0.0.
			String[] coordinates = tempVal.toString().trim().split(",");
							
			mPOI.setLongitude(Double.valueOf(coordinates[0]));
			mPOI.setLatitude(Double.valueOf(coordinates[1]));
		}
	}

	
	// --- Variables ---
	
	private List<POI>  mPois = new ArrayList<POI>();
}
