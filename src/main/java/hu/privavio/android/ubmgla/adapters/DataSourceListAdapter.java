/*
 * Pairs a cursor with the section data that goes with it, so both can be handed on as one value.
 * Both are set in the constructor and only read back through the getters.
 */
package hu.privavio.android.ubmgla.adapters;

import android.database.Cursor;

import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class DataSourceListAdapter {
	private Cursor mCursor;
	private SectionDataAdapter mSectionAdapter;

	public DataSourceListAdapter(Cursor cursor, SectionDataAdapter sectionAdapter) {
		this.mCursor = cursor;
		this.mSectionAdapter = sectionAdapter;
	}
	
	public Cursor getCursor() {
		return this.mCursor;
	}

	public SectionDataAdapter getSectionAdapter() {
		return this.mSectionAdapter;
	}
}
