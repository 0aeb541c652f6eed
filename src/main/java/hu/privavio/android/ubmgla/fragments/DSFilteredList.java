/*
 * Base fragment for a searchable, alphabetically indexed drug list that is narrowed by a filter
 * string from the fragment's extras; subclasses choose the data set through getTab. Typing in the
 * search bar calls performSearch, which waits one second and, if the text is still the same, calls
 * refreshData. refreshData starts a SetupDataSource task that closes the old adapter and cursor,
 * fetches a new cursor in the background, then binds it to a freshly inflated ListView or shows
 * the empty-result view. onPause drops the adapter and list view but keeps the cursor, so onResume
 * can rebuild the adapter from it or fetch again if it was closed. Tapping a row opens
 * DrugInformation for that row's id.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.adapters.DrugIndexedResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public abstract class DSFilteredList extends RootFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	protected DrugDbAdapter mDbHelper;
	protected DrugIndexedResourceCursorAdapter mAdapter;
	/**
	 * Static, so one task reference is shared by every instance of every subclass, and refreshData
	 * in any of them cancels whatever task is still held here.
	 */
	protected static AsyncTask<String, Integer, Void> mRefreshDataSourceTask;
	protected LinearLayout listLayout;
	protected RelativeLayout mFilterBar;
	protected ListView mulList;
	/**
	 * Last search text accepted by performSearch; because it starts empty, performSearch("")
	 * schedules nothing until some other text has been set first.
	 */
	protected String mSearchString = "";
	protected EditText miSearchBar;
	protected TextView mEmptyResultLayout, mutFilterTitle;
	protected ImageButton mubDelete, mClearButton;

	protected String mFilterTitle;

	/**
	 * Cursor and section data of the current result, filled by SetupDataSource.doInBackground; its
	 * cursor is closed before the next fetch and in onDestroy.
	 */
	private DataSourceListAdapter mDataSource;
	/**
	 * Stays null when the last fetch returned no rows; onResume then fetches again and
	 * onPostExecute shows the empty view.
	 */
	private AlphabetIndexer mIndexer;

	private LinearLayout uMenu;

	/**
	 * Filter value read from extras under KEY_FILTER_STRING and passed as the first parameter of
	 * every fetch; if the key is missing it stays null, which doInBackground turns into an empty
	 * string.
	 */
	protected String mFilterString;
	
	/**
	 * Filter title text size in pixels as inflated, used as the base for zoom scaling.
	 */
	private float defaultSize = 0.0f;
	private int zoomLevel = 0;

	/**
	 * Guards the delete button so onBackPressed is triggered only once, even if the button is
	 * tapped repeatedly.
	 */
	private boolean isFinishing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		muRoot = inflater.inflate(R.layout.fl_filtered_list, container, false);

		mMenu = new GlMenu(this, MenuType.SEARCHLIST);

		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
		uMenu.addView(mMenu.getLayout());

		listLayout = (LinearLayout) muRoot.findViewById(R.id.list_Layout);
		// Creates mulList, so it has to come after the listLayout lookup; the list stays disabled
		// until a data set is bound.
		clearListView();
		mulList.setEnabled(false);
		mEmptyResultLayout = (TextView) muRoot.findViewById(R.id.empty_result);

		miSearchBar = (EditText) muRoot.findViewById(R.id.search);
		mFilterBar = (RelativeLayout) muRoot.findViewById(R.id.content);

		mubDelete = (ImageButton) muRoot.findViewById(R.id.btn_del);
		mutFilterTitle = (TextView) muRoot.findViewById(R.id.filter_text);
		defaultSize = mutFilterTitle.getTextSize();
		mClearButton = (ImageButton) muRoot.findViewById(R.id.btn_clear);

		mDbHelper = DrugDbAdapter.getInstance();

		Bundle extras = this.getExtras();
		if (extras.containsKey(AppDordeZo.KEY_FILTER_STRING)) {
			mFilterString = extras.getString(AppDordeZo.KEY_FILTER_STRING);
		}

		mClearButton.setOnClickListener(this);
		mulList.setOnItemClickListener(this);
		mubDelete.setOnClickListener(this);

		mulList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
				} else {
					// Remembers the top visible row once scrolling stops, so the position can be
					// restored after a rebind.
					mLastScrollPosition = mulList.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		miSearchBar.setHint(R.string.search_default_text_tab1);
		miSearchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit hands the full text to performSearch, which debounces it.
				performSearch(miSearchBar.getText().toString());
			}
		});

		miSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// A back key event is left unhandled so the default back behaviour still runs.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				} else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
					// The text watcher has usually already recorded this same text; in that case
					// performSearch sees no change and this branch only hides the keyboard.
					performSearch(v.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		return muRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (mMenu != null)
			mMenu.setSpecialButtonVisibility();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
	}

	/**
	 * Selects which data set fetchData returns and whether the adapter gets a manufacturer name.
	 */
	protected abstract DrugDbAdapter.Tab getTab();

	protected void performSearch(final String searchString) {
		// Repeated calls with the current text are ignored.
		if (!mSearchString.equals(searchString)) {
			// A new query resets the scroll position so the new results start at the top.
			mLastScrollPosition = 0;
			mulList.setEnabled(false);
			this.mSearchString = searchString;
			// Refresh only if the search text is unchanged after the delay
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// Example: typing "a" and then "ab" within a second schedules two runnables;
					// the first finds mSearchString is "ab" and does nothing, so only the second
					// refreshes.
					if (mSearchString.equals(searchString))
						refreshData();
				}
			}, 1000);
		}
	}

	protected void refreshData() {
		// Cancelling a task that is still running keeps its onPostExecute from binding results for
		// an older query.
		if (mRefreshDataSourceTask != null && !mRefreshDataSourceTask.isCancelled())
			mRefreshDataSourceTask.cancel(true);

		mRefreshDataSourceTask = new SetupDataSource();
		// Order matters here: doInBackground reads index 0 as the filter and index 1 as the search
		// text.
		mRefreshDataSourceTask.execute(new String[] { mFilterString, mSearchString });
	}

	@Override
	public void onPause() {
		mMenu.closeMenu();
		// Detaches and closes the adapter and replaces the list view, but keeps mDataSource so
		// onResume can reuse its cursor.
		mulList.setAdapter(null);

		if (mAdapter != null) {
			mAdapter.closeAdapter(false);
			clearListView();
		}

		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
		miSearchBar.clearFocus();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!this.isFinish) {
			miSearchBar.clearFocus();
			// Fetches again when there is no result, no indexer (empty result) or the cursor is
			// closed; otherwise it rebuilds the adapter from the kept cursor without a new query.
			if (mDataSource == null || mIndexer == null || mDataSource.getCursor().isClosed()) {
				refreshData();
			} else {
				mAdapter = new DrugIndexedResourceCursorAdapter(mContext, mDataSource.getCursor(), mDataSource.getSectionAdapter(), mIndexer, false);
				if (getTab() == DrugDbAdapter.Tab.MANUFACTURER_LIST)
					mAdapter.setmManufacturerName(getExtras().getString(AppDordeZo.KEY_FILTER_TITLE));
				if (!mulList.isShown())
					mulList.setVisibility(View.VISIBLE);
				if (mEmptyResultLayout.isShown())
					mEmptyResultLayout.setVisibility(View.GONE);
				mulList.setEnabled(true);
				mulList.setAdapter(this.mAdapter);
				// Restores the row remembered by the scroll listener.
				mulList.setSelectionFromTop(mLastScrollPosition, 0);
				mAdapter.setSelectedId(this.selectedId);
				mAdapter.setSelectedCode(this.selectedCode);
			}

			zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
			// Scales by 10% per zoom step: with defaultSize 30 px and zoom level 2 the title
			// becomes 30 × 1.2 = 36 px, and a level of -2 would give 24 px.
			if(zoomLevel != 0)
				mutFilterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultSize * (1.0 + zoomLevel / 10.0)));
		}
	}

	@Override
	public void onDestroy() {
		// Hides the progress bar in case a refresh was still showing it.
		ActTabRoot.hideProgressBar();
		if (mRefreshDataSourceTask != null)
			mRefreshDataSourceTask.cancel(true);
		if (mAdapter != null)
			mAdapter.closeAdapter(true);
		if (mDataSource != null)
			mDataSource.getCursor().close();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is narrowed to int, marks the row as selected and is passed to
		// DrugInformation as KEY_PRODUCT_ID.
		mAdapter.setSelectedId((int) id);
		selectedId = (int) id;
		mAdapter.notifyDataSetChanged();
		Bundle tempBundle = new Bundle();
		tempBundle.putInt(AppDordeZo.KEY_PRODUCT_ID, (int) id);
		DrugInformation newFragment = new DrugInformation();
		newFragment.setExtras(tempBundle);
		
		((RootFragmentActivity) getActivity()).startFragment(newFragment, 3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			if(!isFinishing){
				isFinishing = true;
				((RootFragmentActivity) getActivity()).onBackPressed(this.getClass());
			}
			break;
		case R.id.btn_clear:
			// The remembered query is cleared before the box is emptied, so the watcher's
			// performSearch("") sees no change and the refresh scheduled here is the only one.
			performSearch("");
			miSearchBar.setText("");
			break;
		}
	}

	/**
	 * Replaces the current data set: onPreExecute tears down the old adapter and cursor on the UI
	 * thread, doInBackground runs the query, and onPostExecute binds the result or shows the empty
	 * view.
	 */
	private class SetupDataSource extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onPreExecute() {
			ActTabRoot.showProgressBar();
			
			// The list drops its adapter and view before the cursor under them is closed.
			if (mAdapter != null) {
				clearListView();
				mAdapter.closeAdapter(true);
				mAdapter = null;
			}
			if (mDataSource != null)
				mDataSource.getCursor().close();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			String filter = "";
			String search = "";
			// Fall-through is deliberate: with two parameters both search and filter are read,
			// with one only the filter; null entries stay empty strings.
			switch (params.length) {
			case 2:
				if (params[1] != null)
					search = params[1];
			case 1:
				if (params[0] != null)
					filter = params[0];
			}

			try {
				mDataSource = mDbHelper.fetchData(filter, search, getTab());
				mIndexer = null;
				// The AlphabetIndexer uses the _id column as its sorted column together with the
				// data source's section headers, and it is built only for a non-empty result.
				if (mDataSource.getCursor().getCount() > 0)
					mIndexer = new AlphabetIndexer(mDataSource.getCursor(),
							mDataSource.getCursor().getColumnIndexOrThrow("_id"),
							mDataSource.getSectionAdapter().getSectionHeaders());
			} catch (IllegalStateException ex) {
				// After an IllegalStateException the helper is taken again from getInstance and
				// the query is retried once; a second failure is not caught.
				mDbHelper = DrugDbAdapter.getInstance();
				mDataSource = mDbHelper.fetchData(filter, search, getTab());
				mIndexer = null;
				if (mDataSource.getCursor().getCount() > 0)
					mIndexer = new AlphabetIndexer(
							mDataSource.getCursor(),
							mDataSource.getCursor().getColumnIndexOrThrow("_id"),
							mDataSource.getSectionAdapter().getSectionHeaders());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// A result is shown only when it has both rows and an indexer; otherwise the list is
			// hidden and the empty-result view is shown.
			if (mDataSource.getCursor().getCount() > 0 && mIndexer != null) {
				mAdapter = new DrugIndexedResourceCursorAdapter(mContext, mDataSource.getCursor(), mDataSource.getSectionAdapter(), mIndexer,
						false);
				if (getTab() == DrugDbAdapter.Tab.MANUFACTURER_LIST)
					mAdapter.setmManufacturerName(getExtras().getString(AppDordeZo.KEY_FILTER_TITLE));
				if (!mulList.isShown())
					mulList.setVisibility(View.VISIBLE);
				if (mEmptyResultLayout.isShown())
					mEmptyResultLayout.setVisibility(View.GONE);
				mulList.setEnabled(true);
				mulList.setAdapter(mAdapter);
				mulList.setSelectionFromTop(mLastScrollPosition, 0);
				mAdapter.setSelectedId(selectedId);
				mAdapter.setSelectedCode(selectedCode);
			} else {
				mulList.setVisibility(View.GONE);
				mEmptyResultLayout.setVisibility(View.VISIBLE);
			}
			ActTabRoot.hideProgressBar();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the progress bar is hidden here instead.
			ActTabRoot.hideProgressBar();
			super.onCancelled();
		}
	}

	/**
	 * Swaps the first child of listLayout for a freshly inflated ListView with no divider and its
	 * own click and scroll handling; callers bind an adapter afterwards.
	 */
	public void clearListView() {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mulList = null;
		if (listLayout.getChildCount() > 0)
			listLayout.removeViewAt(0);
		mulList = (ListView) mInflater.inflate(R.layout.o_list, null, false);
		mulList.setDivider(null);
		mulList.setOnItemClickListener(this);
		mulList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Unlike the listener set in onCreateView, this one records the first visible row
				// on every scroll state change, not only when scrolling stops.
				mLastScrollPosition = mulList.getFirstVisiblePosition();
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		listLayout.addView(mulList);
	}

	@Override
	public final boolean onSearchRequested() {
		// Focuses the search bar and opens the keyboard for it.
		miSearchBar.requestFocus();
		imm.showSoftInput(miSearchBar, 0);
		return false;
	}

	@Override
	public void refreshList() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		if (mulList != null) {
			// Hiding and then showing the list around the invalidate calls forces it to redraw
			// with the adapter's updated data.
			mulList.setVisibility(View.GONE);
			mulList.invalidate();
			mulList.postInvalidate();
			mulList.setVisibility(View.VISIBLE);
		}
		super.refreshList();
	}

	@Override
	public void removeSelection() {
		if (mAdapter != null) {
			// -1 and "none" are the values that mean nothing is selected.
			mAdapter.setSelectedId(-1);
			mAdapter.setSelectedCode("none");
			mAdapter.notifyDataSetChanged();
		}
		super.removeSelection();
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return mAdapter;
	}
}
