/*
 * Binds each row of an indexed ATC code list the same way the ingredient list does. The row's
 * cursor `_id` fetches an `ATCCode`; its code and name fill two text rows. Its code string picks
 * an optional advertisement from a map loaded once in the constructor. Selection is tracked by
 * code string through `setSelectedCode` and `selectedCode` instead of a numeric id. Clicking
 * anywhere on the row of a code that has products opens a filtered list fragment.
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
import hu.privavio.android.ubmgla.db.entity.AtcDbAdapter;
import hu.privavio.android.ubmgla.fragments.DSAtcFilteredList;
import hu.privavio.android.ubmgla.models.ATCCode;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.FetchImageFromDb;

import java.util.TreeMap;

public class AtcIndexedCursorAdapter extends DbResourceCursorAdapter<AtcDbAdapter> {
	/**
	 * Placement number for this list's advertisements.
	 */
	private final static int PLACE_ID = 4;
	
	public AtcIndexedCursorAdapter(Context context, int layout, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		super(context, layout, c, sectionDataArray, indexer);
		mDbAdapter = AtcDbAdapter.getInstance();
		// A locked advertisement table yields an empty map, so no row shows an ad.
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
			TextView utRaw2 = (TextView) convertView.findViewById(R.id.row2);
			// Baseline from the first bound row. Both text rows are later scaled from it, so with
			// a non-zero zoom row2 ends up the same size as row1.
			if ( defaultTextSize == 0 )
				defaultTextSize = utRaw1.getTextSize();
			ImageView uiAd = (ImageView) convertView.findViewById(R.id.advertisement);
			final ATCCode code = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));

			if ( code != null ) {
				if ( utRaw1 != null ) {
					if ( zoomLevel != 0 ) {
						// For example, `zoomLevel` 2 on an 18 px baseline gives 18 * 1.2 = 21.6 px
						// for both rows.
						utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + (double) zoomLevel/10)));
						utRaw2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + (double) zoomLevel/10)));
					}
					utRaw1.setText(code.getCode());
					utRaw2.setText(code.getName());
				}
				if ( uiAd != null ) {
					// Ads are keyed directly by the ATC code string.
					if ( mAdList.containsKey(""+code.getCode()) ) {
						final Advertisement ad = mAdList.get(""+code.getCode());	
						utAdImageId.setText(""+ad.getImageid());
						// A missing bitmap is loaded in the background by `FetchImageFromDb`; a
						// cached one is shown immediately.
						if ( ad.getImage() == null ) {
							FetchImageFromDb task = new FetchImageFromDb(convertView, ad);
							task.execute();
						} else {
							uiAd.setImageBitmap(ad.getImage());
						}
						uiAd.setOnClickListener(new AdOnclickListener(mContext, ad));
						uiAd.setVisibility(View.VISIBLE);
					} else {
						// Resets the recycled view, so a row without an ad never shows the
						// previous row's ad or image id.
						uiAd.setVisibility(View.GONE);
						uiAd.setImageBitmap(null);
						utAdImageId.setText("0");
					}
										
					// The click target is the whole list item here, unlike the ingredient list,
					// where only the name is clickable. The listener captures this row's `code`.
					convertView.findViewById(R.id.list_item).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if ( code.hasProduct() ) {
								// Records the selection, and the rebind restyles the visible rows
								// before navigation.
								setSelectedCode(code.getCode());
								notifyDataSetChanged();
								Bundle i = new Bundle();
								i.putString(AppDordeZo.KEY_FILTER_STRING, ""+code.getCode());
								i.putString(AppDordeZo.KEY_FILTER_TITLE, code.getName());
								DSAtcFilteredList fragment = new DSAtcFilteredList();
								fragment.setExtras(i);
								((RootFragmentActivity) mContext).startFragment(fragment,2);
							}
						}
						
					});
				}
			
				// `equals` on the row's code returns false while `selectedCode` is null, so
				// nothing is highlighted until a row is chosen.
				if ( code.getCode().equals(selectedCode)) {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.bg));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.bg));
				} else {
					if ( code.hasProduct() ) {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
					} else {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_no_more);
					}
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
		}		
	}
}
