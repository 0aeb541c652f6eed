/*
 * Reads ad records and image blobs from the advertisement database. A lazily created singleton
 * opens the database in its constructor. Each getInstance call checks the current user's sponsor
 * id and sets two statics: which table the queries read, and whether they add a SPONSORID
 * condition. So the queries follow the last getInstance call. Ad queries keep rows whose place
 * matches, whose date range holds today, whose user group is 0 or the stored preference, and whose
 * image exists in ADIMAGE.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.utils.Log;

import java.io.File;
import java.util.TreeMap;

public class AdvertisementDbAdapter extends DbAdapter {

	private static GlDbHelper mAdvertisementDbHelper;
	private static SQLiteDatabase mAdvertisementDb;

	private static AdvertisementDbAdapter sInstance = null;

	/**
	 * This static is shared by all callers and is overwritten on each getInstance.
	 */
	private static String mTableName = "ADVERTISEMENT";

	/**
	 * When true, each ad query adds the current user's sponsor id as a literal SPONSORID
	 * condition.
	 */
	private static boolean isSponsored = false;
	
	/**
	 * This is only a flag: getInstance does not read it, so the database can be opened again while
	 * it is set.
	 */
	private static boolean isLocked = false;

	public synchronized static AdvertisementDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new AdvertisementDbAdapter(AppDordeZo.getContext());
		}

		// Runs on every call, not only on creation, so a change of user takes effect at the next
		// getInstance.
		if (UserDbAdapter.getCurrentUser().getSponsorId() != 0) {
			mTableName = "ADVERTISEMENT_SID";
			isSponsored = true;
		} else {
			mTableName = "ADVERTISEMENT";
			isSponsored = false;
		}

		return sInstance;
	}
	
	/**
	 * Returns the static handle; after close() and before the next getInstance it refers to a
	 * closed database.
	 */
	public SQLiteDatabase getDatabase() {
		return mAdvertisementDb;
	}

	private AdvertisementDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	protected AdvertisementDbAdapter open() throws SQLException {
		// On failure, debug builds log the error and the free space. The rethrown exception
		// carries the original message plus the free space, but not the original exception as its
		// cause.
		try {
			mAdvertisementDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_ADVERT, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mAdvertisementDb = mAdvertisementDbHelper.getReadableDatabase();
		} catch (SQLException e) {
			if (AppDordeZo.DEBUG) {
				Log.e(e);
				Log.e("Available space: " + AppDordeZo.getFreeSpace());
			}
			throw new SQLException(e.getMessage() + "\nAvailable space: " + AppDordeZo.getFreeSpace());
		}
		return this;
	}
	
	/**
	 * Lock the database and close it
	 */
	public static void lockDatabase(){
		// The flag is set before closing, so a caller that checks isLocked sees it as soon as the
		// close starts.
		isLocked = true;
		close();
	}
	
	/**
	 * Unlock the database
	 */
	public static void unlockDatabase(){
		isLocked = false;
	}
	
	public static boolean isLocked(){
		return isLocked;
	}
	
	/**
	 * Check if advertisement database exists 
	 */
	public boolean isDbExists(){
		// Builds the same path that open() uses and only tests that the file is there, without
		// going through the helper, which would create the file.
		File file = new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_ADVERT);
		return file.exists(); 
	}
	
	/**
	 * Guarded by sInstance, so repeated calls do nothing; the next getInstance opens the database
	 * again.
	 */
	public static void close() {
		if (sInstance != null) {
			mAdvertisementDb.close();
			mAdvertisementDbHelper.close();
			sInstance = null;
		}
	}
	
	/**
	 * Create Advertisement list by place
	 * @param placeId: place number in advertisements
	 * @return Advertisement List by place
	 */
	public TreeMap<String, Advertisement> fetchAdvertisementList(int placeId) {
		TreeMap<String, Advertisement> result = new TreeMap<String, Advertisement>();
		Advertisement ad = null;
		// The user id preference is used as the user group id. With the default "0", only ads with
		// UserGroupID 0 match.
		String userGroupId = AppDordeZo.getPrefs().getString(AppDordeZo.PREF_USER_ID, "0");

		// date('now') is SQLite's current date, and BETWEEN includes both the first and the last
		// day. Ads whose image has no ADIMAGE row are left out by the join.
		Cursor c = mAdvertisementDb.rawQuery(
				"SELECT DISTINCT a.ADID, a.IMAGEID, a.ADDISPLAYTIMESEC, a.PLACE, a.TARGETURL, a.TARGETPRODUCTID, a.TARGETPRODUCTATC, a.TARGETPRODUCTCOMPANY, a.TARGETPRODUCTMOLECULE FROM " 
		+ mTableName + " a, ADIMAGE b WHERE a.PLACEID = ? AND date('now') BETWEEN a.ADDATEFROM "
		+"AND a.ADDATETO AND (UserGroupID = 0 OR UserGroupID = ?) AND a.IMAGEID = b.IMAGEID "
		+ (isSponsored ? (" AND a.SPONSORID = " + UserDbAdapter.getCurrentUser().getSponsorId()) : "") 
				,new String[] { placeId + "", userGroupId });

		if (c != null && c.getCount()>0) {
			c.moveToFirst();

			do {
				ad = new Advertisement();
				ad.setAdid(c.getInt(c.getColumnIndex("ADID")));
				ad.setImageid(c.getInt(c.getColumnIndex("IMAGEID")));
				ad.setAddisplaytimesec(c.getInt(c.getColumnIndex("ADDISPLAYTIMESEC")));
				ad.setPlace(c.getString(c.getColumnIndex("PLACE")));
				ad.setTargeturl(c.getString(c.getColumnIndex("TARGETURL")));
				ad.setTargetproductid(c.getInt(c.getColumnIndex("TARGETPRODUCTID")));
				ad.setTargetproductatc(c.getString(c.getColumnIndex("TARGETPRODUCTATC")));
				ad.setTargetproductcompany(c.getInt(c.getColumnIndex("TARGETPRODUCTCOMPANY")));
				ad.setTargetproductmolecule(c.getInt(c.getColumnIndex("TARGETPRODUCTMOLECULE")));
				// Ads with the same PLACE replace earlier ones, so only the last row for that
				// value is kept. Rows with a null PLACE use their row position, such as "0" or
				// "2". TreeMap sorts the keys as strings, so "10" comes before "2".
				if(ad.getPlace() != null){
					result.put(ad.getPlace(), ad);
				} else {
					result.put(c.getPosition() + "", ad);
				}
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Create random Advertisement
	 * @return Advertisement
	 */
	public Advertisement fetchRandomAdvertisement() {
		Advertisement ad = null;
		String userGroupId = AppDordeZo.getPrefs().getString(AppDordeZo.PREF_USER_ID, "0");

		// The place id is fixed at 1, and ORDER BY Random() LIMIT 1 picks one matching ad, which
		// can differ from call to call.
		Cursor c = mAdvertisementDb.rawQuery("SELECT DISTINCT a.ADID, a.IMAGEID, a.ADDISPLAYTIMESEC, a.PLACE, a.TARGETURL, a.TARGETPRODUCTID, a.TARGETPRODUCTATC, a.TARGETPRODUCTCOMPANY, a.TARGETPRODUCTMOLECULE FROM " 
		+ mTableName + " a, ADIMAGE b WHERE a.PLACEID = 1 AND date('now') BETWEEN a.ADDATEFROM "
		+"AND a.ADDATETO AND (UserGroupID = 0 OR UserGroupID = ?) AND a.IMAGEID = b.IMAGEID "
		+ (isSponsored ? (" AND a.SPONSORID = " + UserDbAdapter.getCurrentUser().getSponsorId()) : "")
		+ " ORDER BY Random() LIMIT 1", new String[] { userGroupId });
				

		if (c != null && c.getCount()>0) {
			c.moveToFirst();
			ad = new Advertisement();
			ad.setAdid(c.getInt(c.getColumnIndex("ADID")));
			ad.setImageid(c.getInt(c.getColumnIndex("IMAGEID")));
			ad.setAddisplaytimesec(c.getInt(c.getColumnIndex("ADDISPLAYTIMESEC")));
			ad.setPlace(c.getString(c.getColumnIndex("PLACE")));
			ad.setTargeturl(c.getString(c.getColumnIndex("TARGETURL")));
			ad.setTargetproductid(c.getInt(c.getColumnIndex("TARGETPRODUCTID")));
			ad.setTargetproductatc(c.getString(c.getColumnIndex("TARGETPRODUCTATC")));
			ad.setTargetproductcompany(c.getInt(c.getColumnIndex("TARGETPRODUCTCOMPANY")));
			ad.setTargetproductmolecule(c.getInt(c.getColumnIndex("TARGETPRODUCTMOLECULE")));
		}
		c.close();
		return ad;
	}
	
	/**
	 * Create Advertisement by place and product id
	 * @param place: place number in advertisements
	 * @param productId: drug ID
	 * @return Advertisement 
	 */
	public Advertisement fetchAdvertisementsByProductId( int place, int productId) {
		Advertisement ad = null;
		String userGroupId = AppDordeZo.getPrefs().getString(AppDordeZo.PREF_USER_ID, "0");

		// The product id is matched against the PLACE column, and this query also selects the
		// image blob.
		Cursor c = mAdvertisementDb.rawQuery(
				"SELECT DISTINCT a.ADID, a.PLACEID, a.IMAGEID, a.ADDISPLAYTIMESEC, a.PLACE, b.IMAGE, a.TARGETURL, a.TARGETPRODUCTID, a.TARGETPRODUCTATC, " +
				"a.TARGETPRODUCTCOMPANY, a.TARGETPRODUCTMOLECULE FROM " 
		+ mTableName + " a, ADIMAGE b WHERE a.PLACEID = ? AND date('now') BETWEEN a.ADDATEFROM "
		+"AND a.ADDATETO AND (UserGroupID = 0 OR UserGroupID = ?) "
		+"AND a.IMAGEID = b.IMAGEID AND a.PLACE = ?"
		+ (isSponsored ? (" AND a.SPONSORID = " + UserDbAdapter.getCurrentUser().getSponsorId()) : "")
				,new String[] { place + "", userGroupId , productId + ""});

		// Only the first matching row is used; the method returns null when no row matches.
		if (c != null && c.getCount()>0) {
			c.moveToFirst();
			ad = new Advertisement();
			ad.setAdid(c.getInt(c.getColumnIndex("ADID")));
			ad.setImageid(c.getInt(c.getColumnIndex("IMAGEID")));
			ad.setAddisplaytimesec(c.getInt(c.getColumnIndex("ADDISPLAYTIMESEC")));
			ad.setPlace(c.getString(c.getColumnIndex("PLACE")));
			byte[] imageData = c.getBlob(c.getColumnIndex("IMAGE"));
			// BitmapFactory returns null when the blob cannot be decoded, so the ad then holds a
			// null image.
			ad.setImage(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
			ad.setTargeturl(c.getString(c.getColumnIndex("TARGETURL")));
			ad.setTargetproductid(c.getInt(c.getColumnIndex("TARGETPRODUCTID")));
			ad.setTargetproductatc(c.getString(c.getColumnIndex("TARGETPRODUCTATC")));
			ad.setTargetproductcompany(c.getInt(c.getColumnIndex("TARGETPRODUCTCOMPANY")));
			ad.setTargetproductmolecule(c.getInt(c.getColumnIndex("TARGETPRODUCTMOLECULE")));
		}
		c.close();
		return ad;
	}
	
	/**
	 * Get blob from Advertisement 
	 * @param imageId: advertisement image ID
	 * @return byte array from blob 
	 */
	public byte[] fetchAdvertisementImage(int imageId) {
		byte[] imageData = null;

		// The join returns the image only if an ad in the current table uses it; unlike the other
		// queries, there is no date, group or sponsor filter.
		Cursor c = mAdvertisementDb.rawQuery(
				"SELECT b.IMAGE FROM " 
		+ mTableName + " a, ADIMAGE b WHERE a.IMAGEID = b.IMAGEID AND b.IMAGEID = ? "
				,new String[] { imageId + ""});

		if (c != null && c.getCount()>0) {
			c.moveToFirst();
			imageData = c.getBlob(c.getColumnIndex("IMAGE"));
		}
		c.close();
		return imageData;
	}
	
}
