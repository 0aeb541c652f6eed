/*
 * Serves the favorites list from the drug-information SQLite database: products with Houselist = 1
 * that have a CompanyProduct link of TYPE 1. A lazily created singleton owns a static helper and a
 * readable connection, which its constructor opens and close() releases. fetchData pairs the _id
 * cursor from fetchList with the per-letter sections from fetchSectionCounts. Both queries use the
 * same name prefix, joins and ProductSort ordering, so section sizes line up with list rows. fetch
 * then loads one product's name and company on demand.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class FavoritesDbAdapter extends ListDbAdapter implements GLDbAdapter<ProductInformation> {

	/**
	 * Cleared by close(), so the next getInstance() builds a fresh adapter and reopens the
	 * database.
	 */
	private static FavoritesDbAdapter sInstance = null;

	private static SQLiteDatabase mDb;
	private static GlDbHelper mDbHelper;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FavoritesDbAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new FavoritesDbAdapter(AppDordeZo.getContext());
		}
		return sInstance;
	}

	private FavoritesDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	protected FavoritesDbAdapter open() throws SQLException {
		mDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_DRUG_INFORMATION,
				AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Closes both the connection and the helper, then drops the singleton. A reference kept past
	 * this call still points at the closed database, so callers must get a new one through
	 * getInstance().
	 */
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
		// Groups matching products by the first character of ProductSort, ignoring case, and
		// counts them. The prefix filter and joins mirror fetchList, so each count equals that
		// letter's run of list rows.
		final String q = "SELECT substr(P.ProductSort, 1,1) AS FIRSTCHAR, COUNT(*) AS FIRSTCHAR_COUNT "
				+ "FROM Product AS P "
				+ "\tINNER JOIN CompanyProduct AS PC ON P.ProductID = PC.ProductID "
				+ "INNER JOIN Company AS C ON PC.CompanyID = C.CompanyID "
				+ "WHERE "
				+ "\tP.Houselist = 1 AND P.ProductName LIKE ? "
				+ "and PC.TYPE = 1 "
				+ "GROUP BY substr(P.ProductSort, 1,1) collate nocase "
				+ "ORDER BY P.ProductSort ";
		// The search is a prefix match: "asp" becomes the pattern "asp%".
		Cursor c = mDb.rawQuery(q,
				new String[] { searchString + "%" });
		// When no product matches, ret stays null, so callers get null rather than an empty
		// adapter.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ret = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				// The position is the section's ordinal in this cursor (0, 1, 2…), not a row
				// offset into the list.
				data.setmPosition(c.getPosition());
				data.setmSectionHeader(c.getString(c
						.getColumnIndex("FIRSTCHAR"))
						.toUpperCase());
				data.setmSectionSize(c.getInt(c
						.getColumnIndex("FIRSTCHAR_COUNT")));
				ret.addSectionData(data);
			} while (c.moveToNext());
		}
		c.close();
		return ret;
	}

	@Override
	public Cursor fetchList(String searchString, boolean compact) {
		final String q = "SELECT P.ProductID as _id "
				+ "FROM Product AS P "
				+ "INNER JOIN CompanyProduct AS PC ON P.ProductID = PC.ProductID "
				+ "INNER JOIN Company AS C ON PC.CompanyID = C.CompanyID "
				+ "WHERE "
				+ "P.Houselist = 1 "
				+ "AND P.ProductName LIKE ? "
				+ "AND PC.TYPE = 1 "
				+ "ORDER BY P.ProductSort";
		return mDb.rawQuery(q,
				new String[] { searchString + "%" });
	}

	@Override
	public ProductInformation fetch(String id) {

		ProductInformation data = null;

		// Looks up one product by ID. If it is linked to several companies, only the first joined
		// row is read.
		final String qSingle = "SELECT P.ProductID as _id, P.PRODUCTNAME, C.CompanyName "
				+ "FROM Product AS P "
				+ "INNER JOIN CompanyProduct AS PC ON P.ProductID = PC.ProductID "
				+ "INNER JOIN Company AS C ON PC.CompanyID = C.CompanyID "
				+ "WHERE "
				+ "P.PRODUCTID = ?  ";

		Cursor c = mDb.rawQuery(qSingle, new String[] { id });

		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			data = new ProductInformation(c.getInt(c
					.getColumnIndex("_id")));
			data.setProdNameInfo(
					c.getString(c
							.getColumnIndex("PRODUCTNAME")), "");
			// Set unconditionally; this query itself never checks Houselist.
			data.setProductIsFavorited(true);

			ManufacturerInfo mi = new ManufacturerInfo(
					c.getString(c
							.getColumnIndex("COMPANYNAME")));
			
			data.setManufacturer(mi);
		}
		c.close();

		return data;
	}

	@Override
	public DataSourceListAdapter fetchData(String searchString,
			String filterString, DrugDbAdapter.Tab tab) {

		// Compact mode defaults to false when the preference was never stored.
		boolean isCompactMode = AppDordeZo.getPrefs()
				.getBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		return new DataSourceListAdapter(fetchList(searchString,
				isCompactMode), fetchSectionCounts(searchString, isCompactMode));
	}

}
