/*
 * Serves manufacturer lists and details from the drug-information database through one lazily
 * created instance, which keeps its handle in static fields. Each query reads the sortiment id
 * from preferences: 0 searches all companies, and any other value inner-joins SortimentCompany so
 * only companies in that sortiment are returned. fetchData combines the company-id cursor from
 * fetchList with the first-letter counts from fetchSectionCounts, both using the same name filter
 * and sortiment. fetch returns one company's name and website. close() drops the handles so
 * getInstance() reopens them.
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
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

import java.util.Locale;

public class ManufacturerDbAdapter extends ListDbAdapter implements GLDbAdapter<ManufacturerInfo> {
	
	public final static String COL_COMPANY_NAME = "COMPANYNAME";
    public final static String COL_COMPANY_WEBSITE = "COMPANYWEBSITE";
    
    private static ManufacturerDbAdapter sInstance;

    /**
     * Shared by all calls; close() releases both and clears sInstance so the next getInstance()
     * reopens them.
     */
    private static GlDbHelper mDbHelper;
	private static SQLiteDatabase mDb;
	
	public synchronized static ManufacturerDbAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new ManufacturerDbAdapter(AppDordeZo.getContext());
        }
        return sInstance;
    }
    
    private ManufacturerDbAdapter(Context ctx) {
        super(ctx);
        open();
    }
    
    @Override
    protected ManufacturerDbAdapter open() throws SQLException {
    	mDbHelper = new GlDbHelper(mCtx,
                AppDordeZo.DB_NAME_DRUG_INFORMATION,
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
	public SectionDataAdapter fetchSectionCounts(String param, boolean onlyBasic) {
    	
    	// Defaults to sortiment 1 when the preference is unset.
    	int sortimentId = AppDordeZo.getPrefs().getInt(
                AppDordeZo.PREF_SORTIMENT_ID, 1);

        // The join carries the first ? placeholder, so the argument array puts the sortiment id
        // before the name pattern; with id 0 only the pattern is bound.
        final String SORT_CONTROL = sortimentId == 0 ? " " : 
        			" INNER JOIN SortimentCompany AS SC"
                    + " ON C.CompanyID = SC.CompanyID"
                    + " AND SC.SortimentID = ? ";
        
        // Counts distinct CompanySort values per first letter, so a company repeated by the join
        // counts once; three companies whose sort keys start with 'b' give header 'B' and size 3.
        final String SECTION_COUNT_QUERY = "SELECT"
		        + " substr(DISTINCT C.CompanySort, 1,1) AS " + COL_LETTER + ","
		        + " COUNT(DISTINCT C.CompanySort) AS " + COL_COUNTER
		        + " FROM Company AS C "
		        + SORT_CONTROL
		        + "WHERE C." + COL_COMPANY_NAME + " LIKE ?"
		        + " GROUP BY substr(CompanySort, 1,1) collate nocase"
		        + " ORDER BY C.CompanySort";
        // For sortiment 5 and search 'ph' the arguments are {"5", "%ph%"}; for sortiment 0 they
        // are just {"%ph%"}.
        Cursor c = mDb.rawQuery(SECTION_COUNT_QUERY, (sortimentId == 0 ? 
        		new String[] { "%" + param + "%" } : 
        		new String[] { String.valueOf(sortimentId), "%" + param + "%" } ));
        
        SectionDataAdapter ret = null;
        if(c != null && c.getCount()>0)
        {
        	c.moveToFirst();
        	ret = new SectionDataAdapter();
        	do {
        	        SectionData data = new SectionData();
        	        data.setmPosition(c.getPosition());
        	        // Upper-cases with the default locale, so the header letter follows the
        	        // device's casing rules.
        	        data.setmSectionHeader(c.getString(c.getColumnIndex(COL_LETTER)).toUpperCase(Locale.getDefault()));
        	        data.setmSectionSize(c.getInt(c.getColumnIndex(COL_COUNTER)));
        	        ret.addSectionData(data);
        	} while(c.moveToNext());
        }
        c.close();
        return ret;
    }

    @Override
    public Cursor fetchList(String param, boolean onlyBasic) {

    	int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 1);

    	final String SORT_CONTROL = sortimentId == 0 ? " " : 
				"INNER JOIN SortimentCompany"
				+ " AS SC ON C.CompanyID"
				+ " = SC.CompanyID"
                + "  AND SC.SortimentID = ? ";
		
		// DISTINCT keeps one _id per company even if the join yields several rows for it.
		return mDb.rawQuery("SELECT DISTINCT C.CompanyID as _id" + 
				" FROM Company AS C "
				+ SORT_CONTROL
				+ "WHERE C.CompanyName LIKE ?" 
				+ " ORDER BY C.CompanySort", 
				(sortimentId == 0 ? new String[] { "%" + param + "%" } : 
					new String[] {String.valueOf(sortimentId), "%" + param + "%" } ));
    }
    
    @Override
    public ManufacturerInfo fetch(String id) {
		
    	ManufacturerInfo manufacturer = null;
    	
    	int sortimentId = AppDordeZo.getPrefs().getInt(
                AppDordeZo.PREF_SORTIMENT_ID, 1);
		
		final String SORT_CONTROL = sortimentId == 0 ? " " : 
			"INNER JOIN SortimentCompany" 
			+ " AS SC ON C.CompanyID" 
			+ " = SC.CompanyID"
            + " AND SC.SortimentID = ? ";
		
		Cursor c = mDb.rawQuery("SELECT DISTINCT C.COMPANYID, C." + COL_COMPANY_NAME + ", C." + COL_COMPANY_WEBSITE
				+ " FROM Company AS C "
				+ SORT_CONTROL
				+ "WHERE C.CompanyID = ? ", 
				(sortimentId == 0 ? new String[] {id}  : 
					new String[] {String.valueOf(sortimentId), id} ));

		// Returns null when the id does not exist or, with a sortiment selected, when the company
		// is not part of it.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			manufacturer = new ManufacturerInfo(c.getString(c.getColumnIndex(COL_COMPANY_NAME)));
			manufacturer.setId(c.getInt(c.getColumnIndex("COMPANYID")));
			manufacturer.setWebsite(c.getString(c.getColumnIndex(COL_COMPANY_WEBSITE)));
		}
	    c.close();
	    
	    return manufacturer;
	}

	@Override
	public DataSourceListAdapter fetchData(String str, String filterString, DrugDbAdapter.Tab tab) {
		final boolean onlyBasic = AppDordeZo.getPrefs().getBoolean(
				AppDordeZo.PREF_COMPACT_LIST_MODE, false);
		
    	return new DataSourceListAdapter(
    			fetchList(str, onlyBasic), 
    			fetchSectionCounts(str, onlyBasic)
    			);
    }
}
