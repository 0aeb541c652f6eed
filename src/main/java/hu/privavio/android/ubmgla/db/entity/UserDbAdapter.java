/*
 * Stores and reads per-user settings in the system database through one lazily created instance,
 * which keeps a writable handle in static fields. When the drug-information database file is
 * present, it is attached to that handle. loadUserInfo and saveUser map USER rows to User objects
 * and back, with flags stored as 1 or 0. The setter methods update single columns for the user
 * whose name is decrypted from preferences or passed in. Favourites are kept twice: as per-user
 * rows in HOUSELIST and as a HOUSELIST mark on PRODUCT. setFavorite updates both together, and
 * refreshHouseList rebuilds the marks for one user.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.SortimentData;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GlCipher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UserDbAdapter extends DbAdapter {
    
    private static UserDbAdapter sInstance;

    private static GlDbHelper mDbHelper;
    private static SQLiteDatabase mDb;
    
    public synchronized static UserDbAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new UserDbAdapter(AppDordeZo.getContext());
        }
        return sInstance;
    }

    private UserDbAdapter(Context ctx) {
        super(ctx);
        open();
    }
    
    @Override
    protected UserDbAdapter open() throws SQLException {
    	mDbHelper = new GlDbHelper(mCtx,
                AppDordeZo.DB_NAME_SYSTEM,
                AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
    	mDb = mDbHelper.getWritableDatabase();
    	// Id 3 is the one setAutomaticUpdate labels DrugInformation; the attach is skipped when
    	// that database is listed as missing.
    	if (!AppDordeZo.getNonExistingDbs().contains(3))
    		attachSupporterDBs();
        return this;
    }
    
    private void attachSupporterDBs() throws SQLException {
    	// SQLite also resolves unqualified table names in attached databases, so later statements
    	// can reach tables of DrugInformation.db3 without a prefix.
    	mDb.execSQL("ATTACH DATABASE \""+ AppDordeZo.getExternalDbStoragePath().getAbsolutePath() 
                + "/DrugInformation.db3"
                +"\" AS DrugInformation");
    }
    
    public static void close() {
    	if (sInstance != null) {
	        mDb.close();
	        mDbHelper.close();
	        sInstance = null;
    	}
    }

    /**
     * Checks whether the user table can be queried with the expected columns.
     * @return true if database valid otherwise false
     */
    public boolean checkIfValid() {
    	// Any exception, such as a missing table or column, leaves valid false; rows are never
    	// read.
    	boolean valid = false;
    	try {
    		Cursor c = mDb.rawQuery("SELECT COMPACTVIEW, DRUGINFORMATIONALLOW FROM USER ", null);
    		c.close();
    		valid = true;
    	}
    	catch (Exception e) {}
    	return valid;
    }
    
    /**
     * Load user information.
     * @param userName user name string.
     * @return User object if user exists otherwise null.
     */
    public User loadUserInfo(String userName) {
    	
    	String SSO_QUERY = "SELECT * FROM USER WHERE USERNAME = ? ";
	    Cursor c = mDb.rawQuery(SSO_QUERY, new String[] { userName });
	    
	    User user = null;

	    // Only the first matching row is read; each flag column counts as true only when it holds
	    // exactly 1.
	    if(c != null && c.getCount()>0) {
	    	user = new User();
	    	c.moveToFirst();
	    	user.setGUID(c.getString(c.getColumnIndex("GUID")));
	    	user.setmUserName(c.getString(c.getColumnIndex("USERNAME")));
	    	user.setmPassword(c.getString(c.getColumnIndex("PASSWORD")));
	    	user.setmFirstName(c.getString(c.getColumnIndex("FIRSTNAME")));
	    	user.setmLastName(c.getString(c.getColumnIndex("LASTNAME")));
	    	user.setmEmail(c.getString(c.getColumnIndex("EMAIL")));
	    	user.setmSSOCache(c.getString(c.getColumnIndex("SSOCACHE")));
	    	user.setmUserGroupId(c.getInt(c.getColumnIndex("USERGROUPID")));
	    	user.setmAdFree(c.getInt(c.getColumnIndex("ADFREE")) == 1 ? true : false);
	    	user.setmLicenceAgreament(c.getInt(c.getColumnIndex("LICENSEAGREEMENT")) == 1 ? true : false);
	    	user.setLoggedIn(c.getInt(c.getColumnIndex("LOGGEDIN")) == 1 ? true : false);
	    	user.setmLastLogin(c.getInt(c.getColumnIndex("LASTLOGIN")));
	    	user.setmSortimentId(c.getInt(c.getColumnIndex("SELECTSORTIMENTID")));
	    	user.setmInsuranceId(c.getInt(c.getColumnIndex("SELECTEDINSURANCECOMPANYID")));
	    	user.setCompactList(c.getInt(c.getColumnIndex("COMPACTVIEW")) == 1 ? true : false);
	    	user.setDruginfoUpdate(c.getInt(c.getColumnIndex("DRUGINFORMATIONALLOW")) == 1 ? true : false);
	    	user.setDrugTextUpdate(c.getInt(c.getColumnIndex("DRUGTEXTALLOW")) == 1 ? true : false);
	    	user.setInsuranceCopmanyUpdate(c.getInt(c.getColumnIndex("INSURANCECOMPANYALLOW")) == 1 ? true : false);
	    	user.setModuleSpcUpdate(c.getInt(c.getColumnIndex("SPC_UPDATE_ALLOW")) == 1 ? true : false);
	    	user.setActivationCodes(c.getString(c.getColumnIndex("ACTIVATION_CODES")));
	    	user.setLastSsoDate(c.getString(c.getColumnIndex("LAST_SSO_DATE")));
	    }
	    
	    c.close();
	    
	    return user;
    }

    @SuppressLint("SimpleDateFormat")
	public boolean saveUser(User u) {
    	boolean saved = true;
    	final String SSO_QUERY = "SELECT * FROM USER WHERE USERNAME = ?";
	    final String TABLE_USER_WHERE_USERNAME = "USERNAME = ?";
	    // The lookup decides between updating the existing row and inserting a new one.
	    Cursor c = mDb.rawQuery(SSO_QUERY, new String[] { u.getmUserName() });
	    
	    ContentValues cv = new ContentValues();
	    cv.put("GUID", u.getGUID());
	    cv.put("PASSWORD", u.getmPassword());
	    cv.put("FIRSTNAME", u.getmFirstName());
	    cv.put("LASTNAME", u.getmLastName());
	    cv.put("EMAIL", u.getmEmail());
	    cv.put("SSOCACHE", u.getmSSOCache());
	    cv.put("USERGROUPID", u.getmUserGroupId());
	    cv.put("ADFREE", u.ismAdFree());
	    cv.put("LOGGEDIN", u.isLoggedIn());
	    cv.put("LASTLOGIN", u.getmLastLogin());
	    cv.put("LICENSEAGREEMENT", u.ismLicenceAgreament());
	    cv.put("SELECTSORTIMENTID", u.getmSortimentId());
	    cv.put("SELECTEDINSURANCECOMPANYID", u.getmInsuranceId());
	    cv.put("COMPACTVIEW", u.isCompactList() ? 1 : 0);
	    cv.put("DRUGINFORMATIONALLOW", u.isDruginfoUpdate() ? 1 : 0);
	    cv.put("DRUGTEXTALLOW", u.isDrugTextUpdate() ? 1 : 0);
	    cv.put("INSURANCECOMPANYALLOW", u.isInsuranceCopmanyUpdate() ? 1 : 0);
	    cv.put("SPC_UPDATE_ALLOW", u.isModuleSpcUpdate() ? 1 : 0);
	    cv.put("ACTIVATION_CODES", u.getActivationCodes());
	    // A null date leaves LAST_SSO_DATE out, so an update keeps the stored value; otherwise it
	    // is written as text in yyyy-MM-dd HH:mm:ss form.
	    if (u.getLastSsoDate() != null)
	    	cv.put("LAST_SSO_DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(u.getLastSsoDate()));
	    
	    long result;
	    
    	// There is a user with this name
    	if(c != null && c.getCount()>0) {
    		try {
    			result = mDb.update("USER", cv, TABLE_USER_WHERE_USERNAME, 
					new String[] { u.getmUserName() });
    		}
    		catch (SQLiteDiskIOException e) {
    			// Reopen the database and retry once
    			close();
    			getInstance();
    			result = mDb.update("USER", cv, TABLE_USER_WHERE_USERNAME, 
    					new String[] { u.getmUserName() });
    		}
    	}
    	else {
    		// The name is added only on insert, and LICENSEAGREEMENT is forced to false, so a new
    		// row never starts with the agreement accepted, whatever u holds.
    		cv.put("USERNAME", u.getmUserName());
    		cv.put("LICENSEAGREEMENT", false);	
    		// insert returns -1 on failure, mapped here to 0 so both branches yield a row count.
    		result = mDb.insert("USER", null, cv) != -1 ? 1 : 0;
    	}
    	
    	c.close();

    	// True only when exactly one row changed; an update touching several rows with the same
    	// name returns false.
    	return result != 1 ? false : saved;
    }

	public ArrayList<SortimentData> getSortiments() {

		// Returns null, not an empty list, when SORTIMENT has no rows; items follow SORTIMENTSORT
		// order.
		ArrayList<SortimentData> res = null;
		Cursor c = mDb.rawQuery("SELECT SORTIMENTID, SORTIMENTNAME, SORTIMENTCOUNT"
				+ " FROM SORTIMENT ORDER BY SORTIMENTSORT", null);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			res = new ArrayList<>();
			do {
				SortimentData data = new SortimentData(
						c.getInt(c.getColumnIndex("SORTIMENTID")),
						c.getString(c.getColumnIndex("SORTIMENTNAME")),
						c.getInt(c.getColumnIndex("SORTIMENTCOUNT")));
				res.add(data);
			}while(c.moveToNext());
		}
		
		c.close();
		
		return res;
	}

	public void refreshHouseList(User u) {
		/* Step one clear all house items from list */
		try {
			ContentValues cv = new ContentValues();
			cv.putNull("HOUSELIST");
			
			mDb.update("PRODUCT", cv, 
					"HOUSELIST IS NOT NULL", 
					null);
			
			/* Step two update house items */
			ContentValues cvMark = new ContentValues();
			cvMark.put("HOUSELIST", "1");
			// The subquery selects only this user's HOUSELIST rows, so afterwards exactly their
			// products carry the mark '1'.
			mDb.update("PRODUCT", cvMark, 
					"PRODUCTID IN (SELECT " 
					+ "PRODUCTID" 
					+ " FROM HOUSELIST" 
					+ " WHERE USERNAME = ?)",
					new String[] {
						u.getmUserName()
					});
		}catch (Exception e) {
			// Errors from either step are logged and swallowed, so callers get no failure signal.
			Log.e("GLAPP", "Error in refresh house list");
		}
	}

	public void setFavorite(boolean isFavorite, int id) {

		// The user name comes from the encrypted preference and is decrypted on each call.
		String userNameString = GlCipher.decrypt(
			AppDordeZo.getPrefs().getString(
    			AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, null));
		
		if (isFavorite) {
			ContentValues cv = new ContentValues();
			cv.put("PRODUCTID", id);
			cv.put("USERNAME", userNameString);
			// Adds the user's favourite row, then clears and reuses cv to set the product's mark
			// to 1.
			mDb.insert("HOUSELIST", null, cv);
			cv.clear();
			cv.put("HOUSELIST", 1);
			mDb.update("PRODUCT", cv, "PRODUCTID = ? ", 
					new String[] { "" + id });
		}
		else {
			// Removal deletes only this user's row but clears the product mark outright.
			mDb.delete("HOUSELIST", 
					"PRODUCTID = ? AND " +
					"USERNAME = ? ", new String[] { "" + id, userNameString } );
			ContentValues cv = new ContentValues();
			cv.putNull("HOUSELIST");
			mDb.update("PRODUCT", cv, "PRODUCTID = ? ", 
					new String[] { "" + id });
		}
    }
	
	public void setCompactMode(Boolean isCompact) {
		
		String userNameString = GlCipher.decrypt(
			AppDordeZo.getPrefs().getString(
    			AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, null));

		ContentValues cv = new ContentValues();
		// Updates only the row of the user named in the encrypted preference.
		cv.put("COMPACTVIEW", isCompact ? 1 : 0);
		mDb.update("USER", cv, 
				"USERNAME = ?", 
				new String[] {
				userNameString 
				});
	}

	public void setAutomaticUpdate(int dbId, boolean isChecked, String userName) {
		
		ContentValues cv = new ContentValues();
		// Database ids 2 to 5 select the permission column; any other id puts no column into cv.
		switch (dbId) {
			case 2: // SPC
				cv.put("SPC_UPDATE_ALLOW", isChecked ? 1 : 0);
				break;
			
			case 3: // DrugInformation
				cv.put("DRUGINFORMATIONALLOW", isChecked ? 1 : 0);
				break;
				
			case 4: // DrugText
				cv.put("DRUGTEXTALLOW", isChecked ? 1 : 0);
				break;
				
			case 5: // InsuranceInfo
				cv.put("INSURANCECOMPANYALLOW", isChecked ? 1 : 0);
				break;
			default: break;
		}
		mDb.update("USER", cv, 
				"USERNAME = ?", 
				new String[] {
				userName 
				});
	}
	
	/**
	 * Loads the user whose name is stored encrypted in the preferences.
	 * @return  current user object otherwise null.
	 */
	public static User getCurrentUser() {
		// Returns null when no USER row has the decrypted name.
		return UserDbAdapter.getInstance().loadUserInfo(GlCipher.decrypt(
    		AppDordeZo.getPrefs().getString(
    		AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, null)));
	}
}
