/*
 * Shows a manufacturer list on top of the DSList base and opens a filtered list when an entry is
 * tapped. This class supplies the database helper, layout, adapter, menu type, search hint and
 * title; loading and list handling are done in DSList. A tap marks the row as selected, looks the
 * manufacturer up by the row's _id column and hands its id and name to a new
 * DSManufacturerFilteredList fragment.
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
import hu.privavio.android.ubmgla.adapters.ManufacturerIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.ManufacturerDbAdapter;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DSManufacturerList extends DSList<ManufacturerIndexedCursorAdapter, ManufacturerDbAdapter>
{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the helper is already set while the base class's
		// onCreate runs.
		mDbHelper = ManufacturerDbAdapter.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		mContext = getActivity();
		// muRoot is set before the base onCreateView is called, and the view returned is whatever
		// the base returns.
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);
		return super.onCreateView(inflater,container,savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
		// The id goes to the adapter for the highlight and to selectedId, then
		// notifyDataSetChanged redraws the rows with the new selection.
		mAdapter.setSelectedId((int)id);
		selectedId = (int) id;	
		mAdapter.notifyDataSetChanged();		
				
		Cursor cursor = (Cursor)mulList.getAdapter().getItem(position);
				
		// The manufacturer is fetched again by the string value of the row's _id column instead of
		// being read from the cursor's other columns.
		ManufacturerInfo manufacturer = mDbHelper.fetch(cursor.getString(cursor.getColumnIndex("_id")));
		
		Bundle extras = new  Bundle();
		// The numeric id becomes a string through concatenation, because it is stored with
		// putString; the name goes under the title key.
		extras.putString(AppDordeZo.KEY_FILTER_STRING, manufacturer.getmId()+"");
		extras.putString(AppDordeZo.KEY_FILTER_TITLE, manufacturer.getmName());
		
		DSManufacturerFilteredList manufacturerFiltered = new DSManufacturerFilteredList();
		manufacturerFiltered.setExtras(extras);
		((RootFragmentActivity)getActivity()).startFragment(manufacturerFiltered, 2);

	}
	
	@Override
	protected MenuType getMenuType()
	{
		return MenuType.SEARCHLIST;
	}

	@Override
	protected String getDefaultSearchHint()
	{
		return getResources().getString(R.string.search_default_text_tab2);
	}
	@Override
	public String getTitle()
	{
		return getResources().getString(R.string.company);
	}

    @Override
    public ManufacturerIndexedCursorAdapter newAdapter(Context context, Cursor cursor, SectionDataAdapter sectionAdapter, AlphabetIndexer indexer, boolean isFullList) {
        return new ManufacturerIndexedCursorAdapter(context, R.layout.li_product, cursor, sectionAdapter, indexer);
    }
}
