/*
 * Alphabetically indexed list of ATC codes built on DSList, backed by the AtcDbAdapter singleton.
 * onCreate sets the data source and onCreateView inflates the layout before the base class
 * continues. A click reads the code text from the row and fetches its ATCCode. Only when that code
 * has products does it mark the row as selected and open a DSAtcFilteredList. The code text is
 * passed as both the filter and the title.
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
import hu.privavio.android.ubmgla.adapters.AtcIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.AtcDbAdapter;
import hu.privavio.android.ubmgla.models.ATCCode;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DSAtcList extends DSList<AtcIndexedCursorAdapter, AtcDbAdapter> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The data source is assigned before super.onCreate, so the field is already set whatever
		// the base class does there.
		mDbHelper = AtcDbAdapter.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The code text is taken from column 0 of the clicked row, not by column name.
		String text = ((Cursor)mulList.getAdapter().getItem(position)).getString(0);
		ATCCode code = AtcDbAdapter.getInstance().fetch(text);
		// Codes without products leave the selection unchanged and open nothing.
		if (code.hasProduct()) {
			mAdapter.setSelectedId((int) id);
			selectedId = (int) id;

			mAdapter.notifyDataSetChanged();

			Bundle extra = new Bundle();
			extra.putString(AppDordeZo.KEY_FILTER_STRING, text);
			// The raw code text also serves as the heading title, since no separate name is looked
			// up.
			extra.putString(AppDordeZo.KEY_FILTER_TITLE, text);
			DSAtcFilteredList fragment = new DSAtcFilteredList();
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
	    return getResources().getString(R.string.search_default_text_tab4);
	}

	@Override
	public String getTitle() {
	    return getResources().getString(R.string.tab_atc);
	}

    @Override
    public AtcIndexedCursorAdapter newAdapter(Context context,
            Cursor c, SectionDataAdapter sectionDataArray,
            AlphabetIndexer indexer, boolean isFullist) {
        // isFullist is ignored, and every row uses the product item layout.
        return new AtcIndexedCursorAdapter(context,
                R.layout.li_product, c, sectionDataArray,
                indexer);
    }

}
