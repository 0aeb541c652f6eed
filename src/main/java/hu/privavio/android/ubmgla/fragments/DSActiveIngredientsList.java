/*
 * Alphabetically indexed list of active ingredients built on DSList, using the
 * ActiveIngredientsDbAdapter singleton as its data source. onCreate sets the adapter, onCreateView
 * inflates the layout, and the base class does the rest of the list setup. A click on a row looks
 * up its Molecule and, only if it has products, marks the row as selected. It then opens a
 * DSActiveIngredientsFilteredList carrying the molecule id as the filter and its name as the
 * title.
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
import hu.privavio.android.ubmgla.adapters.ActiveIngredientsIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.ActiveIngredientsDbAdapter;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DSActiveIngredientsList extends
		DSList<ActiveIngredientsIndexedCursorAdapter, ActiveIngredientsDbAdapter> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The data source is assigned before super.onCreate, so the field is already set whatever
		// the base class does there.
		mDbHelper = ActiveIngredientsDbAdapter.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
		// muRoot is inflated before the base call, which builds on this layout; the manufacturer
		// list layout is reused for this screen.
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item at the clicked position is a Cursor placed on that row, and its "_id"
		// column is the key passed to fetch.
		Cursor c = (Cursor) mulList.getAdapter().getItem(position);
		Molecule molecule = mDbHelper.fetch(c.getString(c.getColumnIndex("_id")));
		// Rows whose molecule has no product do nothing: the selection is not changed and no
		// fragment is opened.
		if (molecule.hasProduct()) {
			mAdapter.setSelectedId((int) id);
			selectedId = (int) id;

			mAdapter.notifyDataSetChanged();

			Bundle extra = new Bundle();
			// The numeric id is turned into a string by concatenation, because the filter is
			// passed as a string extra.
			extra.putString(AppDordeZo.KEY_FILTER_STRING, molecule.getId() + "");
			extra.putString(AppDordeZo.KEY_FILTER_TITLE, molecule.getName());
			DSActiveIngredientsFilteredList fragment = new DSActiveIngredientsFilteredList();
			fragment.setExtras(extra);
			((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
		}
	}

	@Override
	protected MenuType getMenuType() {
		return MenuType.SEARCHLIST;
	}

	@Override
	protected String getDefaultSearchHint() {
		return getResources().getString(R.string.search_default_text_tab3);
	}

	@Override
	public String getTitle() {
	    return getResources().getString(R.string.tab_ingredient);
	}

    @Override
    public ActiveIngredientsIndexedCursorAdapter newAdapter(Context context,
            Cursor c, SectionDataAdapter sectionDataArray,
            AlphabetIndexer indexer, boolean isFullist) {
        // isFullist is ignored, and every row uses the one-line default layout.
        return new ActiveIngredientsIndexedCursorAdapter(context,
                R.layout.li_default_1row, c, sectionDataArray,
                indexer);
    }

}
