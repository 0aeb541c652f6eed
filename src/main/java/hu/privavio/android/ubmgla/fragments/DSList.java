/*
 * Base for the searchable list fragments: subclasses provide the database helper, root view, menu
 * type, hint and row adapter, and this class runs the search. Typing calls performSearch, which
 * waits a second before refreshData starts a SetupDataSource task. That task queries mDbHelper off
 * the UI thread, and its onPostExecute builds the adapter through newAdapter. mDataSource,
 * mIndexer, mAdapter, mLastScrollPosition and the stored selection are shared by these steps and
 * by onResume, which rebuilds the list from the cached cursor when it can. onPause detaches the
 * adapter, and onDestroy cancels the task and closes the cursor.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.ListDbAdapter;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;
import hu.privavio.android.ubmgla.utils.TrackingHelper;

public abstract class DSList<T extends DbResourceCursorAdapter<?>, D extends ListDbAdapter> extends RootFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	protected LinearLayout listLayout;
	protected TextView mEmptyResultLayout;
	protected LinearLayout uMenu;
	protected ImageButton mClearButton;
	protected EditText miSearchBar;
	protected SharedPreferences mPrefs;

	protected DataSourceListAdapter mDataSource;
	protected AlphabetIndexer mIndexer;
	
	protected T mAdapter;
	protected D mDbHelper;
	protected ListView mulList;
	
	protected InputMethodManager imm;
	/**
	 * Text of the last accepted search. It starts empty, so performSearch("") does nothing until
	 * some other text has been searched.
	 */
	protected String mSearchString = "";
	
	/**
	 * The newest loading task. refreshData cancels it before starting another, and onDestroy
	 * cancels it too.
	 */
	protected AsyncTask<String, Integer, DataSourceListAdapter> mRefreshDataSourceTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Needs the subclass to have set muRoot and mContext before this method runs.
		mMenu = new GlMenu(this,getMenuType());
		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
		uMenu.addView(mMenu.getLayout());
		
		listLayout = (LinearLayout)muRoot.findViewById(R.id.content);
		// listLayout must be found first, because clearListView swaps the list inside it. The list
		// stays disabled until onResume or onPostExecute fills it.
		clearListView();
		mulList.setEnabled(false);
		
		mPrefs = AppDordeZo.getPrefs();
		miSearchBar = (EditText)muRoot.findViewById(R.id.search);
		mClearButton = (ImageButton)muRoot.findViewById(R.id.btn_clear);
		
		mEmptyResultLayout = (TextView) muRoot.findViewById(R.id.empty_result);
		
		mClearButton.setOnClickListener(this);
		
		mulList.setOnItemClickListener(this);

		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Replaces the scroll listener that clearListView just set, and records the position only
		// when scrolling stops. Lists made by later clearListView calls keep that method's
		// listener instead.
		mulList.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
				else {
					mLastScrollPosition = mulList.getFirstVisiblePosition();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}	
		});
		
		miSearchBar.setHint(getDefaultSearchHint());
		
		miSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event comes from an editor action such as the keyboard's search key.
				// After typing, afterTextChanged has already stored the text in mSearchString, so
				// this performSearch call only starts a search when the text still differs; the
				// keyboard is hidden either way.
				if (event == null || (event.getKeyCode() != KeyEvent.KEYCODE_BACK)) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
						performSearch(v.getText().toString(), true);
						return true;
					}
				}

				return false;
			}
    	});
		
		super.onCreateView(inflater, container, savedInstanceState);
		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(mMenu!=null)
			mMenu.setSpecialButtonVisibility();
		
		miSearchBar.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {	
				
				// Acts only on a real change. If the input method reports itself active, the
				// previous term, still held in mSearchString, is tracked when non-empty and the
				// scroll position is reset; otherwise the position is kept. Example: typing "ab"
				// after "a" tracks "a", then searches "ab".
				if (!mSearchString.equals(miSearchBar.getText().toString())){
					if (imm.isActive()){
						if (!mSearchString.equals(""))
							TrackingHelper.trackSearchEvent(mSearchString);
						performSearch(miSearchBar.getText().toString(), true);
					} else {
						performSearch(miSearchBar.getText().toString(), false);
					}	
				}
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}
		
	@Override
	public boolean onSearchRequested() {
		miSearchBar.requestFocus();
		imm.showSoftInput(miSearchBar, 0);
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		if (!isFinish){
			if ( !(this instanceof DrugList)){
				
				miSearchBar.clearFocus();
				
				// The cached result is reused only if its cursor is open and an indexer exists.
				// mIndexer is null after an empty result or one without a section adapter, and an
				// empty result's cursor is already closed, so those cases query again.
				if (mDataSource!=null && mIndexer!=null && !mDataSource.getCursor().isClosed()){
					if (mAdapter!=null){
						mAdapter.closeAdapter(false);
						mAdapter=null;
						// An existing adapter is closed and the ListView is replaced before a new
						// adapter wraps the same cursor.
						clearListView();
					}
					mAdapter = newAdapter(mContext, mDataSource.getCursor(), mDataSource.getSectionAdapter(), mIndexer, false);
							
					if (!mulList.isShown()){
						mulList.setVisibility(View.VISIBLE);
					}
							
					if (mEmptyResultLayout.isShown()){
						mEmptyResultLayout.setVisibility(View.GONE);
					}
					mulList.setEnabled(true);
					mulList.setAdapter(mAdapter);
					mulList.setSelectionFromTop(mLastScrollPosition, 0);		
					mAdapter.setSelectedId(selectedId);
					mAdapter.setSelectedCode(selectedCode);
				} else {
					refreshData();
				}
			}
		} else {
			mulList.setAdapter(null);
		}							
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// The data source cursor stays open here, so onResume can rebuild from it if it is still
		// open.
		mMenu.closeMenu();
		if (mAdapter != null)
			mAdapter.closeAdapter(false);
		
		mulList.setAdapter(null);
		imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
		miSearchBar.clearFocus();

		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Cancelling first means onPostExecute will not run and rebuild an adapter on the cursor
		// closed below.
		if(mRefreshDataSourceTask!=null)
			mRefreshDataSourceTask.cancel(true);
		
		if (mAdapter!=null)
			mAdapter.closeAdapter(true);
		
		if (mDataSource!=null)
			mDataSource.getCursor().close();
	
		super.onDestroy();
	}
	
	protected final void performSearch(final String searchString, boolean refreshPosition){

		// Equal text does nothing. Otherwise the list is emptied and disabled at once, and
		// mSearchString is updated right away so a later call supersedes this one. Example: "a"
		// then "ab" within 1 s: the first runnable sees "ab", not "a", and skips, so only "ab" is
		// queried.
		if (!mSearchString.equals(searchString)){
			if (refreshPosition) mLastScrollPosition = 0;
			mulList.setEnabled(false);
			mulList.setAdapter(null);
			
			mSearchString = searchString;
			
			// only query once the search text has stayed unchanged for a second
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run(){
					if (mSearchString.equals(searchString)){
						refreshData();
					}
				}
			}, 1000);
		}
	}
	
	@Override
	public final void onClick(View v) {
		switch(v.getId()){
		// Both clear buttons empty the bar and search the empty string with the scroll reset.
		// setText also fires the TextWatcher, so whichever call comes second finds mSearchString
		// equal and does nothing.
		case R.id.btn_clear_fragment:
		case R.id.btn_clear:
			miSearchBar.setText("");
			performSearch("", true);
			break;
		}
	}

	/**
	 * Removes the view at index 0 of listLayout and adds a newly inflated ListView with its click
	 * and scroll listeners re-registered; listLayout and mContext must be set. mulList is
	 * reassigned, so old references point to the removed list.
	 */
	public void clearListView(){
		
		LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mulList=null;
		if (listLayout.getChildCount()>0)
			listLayout.removeViewAt(0);
		mulList = (ListView) mInflater.inflate(R.layout.o_list, null, false);
		mulList.setOnItemClickListener(this);
		mulList.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Recorded on every scroll state change. onResume and onPostExecute scroll back to
				// it with setSelectionFromTop.
				mLastScrollPosition = mulList.getFirstVisiblePosition();
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					imm.hideSoftInputFromWindow(miSearchBar.getWindowToken(), 0);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}	
		});
		mulList.setDivider(null);
		listLayout.addView(mulList);
	}
	
	protected void refreshData(){
		
		// An AsyncTask instance runs only once, so each refresh creates a new task. The running
		// task is cancelled first so only the newest search fills the list, and the query always
		// uses the current mSearchString.
		if (mRefreshDataSourceTask!=null && !mRefreshDataSourceTask.isCancelled())
			mRefreshDataSourceTask.cancel(true);
		mRefreshDataSourceTask = new SetupDataSource();
		mRefreshDataSourceTask.execute(new String [] {mSearchString});
	}
	
	@Override
	public void refreshList(){
		if (mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		
		// Hiding, invalidating and showing the list again forces its rows to redraw.
		if (mulList!=null){
			mulList.setVisibility(View.GONE);
			mulList.invalidate();
			mulList.postInvalidate();
			mulList.setVisibility(View.VISIBLE);
		}
		
		super.refreshList();
	}
	
	@Override
	public void removeSelection(){
		if (mAdapter!=null){
			// The adapter gets -1 and "none", while the stored fields become 0 and "", and later
			// adapters receive those values from onResume and onPostExecute.
			mAdapter.setSelectedId(-1);
			mAdapter.setSelectedCode("none");
			mAdapter.notifyDataSetChanged();
		}
		selectedCode="";
		selectedId=0;
		super.removeSelection();
	}
	
	@Override
	public T getAdapter(){
		return mAdapter;
	}
	
	protected abstract MenuType getMenuType();
	
	protected abstract String getDefaultSearchHint();

	/**
	 * Passes isFullist as false.
	 */
	public T newAdapter(Context context, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer) {
		return newAdapter(context, c, sectionDataArray, indexer, false);
	}
	
	public abstract T newAdapter(Context context, Cursor c, SectionDataAdapter sectionDataArray, AlphabetIndexer indexer, boolean isFullist);
		
	/**
	 * The background step writes mDataSource and mIndexer directly and returns the data source too.
	 * onPostExecute reads the fields, not its argument; onCancelled closes the argument's cursor.
	 */
	private class SetupDataSource extends AsyncTask<String, Integer, DataSourceListAdapter>{

		@Override
		protected void onPreExecute() {
			ActTabRoot.showProgressBar();
			if (mAdapter!=null){
				mAdapter.closeAdapter(true);
				mAdapter=null;
			}
			super.onPreExecute();
		}
		
		@Override
		protected DataSourceListAdapter doInBackground(String... searchString) {
			// A null search string is queried as the empty string, and the second argument is
			// always empty.
			mDataSource = mDbHelper.fetchData(searchString[0]==null?"":searchString[0], "");
			mIndexer = null;
	    	// mIndexer stays null for an empty result or when the source has no section adapter.
	    	if (mDataSource.getCursor().getCount() > 0){
	    		if (mDataSource.getSectionAdapter()!=null)
	    			mIndexer = new AlphabetIndexer(mDataSource.getCursor(), 
	            		mDataSource.getCursor().getColumnIndexOrThrow(BaseColumns._ID), mDataSource.getSectionAdapter().getSectionHeaders()); 
	    	}
			return mDataSource;
		}

		@Override
		protected void onPostExecute(DataSourceListAdapter data) {
			
	    	if (mDataSource.getCursor().getCount() > 0){  
	    		// Each non-empty result gets a new ListView, which starts at the saved scroll
	    		// position; performSearch may have reset that position to 0.
	    		clearListView();
			    mAdapter = newAdapter(mContext, mDataSource.getCursor(), mDataSource.getSectionAdapter(), mIndexer);
				
		    	if (!mulList.isShown()){
		   			mulList.setVisibility(View.VISIBLE);
		   		}
	    	    	  
		    	if (mEmptyResultLayout.isShown()){
		    	   	mEmptyResultLayout.setVisibility(View.GONE);
		    	}
		    	mulList.setEnabled(true);
	    		mulList.setAdapter(mAdapter);
	    		mulList.setSelectionFromTop(mLastScrollPosition, 0);
	    		mAdapter.setSelectedId(selectedId);
	    		mAdapter.setSelectedCode(selectedCode);
	    	} else {
	    		// An empty result hides the list and shows the empty-result text. No adapter wraps
	    		// its cursor, so it is closed here.
	    		mDataSource.getCursor().close();
	    		mulList.setVisibility(View.GONE);
	    		mEmptyResultLayout.setVisibility(View.VISIBLE);
	    	}
	    	ActTabRoot.hideProgressBar();
		}
		
		@Override
		protected void onCancelled(DataSourceListAdapter data) {
			// onPostExecute is skipped after cancel, so the progress bar must be hidden here, and
			// the cursor that the cancelled query still loaded is closed.
			if (data!=null)
				data.getCursor().close();
			ActTabRoot.hideProgressBar();
			super.onCancelled(data);
		}
	}
}
