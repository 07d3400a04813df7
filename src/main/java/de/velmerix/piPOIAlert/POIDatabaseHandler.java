/*
 * Keeps points of interest and a settings table in an SQLite file under the external storage
 * directory, using SQLiteOpenHelper to create and upgrade the schema. Callers can empty the POI
 * table, bulk-insert a list, fetch the POIs inside a square of half a degree around a position, or
 * count rows overall or per category. Each public method opens the database itself and closes it
 * in its finally block, so no connection stays open between calls. Failures are caught rather than
 * thrown: SQL errors show a toast through the stored context, and any other exception is silently
 * ignored.
 */
package de.velmerix.piPOIAlert;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class POIDatabaseHandler extends SQLiteOpenHelper {

	//Database Version
	private static final int DATABASE_VERSION = 2;
	//Database Name
	private static final String DATABASE_NAME = "piPOIAlert.db";

	//Table Names
	private static final String TABLE_POIS = "POIs";
	private static final String TABLE_SETTINGS = "Settings";

	//Error codes
	private static final int ERROR_DB_NOT_SPECIFIED = 1;
	
	//Context of the application
	private Context mContext = null;
	
	public POIDatabaseHandler(Context aContext) {
		//The basis of a SQLiteOpenHelper is always a file in the internal storage of the phone
		//to force an SQLiteOpenHelper to store the database on the external storage card
		//we must set a completely new path as storage location
		super(aContext, Environment.getExternalStorageDirectory()+"/piPOIAlert/"+DATABASE_NAME, null, DATABASE_VERSION);
		// The context is kept only so that handleException can show toasts.
		mContext = aContext;
	}

	@Override
	public void onCreate(SQLiteDatabase aDB) {
		// The id is an INTEGER PRIMARY KEY, so SQLite assigns it whenever insertPOIs leaves it
		// out. The column order here (id, longitude, latitude, description, speedlimit, category)
		// is the order getPotentialPOIBatch reads by index.
		String CREATE_POI_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_POIS+"("
				+ "id INTEGER UNIQUE PRIMARY KEY,"
				+ "longitude REAL NOT NULL, latitude REAL NOT NULL, "
				+ "description TEXT DEFAULT NULL, "
				+ "speedlimit INTEGER DEFAULT NULL, "
				+ "category INTEGER DEFAULT NULL"
				+")";

		String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_SETTINGS+"("
				+ "option TEXT UNIQUE PRIMARY KEY, "
				+ "value INTEGER NOT NULL"
				+")";

		try {
			aDB.execSQL(CREATE_POI_TABLE);
			aDB.execSQL(CREATE_SETTINGS_TABLE);
		} catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex){
			handleException(0);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase aDB, int oldVersion, int newVersion) {

		//No migration right now.. so we simply drop the old table
		try {
			// Only the POI table is dropped; because onCreate uses IF NOT EXISTS, the Settings
			// table and its rows survive the upgrade while POIs come back empty.
			aDB.execSQL("DROP TABLE "+TABLE_POIS);
			this.onCreate(aDB);
		} catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex){
			handleException(0);
		}

	}

	public void truncatePOIsTable() {
		SQLiteDatabase db = null;

		try {

			db = this.getWritableDatabase();
			if(db!=null) {
				db.execSQL("DELETE FROM "+TABLE_POIS);
			}

		} catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex){
			handleException(0);
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}

	public void insertPOIs(List<POI> aPOIList) {
		SQLiteDatabase db = null;
		SQLiteStatement insert = null;

		try{
			db = this.getWritableDatabase();

			if(db!=null){

				//Database starts transaction
				db.beginTransaction();

				// A single compiled statement is rebound for each POI, and all the inserts run
				// inside one transaction, so they commit together.
				String sql = "INSERT INTO " + TABLE_POIS + " (longitude,latitude,description,speedlimit,category) VALUES (?,?,?,?,?)";
				insert = db.compileStatement(sql);

				if(insert!=null){

					for(POI poi:aPOIList) {

						insert.bindDouble(1, poi.getLongitude());
						insert.bindDouble(2, poi.getLatitude());
						insert.bindString(3, poi.getDescription());
						insert.bindLong(4, poi.getSpeedlimit());
						insert.bindLong(5, poi.getCategoryID());
						insert.executeInsert();

					}

					// This line is reached only after every row was inserted. If any insert
					// throws, this step is skipped, and endTransaction in the finally block rolls
					// back the whole batch.
					db.setTransactionSuccessful();
				}
			}
		} catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex) {
			handleException(0);
		} finally {
			if(db != null) {
				db.endTransaction();
				db.close();
			}
		}

	}

	public List<POI> getPotentialPOIBatch(double aLongitude, double aLatitude) {
		List<POI> poi_list = new ArrayList<POI>();
		// The bounds are exclusive and half a degree wide on each side. For example, longitude
		// 13.4 and latitude 52.5 select longitudes between about 12.9 and 13.9 and latitudes
		// between about 52.0 and 53.0.
		String selectQuery = "SELECT * FROM " + TABLE_POIS + " WHERE longitude > "+Double.toString(aLongitude-0.5)+" AND longitude < "+Double.toString(aLongitude+0.5)+" AND latitude > "+Double.toString(aLatitude-0.5)+" AND latitude < "+Double.toString(aLatitude+0.5);
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = this.getWritableDatabase();
			if(db!=null) {

				cursor = db.rawQuery(selectQuery, null);
				if (cursor.moveToFirst()) {
					do {
						// The indices 0 to 5 rely on SELECT * returning the columns in the order
						// that onCreate declared them.
						poi_list.add(new POI(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5)));
					} while (cursor.moveToNext());
				}

			}
		}  catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex){
			handleException(0);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		}
		// On an error, the method returns whatever rows were collected before the failure, or an
		// empty list.
		return poi_list;
	}
	
	public int getPOICount() {
		
		int result = 0;
		Cursor cursor = null;
		// The count comes from the cursor's row count over all selected rows. It stays 0 if the
		// database is null or the query fails.
		String countQuery = "SELECT * FROM "+TABLE_POIS;
		SQLiteDatabase db = null;
		
		try {
			db = this.getWritableDatabase();
			if(db!=null) {
				cursor = db.rawQuery(countQuery, null);
				result = cursor.getCount();
			}


		} catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex){
			handleException(0);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		}

		return result;
	}
	
	public int getPOICount(int aPOICategoryId) {
		
		int result = 0;
		Cursor cursor = null;
		// Rows whose category is NULL never match this equality test, so they are left out of
		// every per-category count.
		String countQuery = "SELECT * FROM "+TABLE_POIS+" WHERE category= "+aPOICategoryId;
		SQLiteDatabase db = null;
		
		try {

			db = this.getWritableDatabase();
			if(db!=null) {
				cursor = db.rawQuery(countQuery, null);
				result = cursor.getCount();
			}

		} catch(SQLException e){
			handleException(ERROR_DB_NOT_SPECIFIED);
		} catch(Exception ex){
			handleException(0);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		}

		return result;
	}
	
	
	/**
	 * Only ERROR_DB_NOT_SPECIFIED and code 2 produce a toast. Code 0, which callers pass for
	 * non-SQL exceptions, falls to the default case and shows nothing.
	 */
	private void handleException(int aErrorCode) {

		switch(aErrorCode) {
		case ERROR_DB_NOT_SPECIFIED:
			Toast.makeText(mContext, "Database Error: not specified", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(mContext, "Database Error: Can't open database", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}

	}

}
