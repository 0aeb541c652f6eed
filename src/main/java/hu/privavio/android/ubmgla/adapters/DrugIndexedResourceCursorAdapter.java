/*
 * Binds product rows in the drug list. Each row's product is fetched by one-based list position
 * when the cursor is a FastCursor full list, or otherwise by the cursor's _id. The row then gets
 * its name, manufacturer, favourite and R icons, an optional advertisement image and the selection
 * highlight. Advertisements are loaded once in the constructor into the inherited map, keyed by
 * product id; each ad image is either set at once or loaded by FetchImageFromDb. Tapping a row
 * records the selection, redraws the list and opens a DrugInformation fragment in the hosting
 * RootFragmentActivity.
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
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.fragments.DrugInformation;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.FetchImageFromDb;

import java.util.TreeMap;

public class DrugIndexedResourceCursorAdapter extends
		DbResourceCursorAdapter<DrugDbAdapter> {

	/**
	 * Set by disableAds; once true, bindView skips the whole advertisement block, including where
	 * the row click handler is attached.
	 */
	private boolean isAdsDisabled = false;
	/**
	 * When set, replaces every row's manufacturer text with this one value.
	 */
	private String mManufacturerName = null;
	private static final int PLACE_ID = 2;
	
	public DrugIndexedResourceCursorAdapter(Context context, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer, boolean isFullList) {
		super(context, R.layout.li_product, c, sectionDataArray, isFullList, indexer);
		mDbAdapter = DrugDbAdapter.getInstance();
		// While the advertisement table is locked, an empty map is used, so later lookups find no
		// ad.
		if (!AdvertisementDbAdapter.isLocked()) {
			mAdList = AdvertisementDbAdapter.getInstance().fetchAdvertisementList(PLACE_ID);
		} else {
			mAdList = new TreeMap<String, Advertisement>();
		}
		
		mLoadingText = context.getResources().getString(R.string.loading);

	}

	public void disableAds() {
		isAdsDisabled = true;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		if (view != null) {
			
			/* retrieve the view's components */
			final TextView adImageIdText = (TextView) view.findViewById(R.id.ad_image_id);
			TextView drugName = (TextView) view.findViewById(R.id.row1);
			TextView manufacturerName = (TextView) view.findViewById(R.id.row2);
			ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
			ImageView favIcon = (ImageView) view.findViewById(R.id.fav_icon);
			
			// Taken from the first bound row before any zoom is applied, so later rows scale from
			// the unzoomed size.
			if (defaultTextSize == 0) defaultTextSize = drugName.getTextSize();
			
			ImageView adImage = (ImageView) view.findViewById(R.id.advertisement);
			
			/* retrieve the drug details from the database */
			ProductInformation drug;
			if (isFullList) {
				// In full-list mode the cursor holds no data; its position becomes a one-based row
				// position, e.g. cursor position 0 fetches product 1.
				FastCursor fastCursor = (FastCursor) cursor;
				drug = mDbAdapter.fetchProductByPosition(fastCursor.getValue(fastCursor.getPosition()));
			} else {
				// Otherwise the _id column holds the product key, read as a string.
				drug = mDbAdapter.fetchProduct(cursor.getString(cursor.getColumnIndex("_id")));
			}

			/* set the items if the drug exists */
			if (drug != null) {
				
				/* drug name */
				if (drugName != null) {
					// Each zoom step adds 10%: zoomLevel 3 with a 40px base gives 40 * 1.3 = 52px.
					if (zoomLevel != 0) drugName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1.0 + ((double) zoomLevel/10))));
					drugName.setText(drug.getName());
					
				}

				
				/* manufacturer name */
				if (manufacturerName != null) {
					// Uses the drug name's base size, so both lines scale together.
					if (zoomLevel != 0) manufacturerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1.0 + ((double) zoomLevel/10))));
					if (mManufacturerName != null) {
						manufacturerName.setText(mManufacturerName);
					} else {
						manufacturerName.setText(drug.getManufacturer().getmName());	
					}					
				}

				/* favorite symbol */
				if (favIcon != null) {
					favIcon.setVisibility(drug.isFavorit() ? View.VISIBLE : View.INVISIBLE);
				}
				
				/* R indicator */
				if (indicator != null) {
					indicator.setVisibility(drug.getR() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
				
				/* advertisements */
				if (adImage != null && !isAdsDisabled) {
					
					// Ads are looked up by the product id as a string.
					if (mAdList.containsKey("" + drug.getId())) {
						
						final Advertisement thisOne = mAdList.get("" + drug.getId());
						// Records which ad image this row shows; the else branch resets it to 0
						// when a recycled row has no ad.
						adImageIdText.setText("" + thisOne.getImageid());
						
						// Without a loaded bitmap, FetchImageFromDb is started with this row view;
						// otherwise the bitmap is set at once.
						if (thisOne.getImage() == null) {
							FetchImageFromDb task = new FetchImageFromDb(view, thisOne);
							task.execute();
						} else {
							adImage.setImageBitmap(thisOne.getImage());
						}
						
						adImage.setOnClickListener(new AdOnclickListener(mContext, thisOne));
						adImage.setVisibility(View.VISIBLE);
						
					} else {
						// Clearing the bitmap and id stops a recycled row from showing another
						// product's ad.
						adImage.setVisibility(View.GONE);
						adImage.setImageBitmap(null);
						adImageIdText.setText("0");
					}

					// setting click event on the list item
					final ProductInformation information = drug;					
					view.findViewById(R.id.list_item).setOnClickListener(new View.OnClickListener() {
				         @Override
				         public void onClick(View v) {
				        	 // setSelectedId takes effect only on tablets; notifyDataSetChanged
				        	 // rebinds the rows so the highlight moves.
				        	 setSelectedId(information.getId());
				        	 notifyDataSetChanged();
				             
				             /* putting the parameters to a bundle */
					         Bundle extras = new Bundle();
					         extras.putInt(AppDordeZo.KEY_PRODUCT_ID, information.getId());
					         
					         /* instance a fragment for productinformation */
					         DrugInformation fragment = new DrugInformation();
					         fragment.setExtras(extras);

					         /* call fragment into the current activity */
					         ((RootFragmentActivity) mContext).startFragment(fragment, false);
				         }
						
					});
				}
				
				// Both branches set background, colours and favourite icon, so a recycled row
				// never keeps another row's highlight; the dark icon goes with the selected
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
			} else {
				// When no product is returned, both lines show the loading text.
				if (drugName != null) 
					drugName.setText(mLoadingText);
				if (manufacturerName != null) 
					manufacturerName.setText(mLoadingText);
			}
			
		}
		
	}
	
	public void setmManufacturerName(String mManufacturerName) {
		this.mManufacturerName = mManufacturerName;
	}
	
}
