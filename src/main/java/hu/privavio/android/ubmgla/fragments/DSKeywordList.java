/*
 * Specializes the DSList search list for KeywordDbAdapter data by supplying the helper, layout,
 * menu type, hint, title and row adapter. Tapping a row loads its Keyword. If that keyword has
 * products, a DSKeywordFilteredList is opened for its code and the row is marked selected by that
 * code.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.KeywordIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.KeywordDbAdapter;
import hu.privavio.android.ubmgla.models.Keyword;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DSKeywordList extends DSList<KeywordIndexedCursorAdapter, KeywordDbAdapter> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the background query in DSList finds the helper
		// already set.
		mDbHelper = KeywordDbAdapter.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// DSList.onCreateView reads both fields, so they are set before it is called.
		mContext = this.getActivity();
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);
  	
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		
		Cursor c = (Cursor) mulList.getAdapter().getItem(position);
		
		// The row's "_id" column, read as a string, is the key passed to fetch.
		Keyword keyword = mDbHelper.fetch(c.getString(c.getColumnIndex("_id")));
				
		if (keyword.isHasProduct()){	
			Bundle extras = new Bundle();
			extras.putString(AppDordeZo.KEY_FILTER_STRING, "" + keyword.getmCode());
			extras.putString(AppDordeZo.KEY_FILTER_TITLE, keyword.getmName());
			
			DSKeywordFilteredList fragment = new DSKeywordFilteredList();
			fragment.setExtras(extras);
			
			((RootFragmentActivity) this.getActivity()).startFragment(fragment, 2);
			
			// Unlike the ICD-10 list, selection is tracked by code rather than by row id, and it
			// is set after the new fragment has been started.
			mAdapter.setSelectedCode(keyword.getmCode());
			selectedCode = keyword.getmCode();
			mAdapter.notifyDataSetChanged();
			
		}
	}

	@Override
	protected MenuType getMenuType() {
		return MenuType.SEARCHLIST;
	}

	@Override
	protected String getDefaultSearchHint() {
		return getResources().getString(R.string.search_default_text_tab7);
	}
	
	@Override
	public String getTitle() {
		return getResources().getString(R.string.tab_keyword);
	}

	@Override
	public KeywordIndexedCursorAdapter newAdapter(Context context,
			Cursor c, SectionDataAdapter sectionDataArray,
			AlphabetIndexer indexer, boolean isFullist) {
		// isFullist is ignored, and rows use the li_keyword layout.
		return new KeywordIndexedCursorAdapter(context, R.layout.li_keyword, c, sectionDataArray, indexer);
	}

}
