/*
 * Looks up ATC codes in the drug information database for an indexed list. One query returns the
 * matching codes as _id rows, and a second counts them per first letter so the list can show
 * section headers. Both queries prefix-match the search text against the code or the name and join
 * SortimentATC, filtered to the sortiment stored in preferences unless that id is 0. One instance
 * shares a static readable connection, which the constructor opens and close() releases.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.ATCCode;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

import java.util.Locale;

public class AtcDbAdapter extends ListDbAdapter implements GLDbAdapter<ATCCode> {
	private static final String COL_ATC_CODE = "ATCCODE";
	private static final String COL_ATC_NAME = "ATCCODENAME";
	private static final String COL_HAS_PRODUCT = "HASPRODUCT";

	/**
	 * Static so that the static close() can reach them; each open() replaces both, so only the
	 * latest pair gets closed.
	 */
	private static SQLiteDatabase mDb;
	private static GlDbHelper mDbHelper;

	private static AtcDbAdapter sInstance;

	/**
	 * Get the singleton instance
	 * 
	 * @return the singleton instance
	 */
	public static synchronized AtcDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new AtcDbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}

	private AtcDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	protected AtcDbAdapter open() throws SQLException {
		// The constructor calls this, so every instance method can assume mDb is open.
		mDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION,
				AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Clears the singleton so the next getInstance() builds a new adapter and reopens the
	 * database; with no instance it does nothing.
	 */
	public static void close() {
		if (sInstance != null) {
			mDb.close();
			mDbHelper.close();
			sInstance = null;
		}
	}

	@Override
	public SectionDataAdapter fetchSectionCounts(String search, boolean isCompact) {
		// A missing preference means sortiment 1, while 0 drops the sortiment condition from the
		// join.
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);
		SectionDataAdapter ret = null;
		
		StringBuilder sbSql = new StringBuilder("SELECT\t");
		sbSql.append("substr(DISTINCT A.").append(COL_ATC_CODE).append(", 1,1)")
			.append(" AS FIRSTCHAR,")
			.append(" COUNT(DISTINCT A.").append(COL_ATC_CODE).append(") AS FIRSTCHAR_COUNT")
			.append(" FROM ATCCODE A ");
		sbSql.append("LEFT OUTER JOIN SortimentATC AS SA ON A.ATCCode = SA.ATCCode ");
		// The sortiment test sits in the ON clause rather than WHERE, so codes without a row for
		// that sortiment still appear, with their SA columns null.
		sbSql.append(sortimentId == 0 ? " " : " AND SA.SortimentID = ? ");
		sbSql.append("WHERE (A.ATCCode LIKE ? OR A.ATCCodeName LIKE ?) ");
		// Compact mode keeps only codes that joined a SortimentATC row, that is, codes in the
		// selected sortiment (or in any sortiment when the id is 0).
		sbSql.append(isCompact ? "AND SA.ATCCode IS NOT NULL " : "");
		sbSql.append("GROUP BY substr(A.").append(COL_ATC_CODE).append(", 1,1) collate nocase ");
		sbSql.append("ORDER BY A.").append(COL_ATC_CODE).append(" ");

		// Bind order follows placeholder order, so the sortiment id comes first because its ? in
		// the join precedes the two LIKE placeholders; a search "N0" binds "N0%" twice.
		Cursor cSectionHeaders = mDb.rawQuery(sbSql.toString(),
				sortimentId == 0 ? new String[] { search + "%", search + "%" }
						: new String[] { sortimentId + "", search + "%", search + "%" });
		
		// Each row becomes one section. For example, codes A01, A02 and B03 give position 0,
		// header "A", size 2, then position 1, header "B", size 1. With no rows the result stays
		// null.
		if (cSectionHeaders != null && cSectionHeaders.getCount() > 0) {
			cSectionHeaders.moveToFirst();
			ret = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				data.setmPosition(cSectionHeaders.getPosition());
				data.setmSectionHeader(cSectionHeaders.getString(cSectionHeaders.getColumnIndex("FIRSTCHAR")).toUpperCase(Locale.getDefault()));
				data.setmSectionSize(cSectionHeaders.getInt(cSectionHeaders
						.getColumnIndex("FIRSTCHAR_COUNT")));
				ret.addSectionData(data);
			} while (cSectionHeaders.moveToNext());
		}

		cSectionHeaders.close();
		return ret;
	}
	
	@Override
	public Cursor fetchList(String search, boolean isCompact) {
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);
		StringBuilder sbSql = new StringBuilder("SELECT DISTINCT A.");
		sbSql.append(COL_ATC_CODE ).append(" as ").append("_id")
			.append(" FROM ATCCode A ");
		sbSql.append("\tLEFT OUTER JOIN SortimentATC AS SA ON A.ATCCode = SA.ATCCode ");
		sbSql.append(sortimentId == 0 ? " " : " AND SA.SortimentID = ? ");
		sbSql.append("WHERE (A." ).append(COL_ATC_CODE).append(" LIKE ? OR A." ).append(COL_ATC_NAME).append( " LIKE ?) ");
		sbSql.append(isCompact ? "AND SA.ATCCode IS NOT NULL " : "");
		sbSql.append("ORDER BY A.").append(COL_ATC_CODE ).append( " ");

		return mDb.rawQuery(sbSql.toString(), sortimentId == 0 ? new String[]{search + "%", search + "%"}
		: new String[] { sortimentId + "", search + "%", search + "%" });				
	}

	@Override
	public ATCCode fetch(final String id) {
		final int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);
		ATCCode data = null;
		
		StringBuilder sbSql = new StringBuilder("SELECT DISTINCT A.");
		// HASPRODUCT is '-1' when no SortimentATC row joins, and the joined code otherwise.
		sbSql.append(COL_ATC_CODE).append(" as ").append("_id").append(", A.").append(COL_ATC_CODE).append(", ")
			.append("A.").append(COL_ATC_NAME).append(", ")
			.append("IFNULL(SA.").append("ATCCode, '-1') AS ").append(COL_HAS_PRODUCT).append(" ")
			.append("FROM ATCCode A ")
			.append("\tLEFT OUTER JOIN SortimentATC AS SA ON A.ATCCode = SA.ATCCode ");
		sbSql.append(sortimentId == 0 ? " " : " AND SA.SortimentID = ? ");
		sbSql.append("WHERE A." ).append(COL_ATC_CODE).append(" = ? ");
		Cursor c = mDb.rawQuery(sbSql.toString(),
				sortimentId == 0 ? new String[] { id }
				: new String[] { sortimentId + "", id });
		// Returns null when no code equals id; only the first row is read.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			data = new ATCCode(c.getString(c
					.getColumnIndex(AtcDbAdapter.COL_ATC_CODE)), c
					.getString(c.getColumnIndex(AtcDbAdapter.COL_ATC_NAME)));
			// hasProduct is true when the joined value reads as anything other than -1, that is,
			// when the code has a sortiment row.
			data.setHasProduct(c.getInt(c
					.getColumnIndex(AtcDbAdapter.COL_HAS_PRODUCT)) != -1);
		}

		c.close();
		return data;
	}

	@Override
	public DataSourceListAdapter fetchData(String search, String column,
			DrugDbAdapter.Tab tab) {
		// column and tab are not used. Compact mode is read once, so the list cursor and the
		// section counts use the same filter and line up.
		boolean isCompact = AppDordeZo.getPrefs().getBoolean(
				AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		return new DataSourceListAdapter(fetchList(search, isCompact), fetchSectionCounts(search, isCompact));
	}
}
