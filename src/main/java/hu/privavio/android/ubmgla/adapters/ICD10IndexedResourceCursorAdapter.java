/*
 * Binds rows of an indexed, sectioned list of ICD-10 codes, looking each row's code up through the
 * singleton ICD10DbAdapter by the cursor's _id column. The constructor loads the advertisements
 * for this list once. bindView then attaches the ad matched to a row's code, scales text by the
 * inherited zoom level, and colours the row by selection and product availability. Tapping a row
 * whose code has products marks it as the selected code, rebinds the list so the highlight moves,
 * and opens a filtered list fragment for that code. isEnabled uses the same product flag, so
 * header rows and codes without products can't be picked.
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
import hu.privavio.android.ubmgla.db.entity.ICD10DbAdapter;
import hu.privavio.android.ubmgla.fragments.DSIcd10FilteredList;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.ICD10Code;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.FetchImageFromDb;

import java.util.TreeMap;

public class ICD10IndexedResourceCursorAdapter extends DbResourceCursorAdapter<ICD10DbAdapter> {
	
	
	/**
	 * Passed to fetchAdvertisementList to pick which advertisement set this list shows; the
	 * manufacturer adapter passes a different value.
	 */
	private static final int PLACE_ID = 5;

	public ICD10IndexedResourceCursorAdapter(Context context, int layout, Cursor c,
			SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		super(context, layout, c, sectionDataArray, indexer);
		
		mDbAdapter = ICD10DbAdapter.getInstance();		
		
		// When the advertisement store is locked, an empty map is used instead, so every
		// containsKey lookup in bindView misses and all ad images stay hidden.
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
			// The base size is captured once, from the first bound row before any zoom is applied.
			// Later rows always scale from this unzoomed size, so a recycled row's already
			// enlarged text never compounds.
			if (defaultTextSize == 0) {
				defaultTextSize = utRaw1.getTextSize();
			}
			
			TextView utAdImageId = (TextView) convertView.findViewById(R.id.ad_image_id);
			TextView utRaw2  = (TextView) convertView.findViewById(R.id.row2);
			ImageView uiAd   = (ImageView) convertView.findViewById(R.id.advertisement);
			
			final ICD10Code code = mDbAdapter.fetch(cursor.getString(cursor.getColumnIndex("_id")));
			if (code != null) {

				if (zoomLevel != 0) {
					// Each zoom step adds ten percent: with a 30 px base and zoomLevel 2 the size
					// is 30 * 1.2 = 36 px, and zoomLevel -2 gives 24 px.
					utRaw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
					utRaw2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + zoomLevel/10.0)));
				}
				
				if( utRaw1 != null ) {					
					utRaw1.setText(code.getCode());
				}
				if( utRaw2 != null ) {					
					utRaw2.setText(code.getName());
				}
				if( uiAd != null ) {
					// Ads are keyed by the code as a string, so a row gets an ad only when its
					// code is a key of the map.
					if(mAdList.containsKey(code.getCode() + "")) {
						Advertisement ad = mAdList.get(code.getCode() + "");
						utAdImageId.setText(ad.getImageid() + "");
						// Ad bitmaps not yet in memory are loaded by a background task given this
						// row's view; a bitmap already held by the ad is shown directly.
						if (ad.getImage() == null) {
							FetchImageFromDb task = new FetchImageFromDb(convertView, ad);
							task.execute();
						} else {
							uiAd.setImageBitmap(ad.getImage());
						}
						
						uiAd.setOnClickListener(new AdOnclickListener(mContext, ad));
						
						uiAd.setVisibility(View.VISIBLE);
					} else {
						// A recycled row view may still show a previous row's ad, so the image and
						// its id are cleared whenever this code has none.
						uiAd.setVisibility(View.GONE);
						uiAd.setImageBitmap(null);
						utAdImageId.setText("0");
					}
					
					if (code.hasProduct()) {							
						convertView.findViewById(R.id.list_item).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {							
								// Recording the code and notifying rebinds the visible rows, so
								// the selected background and colours move to this row before the
								// new fragment opens.
								setSelectedCode(code.getCode());
								notifyDataSetChanged();
								
								Bundle i = new Bundle();
								i.putString(AppDordeZo.KEY_FILTER_STRING, code.getCode() + "");
								i.putString(AppDordeZo.KEY_FILTER_TITLE,  code.getName());
								
								DSIcd10FilteredList frg = new DSIcd10FilteredList();
								frg.setExtras(i);
								
								((RootFragmentActivity)mContext).startFragment(frg, 2);
							}
						});
					}	
				}
				
				// The selected code is highlighted whether or not it has products. Every row is
				// enabled only when its code has products.
				if (code.getCode().equals(selectedCode)) {
					convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_selected);
					convertView.findViewById(R.id.list_item).setEnabled(code.hasProduct());
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.bg));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.bg));
				} else {
					if (code.hasProduct()) {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_with_more);
						convertView.findViewById(R.id.list_item).setEnabled(true);
					} else {
						convertView.findViewById(R.id.list_item).setBackgroundResource(R.drawable.bg_list_item_no_more);
						convertView.findViewById(R.id.list_item).setEnabled(false);
					}
					
					utRaw1.setTextColor(mContext.getResources().getColor(R.color.white));
					utRaw2.setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		// view type 1 is a section header
		if(getItemViewType(position) == TYPE_HEADER) {
			return false;
		} else {
			// getItem returns the cursor positioned at this row, and its _id is looked up the same
			// way as in bindView.
			Cursor c = (Cursor) getItem(position);
			ICD10Code code = mDbAdapter.fetch(c.getString(c.getColumnIndex("_id")));
			return code.hasProduct();
		}
	}	
}
