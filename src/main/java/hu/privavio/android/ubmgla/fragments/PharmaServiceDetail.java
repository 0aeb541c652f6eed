/*
 * Shows the products of one company, whose id comes from the extras bundle, in a list loaded off
 * the UI thread, and opens a service detail screen for a tapped row. onResume starts
 * SetupDataSource unless the base class has flagged the fragment as finished. The task waits for
 * the company database lock, fetches the product cursor and builds an AlphabetIndexer, then
 * onPostExecute binds a new DrugIndexedResourceCursorAdapter and restores the remembered scroll
 * position and selection. A header row, shown only when the company has null-product data, opens
 * the company-wide service view. onPause and onDestroy close the adapter so its cursor does not
 * outlive the screen.
 */
package hu.privavio.android.ubmgla.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActPharmaService;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.adapters.DrugIndexedResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class PharmaServiceDetail extends RootFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Assigned on the background thread inside SetupDataSource.doInBackground, not on the UI
	 * thread.
	 */
	private CompanyDbAdapter mDbHelper;
	
	/**
	 * Built in doInBackground over the cursor's "_id" column and the section headers, then handed
	 * to the adapter in onPostExecute.
	 */
	protected AlphabetIndexer mIndexer;
	protected RelativeLayout muProgressBar;
	
	private LinearLayout uMenu;
	
	private Button uBackButton;

	private TextView mEmptyResultLayout;
	
	protected ListView mulList;

	private DrugIndexedResourceCursorAdapter mAdapter;

	/**
	 * Kept in a field so onDestroy can cancel a load that is still running.
	 */
	protected AsyncTask<String, Integer, DataSourceListAdapter> mRefreshDataSourceTask;

	private View header;

	/**
	 * Header row text size in pixels, read once before any zoom is applied, so each zoom scaling
	 * starts from the unzoomed size.
	 */
	protected float defaultTextSize = 0;
	
	

	public PharmaServiceDetail() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		
		muRoot = inflater.inflate(R.layout.fl_pharma_service_detail, container, false);
		
		// A non-zero sponsor id selects the SERVICE menu type; sponsor id 0 selects
		// SERVICE_DETAIL.
		if (UserDbAdapter.getCurrentUser().getSponsorId() != 0) {
			mMenu = new GlMenu(this, MenuType.SERVICE);
		} else {
			mMenu = new GlMenu(this, MenuType.SERVICE_DETAIL);
		}
		
		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place_companysdruginfo);
		uMenu.addView(mMenu.getLayout());
		
		
		uBackButton = (Button) uMenu.findViewById(R.id.back_button_simple);
		uBackButton.setOnClickListener(this);
		
		mEmptyResultLayout = (TextView) muRoot.findViewById(R.id.empty_result);
		muProgressBar = (RelativeLayout) muRoot
				.findViewById(R.id.progressBar);
		ProgressBar mProgressImage = (ProgressBar) muProgressBar
				.findViewById(R.id.progressImage);
		mProgressImage.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.gl_progressbar));
		
		

		mulList = (ListView) muRoot.findViewById(R.id.content);
		mulList.setDivider(null);
		
		mulList.setOnItemClickListener(this);
		

		// Each scroll state change records the first visible row; the base class saves it and
		// onPostExecute restores it with setSelectionFromTop.
		mulList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mLastScrollPosition = mulList.getFirstVisiblePosition();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		// The header is added in onCreateView, before any adapter is set, which older ListView
		// versions require for addHeaderView.
		header = LayoutInflater.from(mContext).inflate(
				R.layout.li_default_1row, mulList, false);
		defaultTextSize = ((TextView)header.findViewById(R.id.row1)).getTextSize();
		mulList.addHeaderView(header);
		
		
		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			final long id) {

		// Assumes the hosting activity is a RootFragmentActivity.
		RootFragmentActivity root = (RootFragmentActivity) getActivity();
		
		Bundle bundle;
		
		// The stack position passed to startFragment is 2 for a sponsored user and 3 when sponsor
		// id is 0.
		int stackPosition = 2;
		
		if (UserDbAdapter.getCurrentUser().getSponsorId() == 0) {
			stackPosition = 3;
		}
		
		// Header rows report id -1 through the ListView's header wrapper, so this branch is the
		// header tap and passes only the company id, with no product id.
		if (id == -1L) {
			bundle = new Bundle();
			bundle.putInt(AppDordeZo.KEY_COMPANY_ID,
					getExtras().getInt(AppDordeZo.KEY_COMPANY_ID));
			
			PharmaServiceOffertypeDetail fragment = new PharmaServiceOffertypeDetail();
			fragment.setExtras(bundle);
			
			root.startFragment(fragment, stackPosition);
		} else {
			// The selection goes into both the adapter and the base field selectedId, so it
			// survives the adapter rebuild in the next onResume.
			mAdapter.setSelectedId((int) id);
			selectedId = (int) id;
			mAdapter.notifyDataSetChanged();

			// position counts the header, and getItemAtPosition goes through the header wrapper,
			// so the cursor comes back moved to the tapped product row.
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);

			bundle = new Bundle();
			
			PharmaServiceOffertypeDetail fragment = new PharmaServiceOffertypeDetail();

			bundle.putInt(AppDordeZo.KEY_PRODUCT_ID, (int)id);
			bundle.putInt(
					AppDordeZo.KEY_COMPANY_ID,cursor.getInt(cursor.getColumnIndex("COMPANYID")));
			fragment.setExtras(bundle);
			
			root.startFragment(fragment, stackPosition);
		}
	}

	@Override
	public void onPause() {

		// The adapter and its cursor are released here; onResume builds a new one.
		if (mAdapter != null) {
			mAdapter.closeAdapter(true);
			mAdapter = null;
		}
		
		mMenu.closeMenu();

		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// isFinish is set by RootFragment.onResume, so super.onResume must run first.
		if (!isFinish) {
			mRefreshDataSourceTask = new SetupDataSource();
			mRefreshDataSourceTask.execute("");
		} else {
			// A finished fragment shows an empty list instead of loading.
			mulList.setAdapter(null);
		}
	}

	@Override
	public void onDestroy() {
		// A load still running would bind to views that are gone, so it is cancelled.
		if (mRefreshDataSourceTask != null)
			mRefreshDataSourceTask.cancel(true);

		if (mAdapter != null)
			mAdapter.closeAdapter(true);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		// The activity is told which fragment class is going back.
		if (v.getId() == uBackButton.getId()) {
			((ActPharmaService) getActivity()).onBackPressed(getClass());
		}
	}

	class SetupDataSource extends AsyncTask<String, Integer, DataSourceListAdapter> {

		/**
		 * Set in doInBackground and read in onPostExecute to decide whether the header row is
		 * shown.
		 */
		boolean hasNullProduct = false;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the previous adapter is closed before the new cursor is
			// fetched.
			if (mAdapter != null) {
				mAdapter.closeAdapter(true);
				mAdapter = null;
			}
			super.onPreExecute();
		}

		@Override
		protected DataSourceListAdapter doInBackground(String... searchString) {

			// Polls once a second until the company database is unlocked; the interrupt of
			// onDestroy's cancel ends the wait.
			while (CompanyDbAdapter.isLocked()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Returning null here means onCancelled gets no cursor to close.
					return null;
				}
			}

			mDbHelper = CompanyDbAdapter.getInstance();

			// The int company id becomes a String by concatenation, e.g. 42 gives "42".
			DataSourceListAdapter dataSource = mDbHelper
					.fetchCompanysProductsData(
							getExtras().getInt(
									AppDordeZo.KEY_COMPANY_ID) + "");
			
			mIndexer = new AlphabetIndexer(dataSource.getCursor(), dataSource
					.getCursor().getColumnIndexOrThrow("_id"), dataSource
					.getSectionAdapter().getSectionHeaders());
			hasNullProduct = mDbHelper
					.hasCompanyNullProductData(getExtras().getInt(
							AppDordeZo.KEY_COMPANY_ID) + "");

			return dataSource;
		}

		@Override
		protected void onPostExecute(final DataSourceListAdapter dataSource) {
			// The old adapter is detached from the list before the new one is built.
			mulList.setAdapter(null);
			
			mAdapter = new DrugIndexedResourceCursorAdapter(mContext,
					dataSource.getCursor(), dataSource.getSectionAdapter(), mIndexer, false);
			
			mAdapter.disableAds();

			if (!mulList.isShown()) {
				mulList.setVisibility(View.VISIBLE);
			}

			if (mEmptyResultLayout.isShown()) {
				mEmptyResultLayout.setVisibility(View.GONE);
			}
			
			mulList.setAdapter(mAdapter);

			// Scroll position and selection are restored only for a non-empty result; an empty one
			// hides the list and shows the empty text.
			if (dataSource.getCursor().getCount() > 0 && mIndexer != null) {
				mulList.setSelectionFromTop(mLastScrollPosition, 0);
				mAdapter.setSelectedId(selectedId);
				mAdapter.setSelectedCode(selectedCode);
			} else {
				mulList.setVisibility(View.GONE);
				mEmptyResultLayout.setVisibility(View.VISIBLE);
			}
			
            // A zoom level n scales the header text by 1 + n/10, e.g. level 3 turns 40px into
            // 52px; level 0 leaves it unchanged.
            int zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
			
            if (zoomLevel != 0) {
            	TextView text = (TextView)header.findViewById(R.id.row1);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(defaultTextSize*(1+(zoomLevel/10.0))));

			}
			
			// Null-product data overrides the empty state: the list stays visible with just the
			// header so the company-wide view can still be reached.
			if (hasNullProduct) {
				TextView text = (TextView)header.findViewById(R.id.row1);
				text.setText(getmContext().getResources().getString(R.string.general_ps));
				header.setVisibility(View.VISIBLE);
				mulList.setVisibility(View.VISIBLE);
				mEmptyResultLayout.setVisibility(View.GONE);
			} else {
				header.setVisibility(View.GONE);
			}
			
			// The progress bar is hidden only when onPostExecute runs.
			muProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled(DataSourceListAdapter dataSource) {
			// A cancelled load never reaches an adapter, so its cursor is closed here.
			if (dataSource != null)
				dataSource.getCursor().close();
			super.onCancelled(dataSource);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.menu_services);
	}
	

	/**
	 * Id -1 and code "none" clear the highlighted row in the adapter.
	 */
	@Override
	public void removeSelection() {
		if (mAdapter != null) {
			mAdapter.setSelectedId(-1);
			mAdapter.setSelectedCode("none");
			mAdapter.notifyDataSetChanged();
		}
		
		super.removeSelection();
	}

	/**
	 * Returns null between onPause and the end of the next load, which the base class checks for.
	 */
	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return mAdapter;
	}

}
