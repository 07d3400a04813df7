/*
 * Models one point of interest: coordinates, description, speed limit and a numeric category code.
 * Static helpers turn raw label text into a category and a speed limit, and map category codes to
 * drawable and string resources. determinePOIDetails runs up to three text fields through
 * determineCategoryID and determineSpeedlimit and returns a POI whose coordinates and description
 * are left for the caller to fill. The temporary distance and driving-direction angle start at -1
 * and are read only after their setters run; comparePOIDistance sorts on that distance.
 * distanceBetween and bearingBetween supply the geometry for such values.
 */
package de.velmerix.piPOIAlert;

import java.util.Comparator;
import java.util.Locale;

public class POI
{
	/**
	 * Stays -1 when the five-argument constructor is used; only the six-argument constructor sets
	 * an ID.
	 */
	private int mID = -1;
	private double mLongitude = 0;  
	private double mLatitude = 0;  
	private String mDescription = "";
	private int mSpeedlimit = 0;
	/**
	 * Holds codes from determineCategoryID or determineGeocachingCategoryID; -1 means nothing
	 * matched, which getPOIIcon and getPOICategory map to the generic icon and the unknown text.
	 */
	private int mCategoryID = -1;
	
	// temporary information, must be set before reading
	private int mTMP_distance = -1;
	/**
	 * Both temporary values stay -1 until set, so sorting unset POIs by distance treats them all
	 * as equal.
	 */
	private int mTMP_AngleToDrivingDirection = -1;

	// inner class to compare POI by distance ascending
	public static class comparePOIDistance implements Comparator<POI>
	{ 
		@Override 
		public int compare(POI aP1, POI aP2) 
	    {
	    		// Three-way comparison without subtraction; equal distances give 0, so a stable
	    		// sort such as Collections.sort keeps their earlier order.
	    		return (aP1.getTMPDistance() == aP2.getTMPDistance() ? 0 : (aP1.getTMPDistance() < aP2.getTMPDistance() ? -1 : 1));
	    }
	}

	// inner class to compare POI by longitude ascending
	public static class comparePOILongitude implements Comparator<POI>
	{ 
		@Override 
		public int compare(POI aP1, POI aP2) 
	    {
	    		// Same pattern on double longitudes, e.g. 8.1 against 8.4 gives -1.
	    		return (aP1.getLongitude() == aP2.getLongitude() ? 0 : (aP1.getLongitude() < aP2.getLongitude() ? -1 : 1));
	    }
	}	
	
	/*
	 * constructor
	 */
	POI(double aLongitude, double aLatitude, String aDescription, int aSpeedlimit, int aCategoryID)
	{
		mLongitude = aLongitude;
		mLatitude = aLatitude;
		mDescription = aDescription;
		mSpeedlimit = aSpeedlimit;
		mCategoryID = aCategoryID;		
	}
	POI(int aID, double aLongitude, double aLatitude, String aDescription, int aSpeedlimit, int aCategoryID)
	{
		mID = aID;
		mLongitude = aLongitude;
		mLatitude = aLatitude;
		mDescription = aDescription;
		mSpeedlimit = aSpeedlimit;
		mCategoryID = aCategoryID;		
	}

	/*
	 * setter methods
	 */
	public void setLongitude(double aLongitude)
	{
		mLongitude = aLongitude;		
	}

	public void setLatitude(double aLatitude)
	{
		mLatitude = aLatitude;
	}

	public void setDescription(String aDescription)
	{
		mDescription = aDescription;
	}

	public void setSpeedlimit(int aSpeed)
	{
		mSpeedlimit = aSpeed;
	}
	
	public void setCategoryID(int aCategoryID)
	{
		mCategoryID = aCategoryID;
	}
	
	public void setTMPDistance(int aDistance)
	{
		mTMP_distance = aDistance;
	}
	
	public void setTMPAngleToDrivingDirction(int aAngle)
	{
		mTMP_AngleToDrivingDirection = aAngle;
	}
	
