/*
 * Binds each row of an indexed active-ingredient list. The row's cursor `_id` is looked up through
 * the database adapter to get a `Molecule`. Its name fills the row, and its id picks an optional
 * advertisement from a map loaded once in the constructor. Clicking the name of a molecule that
 * has products marks it as selected, redraws the list and opens a filtered list fragment for it.
 * `zoomLevel`, `defaultTextSize`, `selectedId` and `mContext` come from the base class and are
 * shared by every row this adapter binds.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.db.entity.ActiveIngredientsDbAdapter;
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.fragments.DSActiveIngredientsFilteredList;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.FetchImageFromDb;

import java.util.TreeMap;

public class ActiveIngredientsIndexedCursorAdapter extends DbResourceCursorAdapter<ActiveIngredientsDbAdapter> {
	/**
	 * Advertisement placement number passed to `fetchAdvertisementList`; the ATC adapter uses 4
	 * for its own list.
	 */
	private final static int PLACE_ID = 3;

	public ActiveIngredientsIndexedCursorAdapter(Context context, int layout, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		super(context, layout, c, sectionDataArray, indexer);
		mDbAdapter = ActiveIngredientsDbAdapter.getInstance();
		// While the advertisement table is locked, an empty map is used, so every `containsKey`
		// lookup in `bindView` finds nothing and no ad is shown.
		if ( !AdvertisementDbAdapter.isLocked() )
			mAdList = AdvertisementDbAdapter.getInstance().fetchAdvertisementList(PLACE_ID);
		else
			mAdList = new TreeMap<String,Advertisement>();
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		if ( convertView != null ) {
			TextView utAdImageId = (TextView) convertView.findViewById(R.id.ad_image_id);
			TextView utRaw1 = (TextView) convertView.findViewById(R.id.row1);
			// The first bound row's size becomes the unzoomed baseline. Scaling always multiplies
			// this baseline rather than a row's current size, so recycled views don't grow again
			// on each bind.
			if ( defaultTextSize == 0 )
				defaultTextSize = utRaw1.getTextSize();
			ImageView uiAd = (ImageView) convertView.findViewById(R.id.advertisement);
			final Molecule molecule = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));

			if ( molecule != null ) {
				if ( utRaw1 != null ) {
					if ( zoomLevel != 0 ) {
						// Each zoom step adds ten percent: `zoomLevel` 3 on a 20 px baseline gives
						// 20 * 1.3 = 26 px.
						utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + (double) zoomLevel/10)));
					}
					utRaw1.setText(molecule.getName());
				}
				if ( uiAd != null ) {
					// Ads are keyed by the molecule id as a string, so a molecule with id 42
					// matches the key "42".
					if ( mAdList.containsKey(""+molecule.getId()) ) {
						final Advertisement ad = mAdList.get(""+molecule.getId());	
						utAdImageId.setText(""+ad.getImageid());
						// A bitmap not yet loaded is fetched asynchronously by `FetchImageFromDb`
						// with this row's view; an already loaded one is shown at once.
						if ( ad.getImage() == null ) {
							FetchImageFromDb task = new FetchImageFromDb(convertView, ad);
							task.execute();
						} else {
							uiAd.setImageBitmap(ad.getImage());
						}
							uiAd.setOnClickListener(new AdOnclickListener(mContext, ad));
							uiAd.setVisibility(View.VISIBLE);
					} else {
						// `convertView` is recycled, so the bitmap and image id are cleared here;
						// otherwise a row without an ad could keep the previous row's ad and id.
						uiAd.setVisibility(View.GONE);
						uiAd.setImageBitmap(null);
						utAdImageId.setText("0");
					}
					
					// The listener captures this row's `molecule`, and only the name view reacts
					// to clicks. It is attached only when the ad view exists.
					utRaw1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if ( molecule.hasProduct() ) {
								// Storing the id and calling `notifyDataSetChanged` rebinds the
								// visible rows, so the highlight moves to this row before the
								// fragment opens.
								selectedId = molecule.getId();
								notifyDataSetChanged();
								Bundle i = new Bundle();
								i.putString(AppDordeZo.KEY_FILTER_STRING, ""+molecule.getId());
								i.putString(AppDordeZo.KEY_FILTER_TITLE, molecule.getName());
								DSActiveIngredientsFilteredList fragment = new DSActiveIngredientsFilteredList();
								fragment.setExtras(i);
								((RootFragmentActivity) mContext).startFragment(fragment,2);
							}
						}
					});
				}
				
				// The selected style wins over the product-dependent background. Rows of molecules
				// without products get the no-more background and are not opened on click.
				if ( molecule.getId() == selectedId ) {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.bg));
				} else {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
					if ( molecule.hasProduct() ) {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
					} else {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_no_more);
					}
				}
			
			}
		}		
	}
}
