/*
 * Reports the stored version of one of six local SQLite database files kept in the app's external
 * database folder. getDbVersion runs the whole cycle. It calls open(), which deletes undersized
 * files and opens a handle via getReadableDatabase for each database file present. It then queries
 * the version table that matches the requested name. Finally it calls close(), which releases
 * every open handle and repeats the deletion sweep. A missing file, table or row, an unknown name
 * or an SQLException yields a LocalDbData holding -1 for both numbers and the current time.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.LocalDbData;
import hu.privavio.android.utils.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionCheckerDbAdapter extends DbAdapter {

	/**
	 * Each helper and database pair below serves one database file, and the database field is only
	 * usable between an open() and the following close().
	 */
	private GlDbHelper mDb1AdvertisingHelper;
	private SQLiteDatabase mdb1;
	private GlDbHelper mDb2ModuleSpcHelper;
	private SQLiteDatabase mdb2;
	private GlDbHelper mDb3DrugInformationHelper;
	private SQLiteDatabase mdb3;
	private GlDbHelper mDb4DrugTextInformationHelper;
	private SQLiteDatabase mdb4;
	private GlDbHelper mDb5InsuranceCompanyHelper;
	private SQLiteDatabase mdb5;
	private GlDbHelper mDb6SystemHelper;
	private SQLiteDatabase mdb6;

	public VersionCheckerDbAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	protected VersionCheckerDbAdapter open() throws SQLException {
		// The sweep checks ids 1 to 5, building each path as the name from getFilenameForId plus
		// ".db3".
		File actualFolder = AppDordeZo.getExternalDbStoragePath();
		// Remove database files that are too small to be valid
		for (int i = 1; i < 6; i++) {
			File deleteFile = new File(actualFolder + "/" + AppDordeZo.getFilenameForId(i) + ".db3");
			// File.length() is 0 for a file that does not exist, so missing files are skipped and
			// only files of 1 to 23999 bytes are deleted.
			if (deleteFile.length() < 24000 && deleteFile.length() > 0) {
				if (AppDordeZo.DEBUG) {
					Log.w(deleteFile.length() + " delete: " + deleteFile);
				}
				deleteFile.delete();
			}
		}
		// A missing file leaves its mdbN field null, also when an earlier call opened and closed it.
		// getDbVersion therefore checks each database for null before querying it.
		mdb1 = mdb2 = mdb3 = mdb4 = mdb5 = mdb6 = null;
		// Each database is checked under the file name held in its DB_NAME constant, with nothing
		// appended, and a helper is built only when that file exists.
		if ((new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_ADVERT))
				.exists() ) {
			mDb1AdvertisingHelper = new GlDbHelper(mCtx,
					AppDordeZo.DB_NAME_ADVERT, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mdb1 = mDb1AdvertisingHelper.getReadableDatabase();
		}
		if ((new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_MODULESPC))
				.exists() ) {
			mDb2ModuleSpcHelper = new GlDbHelper(mCtx,
					AppDordeZo.DB_NAME_MODULESPC, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mdb2 = mDb2ModuleSpcHelper.getReadableDatabase();
		}
		if ((new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_DRUG_INFORMATION))
				.exists()) {
			mDb3DrugInformationHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION,
					AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mdb3 = mDb3DrugInformationHelper.getReadableDatabase();
		}
		if ((new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_DRUG_TEXT_INFORMATION))
				.exists() ) {
			mDb4DrugTextInformationHelper = new GlDbHelper(mCtx,
					AppDordeZo.DB_NAME_DRUG_TEXT_INFORMATION, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mdb4 = mDb4DrugTextInformationHelper.getReadableDatabase();
		}
		if ((new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_INSURACNCE_COMPANY))
				.exists() ) {
			mDb5InsuranceCompanyHelper = new GlDbHelper(mCtx,
					AppDordeZo.DB_NAME_INSURACNCE_COMPANY, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mdb5 = mDb5InsuranceCompanyHelper.getReadableDatabase();
		}
		if ((new File(AppDordeZo.getExternalDbStoragePath().getAbsolutePath() + "/" + AppDordeZo.DB_NAME_SYSTEM))
				.exists() ) {
			mDb6SystemHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_SYSTEM,
					AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
			mdb6 = mDb6SystemHelper.getReadableDatabase();
		}

		// Returns this so the open adapter can be used in a call chain.
		return this;
	}

	/**
	 * Closes only the handles that open() set; the fields are not cleared here, and the next
	 * open() resets them instead.
	 */
	public void close() {
		if (mdb1 != null) {
			mdb1.close();
		}
		if (mdb2 != null) {
			mdb2.close();
		}
		if (mdb3 != null) {
			mdb3.close();
		}
		if (mdb4 != null) {
			mdb4.close();
		}
		if (mdb5 != null) {
			mdb5.close();
		}
		if (mdb6 != null) {
			mdb6.close();
		}
		// Repeats the size sweep from open(), now after every database handle has been closed.
		File actualFolder = AppDordeZo.getExternalDbStoragePath();
		for (int i = 1; i < 6; i++) {
			File deleteFile = new File(actualFolder + "/" + AppDordeZo.getFilenameForId(i) + ".db3");
			if (deleteFile.length() < 24000 && deleteFile.length() > 0) {
				if (AppDordeZo.DEBUG) {
					Log.w(deleteFile.length() + " delete: " + deleteFile);
				}
				deleteFile.delete();
			}
		}
	}

	/*
	 * VERSION CHECKS
	 */

	public LocalDbData getDbVersion(String name) {
		// Remains null only until one of the branches below assigns a result; each path through
		// the method sets it.
		LocalDbData ret = null;
		// Opens fresh handles on every call, so the result reflects the files on disk at the time
		// of the call.
		open();
		try {
			Cursor dbVersion = null;
			// The name is matched case-insensitively against the six constants; an unknown name,
			// or a known one whose file was absent, leaves the cursor null.
			if (name.equalsIgnoreCase(AppDordeZo.DB_NAME_ADVERT)) {
				if (mdb1 != null) {
					dbVersion = mdb1.rawQuery("SELECT * FROM VERSIONADVERTISING", new String[] {});
				}
			} else if (name.equalsIgnoreCase(AppDordeZo.DB_NAME_MODULESPC)) {
				if (mdb2 != null) {
					dbVersion = mdb2.rawQuery("SELECT * FROM VERSIONMODULESPC", new String[] {});
				}
			} else if (name.equalsIgnoreCase(AppDordeZo.DB_NAME_DRUG_INFORMATION)) {
				if (mdb3 != null) {
					dbVersion = mdb3.rawQuery("SELECT * FROM VERSIONDRUGINFORMATION", new String[] {});
				}
			} else if (name.equalsIgnoreCase(AppDordeZo.DB_NAME_DRUG_TEXT_INFORMATION)) {
				if (mdb4 != null) {
					dbVersion = mdb4.rawQuery("SELECT * FROM VERSIONDRUGTEXTINFORMATION", new String[] {});
				}
			} else if (name.equalsIgnoreCase(AppDordeZo.DB_NAME_INSURACNCE_COMPANY)) {
				if (mdb5 != null) {
					dbVersion = mdb5.rawQuery("SELECT * FROM VERSIONINSURANCECOMPANY", new String[] {});
				}
			} else if (name.equalsIgnoreCase(AppDordeZo.DB_NAME_SYSTEM)) {
				if (mdb6 != null) {
					dbVersion = mdb6.rawQuery("SELECT * FROM VERSIONSYSTEMLOCAL", new String[] {});
				}
			}

			// Only the first row of the version table is read, even if the table holds more.
			if (dbVersion != null && dbVersion.getCount() > 0) {
				dbVersion.moveToFirst();
				String dString = dbVersion.getString(dbVersion.getColumnIndex("VERSIONDATE"));
				Date d = null;
				int version = dbVersion.getInt(dbVersion.getColumnIndex("VERSIONNO"));
				// APPVERSIONNO is optional: getColumnIndex returns -1 when the column is absent,
				// and the value then stays -1.
				int appversion = -1;
				if (dbVersion.getColumnIndex("APPVERSIONNO") > -1)
				{
				    appversion = dbVersion.getInt(dbVersion.getColumnIndex("APPVERSIONNO"));
				}
				// Try several date formats, then a timestamp, falling back to now
				try {
					// A string of digits only fails each of the three patterns, because each
					// expects a separator after its first numeric field, so it is read as
					// milliseconds since the epoch.
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
					d = formatter.parse(dString);
				} catch (ParseException e) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					try {
						d = formatter.parse(dString);
					} catch (ParseException ex) {
						SimpleDateFormat formatter_en = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
						try {
							d = formatter_en.parse(dString);
						} catch (ParseException e1) {
							try {
								d = new Date(Long.parseLong(dString));
							} catch (NumberFormatException nfe) {
								if (AppDordeZo.DEBUG) {
									nfe.printStackTrace();
								}
								// When no pattern or number fits, the current time is used, so the
								// returned date is never null on this path.
								d = new Date();
							}
						}
					}
				}
				// The cursor is closed before the result is built, because the databases are
				// closed right after.
				dbVersion.close();
				ret = new LocalDbData(version, d, appversion);
			} else {
				if (dbVersion != null) {
					dbVersion.close();
				}
				// An empty version table gives the same fallback as a missing database: version
				// -1, app version -1, the current time.
				ret = new LocalDbData(-1, new Date(), -1);
			}
		} catch (SQLException e) {
			if (AppDordeZo.DEBUG) {
				e.printStackTrace();
			}
			// Covers failures such as querying a version table that does not exist in the opened
			// file.
			ret = new LocalDbData(-1, new Date(), -1);
		}
		// Runs on both the normal and the SQLException path, so every handle opened above is
		// released before returning.
		close();
		return ret;
	}
}
