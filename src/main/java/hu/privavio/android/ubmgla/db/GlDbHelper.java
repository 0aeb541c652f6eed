/*
 * Opens an SQLite file at a given directory and name, using the app version as its schema version.
 * On create or upgrade it adds columns to the USER table, but only in the system database. It then
 * writes a default locale row into android_metadata for every database. Every SQL error is caught
 * and dropped, so neither callback ever throws from these statements.
 */
package hu.privavio.android.ubmgla.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.privavio.android.ubmgla.AppDordeZo;

public class GlDbHelper extends SQLiteOpenHelper {
	public GlDbHelper(Context context, String pDbName, String pDbPath) {
		// The path is the directory plus "/" plus the name, so "/x/db" and "a.db" give
		// "/x/db/a.db". Because the schema version is the app version, each app version with a
		// higher number makes the framework call onUpgrade on existing files.
		super(context, pDbPath + "/" + pDbName, null, AppDordeZo.getAppVersion());

	}

	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only a database whose path contains the system database name gets the column additions;
		// every other database goes straight to the metadata step.
		if (db.getPath().contains(AppDordeZo.DB_NAME_SYSTEM)) {
			// All four ALTERs share one try, so the first one that fails (for example on a column
			// that already exists) skips the rest without any error reaching the caller.
			try {
				final String addUserSpcUpdateAllow = "ALTER TABLE USER ADD COLUMN " + "SPC_UPDATE_ALLOW" + " INTEGER NOT NULL DEFAULT 0";
				final String addUserActivationCodes = "ALTER TABLE USER ADD COLUMN " + "ACTIVATION_CODES" + " TEXT DEFAULT NULL";
				final String addUserLastSsoDate = "ALTER TABLE USER ADD COLUMN " + "LAST_SSO_DATE" + " TEXT DEFAULT NULL";
				final String addUserGuidColumn = "ALTER TABLE USER ADD COLUMN " + "GUID" + " TEXT DEFAULT NULL";
				db.execSQL(addUserSpcUpdateAllow);
				db.execSQL(addUserActivationCodes);
				db.execSQL(addUserLastSsoDate);
				db.execSQL(addUserGuidColumn);
			} catch (SQLException e) {
			}
		}

		// This is a separate try so the metadata step still runs when the column step failed; the
		// INSERT adds one more 'en_US' row on each call.
		try {
			final String createAndroidMetadataTable = "CREATE TABLE IF NOT EXISTS 'android_metadata' ('locale' TEXT DEFAULT 'en_US')";
			final String insertDefaultLocale = "INSERT INTO 'android_metadata' VALUES ('en_US')";
			db.execSQL(createAndroidMetadataTable);
			db.execSQL(insertDefaultLocale);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are chosen by the old version, so they add up. Old version 201300000 gets both
		// blocks, 201400000 gets only the GUID column, and 201500000 gets neither. The result is
		// the same four columns that onCreate adds in one pass.
		if (oldVersion < 201309230 && db.getPath().contains(AppDordeZo.DB_NAME_SYSTEM)) {
			try {
				final String addUserSpcUpdateAllow = "ALTER TABLE USER ADD COLUMN " + "SPC_UPDATE_ALLOW" + " INTEGER NOT NULL DEFAULT 0";
				final String addUserActivationCodes = "ALTER TABLE USER ADD COLUMN " + "ACTIVATION_CODES" + " TEXT DEFAULT NULL";
				final String addUserLastSsoDate = "ALTER TABLE USER ADD COLUMN " + "LAST_SSO_DATE" + " TEXT DEFAULT NULL";
				db.execSQL(addUserSpcUpdateAllow);
				db.execSQL(addUserActivationCodes);
				db.execSQL(addUserLastSsoDate);
			} catch (SQLException e) {
			}
		}
		// The GUID step has its own try, so it is still attempted when the earlier ALTERs failed.
		if (oldVersion < 201410100 && db.getPath().contains(AppDordeZo.DB_NAME_SYSTEM)) {
			try {
				final String addUserGuidColumn = "ALTER TABLE USER ADD COLUMN " + "GUID" + " TEXT DEFAULT NULL";
				db.execSQL(addUserGuidColumn);
			} catch (SQLException e) {
			}
		}

		// These are the same metadata statements as in onCreate, and they run on every upgrade
		// whatever the old version.
		try {
			final String createAndroidMetadataTable = "CREATE TABLE IF NOT EXISTS 'android_metadata' ('locale' TEXT DEFAULT 'en_US')";
			final String insertDefaultLocale = "INSERT INTO 'android_metadata' VALUES ('en_US')";
			db.execSQL(createAndroidMetadataTable);
			db.execSQL(insertDefaultLocale);
		} catch (SQLException e) {
		}
	}
}
