/*
 * Serves company, product and offered-service data from the advert database, with the drug
 * information database attached under the alias DrugInformation. The static connection is opened
 * once, but every getInstance() call re-reads the current user's sponsor id and picks
 * PHARMASERVICE or PHARMASERVICE_SID. Queries therefore follow the user as of the latest
 * getInstance(). Non-sponsored queries filter service rows by company and sponsored ones by the
 * user's sponsor id. List methods pair an _id cursor with per-first-letter section counts in a
 * DataSourceListAdapter.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.CompanyInfo;
import hu.privavio.android.ubmgla.models.CompanyProductOfferedService;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

import java.util.ArrayList;
import java.util.List;

public class CompanyDbAdapter extends ListDbAdapter {

	private static final String COL_COMPANYNAME = "COMPANYNAME";
	private static final String COL_COMPANYID = "COMPANYID";
	private static final String COL_TITLE = "TITLE";
	private static final String COL_DESCRIPTION = "DESCRIPTION";
	private static final String COL_BUTTONTEXT_ACTION = "BUTTONTEXT_ACTION";
	private static final String COL_BUTTONINFO = "BUTTONINFO";

	private static SQLiteDatabase mServiceInformationDb;
	private static GlDbHelper mServiceInfoDbHelper;
	/**
	 * Service table used by every query. getInstance() sets it together with isSponsored, so a new
	 * user's table takes effect only after that call.
	 */
	private static String mPharmaServiceTable = "PHARMASERVICE";
	private static boolean isSponsored = false;

	private static CompanyDbAdapter sInstance;

	/**
	 * Get the singleton instance
	 * 
	 * @return the singleton instance
	 */
	public static synchronized CompanyDbAdapter getInstance() {
		if (sInstance == null)
			sInstance = new CompanyDbAdapter(AppDordeZo.getContext());
		// This runs on every call, not just at creation, so the next getInstance() picks up a
		// change of user.
		if (UserDbAdapter.getCurrentUser().getSponsorId() != 0) {
			mPharmaServiceTable = "PHARMASERVICE_SID";
			isSponsored = true;
		} else {
			mPharmaServiceTable = "PHARMASERVICE";
			isSponsored = false;
		}
		return sInstance;
	}

	private CompanyDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	@Override
	public CompanyDbAdapter open() throws SQLException {
		mServiceInfoDbHelper = new GlDbHelper(mCtx, AppDordeZo.DB_NAME_ADVERT,
				AppDordeZo.getExternalDbStoragePath().getAbsolutePath());
		mServiceInformationDb = mServiceInfoDbHelper.getReadableDatabase();
		// Attaching right after opening lets queries on this connection reach DrugInformation
		// tables; a reopened connection attaches again.
		attachSupporterDBs();
		return this;
	}

	/**
	 * lockDatabase() sets this and unlockDatabase() clears it; within this class it is only stored
	 * and reported through isLocked().
	 */
	private static boolean isLocked = false;

	/**
	 * Closes the connection as well as setting the flag. unlockDatabase() does not reopen it; the
	 * next getInstance() does.
	 */
	public static void lockDatabase() {
		isLocked = true;
		CompanyDbAdapter.close();
	}

	public static void unlockDatabase() {
		isLocked = false;
	}

	public static boolean isLocked() {
		return isLocked;
	}

	public void attachSupporterDBs() throws SQLException {
		// The attached file is looked up as DrugInformation.db3 in the same external storage
		// directory as the advert database.
		mServiceInformationDb
				.execSQL("ATTACH DATABASE \"" + AppDordeZo.getExternalDbStoragePath().getAbsolutePath()
						+ "/DrugInformation.db3\" AS DrugInformation");
	}

	/**
	 * Does nothing when no instance exists; otherwise the next getInstance() creates and opens a
	 * fresh adapter.
	 */
	public static void close() {
		if (sInstance != null) {
			mServiceInformationDb.close();
			mServiceInfoDbHelper.close();
			sInstance = null;
		}
	}

	public DataSourceListAdapter fetchData() {
		SectionDataAdapter adapter = null;
		// Counts distinct company names that have at least one service row, grouped by first
		// letter without case. For example, Acme, alfa and Beta give one section of size 2 and one
		// of size 1. In sponsored mode only rows with the user's sponsor id count, and that id is
		// written into the SQL as a number.
		Cursor cSectionHeaders = mServiceInformationDb
				.rawQuery(
						"SELECT substr(DISTINCT CompanyName, 1,1) AS FIRSTCHAR, "
						+ "COUNT(DISTINCT CompanyName) AS FIRSTCHAR_COUNT"
						+ " FROM (SELECT DISTINCT c.companyid, c.companyname FROM company c, "
						+ mPharmaServiceTable + " ps WHERE ps.companyid = c.companyid "
						+ (isSponsored
								? " AND ps.SPONSORID = "
										+ UserDbAdapter.getCurrentUser().getSponsorId()
								: "") + " ORDER BY c.companyname) "
						+ "GROUP BY substr(CompanyName, 1,1)" + " collate nocase", null);
		// Uses the same join and filter as the counts and sorts by name without case, so rows fall
		// into sections in the same order.
		Cursor listCursor = mServiceInformationDb.rawQuery(
				"SELECT DISTINCT c.companyid AS " + "_id" + " FROM company c, "
				+ mPharmaServiceTable + " ps WHERE ps.companyid = c.companyid "
				+ (isSponsored
						? " AND ps.SPONSORID = "
								+ UserDbAdapter.getCurrentUser().getSponsorId()
						: "") + " ORDER BY c.CompanyName collate nocase", null);
		// The section adapter stays null when no company matches.
		if (cSectionHeaders != null && cSectionHeaders.getCount() > 0) {
			cSectionHeaders.moveToFirst();
			adapter = new SectionDataAdapter();
			do {
				SectionData data = new SectionData();
				data.setmPosition(cSectionHeaders.getPosition());
				data.setmSectionHeader(cSectionHeaders
						.getString(cSectionHeaders.getColumnIndex("FIRSTCHAR")));
				data.setmSectionSize(cSectionHeaders.getInt(cSectionHeaders.getColumnIndex("FIRSTCHAR_COUNT")));
				adapter.addSectionData(data);
			} while (cSectionHeaders.moveToNext());
		}
		
		cSectionHeaders.close();
		// The list cursor stays open and goes to the returned adapter.
		return new DataSourceListAdapter(listCursor, adapter);
	}

	public CompanyInfo fetchCompany(final String aId) {
		// Always returns an object; its fields keep their defaults when the company has no row in
		// the current service table. The sponsor id plays no part in this query.
		CompanyInfo info = new CompanyInfo();
		Cursor c = mServiceInformationDb.rawQuery(
				"SELECT DISTINCT c.companyid, c.companyname FROM company c, "
				+ mPharmaServiceTable
				+ " ps WHERE ps.companyid = ? AND ps.companyid = c.companyid ORDER BY c.companyname",
				new String[] { aId });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			info.setmName(c.getString(c.getColumnIndex(CompanyDbAdapter.COL_COMPANYNAME)));
			info.setmId(c.getInt(c.getColumnIndex(CompanyDbAdapter.COL_COMPANYID)));
		}
		
		c.close();
		return info;
	}

	public DataSourceListAdapter fetchCompanysProductsData(final String aId) {
		Cursor c;
		Cursor listCursor;
		// Created up front, so callers get an empty section adapter rather than null when nothing
		// matches.
		SectionDataAdapter adapter = new SectionDataAdapter();
		// "0" selects the products of the current user's sponsor
		if (!aId.equals("0")) {
			// Counts the products the company has service rows for, per first letter of the
			// product name, with aId bound as an argument.
			c = mServiceInformationDb
					.rawQuery(
							"SELECT substr(DISTINCT P.PRODUCTNAME, 1,1) AS FIRSTCHAR, "
									+ "COUNT(DISTINCT P.PRODUCTNAME) AS FIRSTCHAR_COUNT"
									+ " FROM (SELECT DISTINCT p.productid, p.productname, c.companyname "
									+ "FROM company c, "
									+ mPharmaServiceTable
									+ " ps, product p " + "WHERE ? = ps.companyid "
									+ "AND ps.companyid = c.companyid " + "AND ps.productid = p.productid "
									+ "ORDER BY p.productsort) P " + "group by substr(P.PRODUCTNAME, 1,1)"
									+ " collate nocase", new String[] { aId });
			// Each row carries the product id as _id plus the company id, so a row identifies
			// both.
			listCursor = mServiceInformationDb
					.rawQuery(
							"SELECT DISTINCT R.ProductID AS " + "_id"
									+ ", R.companyid AS " + COL_COMPANYID + " FROM ("
									+ "SELECT DISTINCT p.productid, p.productname, c.companyid, c.companyname "
									+ "FROM company c, "
									+ mPharmaServiceTable
									+ " ps, product p " + "WHERE ? = ps.companyid "
									+ "AND ps.companyid = c.companyid " + "AND ps.productid = p.productid "
									+ "ORDER BY p.productsort) R " + "", new String[] { aId });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					SectionData data = new SectionData();
					data.setmPosition(c.getPosition());
					data.setmSectionHeader(c.getString(c.getColumnIndex("FIRSTCHAR")));
					data.setmSectionSize(c.getInt(c.getColumnIndex("FIRSTCHAR_COUNT")));
					adapter.addSectionData(data);
				} while (c.moveToNext());
			}
		} else {
			// Same two queries, but rows are chosen by the current user's sponsor id, which is
			// inlined into the SQL, so no arguments are bound.
			c = mServiceInformationDb.rawQuery(
					"SELECT substr(DISTINCT P.PRODUCTNAME, 1,1) AS FIRSTCHAR, "
					+ "COUNT(DISTINCT P.PRODUCTNAME) AS FIRSTCHAR_COUNT"
					+ " FROM (SELECT DISTINCT p.productid, p.productname, c.companyname "
					+ "FROM company c, " + mPharmaServiceTable + " ps, product p "
					+ "WHERE ps.companyid = c.companyid " + "AND ps.productid = p.productid "
					+ " AND ps.SPONSORID = " + UserDbAdapter.getCurrentUser().getSponsorId()
					+ " ORDER BY p.productsort) P " + "group by substr(P.PRODUCTNAME, 1,1)"
					+ " collate nocase", new String[] {});
			listCursor = mServiceInformationDb.rawQuery(
					"SELECT DISTINCT R.ProductID AS " + "_id" + ", "
					+ "R.companyid AS " + COL_COMPANYID + " FROM ("
					+ "SELECT DISTINCT p.productid, p.productname, c.companyid, c.companyname "
					+ "FROM company c, " + mPharmaServiceTable + " ps, product p "
					+ "WHERE ps.companyid = c.companyid " + "AND ps.productid = p.productid "
					+ " AND ps.SPONSORID = " + UserDbAdapter.getCurrentUser().getSponsorId()
					+ " ORDER BY p.productsort) R " + "", new String[] {});
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					SectionData data = new SectionData();
					data.setmPosition(c.getPosition());
					data.setmSectionHeader(c.getString(c.getColumnIndex("FIRSTCHAR")));
					data.setmSectionSize(c.getInt(c.getColumnIndex("FIRSTCHAR_COUNT")));
					adapter.addSectionData(data);
				} while (c.moveToNext());
			}
		}
		// Only the section cursor is closed; listCursor belongs to the returned adapter.
		c.close();
		return new DataSourceListAdapter(listCursor, adapter);
	}

	/**
	 * True when the company has at least one service row with no product; for aId "0" the user's
	 * sponsor is checked instead.
	 */
	public boolean hasCompanyNullProductData(String aId) {
		Cursor c;
		boolean has = false;
		if (!aId.equals("0")) {
			c = mServiceInformationDb.rawQuery("SELECT COUNT(*) FROM " + mPharmaServiceTable + " "
					+ "WHERE productid IS NULL AND companyid = ?", new String[] { aId });
		} else {
			c = mServiceInformationDb.rawQuery("SELECT COUNT(*) FROM " + mPharmaServiceTable + " "
					+ "WHERE productid IS NULL AND SPONSORID = ?", new String[] { UserDbAdapter
							.getCurrentUser().getSponsorId() + "" });
		}
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			// COUNT(*) yields one row, and any non-zero count means true.
			has = c.getInt(0) != 0;
		}
		c.close();
		return has;
	}

	public List<CompanyProductOfferedService> fetchCompanyProductOfferedServices(final String aCompanyId,
			final String aProductId) {
		Cursor c;
		List<CompanyProductOfferedService> list = new ArrayList<CompanyProductOfferedService>();
		// Reads the current user directly rather than isSponsored, so it follows the user even if
		// getInstance() has not run since a change.
		if (UserDbAdapter.getCurrentUser().getSponsorId() == 0) {
			// not sponsored: filter by company
			if (!aProductId.equals("0")) {
				// A product id other than "0" selects that company's services for that product,
				// while "0" selects the company's services with no product.
				c = mServiceInformationDb.rawQuery(
						"SELECT ps.title, ps.description, ps.buttontext_action, ps.buttoninfo FROM "
								+ mPharmaServiceTable
								+ " ps WHERE ? = ps.companyid AND ? = ps.productid", new String[] {
								aCompanyId, aProductId });
				// get data
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					do {
						CompanyProductOfferedService obj = new CompanyProductOfferedService();
						obj.setButtoninfo(c.getString(c.getColumnIndex(COL_BUTTONINFO)));
						obj.setButtontext_action(c.getString(c.getColumnIndex(COL_BUTTONTEXT_ACTION)));
						obj.setDescription(c.getString(c.getColumnIndex(COL_DESCRIPTION)));
						obj.setTitle(c.getString(c.getColumnIndex(COL_TITLE)));
						list.add(obj);
					} while (c.moveToNext());
				}
			} else {
				c = mServiceInformationDb.rawQuery(
						"SELECT ps.title, ps.description, ps.buttontext_action, ps.buttoninfo FROM "
								+ mPharmaServiceTable
								+ " ps WHERE ? = ps.companyid AND ps.productid IS NULL ", new String[] { aCompanyId });
				// get data
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					do {
						CompanyProductOfferedService obj = new CompanyProductOfferedService();
						obj.setButtoninfo(c.getString(c.getColumnIndex(COL_BUTTONINFO)));
						obj.setButtontext_action(c.getString(c.getColumnIndex(COL_BUTTONTEXT_ACTION)));
						obj.setDescription(c.getString(c.getColumnIndex(COL_DESCRIPTION)));
						obj.setTitle(c.getString(c.getColumnIndex(COL_TITLE)));
						list.add(obj);
					} while (c.moveToNext());
				}
			}
		} else {
			// sponsored: filter by the user's sponsor id
			if (!aProductId.equals("0")) {
				// In sponsored mode aCompanyId is not used. Services are matched by the user's
				// sponsor id and the product, or by a null product when aProductId is "0".
				c = mServiceInformationDb
						.rawQuery(
								"SELECT ps.title, ps.description, ps.buttontext_action, ps.buttoninfo FROM "
										+ mPharmaServiceTable
										+ " ps WHERE ps.SPONSORID = ? AND ? = ps.productid", new String[] {
										UserDbAdapter.getCurrentUser().getSponsorId() + "",
										aProductId });
				// get data
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					do {
						CompanyProductOfferedService obj = new CompanyProductOfferedService();
						obj.setButtoninfo(c.getString(c.getColumnIndex(COL_BUTTONINFO)));
						obj.setButtontext_action(c.getString(c.getColumnIndex(COL_BUTTONTEXT_ACTION)));
						obj.setDescription(c.getString(c.getColumnIndex(COL_DESCRIPTION)));
						obj.setTitle(c.getString(c.getColumnIndex(COL_TITLE)));
						list.add(obj);
					} while (c.moveToNext());
				}
			} else {
				c = mServiceInformationDb.rawQuery(
						"SELECT ps.title, ps.description, ps.buttontext_action, ps.buttoninfo FROM "
								+ mPharmaServiceTable
								+ " ps WHERE ps.SPONSORID = ? AND ps.productid IS NULL ",
						new String[] { UserDbAdapter.getCurrentUser().getSponsorId() + "" });
				// get data
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					do {
						CompanyProductOfferedService obj = new CompanyProductOfferedService();
						obj.setButtoninfo(c.getString(c.getColumnIndex(COL_BUTTONINFO)));
						obj.setButtontext_action(c.getString(c.getColumnIndex(COL_BUTTONTEXT_ACTION)));
						obj.setDescription(c.getString(c.getColumnIndex(COL_DESCRIPTION)));
						obj.setTitle(c.getString(c.getColumnIndex(COL_TITLE)));
						list.add(obj);
					} while (c.moveToNext());
				}
			}
		}
		
		// Every branch assigns c, so one close covers all four queries. The list is empty when
		// nothing matched.
		c.close();
		return list;
	}

	/**
	 * Ignores the search text, column and tab, so the company list is never filtered.
	 */
	@Override
	public DataSourceListAdapter fetchData(String search, String column, DrugDbAdapter.Tab tab) {
		return fetchData();
	}
}
