/*
 * Specializes the DSList search list for ICD10DbAdapter data by supplying the database helper,
 * root layout, menu type, search hint, title and row adapter; DSList does the searching and
 * loading. Tapping a row loads its ICD10Code. If that code has products, the row is marked
 * selected and a DSIcd10FilteredList filtered by the code is opened.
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
import hu.privavio.android.ubmgla.adapters.ICD10IndexedResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.ICD10DbAdapter;
import hu.privavio.android.ubmgla.models.ICD10Code;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DSIcd10List extends DSList<ICD10IndexedResourceCursorAdapter, ICD10DbAdapter> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the helper is in place before any refresh, since DSList's
		// background query calls fetchData on it.
		mDbHelper = ICD10DbAdapter.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both fields must be set before super.onCreateView, which looks up its views in muRoot
		// and inflates the list through mContext.
		mContext = this.getActivity();
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);
  	
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		
		Cursor c = (Cursor) mulList.getAdapter().getItem(position);
		ICD10Code code = mDbHelper.fetch(c.getString(c.getColumnIndex("_id")));
		// Rows whose code has no product do nothing when tapped. The selection goes both to the
		// adapter and to selectedId, which DSList hands to any rebuilt adapter.
		if (code.hasProduct()){
			mAdapter.setSelectedId((int)id);
			selectedId=(int)id;
			mAdapter.notifyDataSetChanged();
			
			Bundle extras = new Bundle();
			extras.putString(AppDordeZo.KEY_FILTER_STRING, "" + code.getCode());
			extras.putString(AppDordeZo.KEY_FILTER_TITLE, code.getName());
			
			DSIcd10FilteredList fragment = new DSIcd10FilteredList();
			fragment.setExtras(extras);
			
			((RootFragmentActivity) this.getActivity()).startFragment(fragment, 2);
		}
	}

	@Override
	protected MenuType getMenuType() {
		return MenuType.SEARCHLIST;
	}

	@Override
	protected String getDefaultSearchHint() {
		return getResources().getString(R.string.search_default_text_tab5);
	}
	
	@Override
	public String getTitle() {
		return getResources().getString(R.string.tab_icd10);
	}

	@Override
	public ICD10IndexedResourceCursorAdapter newAdapter(Context context,
			Cursor c, SectionDataAdapter sectionDataArray,
			AlphabetIndexer indexer, boolean isFullist) {
		// isFullist is ignored, and every row uses the li_product layout.
		return new ICD10IndexedResourceCursorAdapter(context, R.layout.li_product, c, sectionDataArray, indexer);
	}
}