	/*
	 * getter methods
	 */
	public int getID()
	{
		return mID;
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public int getSpeedlimit()
	{
		return mSpeedlimit;
	}

	public String getDescription()
	{
		return mDescription;		
	}
	
	public int getCategoryID()
	{
		return mCategoryID;
	}
	
	public int getTMPDistance()
	{
		return mTMP_distance;
	}
	
	public int getTMPAngleToDrivingDirction()
	{
		return mTMP_AngleToDrivingDirection;
	}
	
	/*
	 * other methods
	 */	
	@Override
	public String toString()
	{
		// Produces one quoted record, e.g. new POI(8.4, 49.0, "Blitzer", 50, 1) gives "-1:
		// 8.4,49.0,Blitzer,50,1" including the surrounding quote marks.
		return "\"" + mID + ": " + mLongitude + "," + mLatitude + "," + mDescription + "," + mSpeedlimit + "," + mCategoryID + "\"";
	}

	public static int distanceBetween(double aLongitude1, double aLatitude1, double aLongitude2, double aLatitude2)
	{
		// use "Equirectangular approximation"
		final double R = 6371000;	// assumed radius of Earth in m
		
		// calculate differences in longitude and latitude and convert to radians
		double x = Math.toRadians(aLongitude2 - aLongitude1) * Math.cos(Math.toRadians((aLatitude1 + aLatitude2) / 2));
		// x is the east-west gap shrunk by the cosine of the mean latitude; y is the north-south
		// gap, both in radians.
		double y = Math.toRadians(aLatitude2 - aLatitude1);

		// Example: one degree of latitude apart on the same meridian gives x = 0 and y ≈ 0.017453,
		// so 6371000 × 0.017453 ≈ 111195 m, rounded to whole meters.
		return (int)Math.round(R * Math.sqrt(x*x + y*y));
	}
	
	public static double bearingBetween(double aLongitude1, double aLatitude1, double aLongitude2, double aLatitude2, boolean aRad)
	{
		// The local names take their values crosswise, so the bearing computed is from the second
		// point (aLongitude2, aLatitude2) toward the first.
		double dLon = Math.toRadians(aLongitude1 - aLongitude2);
		double lat1 = Math.toRadians(aLatitude2);
		double lat2 = Math.toRadians(aLatitude1);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double y = Math.sin(dLon) * Math.cos(lat2);
		// atan2 gives radians in -π..π, clockwise from north, because y is the east component.
		double drivingDirectionRad = Math.atan2(y, x);
		
		// Degree mode moves negative angles into 0..360, e.g. -90 becomes 270; radian mode returns
		// the raw -π..π value.
		if (aRad == false)
		{
			// get angle
			double drivingDirectionAngle = Math.toDegrees(drivingDirectionRad);
			   
			// convert negative degrees to positive degrees
			if (drivingDirectionAngle < 0) drivingDirectionAngle = 360 - Math.abs(drivingDirectionAngle);
			
			return drivingDirectionAngle;
		}
		else return drivingDirectionRad;
	}
		
	public static POI determinePOIDetails(String aString1, String aString2, String aString3)
	{
		// Starts with zero coordinates, empty description, speed limit 0 and category -1; only
		// category and speed limit are set below.
		POI poi_tmp = new POI(0, 0, "", 0, -1);

		// determine category
		final String poi_category_tmp;
		// The first of the three strings that yields a positive category wins. If none does,
		// aString1 is classified anyway, which gives -1. The single & evaluates both sides, so
		// determineCategoryID also runs on empty strings, and a null argument throws
		// NullPointerException.
		if (!aString1.equals("") & (determineCategoryID(aString1) > 0)) poi_category_tmp = aString1;
		else if (!aString2.equals("") & (determineCategoryID(aString2) > 0)) poi_category_tmp = aString2;
		else if (!aString3.equals("") & (determineCategoryID(aString3) > 0)) poi_category_tmp = aString3;
		else poi_category_tmp = aString1;
		poi_tmp.setCategoryID(determineCategoryID(poi_category_tmp));

		// determine speed limit
		if (!aString1.equals("") & aString1.matches(".*[0-9]{1,3}.*"))
		{
			// The regex only asks for a digit somewhere; determineSpeedlimit decides whether it is
			// a plausible limit, and -1 leaves the current value.
			int poi_speedlimit = determineSpeedlimit(aString1);
			if (poi_speedlimit > 0) poi_tmp.setSpeedlimit(poi_speedlimit);
		}
		if (!aString3.equals("") & aString3.matches(".*[0-9]{1,3}.*"))
		{
			int poi_speedlimit = determineSpeedlimit(aString3);
			if (poi_speedlimit > 0) poi_tmp.setSpeedlimit(poi_speedlimit);
		}
		// Strings are tried in the order 1, 3, 2, each valid limit overwriting the last, so
		// aString2 takes priority. Example: "Blitzer 50" and "kmh70" as aString1 and aString2 give
		// 70.
		if (!aString2.equals("") & aString2.matches(".*[0-9]{1,3}.*"))
		{
			int poi_speedlimit = determineSpeedlimit(aString2);
			if (poi_speedlimit > 0) poi_tmp.setSpeedlimit(poi_speedlimit);
		}
		
		return poi_tmp;
	}

	/**
	 * Returns the first plausible limit (10 to 190 in steps of 10), else -1. Example: "50ov2"
	 * becomes "50" and gives 50. "kmh50" splits into "" and "50"; the empty piece is skipped and
	 * 50 is tried next.
	 */
	public static int determineSpeedlimit(String aSpeedlimit)
	{
		// remove trailing "ov2"
		String speedlimit_without_ov2 = aSpeedlimit.replaceAll("ov2$", "");
		
		// check speed limit string and remove "kmh" and everything but digits
		String[] speedlimit_strings = speedlimit_without_ov2.split("kmh");
		// Pieces between "kmh" occurrences are tried in order, e.g. "30kmh 50" gives "30" and "
		// 50", and 30 is returned.
		for (String speedlimit_string : speedlimit_strings)
		{
			// Non-digits are stripped first, so "a5b0" yields 50. An empty piece or a digit run
			// too long for int makes Integer.valueOf throw, and that piece is skipped.
			try
			{
				// parse and return integer (check plausibility first)
				final int speedlimit = Integer.valueOf(speedlimit_string.replaceAll("[^0-9]", ""));
				// Accepts only multiples of 10 from 10 to 190; 55 and 200 are rejected.
				if ((speedlimit > 0) && (speedlimit < 200) && ((speedlimit % 10) == 0)) return speedlimit;
			}
			catch (Exception ex) {} // no valid number in this piece
		}
		// Reached when no piece passes the check, including for an empty string.
		return -1;
	}
	
	/**
	 * Substring matching in a fixed order, where the first hit wins. Light words are tried first,
	 * then distance, camera and petrol words, then toll, bump and safety words. Order matters:
	 * "blitzer-m" must come before "blitzer", and "speed bump" returns 1 from "speed" before
	 * "bump" is tried.
	 */
	public static int determineCategoryID(String aDescription)
	{
		// Lowercasing with Locale.ENGLISH keeps matching independent of the device locale, such as
		// Turkish dotted and dotless i.
		final String detectCategory = aDescription.toLowerCase(Locale.ENGLISH);		

		// determine light category
		if (detectCategory.contains("ampel"))
		{
			// "ampel" with a location word such as "neben " describes something near a light, so
			// it falls through to later checks; e.g. "blitzer neben ampel" gives 1. "light" and
			// "semaforo" are checked only when "ampel" is absent.
			if (!detectCategory.matches(".*(neben |höhe |vor |nach |hinter |n\\. |an |nähe ).*")) return 10;
		}
		else if (detectCategory.contains("light")) return 10;
		else if (detectCategory.contains("semaforo")) return 10;

		// determine category
		if (detectCategory.contains("abstand")) return 20;
		else if (detectCategory.contains("distance")) return 20;
		else if ((detectCategory.contains("blitzer-m")) || (detectCategory.contains("movel")) || (detectCategory.contains("mobil")) || (detectCategory.contains("policia"))) return 4;
		else if (detectCategory.contains("variabel")) return 3;
		else if (detectCategory.contains("variable")) return 3;
		else if (detectCategory.contains("tunnel")) return 3;
		else if (detectCategory.contains("laser")) return 2;
		else if (detectCategory.contains("blitzer")) return 1;
		else if (detectCategory.contains("camera")) return 1;
		else if (detectCategory.contains("gatso")) return 1;
		else if (detectCategory.contains("fix")) return 1;
		else if (detectCategory.contains("speed")) return 1;
		else if (detectCategory.matches("f-[0-9]{1,3}")) return 1;
		else if (detectCategory.contains("petrol")) return 100;
		else if (detectCategory.contains("tankstelle"))
		{
			// As with "ampel", a location word makes this fall through to the last block; e.g.
			// "maut nähe tankstelle" gives 200.
			if (!detectCategory.matches(".*(neben |höhe |vor |nach |hinter |n\\. |an |nähe ).*")) return 100;
		}
		else if (detectCategory.contains("lpg")) return 100;
		else if (detectCategory.contains("cng")) return 100;
		else if (detectCategory.contains("gasolina")) return 100;

		// Reached only when the blocks above returned nothing, e.g. "kinder" gives 220.
		if (detectCategory.contains("pedagio")) return 200;
		else if (detectCategory.contains("maut")) return 200;
		else if (detectCategory.contains("lombada")) return 210;
		else if (detectCategory.contains("bump")) return 210;
		else if (detectCategory.contains("sicherheit")) return 220;
		else if (detectCategory.contains("safety")) return 220;
		else if (detectCategory.contains("kinder")) return 220;
		else if (detectCategory.contains("children")) return 220;

		// No keyword matched; this includes the empty string.
		return -1;
	}
	
	public static int determineGeocachingCategoryID(String aDescription)
	{
		final String detectCategory = aDescription.toLowerCase(Locale.ENGLISH);

		// Plain substring checks in order, so "multi event" gives 510, and any text containing
		// "lab" gives 560 unless an earlier word matched.
		if (detectCategory.contains("traditional")) return 500;
		else if (detectCategory.contains("multi")) return 510;
		else if (detectCategory.contains("virtual")) return 520;
		else if (detectCategory.contains("letterbox")) return 530;
		else if (detectCategory.contains("earth")) return 540;
		else if (detectCategory.contains("event")) return 550;
		else if (detectCategory.contains("lab")) return 560;

		return -1;
	}

	public static int getPOIIcon(int aCategoryID)
	{
		// Codes 1 and 3 share one icon. Any unlisted code, including -1, gets the generic POI
		// icon.
		switch (aCategoryID)
		{
		case 100:
			return R.drawable.ic_petrolstation;
		case 1:
		case 3:
			return R.drawable.ic_speedlimit;
		case 2:
			return R.drawable.ic_speedlimit_laser;
		case 4:
			return R.drawable.ic_speedlimit_mobile;
		case 10:
			return R.drawable.ic_trafficlight;
		case 20:
			return R.drawable.ic_distance;
		case 200:
			return R.drawable.ic_toll;
		case 210:
			return R.drawable.ic_bump;
		case 220:
			return R.drawable.ic_safety;
		case 500:
			return R.drawable.ic_gpx_traditional; 
		case 510:
			return R.drawable.ic_gpx_multi;
		case 520:
			return R.drawable.ic_gpx_virtual;
		case 530:
			return R.drawable.ic_gpx_letter;
		case 540:
			return R.drawable.ic_gpx_earth;
		case 550:
			return R.drawable.ic_gpx_event;
		case 560:
			return R.drawable.ic_gpx_lab;
		default:
			return R.drawable.ic_poi;
		}
	}
	
	public static int getPOICategory(int aCategoryID)
	{
		// All seven geocaching codes share one string; any other code, including -1, gets the
		// unknown text.
		switch (aCategoryID)
		{
		case 1:
			return R.string.fix;
		case 2:
			return R.string.laser;
		case 3:
			return R.string.variable;
		case 4:
			return R.string.mobile;
		case 10:
			return R.string.light;
		case 20:
			return R.string.distance;
		case 100:
			return R.string.petrol;
		case 200:
			return R.string.toll;
		case 210:
			return R.string.bump;
		case 220:
			return R.string.safety;
		case 500:
		case 510:
		case 520:
		case 530:
		case 540:
		case 550:
		case 560:
			return R.string.geocaching;
		default:
			return R.string.unknown;
		}
	}
}
