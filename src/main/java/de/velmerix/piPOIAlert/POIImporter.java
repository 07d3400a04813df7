package de.velmerix.piPOIAlert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import de.velmerix.pip.ZipFileIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mozilla.universalchardet.UniversalDetector;
import org.xml.sax.XMLReader;

/**
 * Handle the import of POIs from file
 * 
 */
public class POIImporter {
	// Logger
	protected static final Logger mLogger = LoggerFactory.getLogger();
	//database connection to fill it with alert points
	private POIDatabaseHandler mDB;
	//check which category has priority during the conversion of source category strings to a valid POI category
	protected String mSourcePriorityCategory;
	//hold a list of available POI file formats, this list is used to filter for files of those type if a directory is scanned for available POI files to import
	static final String[] FORMAT_FILTER = { "csv", "gpx", "kml", "ov2", "txt",
		"zip" };
	
	//used to check and remove the bytes representing the byte order mark (BOM)
	private static char[] UTF16BE = {'\uFEFF'};
	private static char[] UTF16LE = {'\uFFFE'}; 
	private static char[] UTF8 = {'\u00EF', '\u00BB', '\u00BF'};  //UTF-8 BOM read as ISO-8859-15
	
	public POIImporter(Context aContext)
	{
		mDB = new POIDatabaseHandler(aContext);
		getSettings(aContext);
	}
	
