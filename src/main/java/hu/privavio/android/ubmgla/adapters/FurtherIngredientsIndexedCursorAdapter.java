/*
 * Binds rows of an ingredient list to Molecule records fetched by the cursor's _id, and lets only
 * molecules that have products be tapped. Rows are styled by selection and by whether the molecule
 * has products, with text scaled by the inherited zoom level.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.FurtherIngredientsDbAdapter;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class FurtherIngredientsIndexedCursorAdapter extends
		DbResourceCursorAdapter<FurtherIngredientsDbAdapter> {

	public FurtherIngredientsIndexedCursorAdapter(Context context,
			int layout, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		super(context, layout, c, sectionDataArray, indexer);
		mDbAdapter = FurtherIngredientsDbAdapter.getInstance();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
			// Runs a database fetch for each position the list asks about. getItem returns the
			// cursor already moved to the mapped row, so its _id names the molecule. Molecules
			// without products are drawn but cannot be clicked.
			if (getItemViewType(position) == TYPE_HEADER) {
				return false;
			} else {
				Cursor cursor = (Cursor) getItem(position);
				Molecule molecule = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
				return molecule.hasProduct();
			}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		if (view != null) {

			
			/* retrieve the name TextView from the view */
			TextView ingredientName = (TextView) view.findViewById(R.id.row1);
			
			
			// Base size taken once from the first bound row, before scaling.
			if (defaultTextSize == 0) defaultTextSize = ingredientName.getTextSize();
			

			/* retrieve the molecule details from the database */
			Molecule molecule = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
			
			/* set the items if the molecule exists */
			if (molecule != null) {
				
				/* molecule name */
				if (ingredientName != null) {
					// Each step adds 10%: zoomLevel 1 makes a 40px name 44px.
					if (zoomLevel != 0) ingredientName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1.0 + ((double) zoomLevel/10))));
					ingredientName.setText(molecule.getName());
				}
				
				// The selected row gets the selected background whether or not it has products;
				// other rows get the background for rows with more only when there are products to
				// open.
				if (molecule.getId() == selectedId) {
					view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					ingredientName.setTextColor(mContext.getResources().getColor(R.color.bg));
				} else {
					ingredientName.setTextColor(mContext.getResources().getColor(R.color.white));
					if (molecule.hasProduct()) {
						view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
					} else {
						view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_no_more);
					}
				}
				
			}
			
		}

	}

	

}
