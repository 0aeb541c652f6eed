/*
 * Serves the insurance list from a separate insurance-company database, searched by a prefix of
 * the company NAME. As with the other entity adapters, a lazily created singleton owns a static
 * helper and a connection, which its constructor opens and close() releases. InsuranceCompany rows
 * are keyed by InsuranceGroupID, so both the list and the section counts work per distinct group
 * ID. fetchData pairs the group-ID cursor with its letter sections, and fetch builds one
 * InsuranceGroup.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.InsuranceGroup;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class InsuranceCompanyDbAdapter extends ListDbAdapter implements GLDbAdapter<InsuranceGroup> {

	private static InsuranceCompanyDbAdapter sInstance = null;

	private static SQLiteDatabase mDb;
	private static GlDbHelper mDbHelper;
	
	public static synchronized InsuranceCompanyDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new InsuranceCompanyDbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}	

	private InsuranceCompanyDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	protected InsuranceCompanyDbAdapter open() throws SQLException {
		// Opens the insurance database rather than the drug-information database used by the other
		// adapters here.
		mDbHelper = new GlDbHelper(mCtx,
				AppDordeZo.DB_NAME_INSURACNCE_COMPANY,
				AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	public static void close() {
		if (sInstance != null) {
			mDb.close();
			mDbHelper.close();
			sInstance = null;
		}
	}

	@Override
	public SectionDataAdapter fetchSectionCounts(String searchString,
			boolean compact) {
		SectionDataAdapter ret = null;
		// Counts distinct group IDs per first letter of NAME, ignoring case, so a group listed
		// under several names starting with the same letter counts once.
		final String q = "SELECT substr(DISTINCT NAME, 1,1) AS FIRSTCHAR, COUNT(DISTINCT InsuranceGroupID) AS FIRSTCHAR_COUNT FROM InsuranceCompany WHERE NAME LIKE ? "
				+ "GROUP BY substr(NAME, 1,1) collate nocase ORDER BY NAME collate nocase";

		Cursor c = mDb.rawQuery(q,
				new String[] { searchString + "%" });
		// Returns null when nothing matches.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ret = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				data.setmPosition(c.getPosition());
				data.setmSectionHeader(c.getString(
						c.getColumnIndex("FIRSTCHAR")).toUpperCase());
				data.setmSectionSize(c.getInt(
						c.getColumnIndex("FIRSTCHAR_COUNT")));
				ret.addSectionData(data);
			} while (c.moveToNext());
		}
		c.close();
		return ret;
	}

	@Override
	public Cursor fetchList(String searchString, boolean compact) {
		// Yields one _id per group, ordered by NAME without regard to case; the caller must close
		// the cursor.
		final String q = "SELECT DISTINCT InsuranceGroupID as _id FROM InsuranceCompany WHERE NAME like ? ORDER BY NAME collate nocase";
		return mDb.rawQuery(q,
				new String[] { searchString + "%" });
	}

	@Override
	public InsuranceGroup fetch(String id) {

		InsuranceGroup data = null;

		// If a group has several rows, only the first returned row supplies NAME and
		// INSURANCEGROUPGROUPID.
		final String qSingle = "SELECT DISTINCT InsuranceGroupID as _id, NAME, INSURANCEGROUPGROUPID FROM InsuranceCompany WHERE InsuranceGroupID = ?  ";
		
		Cursor c = mDb.rawQuery(qSingle, new String[] { id });
		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			// Arguments are passed in this order: INSURANCEGROUPGROUPID, then NAME, then the
			// numeric group ID.
			data = new InsuranceGroup(
					c.getString(c
							.getColumnIndex("INSURANCEGROUPGROUPID")),
					c.getString(c
							.getColumnIndex("NAME")), 
					c.getInt(c.getColumnIndex("_id")));
		}
		c.close();
		return data;
	}

	@Override
	public DataSourceListAdapter fetchData(String searchString,
			String filterString, DrugDbAdapter.Tab tab) {

		// A missing preference means non-compact mode.
		boolean isCompactMode = AppDordeZo.getPrefs()
				.getBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		return new DataSourceListAdapter(fetchList(searchString,
				isCompactMode), fetchSectionCounts(searchString, isCompactMode));
	}
}