	protected void getSettings(Context aContext)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(aContext);
		mSourcePriorityCategory = preferences.getString(ActivitySettings.PREFKEY_SOURCEPRIORITYCATEGORY, ActivitySettings.PREFKEY_SOURCEPRIORITYCATEGORY_DEFAULTVALUE);
	}
	
	/**
	 * Import POIs from a specified .zip/.txt/.csv/.kml/.gpx/.ov2 file.
	 * The filename must contain the type ending to recognise the file format.
	 * This method is just a wrapper to call the more special import methods depending on the specified file type.
	 * 
	 * @param aURLPOIFile the filename or URL
	 * @return {number of imported POIs, error code}
	 * 
	 * Error codes:
	 *   -1 no error
	 *  -98 unsupported file type, no POI file can be imported
	 */
	public int[] importPOIsFromFile(String aURLPOIFile)
	{
		int[] import_status;
		String file_ending = aURLPOIFile.substring(Math.max(0, aURLPOIFile.length() - 3));
		
		if (file_ending.equals("zip")) {
			import_status = this.importPOIsFromZIPFile(aURLPOIFile);
		} else if (file_ending.equals("txt") || file_ending.equals("csv")) {
			import_status = this.importPOIsFrompiPOIAlertCSVFile(aURLPOIFile);
		} else if (file_ending.equals("kml")) {
			import_status = this.importPOIsFromKMLFile(aURLPOIFile);
		} else if (file_ending.equals("gpx")) {
			import_status = this.importPOIsFromGPXFile(aURLPOIFile);
		} else if (file_ending.equals("ov2")) {
			import_status = this.importPOIsFromTomTomOV2File(aURLPOIFile);
		} else {
			//raise error for corresponding exception
			import_status = new int[]{0, -98};
		}
		
		return import_status;
	}
	
	/**
	 * import POIs from file located on the Internet. The method processes the assigned URL, downloads the refereced file and import the POI file of various possible formats of the 'importPOIsFromFile' method
	 * 
	 * @param aURLPOIFile URL to the POI file location on the Internet
	 * @return {number of imported POIs, error code}
	 * 
	 * Error codes:
	 *   -1 no error
	 *  -98 unsupported file type, no POI file can be imported
	 */
	public int[] importPOIsFromInternet(String aURLPOIFile)
	{
		if (aURLPOIFile.equals("MapaRadar.com - Alert Points for Brazil")) {
			aURLPOIFile = "http://v1.api.maparadar.com/Mobile?chave=YOUR_API_KEY";
		}
		aURLPOIFile = POIImporter.getFinalRedirectedURL(aURLPOIFile);
		String downloaded_file = this.downloadPOIFileFromInternet(aURLPOIFile);
		int[] import_status = this.importPOIsFromFile(downloaded_file);
		return import_status;
	}
	
	/**
	 * download file from URL into the piPOIAlert directory on the external storage.
	 * The name of the stored file is built from the current date and the last part of the URL (after the last '=' or '/').
	 * 
	 * @param aURLPOIFile URL to file
	 * @return the name of the downloaded POI file on the SD card, "-1" if the download failed
	 */
	private String downloadPOIFileFromInternet(String aURLPOIFile)
	{

		String file_name;
		
		try {
		
			URL url = new URL(aURLPOIFile);
		
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(); 
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
	
			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
			if (aURLPOIFile.lastIndexOf("=") > aURLPOIFile.lastIndexOf("/")) {  //for URLs ending with a query parameter value
				file_name = date + "_" + aURLPOIFile.substring(aURLPOIFile.lastIndexOf("=") + 1);
			} else {
				file_name = date + "_" + aURLPOIFile.substring(aURLPOIFile.lastIndexOf("/") + 1);
			}
			File file = new File(Environment.getExternalStorageDirectory(), "/piPOIAlert/" + file_name);

			FileOutputStream fileOutput = new FileOutputStream(file);
			InputStream inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();

		} catch (Exception e) {
	       	return "-1";
		}
		
		file_name = Environment.getExternalStorageDirectory() + "/piPOIAlert/" + file_name;
		
		return file_name; 
	}
	
	/**
	 * import POIs of type CSV/TomTomOV2/KML/GPX from the specified ZIP archive. Call the specific importer methods based on the format.
	 * 
	 * @param aURLPOIFile name of the POI file
	 * @return {amount of valid imported POIs, amount of POIs which can not be imported}
	 */
	private int[] importPOIsFromZIPFile(String aURLPOIFile) {
		int[] import_status_of_aggregated_poi_imports;
		int count_poipoints=0;
		int count_poipoints_tmp=0;
		int count_notmatchinglines=0;
		int count_notmatchinglines_tmp=0;
		File file_zip = new File(aURLPOIFile);
		try {
			ZipFileIterator file_zip_iterator = new ZipFileIterator(file_zip);
			while (file_zip_iterator.hasNext()) {
				File file_poi = file_zip_iterator.next();
				count_poipoints_tmp = 0;
				count_notmatchinglines_tmp = 0;
				if (file_poi.getName().contains(".csv")) {
					import_status_of_aggregated_poi_imports = importPOIsFromGarminCSVFile(file_poi.getAbsolutePath());
					count_poipoints_tmp = import_status_of_aggregated_poi_imports[0];
					count_notmatchinglines_tmp = import_status_of_aggregated_poi_imports[1];
				} else if (file_poi.getName().contains(".ov2")) {
					import_status_of_aggregated_poi_imports = importPOIsFromTomTomOV2File(file_poi.getAbsolutePath());
					count_poipoints_tmp = import_status_of_aggregated_poi_imports[0];
					count_notmatchinglines_tmp = import_status_of_aggregated_poi_imports[1];
				} else if (file_poi.getName().contains(".kml")) {
					import_status_of_aggregated_poi_imports = importPOIsFromKMLFile(file_poi.getAbsolutePath());
					count_poipoints_tmp = import_status_of_aggregated_poi_imports[0];
					count_notmatchinglines_tmp = import_status_of_aggregated_poi_imports[1];
				} else if (file_poi.getName().contains(".gpx")) {
					import_status_of_aggregated_poi_imports = importPOIsFromGPXFile(file_poi.getAbsolutePath());
					count_poipoints_tmp = import_status_of_aggregated_poi_imports[0];
					count_notmatchinglines_tmp = import_status_of_aggregated_poi_imports[1];
				}
				count_poipoints += count_poipoints_tmp;
				//KML and GPX give -1 for "no error", which is no count of failed lines
				count_notmatchinglines += (count_notmatchinglines_tmp == -1) ? 0 : count_notmatchinglines_tmp;
			}
	    } catch (Exception e) {
	    	return new int[]{count_poipoints, -99};
	    }
		
		return new int[]{count_poipoints, count_notmatchinglines};		
	}
	
	/**
	 * Import POIs from specified KML file.
	 * 
	 * After SAXKMLHandler has parsed the KML file content, the found POI entries are inserted into the database.
	 * 
	 * @param aURLPOIFile name of POI file
	 * @return {amount of valid imported POIs, -1 or -99 if the file can't be read}
	 */
	private int[] importPOIsFromKMLFile(String aURLPOIFile) {
		int count_poipoints=0;
		int count_exceptions=-1;
		try {			
			SAXParserFactory factory= SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			disableExternalEntities(xmlReader);
			SAXKMLHandler saxKMLHandler = new SAXKMLHandler();
			xmlReader.setContentHandler(saxKMLHandler);   // Parse the xml data
			xmlReader.parse(new File(aURLPOIFile).toURI().toString());
			//get parsed POI
			List<POI> list_poibatch = saxKMLHandler.getParsedPOIs();
			count_poipoints = list_poibatch.size();
			if (count_poipoints > 0)
			{
				mDB.insertPOIs(list_poibatch);
				list_poibatch.clear();
			}
		} catch (Exception e) {
			count_exceptions = -99;
		}
		return new int[]{count_poipoints, count_exceptions}; 
	}

	/**
	 * Import POIs from specified GPX file.
	 * 
	 * @param aURLPOIFile name of POI file
	 * @return {amount of valid imported POIs, -1 or -99 if the file can't be read}
	 */
	private int[] importPOIsFromGPXFile(String aURLPOIFile) {
		int count_poipoints=0;
		int count_exceptions=-1;
		try {			
			SAXParserFactory factory= SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			disableExternalEntities(xmlReader);
			SAXGPXHandler saxGPXHandler = new SAXGPXHandler();
			xmlReader.setContentHandler(saxGPXHandler);   // Parse the xml data
			xmlReader.parse(new File(aURLPOIFile).toURI().toString());
			//get parsed POI
			List<POI> list_poibatch = saxGPXHandler.getParsedPOIs();
			count_poipoints += list_poibatch.size();
			if (count_poipoints > 0)
			{
				mDB.insertPOIs(list_poibatch);
				list_poibatch.clear();
			}
		} catch (Exception e) {
			count_exceptions = -99;
		}
		return new int[]{count_poipoints, count_exceptions}; 
	}
	
	//do not resolve external entities of imported XML files; parsers not supporting the features are used as they are
	private static void disableExternalEntities(XMLReader aXMLReader) {
		try {
			aXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception e) {
		}
		try {
			aXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Import POIs from a specified CSV file.
	 * Each line has to contain at least to get a POI entry: Longitude, Latitude. Optional, and the third valid information is the description. In case the latter is not available, the filename is used to describe the POI. 
	 * 
	 * After a batch of POI entries is inserted, the POI list is cleared to free memory space. 
	 * Finally, remaining unprocessed POI entries are imported and the input stream is closed.
	 * 
	 * @param aURLPOIFile name of POI file
	 * @return {amount of valid imported POIs, amount of POIs which can not be imported}
	 */
	private int[] importPOIsFromGarminCSVFile(String aURLPOIFile) {
		int count_poipoints=0;
		int count_exceptions=0;

		List<POI> list_poibatch = new ArrayList<POI>();
		POI poi_tmp;
		String filename = aURLPOIFile.replaceAll("-?[0-9]*tmp", "");
		InputStream inputstream_poi;
		BufferedReader reader;
		
		try {
			File poi_file = new File(aURLPOIFile);
			inputstream_poi = new FileInputStream(poi_file);
			
			reader = new BufferedReader(new InputStreamReader(inputstream_poi, this.detectPOIFileEncoding(poi_file)));
			this.removeBOM(reader);
			
			String line;
			while((line = reader.readLine()) != null) {	
				line = line.replaceAll(", ", ",");
				if (line.matches("-?[0-9]{1,3}.[0-9]*,-?[0-9]{1,3}.[0-9]*.*"))
				{
					try {
						String[] row_data = line.split(",");
						if (row_data.length > 2)
						{
							int i = 2;
							if (row_data[2].startsWith("\"")) {
								while (!row_data[i].endsWith("\"")) {
									i += 1;
									row_data[2] = row_data[2].concat(" " + row_data[i]);
								}
								row_data[2] = row_data[2].substring(1, row_data[2].length()-1);
							}
							if (mSourcePriorityCategory.equals("filename"))
							{
								poi_tmp = POI.determinePOIDetails(filename, row_data[2], "");  //assumption that poi type can be extracted directly if somehow known or otherwise it will be set to other
							} else {
								poi_tmp = POI.determinePOIDetails(row_data[2], filename, "");  //assumption that poi type can be extracted directly if somehow known or otherwise it will be set to other
							}
							poi_tmp.setDescription(row_data[2]);
						} else {
							poi_tmp = POI.determinePOIDetails(filename, "", "");
							poi_tmp.setDescription(filename);
						}
						poi_tmp.setLongitude(Double.valueOf(row_data[0]));
						poi_tmp.setLatitude(Double.valueOf(row_data[1]));
						list_poibatch.add(poi_tmp);
						count_poipoints += 1;
					} catch (Exception exception) {
						count_exceptions += 1;
					}
				} else {
					count_exceptions += 1;
				}	
				if (list_poibatch.size() >= 1000)
				{
					mDB.insertPOIs(list_poibatch);
					list_poibatch.clear();
				}
			}
			
			if (list_poibatch.size() > 0)
			{
				mDB.insertPOIs(list_poibatch);
				list_poibatch.clear();
			}
		} catch (Exception outer_exception) {
			count_exceptions += 1;
			return new int[]{count_poipoints, count_exceptions};
		}
		try {
			reader.close();
			inputstream_poi.close();
		} catch(Exception e) {
		}
		return new int[]{count_poipoints, count_exceptions};
	}

	/**
	 * Import POIs from a specified TomTomOV2 file.
	 * This is a binary format which is read record by record. The first byte of a record is its type:
	 * 00 is followed by the record length and skipped, 01 is skipped with its 20 bytes,
	 * 02 and 03 are POI records containing the record length, longitude, latitude (little endian, in 1/100000 degrees) and the zero terminated name.
	 * Reading stops at the first record of unknown type.
	 * 
	 * After a batch of POI entries is inserted, the POI list is cleared to free memory space. 
	 * Finally, remaining unprocessed POI entries are imported, also in case of a file processing error.
	 * 
	 * @param aURLPOIFile name of POI file
	 * @return {amount of valid imported POIs, amount of POIs which can not be imported}
	 */
	private int[] importPOIsFromTomTomOV2File(String aURLPOIFile) {
		int count_poipoints=0;
		int count_exceptions=0;
		List<POI> list_poibatch = new ArrayList<POI>();
		int read_bytes=0;
		int record_length=0;
		double poi_longitude=0;
		double poi_latitude=0;
		String poi_description = "";
		POI poi_tmp;
		String filename = aURLPOIFile.replaceAll("-?[0-9]*tmp", "");
		
		try {
			//define byte arrays to store POI information
			byte[] record_type_bytes = new byte[1]; 
			byte[] close_record_bytes = new byte[4]; 
			byte[] poi_data_bytes = new byte[70];
			
			//load poi file 		
			File poi_file = new File(aURLPOIFile);
			FileInputStream fileinputstream_poi = new FileInputStream(poi_file);
			
			read_bytes = fileinputstream_poi.read(record_type_bytes, 0, 1);
			if (read_bytes != 1) {
				count_exceptions += 1;
			}
			
			//get type of upcoming POI record
			String record_type = POIImporter.bytesToHex(record_type_bytes);
			
			//get body area content of file as long as the record type is known
			while (record_type.equals("00") || record_type.equals("01") || record_type.equals("02") || record_type.equals("03")) {
				if (record_type.equals("00")) {
					read_bytes = fileinputstream_poi.read(close_record_bytes, 0, 4);
					if (read_bytes == 4) {
						record_length = unpackBytes(close_record_bytes);
						
						//read to the end of the specified closing record in the .ov2 file, so the file read pointer is at the end of a file segment and not in the middle of it
						if (record_length-5 > poi_data_bytes.length) {  //enlarge the buffer for long records
							poi_data_bytes = new byte[record_length-5];
						}
						read_bytes = fileinputstream_poi.read(poi_data_bytes, 0, record_length-5);
						if (read_bytes != record_length-5) {
							count_exceptions += 1;
							break;
						}
					}
				} else if (record_type.equals("01")) {
					read_bytes = fileinputstream_poi.read(poi_data_bytes, 0, 20);
					if (read_bytes != 20) {
						count_exceptions += 1;
						break;
					}
				} else if (record_type.equals("02") || record_type.equals("03")) {
					read_bytes = fileinputstream_poi.read(close_record_bytes, 0, 4);
					if (read_bytes == 4) {
						record_length = unpackBytes(close_record_bytes);
						
						read_bytes = fileinputstream_poi.read(close_record_bytes, 0, 4);
						if (read_bytes == 4) {
							poi_longitude = unpackBytes(close_record_bytes);
							poi_longitude = poi_longitude/100000.0;
							
							read_bytes = fileinputstream_poi.read(close_record_bytes, 0, 4);
							if (read_bytes == 4) {
								poi_latitude = unpackBytes(close_record_bytes);
								poi_latitude = poi_latitude/100000.0;
								
								if (record_length-13 > 70) {  //enlarge the buffer for long names
									poi_data_bytes = new byte[record_length-13+5];
								}
								read_bytes = fileinputstream_poi.read(poi_data_bytes, 0, record_length-13); 
								if (read_bytes != record_length-13)
								{
									count_exceptions += 1;
									break;
								}
								
								poi_description = new String(poi_data_bytes, "ISO-8859-1").split("\0")[0];
								if (mSourcePriorityCategory.equals("filename"))
								{
									poi_tmp = POI.determinePOIDetails(filename, poi_description, "");  //assumption that poi type can be extracted directly if somehow known or otherwise it will be set to other
								} else {
									poi_tmp = POI.determinePOIDetails(poi_description, filename, "");  //assumption that poi type can be extracted directly if somehow known or otherwise it will be set to other
								}
								poi_tmp.setLongitude(poi_longitude);
								poi_tmp.setLatitude(poi_latitude);
								poi_tmp.setDescription(poi_description);			
								list_poibatch.add(poi_tmp);
								count_poipoints += 1;
							}
						}

					}
				}
				
				read_bytes = fileinputstream_poi.read(record_type_bytes, 0, 1);
				if (read_bytes != 1) {
					break;
				}
				record_type = POIImporter.bytesToHex(record_type_bytes);
				
				if (list_poibatch.size() >= 1000)
				{
					mDB.insertPOIs(list_poibatch);
					list_poibatch.clear();
				}
			}
			fileinputstream_poi.close();
			
			if (list_poibatch.size() > 0)
			{
				mDB.insertPOIs(list_poibatch);
				list_poibatch.clear();
			}
		
		} catch (Exception outer_exception) {
			count_exceptions += 1;
			
			if (list_poibatch.size() > 0)
			{
				mDB.insertPOIs(list_poibatch);
				list_poibatch.clear();
			}
		}
	
		return new int[]{count_poipoints, count_exceptions};
	}
	
	/**
	 * Import alert points from CSV file in the format - longitude, latitude, poi description, poi category
	 * 
	 * @param aURLPOIFile name of POI file
	 * @return {amount of valid imported POIs, amount of POIs which can not be imported}
	 */
	private int[] importPOIsFrompiPOIAlertCSVFile(String aURLPOIFile)
	{
		int count_poipoints=0;
		int count_exceptions=0;
		String file_encoding;
		InputStream inputstream_poi;
		BufferedReader reader;
		File file_poi = new File(aURLPOIFile);
		List<POI> list_poibatch = new ArrayList<POI>();
		
		try {
			inputstream_poi = new FileInputStream(file_poi);
			file_encoding = this.detectPOIFileEncoding(file_poi);
			
			if (file_encoding.equals("")) {
				return new int[]{0, -99};
			}
			
			//load poi file 		
			reader = new BufferedReader(new InputStreamReader(inputstream_poi, file_encoding));
			this.removeBOM(reader);
			
			//get body area content of file
			String line;
			while((line = reader.readLine()) != null) {	
				line = line.trim();
				line = line.replaceAll(", ", ",");
				if (line.matches("-?[0-9]{1,3}.[0-9]*,-?[0-9]{1,3}.[0-9]*,.*,?[0-9]{0,3}"))
				{
					try {
						String[] row_data = line.split(",");
						
						if (row_data.length == 4) {
							list_poibatch.add(new POI(Double.valueOf(row_data[0]).doubleValue(), Double.valueOf(row_data[1]).doubleValue(), row_data[2], Integer.valueOf(row_data[3]).intValue(), POI.determineCategoryID(row_data[2])));
						} else if (row_data.length == 3) {
							POI poi_tmp = POI.determinePOIDetails("", row_data[2], "");
							poi_tmp.setDescription(row_data[2]);
							poi_tmp.setLongitude(Double.valueOf(row_data[0]));
							poi_tmp.setLatitude(Double.valueOf(row_data[1]));					
							list_poibatch.add(poi_tmp);
						} else {
							throw new IllegalArgumentException("more than four fields");
						}
						count_poipoints += 1;
					} catch (Exception exception) {
						count_exceptions += 1;
					}
				} else {
					count_exceptions += 1;
				}	
				if (list_poibatch.size() >= 1000)
				{
					mDB.insertPOIs(list_poibatch);
					list_poibatch.clear();
				}
			}
			
			if (list_poibatch.size() > 0)
			{
				mDB.insertPOIs(list_poibatch);
				list_poibatch.clear();
			}
		} catch (Exception e) {
			return new int[]{0, -99};
		}

		try {
			reader.close();
			inputstream_poi.close();
		} catch(Exception e) {
		}
		
		return new int[]{count_poipoints, count_exceptions};
	}

	/**
	 * detect the character set of POI file
	 * 
	 * @param aPOIFile file from which the charset should be detected
	 * @return	returns character set of specified file, returns null in case it could not be detected
	 */
	public String detectPOIFileEncoding(File aPOIFile)
	{
		String encoding = null;
		
		byte[] buf = new byte[4096];
		UniversalDetector detector = new UniversalDetector(null);
		try {
			FileInputStream fis = new FileInputStream(aPOIFile);
	
			int nread;
			while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
			  detector.handleData(buf, 0, nread);
			}
			fis.close();
			
		} catch (Exception e) {
		}		
		detector.dataEnd();
		
		encoding = detector.getDetectedCharset();
		
		detector.reset();

		if (encoding == null) {
			//try different encodings and match parts of poi file contect against regular expression pattern representing the data format of the POIs
			String[] charsetsToBeTested = {"UTF-8", "ISO-8859-15"};
			
			for (int i = 0; i <= charsetsToBeTested.length; ++i) {
			    int count;
				count = 0;
				BufferedReader reader;
				try {
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(aPOIFile), Charset.forName(charsetsToBeTested[i])));
					this.removeBOM(reader);
					String line;
					while((line = reader.readLine()) != null) {	
						count += 1;
						line = line.trim();
						line = line.replaceAll(", ", ",");
						if (line.matches("-?[0-9]{1,3}.[0-9]*,-?[0-9]{1,3}.[0-9]*.*"))
						{
							reader.close();
							encoding = charsetsToBeTested[i];
							break;
						}
						if (count >= 5)
						{
							reader.close();
							break;
						}
					}
					reader.close();

				} catch (Exception e) {
					continue;
				}
			}
			
		}
		
		return encoding;
	}
	
	/**
	 * Get the URL as the browser sees it after having followed all redirects from the original request.
	 * @param aURL original, presumably partial URL
	 * @return final, complete URL
	 */
	public static String getFinalRedirectedURL(String aURL) {
	    HttpURLConnection connection;
	    String finalUrl = aURL;
	    try {
	        while (true) {
	            connection = (HttpURLConnection)new URL(finalUrl).openConnection();
	            connection.setInstanceFollowRedirects(false);
	            connection.setUseCaches(false);
	            connection.setRequestMethod("GET");
	            connection.connect();
	            int responseCode = connection.getResponseCode();
	            if (responseCode >= 300 && responseCode < 400) {
	                String redirectedUrl = connection.getHeaderField("Location");
	                if (null != redirectedUrl) {
	                    finalUrl = redirectedUrl;
	                    if (connection.getResponseCode() != 200)
	                    	continue;
	                }
	            }
	            connection.disconnect();
	            break;
	        }
	    }
	    catch(Exception e) {
	    }
	    finalUrl = finalUrl.replaceFirst(":80(/|$)", "$1");   //get rid of standard http port
	    return finalUrl;
	}
	
	/**
	 * convert bytes to hex string
	 * 
	 * @param aData byte array
	 * @return Hex string
	 */
	public static String bytesToHex(byte[] aData) {
	    if (aData == null) {
	        return null;
	    } else {
	        String str = "";
	        for (int data: aData) {
	        	if ((data & 0xFF) < 16) {
	        		str = str + "0"+Integer.toHexString(data & 0xFF);
	        	} else {
	        		str = str + Integer.toHexString(data & 0xFF);
	        	}
	        }
	        return str;
	    }
	}
	
	/**
	 * convert bytes to integers
	 * 
	 * @param aBytes byte array
	 * @return integer
	 */
	public int unpackBytes(byte[] aBytes) {
		ByteBuffer byte_buffer = ByteBuffer.wrap(aBytes);
		byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
		return byte_buffer.getInt();
	}
	
	private static boolean removeBOM(Reader reader, char[] bom) throws Exception {
		// check for BOM encoding
		int bomLength = bom.length;
		reader.mark(bomLength);
		char[] possibleBOM = new char[bomLength];
		reader.read(possibleBOM);
		for (int x = 0; x < bomLength; x++) {
		if (bom[x] != possibleBOM[x]) {
		reader.reset();
		return false;
		}
		}
		return true;
	}
	 
	private static void removeBOM(Reader reader) throws Exception {
		removeBOM(reader, UTF16BE);
		removeBOM(reader, UTF16LE);
		removeBOM(reader, UTF8);
	}
}
