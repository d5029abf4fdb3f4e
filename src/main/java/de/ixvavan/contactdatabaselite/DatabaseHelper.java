/*
 * Keeps consigner and adressee profiles in two SQLite tables of one database file in the app's
 * database folder, with insert, update, lookup-by-id, list and delete calls. The constructor only
 * moves an existing file from a folder on external storage into that folder. open() creates the
 * inner SQLiteHelper, which builds the tables on first creation, and stores the writable handle
 * that every data method shares. So open() must run before any data call, and closeAll() ends the
 * session.
 */
package de.ixvavan.contactdatabaselite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper 
{ 
	  /**
	   * Folder on external storage, with a trailing slash; it is only read as the source of the
	   * one-time move.
	   */
	  private String dbPath = ""; 
	  private String DATABASE = "ContactsDB.dat"; 
	  /**
	   * Filled with the bare file name in the constructor, so SQLiteOpenHelper resolves it to the
	   * same file that getDatabasePath(DATABASE) returns.
	   */
	  private String DATABASE_NAME = "";
      private String CONSIGNER_TABLE_NAME="consigner"; 
      private String ADRESSEE_TABLE_NAME="adressee"; 

	  private int DATABASE_VERSION = 1;
	  
	  // Table Consigner
	  // Primary Key should be autoincrement
	  private final String CONSIGNER_KEY_ID = "_id"; 
	  // all rows type as text to make the value save anyway
	  private final String CONSIGNER_NAME = "consigner_name"; 
	  private final String CONSIGNER_LAST_NAME = "consigner_last_name"; 
	  private final String CONSIGNER_STREET = "consigner_street"; 
	  private final String CONSIGNER_STREET_NUMBER = "consigner_street_number"; 
	  private final String CONSIGNER_POSTAL_CODE = "consigner_postal_code"; 
	  private final String CONSIGNER_CITY = "consigner_city"; 
	  private final String CONSIGNER_LAND = "consigner_land"; 
	  private final String CONSIGNER_TEL = "consigner_phone"; 
	  private final String CONSIGNER_EMAIL = "consigner_email"; 

	  // Table Adressee
	  // Primary Key should be autoincrement
	  private final String ADRESSEE_ID = "_id"; 
	  // all rows type as text to make the value save anyway
	  private final String ADRESSEE_NAME = "adressee_name"; 
	  private final String ADRESSEE_EMAIL = "adressee_email"; 
	  private final String ADRESSEE_CUSTOM_ID = "adressee_custom_id"; 

	  
	  /**
	   * Each data column is text; _id is an autoincrementing integer, so ids of deleted rows are
	   * not handed out again.
	   */
	  private final String CREATE_CONSIGNER_TABLE = 
		        "create table if not exists " +
		        CONSIGNER_TABLE_NAME + 
		        " (" + CONSIGNER_KEY_ID + " integer primary key autoincrement, "
		   		+ CONSIGNER_NAME + " text, "
		   		+ CONSIGNER_LAST_NAME + " text, "
		   		+ CONSIGNER_STREET + " text, "
		   		+ CONSIGNER_STREET_NUMBER + " text, "
		   		+ CONSIGNER_POSTAL_CODE + " text, "
		   		+ CONSIGNER_CITY + " text, "
		   		+ CONSIGNER_LAND + " text, "
		   		+ CONSIGNER_TEL + " text, "
		   		+ CONSIGNER_EMAIL + " text);";

	  private final String CREATE_ADRESSEE_TABLE = 
		        "create table if not exists " +
		     ADRESSEE_TABLE_NAME + // Table's name
		       " (" + ADRESSEE_ID + " integer primary key autoincrement, "
		   		+ ADRESSEE_NAME + " text, "
		   		+ ADRESSEE_EMAIL + " text, "
		   		+ ADRESSEE_CUSTOM_ID + " text);";

	  
	  
	  private Context mContext;
	  private SQLiteHelper mSQLiteHelper;
	  /**
	   * Null until open() runs, so a data call made earlier throws a NullPointerException.
	   */
	  private SQLiteDatabase mSQLiteDatabase;
	  
	  public DatabaseHelper(Context ctx) 
	  {
		    mContext = ctx;
			dbPath = Environment.getExternalStorageDirectory().toString() + "/omd_engraving_helper_lite/datas/";
			// The profiles live in the app's own database folder, out of other apps' reach; a
			// database that an earlier version kept in the shared folder is moved there once.
			DATABASE_NAME = DATABASE;
			File shared = new File(dbPath + DATABASE);
			File own = ctx.getDatabasePath(DATABASE);
			// The move runs only when the shared file exists and no own copy exists yet, so an
			// existing own database is never overwritten.
			if (shared.exists() && !own.exists())
			{
				// The databases folder may not exist before the first open, and FileOutputStream
				// cannot create it.
				own.getParentFile().mkdirs();
				try (InputStream in = new FileInputStream(shared); OutputStream out = new FileOutputStream(own))
				{
					byte[] buffer = new byte[8192];
					// read returns -1 at end of stream, which ends the loop; each pass writes only
					// the bytes just read.
					for (int read; (read = in.read(buffer)) > 0; )
					{
						out.write(buffer, 0, read);
					}
				}
				catch (IOException e)
				{
					// A failed copy leaves no partial file, so the shared file stays and the move
					// is tried again on the next construction.
					own.delete();
				}
				if (own.exists())
				{
					// The source is removed only after a full copy exists.
					shared.delete();
				}
			}
		    
	  }
	  
		// Open Database con
	  public DatabaseHelper open() throws SQLException 
	  {
		    mSQLiteHelper = new SQLiteHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		    // On a new file this calls SQLiteHelper.onCreate, which creates both tables; the same
		    // handle serves all later calls.
		    mSQLiteDatabase = mSQLiteHelper.getWritableDatabase();
		    return this;		    
	  }
	  
	  // Close Database con
	  public void closeAll() 
	  {
		  // Closing the helper also closes the handle from getWritableDatabase.
		  mSQLiteHelper.close();
	  }

	  
	  /*
	   * 	INSERT			
	   */
	  
	  public long insertConsignerProfile(String conName, 
			  	String conLastName,
			  	String conStreet,
			  	String conStreetNumber,
			  	String conPostalCode,
			  	String conCity,
			  	String conLand,
			  	String conTel,
			  	String conEmail
			  	)
	  {
			ContentValues consignerValues = new ContentValues();
		    consignerValues.put(CONSIGNER_NAME, conName);
		    consignerValues.put(CONSIGNER_LAST_NAME, conLastName);
		    consignerValues.put(CONSIGNER_STREET, conStreet);
		    consignerValues.put(CONSIGNER_STREET_NUMBER, conStreetNumber);
		    consignerValues.put(CONSIGNER_POSTAL_CODE, conPostalCode);
		    consignerValues.put(CONSIGNER_CITY, conCity);
		    consignerValues.put(CONSIGNER_LAND, conLand);
		    consignerValues.put(CONSIGNER_TEL, conTel);
		    consignerValues.put(CONSIGNER_EMAIL, conEmail);
		    
		    // Returns the new row's _id, or -1 if the insert fails; the values are never empty, so
		    // the null column hack is not needed.
		    return mSQLiteDatabase.insert(CONSIGNER_TABLE_NAME, null, consignerValues);

	  }
	  
	  /*
	   * 	UPDATE			
	   *	
	   */

	  public long updateConsignerProfile(String id,
			  	String conName, 
			  	String conLastName,
			  	String conStreet,
			  	String conStreetNumber,
			  	String conPostalCode,
			  	String conCity,
			  	String conLand,
			  	String conTel,
			  	String conEmail
			  	)
	  {
		    ContentValues consignerValues = new ContentValues();  
		    consignerValues.put(CONSIGNER_NAME, conName);
		    consignerValues.put(CONSIGNER_LAST_NAME, conLastName);
		    consignerValues.put(CONSIGNER_STREET, conStreet);
		    consignerValues.put(CONSIGNER_STREET_NUMBER, conStreetNumber);
		    consignerValues.put(CONSIGNER_POSTAL_CODE, conPostalCode);
		    consignerValues.put(CONSIGNER_CITY, conCity);
		    consignerValues.put(CONSIGNER_LAND, conLand);
		    consignerValues.put(CONSIGNER_TEL, conTel);
		    consignerValues.put(CONSIGNER_EMAIL, conEmail);  
	    
		    // Binds id as a text argument and returns the number of rows changed, 0 when no _id
		    // matches; a null id becomes the text "null".
		    return mSQLiteDatabase.update(CONSIGNER_TABLE_NAME, consignerValues, CONSIGNER_KEY_ID + " = ?", new String[] {String.valueOf(id)});
	  }

	  
	  
	  
	  
	  /*
	   * 	INSERT			
	   */
	  
	  public long insertAdresseeProfile(String adName, 
			  	String adMail,
			  	String adCustomID
			  	)
	  {
			ContentValues adresseeValues = new ContentValues();
			adresseeValues.put(ADRESSEE_NAME, adName);
			adresseeValues.put(ADRESSEE_EMAIL, adMail);
			adresseeValues.put(ADRESSEE_CUSTOM_ID, adCustomID);

			// Returns the new _id, or -1 on failure.
			return mSQLiteDatabase.insert(ADRESSEE_TABLE_NAME, null, adresseeValues);
	  }
	  
	  /*
	   * 	UPDATE			
	   *	
	   */

	  public long updateAdresseeProfile(String id,
		  	  	String adName, 
			  	String adMail,
			  	String adCustomID
			  	)
	  {
		    ContentValues adresseeValues = new ContentValues();
		    adresseeValues.put(ADRESSEE_NAME, adName);
		    adresseeValues.put(ADRESSEE_EMAIL, adMail);
		    adresseeValues.put(ADRESSEE_CUSTOM_ID, adCustomID);
		    
		    // Returns the count of rows changed, 0 if no _id matches.
		    return mSQLiteDatabase.update(ADRESSEE_TABLE_NAME, adresseeValues, ADRESSEE_ID + " = ?", new String[] {String.valueOf(id)});
	  }


	  /*
	   * 	Get Consigner Name		
	   */
	  public Cursor getConsignerName(String id)
	  {
		  // Reads only _id and both name columns of the one row with the given _id.
		  Cursor c =  mSQLiteDatabase.query(CONSIGNER_TABLE_NAME, 
				  new String[] {
				  		CONSIGNER_KEY_ID,
			   			CONSIGNER_NAME,
			   			CONSIGNER_LAST_NAME
				  },
				  CONSIGNER_KEY_ID + " = ?",
				  new String[] {String.valueOf(id)},
				  null,
				  null,
				  null);
		    if (c != null) {
		        // Places the cursor on the found row; when no row matches, moveToFirst returns
		        // false and the caller must check getCount before reading. The caller owns the
		        // cursor and must close it.
		        c.moveToFirst();
		    }
		    return c;
	  }

	  
	  /*
	   * 	Get Consigner Profile		
	   */
	  public Cursor getConsignerProfileData(String id)
	  {
		  // A null column list returns every column of the matching row.
		  Cursor c = mSQLiteDatabase.query(CONSIGNER_TABLE_NAME, 
				  null,
				  CONSIGNER_KEY_ID + " = ?",
				  new String[] {String.valueOf(id)},
				  null,
				  null,
				  null);
		    if (c != null) {
		        c.moveToFirst();
		    }
		    return c;
	  }
	  
	  /*
	   * 	Get Adressee Name		
	   */
	  public Cursor getAdresseeName(String id)
	  {
		  // Reads _id and the name of one adressee row.
		  Cursor c =  mSQLiteDatabase.query(ADRESSEE_TABLE_NAME, 
				  new String[] {
				  		ADRESSEE_ID,
				  		ADRESSEE_NAME
				  },
				  ADRESSEE_ID + " = ?",
				  new String[] {String.valueOf(id)},
				  null,
				  null,
				  null);
		    if (c != null) {
		        c.moveToFirst();
		    }
		    return c;
	  }

	  /*
	   * 	Get Adressee Profile		
	   */
	  public Cursor getAdresseeProfileData(String id)
	  {
		  // Returns every column of one adressee row, positioned on it if found.
		  Cursor c = mSQLiteDatabase.query(ADRESSEE_TABLE_NAME, 
				  null,
				  ADRESSEE_ID + " = ?",
				  new String[] {String.valueOf(id)},
				  null,
				  null,
				  null);
		    if (c != null) {
		        c.moveToFirst();
		    }
		    return c;
	  }
	  
	  
	  
	  
	  /**
	   * A null where clause removes every consigner row.
	   */
	  public int deleteConsignerDatas(){	     
		    return mSQLiteDatabase.delete(CONSIGNER_TABLE_NAME, null, null);
	  }
	  
	  public int deleteConsignerDatas(String contactID)
	  {	  
		  Log.d("engrave", "delete Con ID:"+contactID);
		  	// Removes at most one row, since _id is the primary key; returns how many were
		  	// deleted.
		  	return mSQLiteDatabase.delete(CONSIGNER_TABLE_NAME, CONSIGNER_KEY_ID+" = ?", new String[] {String.valueOf(contactID)});
	  }
	  
	  public int deleteAdresseeDatas(String contactID)
	  {	  
			Log.d("engrave", "delete ADR ID:"+contactID);
			return mSQLiteDatabase.delete(ADRESSEE_TABLE_NAME, ADRESSEE_ID+" = ?", new String[] {String.valueOf(contactID)});
	  }
	  
	  /**
	   * Removes every adressee row.
	   */
	  public int deleteAdresseeDatas(){   

		    return mSQLiteDatabase.delete(ADRESSEE_TABLE_NAME, null, null);
	  }
	  
	  /*
	   * 	Get All Consigner Profiles		
	   */
	  
	  public Cursor getConsignerProfiles()
	  {
		  String[] columns = new String[] {
				  		CONSIGNER_KEY_ID,
						CONSIGNER_NAME,
						CONSIGNER_LAST_NAME,
						CONSIGNER_STREET,
						CONSIGNER_STREET_NUMBER,
						CONSIGNER_POSTAL_CODE,
						CONSIGNER_CITY,
						CONSIGNER_LAND,
						CONSIGNER_TEL,
						CONSIGNER_EMAIL
		  };

		  // No filter or order, so rows come back in whatever order SQLite scans them; the cursor
		  // is left before the first row, so callers step it with moveToNext.
		  Cursor consignerCursor = mSQLiteDatabase.query(CONSIGNER_TABLE_NAME, columns, null, null, null, null, null, null);
		  return consignerCursor;
	  }
	  
	  
	  public Cursor getAdresseeProfiles()
	  {
		  String[] columns = new String[] {
				  		ADRESSEE_ID,
				  		ADRESSEE_NAME,
						ADRESSEE_EMAIL,
						ADRESSEE_CUSTOM_ID
		  };

		  // Same as the consigner list, but for the adressee table.
		  Cursor adresseeCursor = mSQLiteDatabase.query(ADRESSEE_TABLE_NAME, columns, null, null, null, null, null);
		  return adresseeCursor;
	  }
	  
	  
	  	/**
	  	 * An inner, non-static class, so onCreate can read the outer instance's create statements.
	  	 */
	  	public class SQLiteHelper extends SQLiteOpenHelper
	  	{

			public SQLiteHelper(Context context, String name,
					SQLiteDatabase.CursorFactory factory, int version) {
				super(context, name, factory, version);
			}

			/**
			 * Runs only when the database file is new; "if not exists" keeps both statements
			 * harmless if a table is already there.
			 */
			@Override
			public void onCreate(SQLiteDatabase db) {
				/*
				 * Consigner Databe
				 */
			    db.execSQL(CREATE_CONSIGNER_TABLE);
			    
			    /*
				 * Adressee Database
				 */
			    db.execSQL(CREATE_ADRESSEE_TABLE);

			}

			/**
			 * Called only when DATABASE_VERSION is higher than the version stored in the file; at
			 * version 1 it never runs.
			 */
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
			}

	  	}
}
