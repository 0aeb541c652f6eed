/*
 * Serves keyword lookups from the drug-information database through one lazily created instance,
 * which keeps a handle from getReadableDatabase in static fields. fetchData pairs the row-id
 * cursor from fetchList with the first-letter section counts from fetchSectionCounts. Both use the
 * same substring match on the keyword name. fetch loads one keyword by row id, then runs a second
 * query to decide whether any product links to it. close() drops the handles and the instance, so
 * the next getInstance() reopens the database.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.db.GlDbHelper;
import hu.privavio.android.ubmgla.models.Keyword;
import hu.privavio.android.ubmgla.models.SectionData;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class KeywordDbAdapter extends ListDbAdapter implements GLDbAdapter<Keyword> {
    
	public final static String COL_HAS_PRODUCT = "HASPRODUCT";
	
    private final static String COL_KEYWORD_CODE = "KEYWORDCODE";
    private final static String COL_KEYWORD_NAME = "KEYWORDNAME";
    private final static String COL_KEYWORD_SRC = "KEYWORDSOURCE";
    
    private static KeywordDbAdapter sInstance;

    /**
     * These handles are shared by every call; close() releases them and clears sInstance so
     * getInstance() builds a fresh adapter that reopens them.
     */
    private static GlDbHelper mDbHelper;
    private static SQLiteDatabase mDb;
    
    public synchronized static KeywordDbAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new KeywordDbAdapter(AppDordeZo.getContext());
        }
        return sInstance;
    }

    private KeywordDbAdapter(Context ctx) {
        super(ctx);
        open();
    }
    
    @Override
    protected KeywordDbAdapter open() throws SQLException {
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
    public SectionDataAdapter fetchSectionCounts(String str, boolean onlyBasic) {
        
    	// Groups matches case-insensitively by first character, so 'aspirin' and 'Acid' fall into
    	// one row; each row gives the letter and how many names start with it.
    	final String SECTION_COUNT_QUERY = "SELECT"
                + " substr(KeywordName, 1,1) AS " + COL_LETTER + ","
                + " COUNT(1) AS " + COL_COUNTER
                + " FROM Keyword AS K"
                + " WHERE KeywordName LIKE ?"
                + " GROUP BY substr(KeywordName, 1,1) collate nocase";
        
        // The search text is wrapped in % wildcards, so 'ab' becomes '%ab%' and matches anywhere
        // in the name; an empty string matches every non-null name.
        Cursor c = mDb.rawQuery(SECTION_COUNT_QUERY, new String[] { "%" + str + "%" });

        // Stays null, and is returned as null, when no name matches.
        SectionDataAdapter ret = null;
        if(c != null && c.getCount()>0)
        {
        	c.moveToFirst();
        	ret = new SectionDataAdapter();
        	do{
        	        SectionData data = new SectionData();
        	        // The position is the section's index among the grouped rows, not the offset
        	        // of its first item in the list.
        	        data.setmPosition(c.getPosition());
        	        data.setmSectionHeader(c.getString(c.getColumnIndex(COL_LETTER)).toUpperCase());
        	        data.setmSectionSize(c.getInt(c.getColumnIndex(COL_COUNTER)));
        	        ret.addSectionData(data);
        	}while(c.moveToNext());
        }
        c.close();
        return ret;
    }

    @Override
    public Cursor fetchList(String str, boolean onlyBasic) {

    	// Only ROWID is selected, aliased _id as Android cursor adapters expect; rows are ordered
    	// by keywordsort rather than by name.
    	final String FETCH_LIST_QUERY = "SELECT ROWID AS _id"
    			+ " FROM Keyword AS K"
    			+ " WHERE K.KeywordName LIKE ?"
    			+ " ORDER BY k.keywordsort";
    	return mDb.rawQuery(FETCH_LIST_QUERY, new String[]{ "%" + str + "%" });
    }
    
    @Override
    public Keyword fetch(String id) {
		Keyword data = null;
		// Try to get basic data
		Cursor c = mDb.rawQuery("SELECT K.KeywordCode, K.KeywordName, K.KeywordSource"
				+ " FROM Keyword AS K WHERE ROWID = ? ", new String[] { id });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			data = new Keyword(
					c.getString(c.getColumnIndex(COL_KEYWORD_CODE)),
					c.getString(c.getColumnIndex(COL_KEYWORD_NAME)),
					c.getString(c.getColumnIndex(COL_KEYWORD_SRC)));
		}
		c.close();
		// Returns null when no keyword has this ROWID, skipping the product check.
		if (data == null) {
			return null;
		}
		
		// Has products?
		c = mDb.rawQuery("SELECT K.KeywordCode, K.KeywordName, K.KeywordSource"
                    + ", IFNULL(PK.KeywordCode, '-1') AS " + COL_HAS_PRODUCT
                    + " FROM Keyword AS K "
                    + "\tLEFT OUTER JOIN PRODUCTKEYWORD AS PK"
                    + " ON K.KeywordCode = PK.KeywordCode"
                    + " WHERE K.KeywordCode = ? ", new String[] { data.getmCode() });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			data.setHasProduct(c.getInt(c.getColumnIndex(COL_HAS_PRODUCT)) != -1 ? true : false);
	    }
	    c.close();

		return data;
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
