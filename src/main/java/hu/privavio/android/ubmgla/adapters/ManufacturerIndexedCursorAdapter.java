/*
 * Binds rows of an indexed manufacturer list, fetching each manufacturer through the singleton
 * ManufacturerDbAdapter by the cursor's _id and showing its name and website. Advertisements for
 * this list are loaded once in the constructor and matched to rows by manufacturer id in bindView.
 * Tapping a row stores that id as the selected id, rebinds the list to move the highlight, and
 * opens a fragment filtered to that manufacturer. Unlike the code-based lists, every manufacturer
 * row gets the same non-selected background and a click handler.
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
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.db.entity.ManufacturerDbAdapter;
import hu.privavio.android.ubmgla.fragments.DSManufacturerFilteredList;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.FetchImageFromDb;

import java.util.TreeMap;

public class ManufacturerIndexedCursorAdapter extends DbResourceCursorAdapter<ManufacturerDbAdapter>{
		
	/**
	 * Chooses the advertisement set fetched for this list; the ICD-10 adapter asks for a different
	 * one.
	 */
	private static final int PLACE_ID = 6;

	public ManufacturerIndexedCursorAdapter(Context context, int layout, Cursor c,
			SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		
		super(context, layout, c, sectionDataArray, indexer);
			
		mDbAdapter = ManufacturerDbAdapter.getInstance();
		
		// A locked advertisement store yields an empty map, so no row matches an ad.
		if (!AdvertisementDbAdapter.isLocked()) {
			mAdList = AdvertisementDbAdapter.getInstance().fetchAdvertisementList(PLACE_ID);
		}
		else {
			mAdList = new TreeMap<>();
		}
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		if (convertView != null) {
			
			TextView utRaw1  = (TextView) convertView.findViewById(R.id.row1);
			// Captured once before any zoom, so zooming always scales from the first row's
			// original size rather than from a recycled row's enlarged one.
			if (defaultTextSize == 0) {
				defaultTextSize = utRaw1.getTextSize();
			}
			
			TextView utAdImageId = (TextView) convertView.findViewById(R.id.ad_image_id);
			TextView utRaw2  = (TextView) convertView.findViewById(R.id.row2);
			ImageView uiAd   = (ImageView) convertView.findViewById(R.id.advertisement);
			
			final ManufacturerInfo manufacturer = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
			if (manufacturer != null) {

				if (zoomLevel != 0) {
					utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
					utRaw2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
				}
				
				if( utRaw1 != null ) {
					utRaw1.setText(manufacturer.getmName());
				}
				if( utRaw2 != null ) {
					utRaw2.setText(manufacturer.getmWebsite());
				}
				if( uiAd != null ) {
					// The map is keyed by the manufacturer id turned into a string, so id 42 looks
					// up "42".
					if(mAdList.containsKey(manufacturer.getmId() + "")) {
						Advertisement ad = mAdList.get(manufacturer.getmId() + "");
						utAdImageId.setText(ad.getImageid() + "");
						if (ad.getImage() == null) {
							FetchImageFromDb task = new FetchImageFromDb(convertView, ad);
							task.execute();
						} else {
							uiAd.setImageBitmap(ad.getImage());
						}
						
						uiAd.setOnClickListener(new AdOnclickListener(mContext, ad));
						
						uiAd.setVisibility(View.VISIBLE);
					} else {
						// Clearing the image and setting the id to "0" removes any ad left on a
						// recycled row view.
						uiAd.setVisibility(View.GONE);
						uiAd.setImageBitmap(null);
						utAdImageId.setText("0");
					}
					
					// The listener is set on every row, but only inside the uiAd null check, so a
					// layout without an advertisement view gets no click handling.
					convertView.findViewById(R.id.list_item).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {							
							setSelectedId(manufacturer.getmId());
							notifyDataSetChanged();
							
							Bundle b = new Bundle();
							b.putString(AppDordeZo.KEY_FILTER_STRING, manufacturer.getmId() + "");
							b.putString(AppDordeZo.KEY_FILTER_TITLE,  manufacturer.getmName());							
							
							DSManufacturerFilteredList frg = new DSManufacturerFilteredList();
							frg.setExtras(b);
							
							((RootFragmentActivity)mContext).startFragment(frg, 2);
						}
					});
				}
								
				// Selection compares numeric ids, and the else branch sets the text back to white
				// so a recycled view drops the selected colours.
				if ( manufacturer.getmId() == selectedId) {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.bg));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.bg));
				} else {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
		}
	}
}
