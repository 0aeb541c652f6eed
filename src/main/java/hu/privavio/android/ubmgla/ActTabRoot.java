/*
 * Builds the app's main tab screen: it loads the tab layout, may show a timed random advertisement
 * from the ad database, and picks the first fragment from the launching intent's extras. Each tab
 * button reuses one cached list fragment per tab and starts it at position 1 through the inherited
 * fragment stack. The startFragment and refreshTabs overrides then recolour and swap the two tab
 * strips to match the shown fragment. A static, counted progress overlay is shared by every
 * caller, and numeric ids choose which managed dialog, dialog fragment or list dialog to build.
 * List dialogs open a filtered list at position 2 on top of its unfiltered list.
 */
package hu.privavio.android.ubmgla;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.fragments.DSActiveIngredientsFilteredList;
import hu.privavio.android.ubmgla.fragments.DSActiveIngredientsList;
import hu.privavio.android.ubmgla.fragments.DSAtcFilteredList;
import hu.privavio.android.ubmgla.fragments.DSAtcList;
import hu.privavio.android.ubmgla.fragments.DSFurtherIngredientsFilteredList;
import hu.privavio.android.ubmgla.fragments.DSFurtherIngredientsList;
import hu.privavio.android.ubmgla.fragments.DSIcd10FilteredList;
import hu.privavio.android.ubmgla.fragments.DSIcd10List;
import hu.privavio.android.ubmgla.fragments.DSKeywordFilteredList;
import hu.privavio.android.ubmgla.fragments.DSKeywordList;
import hu.privavio.android.ubmgla.fragments.DSManufacturerFilteredList;
import hu.privavio.android.ubmgla.fragments.DSManufacturerList;
import hu.privavio.android.ubmgla.fragments.DrugInformation;
import hu.privavio.android.ubmgla.fragments.DrugList;
import hu.privavio.android.ubmgla.fragments.FavoritesList;
import hu.privavio.android.ubmgla.fragments.GLDialogFragment;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.fragments.WebViewFragment;
import hu.privavio.android.ubmgla.models.ATCCode;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.GLData;
import hu.privavio.android.ubmgla.models.ICD10Code;
import hu.privavio.android.ubmgla.models.PackageInfo;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.GLDialog;
import hu.privavio.android.ubmgla.utils.GLListDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActTabRoot extends RootFragmentActivity implements View.OnClickListener {

	/**
	 * Cached tab fragments: each tab creates its fragment on first click and reuses it afterwards,
	 * clearing its selection instead of rebuilding it.
	 */
	private DrugList fragmentDruglist;
	private DSAtcList fragmentATC;
	private DSIcd10List fragmentICD10;
	private DSActiveIngredientsList fragmentActiveIngredientsList;
	private DSManufacturerList fragmentManufacturerList;
	private DSKeywordList fragmentKeywords;
	private DSFurtherIngredientsList fragmentFurtherIngredientsList;

	/**
	 * Dialog ids passed to showDialog, showDialogFragment or showListDialog, each choosing one
	 * switch branch below.
	 */
	public final static int DIALOG_PRICE_COMPARISON = 711513;
	public final static int DIALOG_CHOOSE_ACTINGR = 712222;
	public final static int DIALOG_CHOOSE_ATC = 712223;
	public final static int DIALOG_CHOOSE_ICD10 = 712224;
	public final static int DIALOG_DIRECT_CONTACT = 711485;
	public final static int DIALOG_SYMBOL_DESCRIPTION = 711442;
	public final static int DIALOG_ADD_FAV = 711439;
	public final static int DIALOG_SCAN_SUCCESS = 712323;

	/**
	 * Static, so it outlives this instance; it is only read in onCreate, and the ad timer sets it
	 * to false, so a later onCreate in the same process shows no ad.
	 */
	public static boolean showAdvertisement = false;

	private LinearLayout umlTabBgP1;
	private LinearLayout umlTabBgP2;
	private Button mTabButton1;
	private Button mTabButton2;
	private Button mTabButton3;
	private Button mTabButton4;
	private Button mTabButton5;
	private Button mTabButton6;
	private Button mTabButton7;
	private Button mTabButtonMoreP1;
	private Button mTabButtonMoreP2;

	private ImageView adImage;
	private Advertisement advertisement;
	private RelativeLayout adLayout;

	/**
	 * Static overlay reference shared by the static show/hide methods; it is null until the first
	 * onCreate has run.
	 */
	private static RelativeLayout muProgressBar;
	/**
	 * Count of pending showProgressBar calls; the overlay stays visible until as many hides have
	 * arrived.
	 */
	private static int progressCount = 0;

	/**
	 * Zoom step read from preferences in onCreate; each step adds 10% to the text size.
	 */
	private int zoomLevel = 0;
	/**
	 * Size in pixels of the first text view that setZoomLevel finds; 0 means it has not yet been
	 * measured.
	 */
	protected float defaultTextSize = 0;

	/**
	 * Wires up the progress overlay, the optional advertisement and the two tab strips, and on
	 * tablets scales the tab text by the saved zoom level.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		setContentView(R.layout.ml_tabroot);
		super.onCreate(bundle);

		muProgressBar = (RelativeLayout) findViewById(R.id.progressBar);
		((ProgressBar) muProgressBar.findViewById(R.id.progressImage))
				.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.gl_progressbar));

		// create advertisement
		adImage = (ImageView) findViewById(R.id.ad_image);
		adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

		// An ad is considered only when the static flag is set, the ad database is not locked and
		// exists, and the intent carries neither a filter-activity nor a scan-success key, so a
		// screen opened for a specific fragment or for a scan shows no ad.
		if (showAdvertisement) {
			if (!AdvertisementDbAdapter.isLocked()) {
				AdvertisementDbAdapter adapter = AdvertisementDbAdapter
						.getInstance();
				if (adapter.isDbExists()) {
					if (getIntent().getExtras() == null
							|| !(getIntent().getExtras()
									.containsKey(AppDordeZo.KEY_FILTER_ACTIVITY) || getIntent()
									.getExtras()
									.containsKey(AppDordeZo.KEY_SHOW_SCAN_SUCCESS_DIALOG))) {
						// A null result leaves the ad layout untouched, and the timer below only
						// runs if that layout is already visible.
						advertisement = adapter.fetchRandomAdvertisement();
						if (advertisement != null) {
							byte[] imageBytes = adapter
									.fetchAdvertisementImage(advertisement
											.getImageid());
							// The stored image bytes are decoded into a bitmap kept on the
							// advertisement; onDestroy later recycles that bitmap.
							advertisement.setImage(BitmapFactory
									.decodeByteArray(imageBytes, 0, imageBytes.length));

							adLayout.setVisibility(View.VISIBLE);
							adImage.setImageBitmap(advertisement.getImage());
							adImage.setOnClickListener(new AdOnclickListener(
									ActTabRoot.this, advertisement, adLayout));
							// On tablets the banner is as wide as one fragment pane rather than
							// the full screen.
							if (AppDordeZo.TABLET)
								adImage.getLayoutParams().width = AppDordeZo
										.getFragmentWidth();
						}
					}
				}
			}
			// set timer
			if (adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
				// The display time is in seconds, so it is multiplied by 1000 for the handler's
				// milliseconds: a value of 5 hides the ad after 5000 ms. When it fires, the flag
				// is also cleared so the ad does not come back on the next onCreate.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showAdvertisement = false;
						adLayout.setVisibility(View.GONE);
					}
				}, advertisement.getAddisplaytimesec() * 1000);
			}
		}

		// set tab click listeners
		umlTabBgP1 = (LinearLayout) findViewById(R.id.custom_tabs_p1);
		umlTabBgP2 = (LinearLayout) findViewById(R.id.custom_tabs_p2);

		// Set up the custom tab buttons.
		mTabButton1 = (Button) findViewById(R.id.c_tab_1);
		mTabButton2 = (Button) findViewById(R.id.c_tab_2);
		mTabButton3 = (Button) findViewById(R.id.c_tab_3);
		mTabButton4 = (Button) findViewById(R.id.c_tab_4);
		mTabButton5 = (Button) findViewById(R.id.c_tab_5);
		mTabButton6 = (Button) findViewById(R.id.c_tab_6);
		mTabButton7 = (Button) findViewById(R.id.c_tab_7);
		mTabButtonMoreP1 = (Button) findViewById(R.id.c_tab_more);
		mTabButtonMoreP2 = (Button) findViewById(R.id.c_tab_more2);

		mTabButton1.setOnClickListener(this);
		mTabButton2.setOnClickListener(this);
		mTabButton3.setOnClickListener(this);
		mTabButton4.setOnClickListener(this);
		mTabButton5.setOnClickListener(this);
		mTabButton6.setOnClickListener(this);
		mTabButton7.setOnClickListener(this);
		mTabButtonMoreP1.setOnClickListener(this);
		mTabButtonMoreP2.setOnClickListener(this);

		// The first strip holds the drug, manufacturer, active-ingredient and ATC tabs and starts
		// out shown; the second strip, with ICD-10, further ingredients and keywords, stays hidden
		// until a "more" button is used.
		umlTabBgP1.setVisibility(View.VISIBLE);
		umlTabBgP2.setVisibility(View.GONE);

		// The zoom level defaults to 0, which leaves text sizes unchanged.
		zoomLevel = AppDordeZo.getPrefs().getInt(
				AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);

		// Only tablets scale the tab text; phones keep the layout sizes.
		if (AppDordeZo.TABLET)
			setZoomLevel((LinearLayout) findViewById(R.id.tab_wrapper));
	}

	/**
	 * Walks the view tree depth-first and rescales every TextView, Button included since it
	 * extends TextView. The base size is taken once from the first text view reached and is reused
	 * for all of them, so every text gets the same size. Example: base 30 px and zoomLevel 2 give
	 * 30 * (1 + 0.2) = 36 px.
	 */
	private void setZoomLevel(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof ViewGroup)
				setZoomLevel((ViewGroup) vg.getChildAt(i));
			else if (vg.getChildAt(i) instanceof TextView
					|| vg.getChildAt(i) instanceof Button) {
				// Measuring only while the field is 0 keeps the unscaled base, so a later call
				// does not compound an already scaled size.
				if (defaultTextSize == 0)
					defaultTextSize = ((TextView) vg.getChildAt(i))
							.getTextSize();
				((TextView) vg.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + ((double) zoomLevel / 10))));
			}
		}
	}

	/**
	 * An empty fragment stack means a fresh start, so the first fragment is chosen from the
	 * intent; a non-empty stack is already populated, so only the tab strips are brought in line
	 * with it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (mFragmentStack.size() == 0) {
			Bundle extras = getIntent().getExtras();
			if (getIntent().getExtras() != null
					&& extras
							.containsKey(AppDordeZo.KEY_FILTER_ACTIVITY)) {
				// FavoritesList, DrugInformation and what an ad opens from ActSpecialVideo (the
				// filtered lists and the web view) are the ACTIVITY values handled; any other
				// value starts no fragment.
				if (extras.getString(AppDordeZo.KEY_FILTER_ACTIVITY)
						.equals(FavoritesList.class.getName())) {
					FavoritesList fragment = new FavoritesList();
					startFragment(fragment, 1);
				} else if (extras
						.getString(AppDordeZo.KEY_FILTER_ACTIVITY)
						.equals(DrugInformation.class.getName())) {
					DrugInformation fragment = new DrugInformation();
					fragment.setExtras(extras);
					startFragment(fragment, 1);
				} else if (extras.getString(AppDordeZo.KEY_FILTER_ACTIVITY).equals(DSManufacturerFilteredList.class.getName())) {
					DSManufacturerFilteredList fragment = new DSManufacturerFilteredList();
					fragment.setExtras(extras);
					startFragment(fragment, 1);
				} else if (extras.getString(AppDordeZo.KEY_FILTER_ACTIVITY).equals(DSAtcFilteredList.class.getName())) {
					DSAtcFilteredList fragment = new DSAtcFilteredList();
					fragment.setExtras(extras);
					startFragment(fragment, 1);
				} else if (extras.getString(AppDordeZo.KEY_FILTER_ACTIVITY).equals(DSActiveIngredientsFilteredList.class.getName())) {
					DSActiveIngredientsFilteredList fragment = new DSActiveIngredientsFilteredList();
					fragment.setExtras(extras);
					startFragment(fragment, 1);
				} else if (extras.getString(AppDordeZo.KEY_FILTER_ACTIVITY).equals(WebViewFragment.class.getName())) {
					WebViewFragment fragment = new WebViewFragment();
					fragment.setExtras(extras);
					startFragment(fragment, 1);
				}
			} else {
				// Without a filter-activity key, the drug list is the start page; it is also
				// stored in the tab cache, so tab 1 later reuses it.
				fragmentDruglist = new DrugList();
				startFragment(fragmentDruglist, 1);

				// After a scan, the scanned drug's details open as page 2 beside the drug list,
				// and the second pane is made visible before the success dialog shows.
				if (getIntent().getExtras() != null
						&& extras
								.containsKey(AppDordeZo.KEY_SHOW_SCAN_SUCCESS_DIALOG)) {
					DrugInformation fragment = new DrugInformation();
					fragment.setExtras(extras);
					startFragment(fragment, 2);
					findViewById(R.id.fragment2).setVisibility(View.VISIBLE);
					showDialog(ActTabRoot.DIALOG_SCAN_SUCCESS);
				}
			}
		} else {
			// Re-entering with fragments already on the stack only needs the tab strip state
			// refreshed.
			refreshTabs();
		}
	}

	/**
	 * Picks the strip and its highlighted background from the class of the fragment on the current
	 * page, which is 1-based and hence read at index mCurrentPage - 1. Classes not listed, such as
	 * FavoritesList, leave both strips as they were before the base class refresh runs.
	 */
	@Override
	protected void refreshTabs() {
		// The guard skips the restyling when the stack has no entry for the current page yet.
		if (mFragmentStack.size() > mCurrentPage - 1) {
			if (mFragmentStack.get(mCurrentPage - 1).getClass() == DrugList.class) {
				umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_1);
				umlTabBgP2.setVisibility(View.GONE);
				umlTabBgP1.setVisibility(View.VISIBLE);
			} else if (mFragmentStack.get(mCurrentPage - 1).getClass() == DSManufacturerList.class
					|| mFragmentStack.get(mCurrentPage - 1).getClass() == DSManufacturerFilteredList.class) {
				umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_2);
				umlTabBgP2.setVisibility(View.GONE);
				umlTabBgP1.setVisibility(View.VISIBLE);
			} else if (mFragmentStack.get(mCurrentPage - 1).getClass() == DSActiveIngredientsList.class
					|| mFragmentStack.get(mCurrentPage - 1).getClass() == DSActiveIngredientsFilteredList.class) {
				umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_3);
				umlTabBgP2.setVisibility(View.GONE);
				umlTabBgP1.setVisibility(View.VISIBLE);
			} else if (mFragmentStack.get(mCurrentPage - 1).getClass() == DSAtcList.class
					|| mFragmentStack.get(mCurrentPage - 1).getClass() == DSAtcFilteredList.class) {
				umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_4);

				// select tabs
				umlTabBgP2.setVisibility(View.GONE);
				umlTabBgP1.setVisibility(View.VISIBLE);
			} else if (mFragmentStack.get(mCurrentPage - 1).getClass() == DSIcd10List.class
					|| mFragmentStack.get(mCurrentPage - 1).getClass() == DSIcd10FilteredList.class) {
				// The ICD-10, further-ingredient and keyword lists live on the second strip, so
				// that strip gets the 4-tab background and the first one is hidden.
				umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_1);

				// select tabs
				umlTabBgP1.setVisibility(View.GONE);
				umlTabBgP2.setVisibility(View.VISIBLE);
			} else if (mFragmentStack.get(mCurrentPage - 1).getClass() == DSFurtherIngredientsList.class
					|| mFragmentStack.get(mCurrentPage - 1).getClass() == DSFurtherIngredientsFilteredList.class) {
				umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_2);

				// select tabs
				umlTabBgP1.setVisibility(View.GONE);
				umlTabBgP2.setVisibility(View.VISIBLE);
			} else if (mFragmentStack.get(mCurrentPage - 1).getClass() == DSKeywordList.class
					|| mFragmentStack.get(mCurrentPage - 1).getClass() == DSKeywordFilteredList.class) {
				umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_3);

				// select tabs
				umlTabBgP1.setVisibility(View.GONE);
				umlTabBgP2.setVisibility(View.VISIBLE);
			}
		}

		super.refreshTabs();
	}

	/**
	 * The image view is cleared before the bitmap is recycled, so the view no longer draws a
	 * bitmap whose memory has been released.
	 */
	@Override
	protected void onDestroy() {
		adImage.setImageBitmap(null);
		if (advertisement != null && advertisement.getImage() != null)
			advertisement.getImage().recycle();
		super.onDestroy();
	}

	/**
	 * Back is ignored while a download runs or the progress overlay is up, so the user cannot
	 * leave mid-operation.
	 */
	@Override
	public void onBackPressed() {
		if (!misDownloadInProgress && muProgressBar.getVisibility() != View.VISIBLE)
			super.onBackPressed();
	}

	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	/**
	 * The base class pushes the fragment first, so the stack already holds it when the tab strips
	 * are chosen here.
	 */
	@Override
	public void startFragment(RootFragment fragment, int position) {
		super.startFragment(fragment, position);

		int checkPos;

		// Phones style the tabs by the fragment just placed (1-based position to 0-based index);
		// tablets style them by the current page. Example: on a phone, position 2 checks index 1.
		if (!AppDordeZo.TABLET)
			checkPos = position - 1;
		else
			checkPos = mCurrentPage - 1;

		// Only the seven list classes and their filtered variants keep a tab strip; any other
		// fragment falls to the last branch.
		if (mFragmentStack.get(checkPos).getClass() == DrugList.class) {
			umlTabBgP2.setVisibility(View.GONE);
			umlTabBgP1.setVisibility(View.VISIBLE);
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_1);
		} else if (mFragmentStack.get(checkPos).getClass() == DSManufacturerList.class
				|| mFragmentStack.get(checkPos).getClass() == DSManufacturerFilteredList.class) {
			umlTabBgP2.setVisibility(View.GONE);
			umlTabBgP1.setVisibility(View.VISIBLE);
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_2);
		} else if (mFragmentStack.get(checkPos).getClass() == DSActiveIngredientsList.class
				|| mFragmentStack.get(checkPos).getClass() == DSActiveIngredientsFilteredList.class) {
			umlTabBgP2.setVisibility(View.GONE);
			umlTabBgP1.setVisibility(View.VISIBLE);
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_3);
		} else if (mFragmentStack.get(checkPos).getClass() == DSAtcList.class
				|| mFragmentStack.get(checkPos).getClass() == DSAtcFilteredList.class) {
			umlTabBgP2.setVisibility(View.GONE);
			umlTabBgP1.setVisibility(View.VISIBLE);
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_4);
		} else if (mFragmentStack.get(checkPos).getClass() == DSIcd10List.class
				|| mFragmentStack.get(checkPos).getClass() == DSIcd10FilteredList.class) {
			umlTabBgP1.setVisibility(View.GONE);
			umlTabBgP2.setVisibility(View.VISIBLE);
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_1);
		} else if (mFragmentStack.get(checkPos).getClass() == DSFurtherIngredientsList.class
				|| mFragmentStack.get(checkPos).getClass() == DSFurtherIngredientsFilteredList.class) {
			umlTabBgP1.setVisibility(View.GONE);
			umlTabBgP2.setVisibility(View.VISIBLE);
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_2);
		} else if (mFragmentStack.get(checkPos).getClass() == DSKeywordList.class
				|| mFragmentStack.get(checkPos).getClass() == DSKeywordFilteredList.class) {
			umlTabBgP1.setVisibility(View.GONE);
			umlTabBgP2.setVisibility(View.VISIBLE);
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_3);
		} else {
			// For any other fragment, such as drug details, favourites or a web view, the whole
			// tab wrapper and both strips are hidden.
			findViewById(R.id.tab_wrapper).setVisibility(View.GONE);
			umlTabBgP1.setVisibility(View.GONE);
			umlTabBgP2.setVisibility(View.GONE);
		}
	}

	/**
	 * Every tab places its list at position 1, creating it on first use and otherwise clearing its
	 * earlier selection. It then sets the strip background that marks the tab as selected.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.c_tab_1:
			if (fragmentDruglist == null)
				fragmentDruglist = new DrugList();
			else
				fragmentDruglist.removeSelection();

			startFragment(fragmentDruglist, 1);
			// switch tab icon and nav controller
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_1);
			break;
		case R.id.c_tab_2:
			if (fragmentManufacturerList == null)
				fragmentManufacturerList = new DSManufacturerList();
			else
				fragmentManufacturerList.removeSelection();

			startFragment(fragmentManufacturerList, 1);

			// switch tab icon and nav controller
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_2);

			break;
		case R.id.c_tab_3:
			if (fragmentActiveIngredientsList == null)
				fragmentActiveIngredientsList = new DSActiveIngredientsList();
			else
				fragmentActiveIngredientsList.removeSelection();

			startFragment(fragmentActiveIngredientsList, 1);
			// switch tab icon and nav controller

			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_3);

			break;
		case R.id.c_tab_4:
			if (fragmentATC == null)
				fragmentATC = new DSAtcList();
			else
				fragmentATC.removeSelection();

			startFragment(fragmentATC, 1);
			// switch tab icon and nav controller

			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_4);

			break;
		case R.id.c_tab_5:
			if (fragmentICD10 == null)
				fragmentICD10 = new DSIcd10List();
			else
				fragmentICD10.removeSelection();

			startFragment(fragmentICD10, 1);
			// switch tab icon and nav controller
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_1);

			break;
		// The first strip's "more" button switches to the second strip and opens its first tab,
		// ICD-10, just as tab 5 does.
		case R.id.c_tab_more:
			// hide first set
			umlTabBgP1.setVisibility(View.GONE);
			umlTabBgP2.setVisibility(View.VISIBLE);

			if (fragmentICD10 == null)
				fragmentICD10 = new DSIcd10List();
			else
				fragmentICD10.removeSelection();

			startFragment(fragmentICD10, 1);
			// switch tab icon and nav controller
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_1);

			break;
		case R.id.c_tab_6:
			if (fragmentFurtherIngredientsList == null)
				fragmentFurtherIngredientsList = new DSFurtherIngredientsList();
			else
				fragmentFurtherIngredientsList.removeSelection();

			startFragment(fragmentFurtherIngredientsList, 1);
			// switch tab icon and nav controller
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_2);

			break;
		case R.id.c_tab_7:
			if (fragmentKeywords == null)
				fragmentKeywords = new DSKeywordList();
			else
				fragmentKeywords.removeSelection();

			startFragment(fragmentKeywords, 1);
			// switch tab icon and nav controller
			umlTabBgP2.setBackgroundResource(R.drawable.bg_tab_4_3);

			break;
		// The second strip's "more" button switches back to the first strip and opens the ATC
		// list, the same as tab 4.
		case R.id.c_tab_more2:
			// hide second set
			umlTabBgP2.setVisibility(View.GONE);
			umlTabBgP1.setVisibility(View.VISIBLE);

			if (fragmentATC == null)
				fragmentATC = new DSAtcList();
			else
				fragmentATC.removeSelection();

			startFragment(fragmentATC, 1);
			// switch tab icon and nav controller
			umlTabBgP1.setBackgroundResource(R.drawable.bg_tab_5_4);

			break;
		}
	}

	/**
	 * Shows the progress bar and increases the progress counter by 1.
	 */
	public static void showProgressBar() {
		// With no overlay yet, the call does nothing and the counter is left as it is.
		if (muProgressBar != null) {
			progressCount++;
			muProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the progress bar.
	 * 
	 * ProgressCount is reduced by 1; once it reaches 0 or less, the bar is
	 * hidden and the counter is set back to 0.
	 */
	public static void hideProgressBar() {
		if (muProgressBar != null) {
			progressCount--;
			// The counter is clamped to 0, so an extra hide cannot leave it negative. Example: two
			// shows give 2; the first hide leaves 1 and the overlay visible; the second hides it.
			if (progressCount <= 0) {
				muProgressBar.setVisibility(View.GONE);
				progressCount = 0;
			}
		}
	}

	/**
	 * returns true if progressBar is sowing
	 */
	public static boolean isProgressBarSowing() {
		// Reads the static overlay directly, so it needs onCreate to have run at least once.
		return muProgressBar.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Routes the one-argument form into the args form with null args.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return onCreateDialog(id, null);
	}

	/**
	 * Managed dialogs: Android calls this once per id and keeps the result for later showDialog
	 * calls, unless removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		GLDialog.Builder builder;

		switch (id) {
		// The positive button carries the "no" label and only dismisses; the negative button
		// carries "yes" and marks the drug as a favourite.
		case DIALOG_ADD_FAV:
			builder = new GLDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.fav_alert_title)
					.setMessage(R.string.fav_alert_msg)
					.setPositiveButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel. Do nothing. */
									dismissDialog(DIALOG_ADD_FAV);
								}
							})
					.setNegativeButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_ADD_FAV);
									// The details fragment is taken from the current page when it
									// sits there; otherwise it is taken from the page after it,
									// index mCurrentPage. Example: on page 1 with a list at index
									// 0 and details at index 1, index 1 is used. Either way the
									// fragment is cast to DrugInformation.
									if (mFragmentStack.get(mCurrentPage - 1) // Tablet
											// fix
											.getClass() == DrugInformation.class)
										((DrugInformation) mFragmentStack
												.get(mCurrentPage - 1))
												.makeFavorite();
									else
										((DrugInformation) mFragmentStack
												.get(mCurrentPage))
												.makeFavorite();
								}
							}).create(true);
			break;
		// The message is the string passed in args under the filter-string key, so it differs from
		// call to call.
		case DIALOG_SYMBOL_DESCRIPTION:
			if (args != null
					&& args.containsKey(AppDordeZo.KEY_FILTER_STRING)) {
				String message = args.getString(AppDordeZo.KEY_FILTER_STRING);
				builder = new GLDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.icon_description)
						.setMessage(message)
						.setPositiveButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dismissDialog(DIALOG_SYMBOL_DESCRIPTION);
										// Removing the dialog drops the cached instance, so the
										// next request builds a new one with the new message
										// instead of showing the old text.
										removeDialog(DIALOG_SYMBOL_DESCRIPTION);
									}
								}).create(true);
				break;
			}

		// Shown by onPostCreate after a scan; closing it only dismisses, so the managed dialog is
		// kept and reused.
		case DIALOG_SCAN_SUCCESS:
			builder = new GLDialog.Builder(this);
			dialog = builder
					.setTitle(
							getResources().getString(R.string.scan_succces_title))
					.setMessage(
							getResources().getString(R.string.scan_succces_msg))
					.setPositiveButton(R.string.close_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_SCAN_SUCCESS);
								}
							}).create(true);
			break;
		case DIALOG_DIRECT_CONTACT:
			builder = new GLDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.manufacturer_contact_alert_title)
					.setMessage(R.string.manufacturer_contact_alert_msg)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_DIRECT_CONTACT);
								}
							}).create(true);
			break;
		// Unknown ids are passed to the base class without args.
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Builds and shows a GLDialogFragment for the price-comparison id; every other id goes to the
	 * base class, which gets no args.
	 */
	public void showDialogFragment(int id, final Bundle args) {
		final GLDialogFragment dialogFragment = new GLDialogFragment();

		switch (id) {
		case DIALOG_PRICE_COMPARISON:
			// The price-comparison dialog is set up and shown only when args carry the package
			// under the serializable key.
			if (args != null
					&& args.containsKey(AppDordeZo.KEY_FILTER_SERIALIZABLE)) {
				// The package from the args supplies both the name in the message and the product
				// id used if the user answers yes.
				final PackageInfo pkg = (PackageInfo) args.getSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE);

				dialogFragment
						.setTitle(R.string.pck_alert_title)
						.setMessage(
								getResources().getString(R.string.pck_alert_msg,
										pkg.getmName()))
						.setPositiveButton(
								R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialogFragment.dismiss();
									}
								})
						.setNegativeButton(
								R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialogFragment.dismiss();
										// A new bundle carries only the package's product id to
										// the new details fragment.
										Bundle args = new Bundle();
										args.putInt(
												AppDordeZo.KEY_PRODUCT_ID,
												pkg.getmId());
										DrugInformation fragment = new DrugInformation();
										fragment.setExtras(args);
										startFragment(fragment, true);
									}
								});
				dialogFragment.show(getSupportFragmentManager(),
						"DIALOG_PRICE_COMPARISON");
				// The shown fragment is added to the inherited mDialogs collection.
				mDialogs.add(dialogFragment);
			}
			break;
		default:
			super.showDialogFragment(id);
			break;
		}

	}

	/**
	 * Builds a list dialog from the ArrayList of GLData that args must hold under the serializable
	 * key; a null args throws here. Picking a row opens a filtered list at position 2 for that
	 * row's filter string and title. Ids not handled here show nothing.
	 */
	public void showListDialog(int id, Bundle args) {
		switch (id) {
		case DIALOG_CHOOSE_ACTINGR:
			{
				final GLDataAdapter adapter = new GLDataAdapter(
						(ArrayList<GLData>) args.getSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE));
				GLListDialog dialog = new GLListDialog(this);
				dialog.setTitle(R.string.choose_active_ingr);
				dialog.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}

								}).setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								Bundle b = new Bundle();
								b.putString(
										AppDordeZo.KEY_FILTER_STRING,
										((GLData) adapter.getItem(which))
												.getFilterString());
								b.putString(
										AppDordeZo.KEY_FILTER_TITLE,
										((GLData) adapter.getItem(which))
												.getFilterTitle());

								// Unless the stack starts with the favourites list, the cached
								// unfiltered list is put at position 1 first, so the filtered list
								// opens next to its own tab.
								if (!(mFragmentStack.get(0) instanceof FavoritesList)){
									if (fragmentActiveIngredientsList == null)
										fragmentActiveIngredientsList = new DSActiveIngredientsList();
									startFragment(fragmentActiveIngredientsList, 1);
								}
								
								// This local shadows the field of the same name: the cached
								// unfiltered list stays in the field, and the filtered list is
								// created anew on each pick.
								DSActiveIngredientsFilteredList fragmentActiveIngredientsList = new DSActiveIngredientsFilteredList();
								fragmentActiveIngredientsList.setExtras(b);
								startFragment(fragmentActiveIngredientsList, 2);
							}
						}).show(true);
			}
			break;
		case DIALOG_CHOOSE_ATC:
			{
				final GLDataAdapter adapter = new GLDataAdapter(
						(ArrayList<GLData>) args.getSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE));
				final GLListDialog atcDialog = new GLListDialog(this);
				atcDialog.setTitle(R.string.ATC);
				atcDialog.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								atcDialog.dismiss();
							}

						}).setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						atcDialog.dismiss();

						Bundle b = new Bundle();
						b.putString(AppDordeZo.KEY_FILTER_STRING,
								((GLData) adapter.getItem(which))
										.getFilterString());
						b.putString(AppDordeZo.KEY_FILTER_TITLE,
								((GLData) adapter.getItem(which))
										.getFilterTitle());

						// Same rule as for active ingredients: the cached ATC list goes to
						// position 1 unless favourites is the first fragment.
						if (!(mFragmentStack.get(0) instanceof FavoritesList)) {
							if (fragmentATC == null)
								fragmentATC = new DSAtcList();
							startFragment(fragmentATC, 1);
						}

						// A new filtered ATC list each time, shadowing the cached field, placed at
						// position 2.
						DSAtcFilteredList fragmentATC = new DSAtcFilteredList();
						fragmentATC.setExtras(b);
						startFragment(fragmentATC, 2);
					}
				}).show(true);
			}
			break;
		case DIALOG_CHOOSE_ICD10:
			{
				final GLDataAdapter adapter = new GLDataAdapter(
						(ArrayList<GLData>) args.getSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE));
				final GLListDialog icdDialog = new GLListDialog(this);
				icdDialog.setTitle(R.string.choose_icd10);
				icdDialog.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										icdDialog.dismiss();
									}

								}).setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								icdDialog.dismiss();

								Bundle b = new Bundle();
								b.putString(
										AppDordeZo.KEY_FILTER_STRING,
										((GLData) adapter.getItem(which))
												.getFilterString());
								b.putString(
										AppDordeZo.KEY_FILTER_TITLE,
										((GLData) adapter.getItem(which))
												.getFilterTitle());

								if (!(mFragmentStack.get(0) instanceof FavoritesList)) {
									if (fragmentICD10 == null)
										fragmentICD10 = new DSIcd10List();
									startFragment(fragmentICD10, 1);
								}

								// The ICD-10 choice follows the same pattern: a new filtered list
								// at position 2, while the field keeps the unfiltered tab list.
								DSIcd10FilteredList fragmentICD10 = new DSIcd10FilteredList();
								fragmentICD10.setExtras(b);
								startFragment(fragmentICD10, 2);
							}
						}).show(true);
			}
			break;
		}
	}

	/**
	 * Needs onCreate to have found the ad layout; reflects the current visibility, which the ad
	 * timer sets to GONE.
	 */
	public boolean isAdVisible() {
		return adLayout.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Adapts a list of GLData rows to the list dialogs; each row is a one-line view inflated from
	 * the default row layout.
	 */
	private class GLDataAdapter extends BaseAdapter implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The list is used as passed in, not copied, and an empty list gives a dialog with no
		 * rows.
		 */
		List<? extends GLData> list;

		public GLDataAdapter(List<? extends GLData> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id of -1; the click handlers use the row position
			// instead.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused and only a missing one is inflated, so each row is
			// built at most once and then refilled.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.li_default_1row, null);
			}
			GLData data = list.get(position);
			if (convertView != null) {
				TextView uName = (TextView) convertView.findViewById(R.id.row1);

				// codes show their filter string, everything else its title
				if (data.getClass() == ICD10Code.class
						|| data.getClass() == ATCCode.class)
					uName.setText(data.getFilterString());
				else
					uName.setText(data.getFilterTitle());
			}
			return convertView;
		}
	}
}
