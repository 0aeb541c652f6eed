/*
 * Serves the ICD-10 code list from the drug-information database, matching the search prefix
 * against either the code or its name. A lazily created singleton owns a static helper and a
 * connection, which its constructor opens and close() releases. The sortiment preference is read
 * on every query. A value of 0 omits the sortiment condition from the LEFT OUTER JOIN; otherwise
 * the ID is bound ahead of the search arguments. Compact mode keeps only codes that joined a
 * SortimentICD10 row. fetchData pairs the code cursor with per-letter sections, and fetch builds
 * one ICD10Code with a flag telling whether the sortiment lists it.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.ICD10Code;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class ICD10DbAdapter extends ListDbAdapter implements GLDbAdapter <ICD10Code> {

	private static ICD10DbAdapter sInstance = null;

	private static SQLiteDatabase mDb;
	private static GlDbHelper mDbHelper;

	/**
	 * Result column names read by fetch.
	 */
	public static final String COL_ICD10_NAME = "ICD10CODENAME";
	public static final String COL_ICD10_CODE = "ICD10CODE";
	public static final String COL_HAS_PRODUCT = "HASPRODUCT";	
	
	public static synchronized ICD10DbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new ICD10DbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}

	private ICD10DbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	protected ICD10DbAdapter open() throws SQLException {
		mDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION,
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
	public SectionDataAdapter fetchSectionCounts(String searchString, boolean compact) {

		// Defaults to sortiment 1 when the preference is unset.
		int sortimentId = AppDordeZo.getPrefs().getInt(
				AppDordeZo.PREF_SORTIMENT_ID, 1);

		SectionDataAdapter ret = null;

		// Sections group by the first character of the code, not the name. A row whose name starts
		// with the search text but whose code starts with B is therefore counted under B. In
		// compact mode the inner parentheses keep the two LIKE tests together, so the IS NOT NULL
		// check applies to both OR branches.
		final String q = new StringBuilder(

		"SELECT ")
				.append("substr(DISTINCT ICD10Code, 1,1) AS FIRSTCHAR, ")
				.append("COUNT(DISTINCT ICD10Code) AS FIRSTCHAR_COUNT ")
				.append("FROM ")
				.append("ICD10Code I ")
				.append("LEFT OUTER JOIN SortimentICD10 AS SI ON I.ICD10Code = SI.Code ")
				.append(sortimentId == 0 ? " " : " AND SI.SortimentID = ? ")
				.append("WHERE ")
				.append(compact ? " (" : "")
				.append(" (I.ICD10Code LIKE ? OR I.ICD10CodeName LIKE ? ) ")
				.append(compact ? "AND SI.Code IS NOT NULL )" : "")
				.append("GROUP BY substr(I.ICD10Code, 1,1) collate nocase ")
				.append("ORDER BY ICD10CodeSort ")
				.toString();

		// The search pattern is bound twice, once per LIKE. With sortiment 5 and search "a1" the
		// arguments are {"5", "a1%", "a1%"}.
		Cursor c = mDb
				.rawQuery(
						q,
						sortimentId == 0 ?
								new String[] { searchString + "%", searchString + "%" } :
									new String[] { new StringBuilder().append(sortimentId).toString(), searchString + "%", searchString + "%" } );

		// When nothing matches, ret stays null.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ret = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				data.setmPosition(c.getPosition());
				data.setmSectionHeader(c
						.getString(
								c.getColumnIndex("FIRSTCHAR"))
						.toUpperCase());
				data.setmSectionSize(c
						.getInt(c
								.getColumnIndex("FIRSTCHAR_COUNT")));
				ret.addSectionData(data);
			} while (c.moveToNext());

		}
		c.close();
		return ret;
	}

	@Override
	public Cursor fetchList(String searchString, boolean compact) {
		int sortimentId = AppDordeZo.getPrefs().getInt(
				AppDordeZo.PREF_SORTIMENT_ID, 1);
		// Returns codes as _id, de-duplicated because several sortiment rows can join the same
		// code; the caller must close the cursor. Placeholder order and compact wrapping match
		// fetchSectionCounts.
		final String q = new StringBuilder(
				"SELECT DISTINCT ").append("\tI.ICD10Code AS _id ")
				.append("FROM ").append("\tICD10Code I ")
				.append("\tLEFT OUTER JOIN SortimentICD10 AS SI ON I.ICD10Code = SI.Code ")
				.append(sortimentId == 0 ? " " : " AND SI.SortimentID = ? ")
				.append("WHERE ")
				.append(compact ? " (" : "")
				.append("\t(I.ICD10Code LIKE ? or I.ICD10CodeName LIKE ? ) ")
				.append(compact ? "AND SI.Code IS NOT NULL )" : "")
				.append("ORDER BY ").append("\tICD10CodeSort").toString();

		return mDb.rawQuery(
				q,
				sortimentId == 0 ? new String[] { searchString + "%", searchString + "%" } :
									new String[] { new StringBuilder().append(sortimentId).toString(), searchString + "%", searchString + "%" } );
	}

	@Override
	public ICD10Code fetch(String id) {
		int sortimentId = AppDordeZo.getPrefs().getInt(
				AppDordeZo.PREF_SORTIMENT_ID, 1);
		ICD10Code icd = null;
		// HASPRODUCT falls back to -2 when no sortiment row joined, and fetch reads that value as
		// not listed.
		Cursor c = mDb
				.rawQuery(
						new StringBuilder("SELECT DISTINCT \tI.ICD10Code AS _id, I.ICD10CODE, I.ICD10CODENAME, ")
								.append("IFNULL(SI.Code, -2) AS HASPRODUCT FROM \tICD10Code I ")
								.append("\tLEFT OUTER JOIN SortimentICD10 AS SI ON I.ICD10Code = SI.Code ")
								.append(sortimentId == 0 ? " "
										: " AND SI.SortimentID = ? ")
								.append("WHERE ")
								.append("\tICD10Code = ? ").toString(),

						sortimentId == 0 ? new String[] { id } : new String[] {
								new StringBuilder().append(sortimentId)
										.toString(), id });

		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			// Any value other than the -2 sentinel counts as listed; only the first row is read.
			icd = new ICD10Code(c.getString(c
					.getColumnIndex(ICD10DbAdapter.COL_ICD10_CODE)),
					c.getString(c.getColumnIndex(COL_ICD10_NAME)),
					(c.getInt(c.getColumnIndex(COL_HAS_PRODUCT)) != -2));

		}
		c.close();
		return icd;
	}

	@Override
	public DataSourceListAdapter fetchData(String searchString,
			String filterString, DrugDbAdapter.Tab tab) {

		// Compact defaults to false, and the same value feeds both queries so the sections match
		// the list.
		boolean isCompactMode = AppDordeZo.getPrefs()
				.getBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		return new DataSourceListAdapter(fetchList(searchString,
				isCompactMode), fetchSectionCounts(searchString, isCompactMode));
	}

}
