/*
 * Opens an advertisement's destination when it is tapped. The click is tracked, the optional ad
 * layout is hidden, and the first set target is chosen among web link, product, manufacturer, ATC
 * code and active ingredient. Each target fills a Bundle of filter extras and builds a matching
 * fragment. A RootFragmentActivity pushes that fragment directly, while ActSpecialVideo hands it
 * to ActTabRoot through openInTabRoot. Products open only if they exist in the drug database, and
 * a placement marked t: sends them to ActSpecials instead.
 */
package hu.privavio.android.ubmgla.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import de.weldazo.dordezo.models.SpecialMenuButton;
import de.weldazo.dordezo.specials.ActSpecialVideo;
import de.weldazo.dordezo.specials.ActSpecials;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.db.entity.ActiveIngredientsDbAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.db.entity.ManufacturerDbAdapter;
import hu.privavio.android.ubmgla.fragments.DSActiveIngredientsFilteredList;
import hu.privavio.android.ubmgla.fragments.DSAtcFilteredList;
import hu.privavio.android.ubmgla.fragments.DSManufacturerFilteredList;
import hu.privavio.android.ubmgla.fragments.DrugInformation;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.fragments.WebViewFragment;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.Molecule;

import java.util.StringTokenizer;

/**
 * Handles clicks on an advertisement by opening the target it points to
 * (link, product, manufacturer, ATC code or active ingredient)
 *
 */
public class AdOnclickListener implements View.OnClickListener {
	
	private Advertisement ad;
	private Context mContext;
	/**
	 * Set only by the three-argument constructor; when present, it is hidden on every click.
	 */
	private RelativeLayout adLayout;

	public AdOnclickListener(Context context, SpecialMenuButton specialMenuButton) {
		// Only the advertisement is kept from the menu button.
		ad = specialMenuButton.getAdvertisement();
		mContext = context;
	}
	
	public AdOnclickListener(Context context, Advertisement advertisement) {
		ad = advertisement;
		mContext = context;
	}
	
	public AdOnclickListener(Context context, Advertisement advertisement, RelativeLayout rl) {
		ad = advertisement;
		mContext = context;
		adLayout = rl;
	}

