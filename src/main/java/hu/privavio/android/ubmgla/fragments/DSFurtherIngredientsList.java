/*
 * Lists further ingredients in an alphabetically indexed list built by DSList, with
 * FurtherIngredientsDbAdapter as its data helper. Tapping an ingredient that has products opens a
 * DSFurtherIngredientsFilteredList, passing the ingredient id as the filter string and its name as
 * the title, and marks the row as selected. Tapping an ingredient without products does nothing.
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
import hu.privavio.android.ubmgla.adapters.FurtherIngredientsIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.FurtherIngredientsDbAdapter;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DSFurtherIngredientsList extends DSList<FurtherIngredientsIndexedCursorAdapter, FurtherIngredientsDbAdapter> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the helper is already set while the parent creates the
		// fragment.
		mDbHelper = FurtherIngredientsDbAdapter.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		// The list's own layout is put into muRoot before the parent's onCreateView runs, and the
		// parent's result is returned.
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected MenuType getMenuType() {
		return MenuType.SEARCHLIST;
	}

	@Override
	protected String getDefaultSearchHint() {
		return this.getResources().getString(R.string.search_default_text_tab6);
	}

	@Override
	public String getTitle() {
		return this.getResources().getString(R.string.tab_further_ingredient);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) mulList.getAdapter().getItem(position);
		// The _id column of the clicked cursor row is the key used to load the ingredient.
		Molecule molecule = mDbHelper.fetch(c.getString(c.getColumnIndex("_id")));
		if (molecule.hasProduct()) {
			Bundle tempBundle = new Bundle();
			// These keys are the ones DSFilteredList and DSFurtherIngredientsFilteredList read for
			// the filter and the title.
			tempBundle.putString(AppDordeZo.KEY_FILTER_STRING, String.valueOf(molecule.getId()));
			tempBundle.putString(AppDordeZo.KEY_FILTER_TITLE, molecule.getName());

			DSFurtherIngredientsFilteredList newFragment = new DSFurtherIngredientsFilteredList();
			newFragment.setExtras(tempBundle);
			((RootFragmentActivity) getActivity()).startFragment(newFragment, 2);
			
			// The highlight is updated only after the new fragment has been started, and only for
			// ingredients that have products.
			mAdapter.setSelectedId(molecule.getId());
			selectedId = molecule.getId();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public FurtherIngredientsIndexedCursorAdapter newAdapter(Context context, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer, boolean isFullist) {
		// Every row uses the one-row default layout.
		return new FurtherIngredientsIndexedCursorAdapter(context, R.layout.li_default_1row, c, sectionDataArray, indexer);
	}
}
