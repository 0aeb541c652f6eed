/*
 * Binds rows of the favourites list. Each row's product is fetched by the cursor's _id through
 * FavoritesDbAdapter, then its name, manufacturer, favourite icon and selection highlight are set,
 * with the text scaled by the inherited zoom level. It uses the base constructor without the
 * full-list flag, so rows come from a real cursor, and an empty cursor makes the list report no
 * rows.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.FavoritesDbAdapter;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public class FavoritiesIndexedCursorAdapter extends
		DbResourceCursorAdapter<FavoritesDbAdapter> {
	
	public FavoritiesIndexedCursorAdapter(Context context, int layout, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		super(context, layout, c, sectionDataArray, indexer);
		mDbAdapter = FavoritesDbAdapter.getInstance();
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		if (view != null) {
			
			/* retrieve the name TextView from the view */
			TextView drugName = (TextView) view.findViewById(R.id.row1);
			
			// Captured from the first bound row before any zoom, then reused as the base for
			// scaling.
			if (defaultTextSize == 0) defaultTextSize = drugName.getTextSize();
			
			/* retrieve the manufacturer TextView from the view */
			TextView manufacturerName = (TextView) view.findViewById(R.id.row2);
			
			ImageView favIcon = (ImageView) view.findViewById(R.id.fav_icon);
			
			/* retrieve the drug details from the database */
			ProductInformation drug = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
			
			/* set the items if the drug exists */
			if (drug != null) {
				
				/* drug and manufacturer name */
				if (drugName != null) {
					// Both lines share the drug name's base size; e.g. zoomLevel 2 turns 30px into
					// 36px.
					if (zoomLevel != 0) {
						drugName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1.0 + ((double) zoomLevel/10))));
						manufacturerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1.0 + ((double) zoomLevel/10))));
					}
					drugName.setText(drug.getName());
					manufacturerName.setText(drug.getManufacturer().getmName());
				}

				/* favorite symbol */
				if (favIcon != null) {
					favIcon.setVisibility(drug.isFavorit() ? View.VISIBLE : View.INVISIBLE);
				}
				
				// Both branches reset background, colours and favourite icon, so a recycled row
				// does not keep another row's highlight; the dark icon goes with the selected
				// background.
				if (drug.getId() == selectedId) {
					view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					drugName.setTextColor(mContext.getResources().getColor(R.color.bg));
					manufacturerName.setTextColor(mContext.getResources().getColor(R.color.bg));
					if (favIcon.getVisibility() == View.VISIBLE) {
						favIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_favourite_on_dark));
					}
				} else {
					view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
					drugName.setTextColor(mContext.getResources().getColor(R.color.white));
					manufacturerName.setTextColor(mContext.getResources().getColor(R.color.white));
					if (favIcon.getVisibility() == View.VISIBLE) {
						favIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_favourite_on));
					}
				}
			}
			
		}

	}

	
}