	/**
	 * One target is opened, chosen in this order: target URL, product id, manufacturer, ATC code,
	 * molecule. For numeric targets 0 means not set. The host context is a RootFragmentActivity
	 * or ActSpecialVideo.
	 */
	@Override
	public void onClick(View v) {
		
		// The ad id is tracked as a string, e.g. id 17 becomes "17".
		TrackingHelper.trackAdClickEvent(ad.getAdid() + "");
		
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
		
		// Unlike the numeric targets, which treat 0 as unset, the link counts as set whenever it
		// is non-null.
		if (ad.getTargeturl() != null) {
			Bundle bundle = new Bundle();
			
			bundle.putString(AppDordeZo.KEY_FILTER_LINK, ad.getTargeturl());
			
			WebViewFragment webViewFragment = new WebViewFragment();
			webViewFragment.setExtras(bundle);
			
			if (mContext instanceof ActSpecialVideo) {
				openInTabRoot(webViewFragment, bundle);
			} else {
				((RootFragmentActivity) mContext).startFragment(webViewFragment, true);
			}
		} else if (ad.getTargetproductid() != 0) {
			// If the product is not in the drug database, the click only tracks and hides the
			// layout.
			if (DrugDbAdapter.getInstance().isProductExists(ad.getTargetproductid() + "")) {
				Bundle bundle = new Bundle();
				bundle.putString(AppDordeZo.KEY_FILTER_ACTIVITY, DrugInformation.class.getName());
				bundle.putInt(AppDordeZo.KEY_PRODUCT_ID, ad.getTargetproductid());
				
				// ActTabRoot pushes the fragment itself; other hosts receive the product through
				// Intent extras.
				if (mContext instanceof ActTabRoot) {
					DrugInformation drugInformation = new DrugInformation();
					drugInformation.setExtras(bundle);
					((RootFragmentActivity) mContext).startFragment(drugInformation, true);
				} else if (mContext instanceof ActSpecialVideo) {
					
					boolean openSpecial = false;
					
					// Spaces are removed, case is lowered and the placement is split on hyphens,
					// and only the second token is used. E.g. "Home - T:55" gives home and t:55,
					// so ActSpecials receives contentid 55 plus the product extras and the video
					// activity closes.
					StringTokenizer strTok = new StringTokenizer(ad.getPlace().replace(" ", "").toLowerCase(), "-");
					if (strTok.hasMoreElements()) {
						strTok.nextElement();
						if (strTok.hasMoreElements()) {
							String activityTarget = strTok.nextElement().toString();
							if (activityTarget.startsWith("t:")) {
								openSpecial = true;
								Intent intent = new Intent(mContext, ActSpecials.class);
								intent.putExtra("contentid", activityTarget.substring(2));
								intent.putExtras(bundle);
								mContext.startActivity(intent);
								((ActSpecialVideo) mContext).finish();
							}
						}
					}
					
					// Without a t: token, the product opens in ActTabRoot and the video activity
					// still closes.
					if (!openSpecial) {
						DrugInformation drugInformation = new DrugInformation();
						drugInformation.setExtras(bundle);
						
						Intent intent = new Intent(mContext, ActTabRoot.class);
						intent.putExtras(bundle);
						((ActSpecialVideo) mContext).startActivityFromFragment(drugInformation, intent, 0);
						((ActSpecialVideo) mContext).finish();
					}
				} else {
					Intent intent = new Intent(mContext, ActTabRoot.class);
					// CLEAR_TOP closes any activities above an ActTabRoot that is already in the
					// task.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		} else if (ad.getTargetproductcompany() != 0) {
			ManufacturerDbAdapter mDbHelper = ManufacturerDbAdapter.getInstance();
			// The filter takes its id and name from the stored manufacturer row, not from the ad
			// fields.
			ManufacturerInfo manufacturerInfo = mDbHelper.fetch(ad.getTargetproductcompany() + "");
			
			Bundle bundle = new Bundle();
			bundle.putString(AppDordeZo.KEY_FILTER_STRING, manufacturerInfo.getmId() + "");
			bundle.putString(AppDordeZo.KEY_FILTER_TITLE, manufacturerInfo.getmName());
			
			DSManufacturerFilteredList manFragment = new DSManufacturerFilteredList();
			manFragment.setExtras(bundle);
			
			if (mContext instanceof ActSpecialVideo) {
				openInTabRoot(manFragment, bundle);
			} else {
				((RootFragmentActivity) mContext).startFragment(manFragment, 2);
			}
		}else if (ad.getTargetproductatc() != null) {
			
			Bundle bundle = new Bundle();
			bundle.putString(AppDordeZo.KEY_FILTER_STRING, ad.getTargetproductatc());
			bundle.putString(AppDordeZo.KEY_FILTER_TITLE, ad.getTargetproductatc());
			
			DSAtcFilteredList atcFragment = new DSAtcFilteredList();
			atcFragment.setExtras(bundle);
			
			if (mContext instanceof ActSpecialVideo) {
				openInTabRoot(atcFragment, bundle);
			} else {
				((RootFragmentActivity) mContext).startFragment(atcFragment, 2);
			}
			
		} else if (ad.getTargetproductmolecule() != 0) {
			
			ActiveIngredientsDbAdapter mDbHelper = ActiveIngredientsDbAdapter.getInstance();
			// As with manufacturers, the filter takes its id and name from the stored molecule
			// row.
			Molecule mIngredient = mDbHelper.fetch(ad.getTargetproductmolecule() + "");
			
			Bundle bundle = new Bundle();
			bundle.putString(AppDordeZo.KEY_FILTER_STRING, mIngredient.getId() + "");
			bundle.putString(AppDordeZo.KEY_FILTER_TITLE, mIngredient.getName());
			
			DSActiveIngredientsFilteredList fragment = new DSActiveIngredientsFilteredList();
			fragment.setExtras(bundle);
			
			if (mContext instanceof ActSpecialVideo) {
				openInTabRoot(fragment, bundle);
			} else {
				((RootFragmentActivity) mContext).startFragment(fragment, 2);
			}
		}
	}

	/**
	 * ActSpecialVideo has no fragment stack: the fragment opens in ActTabRoot, which reads its
	 * class from the ACTIVITY extra.
	 */
	private void openInTabRoot(RootFragment fragment, Bundle bundle) {
		// The fragment class name overwrites any ACTIVITY value in the shared bundle before
		// putExtras copies the bundle into the intent.
		bundle.putString(AppDordeZo.KEY_FILTER_ACTIVITY, fragment.getClass().getName());
		Intent intent = new Intent(mContext, ActTabRoot.class);
		intent.putExtras(bundle);
		((ActSpecialVideo) mContext).startActivityFromFragment(fragment, intent, 0);
	}
}
