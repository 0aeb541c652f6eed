/*
 * Base for list-style adapters: supplies the letter and count column aliases for section queries,
 * and a fetchData overload without a tab.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.content.Context;

import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;

public abstract class ListDbAdapter extends DbAdapter {

	final static String COL_LETTER = "FIRSTCHAR";
    final static String COL_COUNTER = "FIRSTCHAR_COUNT";
    
	protected ListDbAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Delegates with a null tab.
	 */
	public DataSourceListAdapter fetchData(String str, String filterString) {
		return fetchData(str, filterString, null);
	}

	public abstract DataSourceListAdapter fetchData(String str, String filterString, DrugDbAdapter.Tab tab);

}
