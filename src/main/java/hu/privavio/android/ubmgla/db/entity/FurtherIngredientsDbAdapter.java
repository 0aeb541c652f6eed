/*
 * Serves the further-ingredient list: molecules with ISFURTHERINGREDIENT = 1 from the
 * drug-information database, optionally narrowed to those present in the chosen sortiment. Like
 * the other entity adapters, it is a lazily built singleton holding a static helper and a
 * connection opened in the constructor. Each query reads the sortiment ID preference at call time.
 * A value of 0 drops the sortiment condition from the LEFT OUTER JOIN; any other value is bound as
 * the first parameter. fetchData combines the ID cursor from fetchList with the per-letter
 * sections of fetchSectionCounts, and fetch loads a single molecule with its product flag.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

import java.util.Locale;

public class FurtherIngredientsDbAdapter extends ListDbAdapter implements GLDbAdapter<Molecule> {

	private static FurtherIngredientsDbAdapter sInstance = null;

	private static SQLiteDatabase mDb;
	private static GlDbHelper mDbHelper;

	/**
	 * Result column names read by fetch; they must match the names the fetch query returns.
	 */
	private static final String COL_MOLECULE_ID = "MOLECULEID";
	private static final String COL_MOLECULE_NAME = "MOLECULENAME";
	private static final String COL_MOLECULE_IS_FURTHER = "ISFURTHERINGREDIENT";
	private static final String COL_MOLECULE_HASPRODUCT = "HASPRODUCT";	
	
	public static synchronized FurtherIngredientsDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new FurtherIngredientsDbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}

	private FurtherIngredientsDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	protected FurtherIngredientsDbAdapter open() throws SQLException {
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
	public SectionDataAdapter fetchSectionCounts(String searchString,
			boolean compact) {

		// The preference defaults to 1 when unset; a value of 0 means no sortiment filter.
		int sortimentId = AppDordeZo.getPrefs().getInt(
				AppDordeZo.PREF_SORTIMENT_ID, 1);

		SectionDataAdapter ret = null;

		// The sortiment test sits in the ON clause, so it limits which SortimentMolecule rows
		// join, not which molecules appear. Only compact mode, through SI.MoleculeID IS NOT NULL,
		// drops molecules absent from that sortiment. Each section counts the distinct
		// MoleculeSort values under one first letter.
		final String q = new StringBuilder(
				"SELECT substr(DISTINCT MoleculeSort, 1,1) collate nocase AS FIRSTCHAR, COUNT(DISTINCT MoleculeSort) AS FIRSTCHAR_COUNT ")
				.append("FROM Molecule AS I LEFT OUTER JOIN SortimentMolecule AS SI ON I. MoleculeID = SI. MoleculeID ")
				.append(sortimentId == 0 ? " " : " AND SI.SortimentID = ? ")
				.append("WHERE I.MoleculeSort LIKE ? and ISFURTHERINGREDIENT = 1 ")
				.append(compact ? "AND SI.MoleculeID IS NOT NULL " : "")
				.append("GROUP BY substr(MoleculeSort, 1,1) collate nocase").toString();

		// Bind order follows placeholder order. With sortiment 3 and search "ab" the arguments are
		// {"3", "ab%"}; with sortiment 0 they are only {"ab%"}.
		Cursor c = mDb

		.rawQuery(
				q,
				sortimentId == 0 ?
						new String[] { searchString + "%" } :
						new String[] { new StringBuilder().append(sortimentId).toString(), searchString + "%" });

		// Returns null, not an empty adapter, when no molecule matches.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ret = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				data.setmPosition(c.getPosition());
				data.setmSectionHeader(c
						.getString(
								c.getColumnIndex("FIRSTCHAR"))
						.toUpperCase(Locale.getDefault()));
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
		// DISTINCT collapses the repeated molecule rows the join yields when several sortiment
		// rows match, leaving one _id per molecule. The prefix is matched against MoleculeSort,
		// not MoleculeName.
		final String q = new StringBuilder(
				"SELECT DISTINCT I.MoleculeID as _id ")
				.append("FROM Molecule AS I LEFT OUTER JOIN SortimentMolecule AS SI ON I.MoleculeID = SI.MoleculeID ")
				.append(sortimentId == 0 ? " " : " AND SI.SortimentID = ? ")
				.append("WHERE ")
				.append(compact ? " SI.MoleculeID IS NOT NULL AND " : "")
				.append(" ISFURTHERINGREDIENT = 1 AND ")
				.append("I.MoleculeSort LIKE ? ")
				.append("ORDER BY I.MoleculeSort")
				.toString();
		
		return mDb.rawQuery(
				q, sortimentId == 0 ? new String[] { searchString + "%" } :
						new String[] { new StringBuilder().append(sortimentId).toString(), searchString + "%" });
	}

	@Override
	public Molecule fetch(String id) {
		int sortimentId = AppDordeZo.getPrefs().getInt(
				AppDordeZo.PREF_SORTIMENT_ID, 1);
		Molecule data = null;
		// HASPRODUCT holds the joined MoleculeID, or -1 when no sortiment row joined, so one query
		// reports both the molecule and its sortiment membership.
		Cursor c = mDb
				.rawQuery(
						new StringBuilder("SELECT DISTINCT I.MoleculeID as _id,I.MoleculeID, I.MoleculeName, ")
								.append("IFNULL(SI.MoleculeID, -1) AS HASPRODUCT, ISFURTHERINGREDIENT FROM Molecule AS I ")
								.append("LEFT OUTER JOIN SortimentMolecule AS SI ON I.MoleculeID = SI.MoleculeID ")
								.append(sortimentId == 0 ? " "
										: " AND SI.SortimentID = ? ")
								.append("WHERE I.MoleculeID = ? ").toString(),

						sortimentId == 0 ? new String[] { id } : new String[] {
								new StringBuilder().append(sortimentId)
										.toString(), id });

		// Only the first row is read.
		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			data = new Molecule(c.getInt(c
					.getColumnIndex(FurtherIngredientsDbAdapter.COL_MOLECULE_ID)),
					c.getString(c.getColumnIndex(COL_MOLECULE_NAME)));
			// True only when a sortiment row matched (HASPRODUCT above -1) and the molecule is a
			// further ingredient. For example, a HASPRODUCT of -1 gives false whatever
			// ISFURTHERINGREDIENT holds.
			data.setHasProduct((c.getInt(c
					.getColumnIndex(FurtherIngredientsDbAdapter.COL_MOLECULE_HASPRODUCT)) > -1)
					&& (c.getInt(c.getColumnIndex(COL_MOLECULE_IS_FURTHER)) == 1));

		}
		c.close();
		return data;
	}

	@Override
	public DataSourceListAdapter fetchData(String searchString,
			String filterString, DrugDbAdapter.Tab tab) {

		// The same compact preference drives both queries, so list rows and section counts agree.
		boolean isCompactMode = AppDordeZo.getPrefs()
				.getBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		return new DataSourceListAdapter(fetchList(searchString,
				isCompactMode), fetchSectionCounts(searchString, isCompactMode));
	}
}
