/*
 * Serves active-ingredient data from the drug information database to a sectioned list: a cursor
 * of matching molecule ids, per-first-letter section counts, and a single-molecule lookup. A
 * lazily created singleton opens the database in its constructor and keeps it in static fields
 * until close() drops the instance; the next getInstance opens it again. Each query reads the
 * sortiment id preference and joins SortimentMolecule twice, once for the molecule itself and once
 * for its upper molecule. fetchData reads compact mode once and passes it to both queries so they
 * use the same filter.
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

public class ActiveIngredientsDbAdapter extends ListDbAdapter implements GLDbAdapter<Molecule> {
	private static final String COL_MOLECULE_ID = "MOLECULEID";
	private static final String COL_MOLECULE_NAME = "MOLECULENAME";
	private static final String COL_MOLECULE_HASPRODUCT = "HASPRODUCT";
	
	/**
	 * These static fields are replaced on each open and released by close, so all callers share
	 * one connection.
	 */
	private static GlDbHelper mDbHelper;
	private static SQLiteDatabase mDb;

	private static ActiveIngredientsDbAdapter sInstance = null;

	/**
	 * Synchronized so that two threads cannot both see null and each open their own helper.
	 */
	public synchronized static ActiveIngredientsDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new ActiveIngredientsDbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}

	private ActiveIngredientsDbAdapter(Context ctx) {
		super(ctx);
		// Opening here means every instance returned by getInstance already has a usable database.
		open();
	}

	@Override
	protected ActiveIngredientsDbAdapter open() throws SQLException {
		mDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION, AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Static, and guarded by sInstance, so a second call or a call before any getInstance does
	 * nothing. Clearing sInstance makes the next getInstance reopen the database.
	 */
	public static void close() {
		if (sInstance != null) {
			mDb.close();
			mDbHelper.close();
			sInstance = null;
		}
	}

	@Override
	public SectionDataAdapter fetchSectionCounts(final String searchString, final boolean compact) {
		SectionDataAdapter ret = null;
		// Defaults to 1 when the preference is unset; 0 leaves out the "= ?" parts and their bound
		// values.
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);
		// With a nonzero id the values bind in order: SI sortiment, SI2 sortiment, then the
		// pattern. Sortiment 3 with search "asp" gives {"3","3","%asp%"}. Compact keeps only
		// molecules found in the sortiment directly or through their upper molecule. Each row is
		// one first character with its count of distinct sort keys.
		Cursor c =
				mDb.rawQuery("SELECT substr(DISTINCT(I.MoleculeSort), 1,1) AS FIRSTCHAR" + ", COUNT(DISTINCT (I.MoleculeSort)) AS FIRSTCHAR_COUNT "
						+ "FROM Molecule AS I LEFT OUTER JOIN SortimentMolecule AS SI ON SI.SORTIMENTID " + (sortimentId == 0 ? " " : " = ? ")
						+ " AND I.MoleculeID = SI. MoleculeID "
						+ "LEFT OUTER JOIN SortimentMolecule AS SI2 ON SI2.SORTIMENTID " + (sortimentId == 0 ? " " : " = ? ") + " AND I.UpperMoleculeID = SI2. MoleculeID "
						+ "WHERE I.MOLECULENAME LIKE ? and isactiveingredient = 1 " + (compact ? " AND (SI2.MoleculeID > 0 OR SI.MoleculeID > 0) " : "") + "GROUP BY "
						+ "FIRSTCHAR", sortimentId == 0 ? new String[] { '%' + searchString + '%' } : new String[] { sortimentId + "", sortimentId + "",
						'%' + searchString + '%' });
		// Returns null instead of an empty adapter when nothing matches.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ret = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				// The row position is the index of the section among the grouped rows, not an
				// offset in the item list.
				data.setmPosition(c.getPosition());
				data.setmSectionHeader(c.getString(c.getColumnIndex("FIRSTCHAR")).toUpperCase(Locale.getDefault()));
				data.setmSectionSize(c.getInt(c.getColumnIndex("FIRSTCHAR_COUNT")));
				ret.addSectionData(data);
			} while (c.moveToNext());
		}
		c.close();
		return ret;
	}

	/**
	 * Returns a Cursor with a single _id column holding the ids of the matching active ingredients.
	 * 
	 * @param searchString
	 * @param compact only molecules present in the selected sortiment
	 */
	@Override
	public Cursor fetchList(final String searchString, final boolean compact) {
		// The cursor is returned open, and the caller owns it. It has the same WHERE filter as
		// fetchSectionCounts and one row per distinct MoleculeSort, so the section sizes add up to
		// its row count.
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);

		return
				mDb.rawQuery("SELECT I.MoleculeID AS _id FROM Molecule AS I LEFT OUTER JOIN SortimentMolecule AS SI ON SI.SORTIMENTID "
						+ (sortimentId == 0 ? " " : " = ? ") + " AND I.MoleculeID = SI. MoleculeID "
						+ "LEFT OUTER JOIN SortimentMolecule AS SI2 ON SI2.SORTIMENTID " + (sortimentId == 0 ? " " : " = ? ") + " AND I.UpperMoleculeID = SI2. MoleculeID "
						+ "WHERE isactiveingredient = 1 AND I. MoleculeName LIKE ? " + (compact ? "AND (SI2.MoleculeID > 0 OR SI.MoleculeID > 0) " : "")
						+ "GROUP BY I.MoleculeSort ORDER BY I.MoleculeSort", (sortimentId == 0 ? new String[] { '%' + searchString + '%' } : new String[] {
						sortimentId + "", sortimentId + "", '%' + searchString + '%' }));
	}

	@Override
	public Molecule fetch(String id) {
		int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);

		Molecule data = null;
		// Here the id is added as "AND SI.SORTIMENTID=?", and the values bind in the same order as
		// in the other queries. HASPRODUCT is the direct match id, else the upper-molecule match
		// id, else 0.
		Cursor c =
				mDb.rawQuery("SELECT I.MoleculeID, I.MoleculeName, "
						+ "IFNULL(SI.MoleculeID, IFNULL(SI2.MoleculeID,0)) AS HASPRODUCT " + "FROM Molecule AS I LEFT OUTER JOIN SortimentMolecule AS SI ON SI.SORTIMENTID "
						+ (sortimentId == 0 ? " " : " AND SI.SORTIMENTID=? ") + " AND I.MoleculeID = SI. MoleculeID "
						+ "LEFT OUTER JOIN SortimentMolecule AS SI2 ON SI2.SORTIMENTID " + (sortimentId == 0 ? " " : " AND SI2.SORTIMENTID=? ")
						+ " AND I.UpperMoleculeID = SI2. MoleculeID " + "WHERE I.MoleculeId = ? " + "GROUP BY I.MoleculeSort ORDER BY I.MoleculeSort",
						sortimentId == 0 ? new String[] { id } : new String[] { sortimentId + "", sortimentId + "", id });

		// Only the first row is read; the method returns null when the id is not found.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			data = new Molecule(c.getInt(c.getColumnIndex(COL_MOLECULE_ID)), c.getString(c.getColumnIndex(COL_MOLECULE_NAME)));
			// A value above 0 means the molecule or its upper molecule is in the joined sortiment.
			data.setHasProduct(c.getInt(c.getColumnIndex(COL_MOLECULE_HASPRODUCT)) > 0);
		}
		c.close();

		return data;
	}

	@Override
	public DataSourceListAdapter fetchData(final String searchString, String filterString, DrugDbAdapter.Tab tab) {
		// Defaults to false, which lists every matching ingredient.
		boolean compact = AppDordeZo.getPrefs().getBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		return new DataSourceListAdapter(fetchList(searchString, compact), fetchSectionCounts(searchString, compact));
	}

}
