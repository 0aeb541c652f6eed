/*
 * Base for the database adapters: it holds the context, requires open(), and builds
 * sortiment-specific table and column names from the sortiment id in preferences, which defaults
 * to 0.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;
import android.database.SQLException;

import hu.privavio.android.ubmgla.AppDordeZo;

public abstract class DbAdapter {

    protected final Context mCtx;
    
    protected boolean dbAttached = false;

    protected DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    protected abstract DbAdapter open() throws SQLException;
    
    /**
     * Pads the id to two digits, so 3 gives PRODUCTSORTIMENT_03 and 12 gives PRODUCTSORTIMENT_12.
     */
    public static String getSortimetTable() {
        int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 0);
        return new StringBuilder("PRODUCTSORTIMENT_")
                    .append(sortimentId < 10 ? "0" : "")
                    .append(sortimentId).toString();
    }
    
    public static String getSortimetHeaderTable() {
    	int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 0);
        return new StringBuilder("PRODUCTSORTIMENT_HDR_")
                    .append(sortimentId < 10 ? "0" : "")
                    .append(sortimentId).toString();
    }
    
    /**
     * Sortiment 0 uses the cached position column.
     */
    public static String getPosColumn() {
    	int sortimentId = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_SORTIMENT_ID, 0);
        return sortimentId == 0 ? "CACHE_CURRENTSORTIMENTPOS" : "PRODUCTPOSITION";
    }
}
