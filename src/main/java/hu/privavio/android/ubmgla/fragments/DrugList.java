/*
 * Lists drugs either as the full list or as search results, loading the cursor in a background
 * task and building an indexed adapter from it. refreshData cancels any running load and starts
 * SetupDataSource with the current search string. The task fills mDataSource, mIndexer and
 * isFullList, which onPostExecute, onResume and onItemClick read afterwards. onResume reuses a
 * cursor that is still open instead of loading again. A tap resolves the product id, either from
 * the row id in search results or by list position in the full list, and opens DrugInformation
 * with it.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.adapters.DrugIndexedResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class DrugList extends DSList<DrugIndexedResourceCursorAdapter,DrugDbAdapter>
{	
	public static final int REQUEST = 1111;
	
	/**
	 * Starts true and is rewritten by each load on the background thread; newAdapter and
	 * onItemClick read it, so it reflects the most recent load.
	 */
	protected boolean isFullList = true;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the helper exists when the base onCreate runs.
		mDbHelper = DrugDbAdapter.getInstance();
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = getActivity();
		muRoot = inflater.inflate(R.layout.fl_drug_list, container, false);		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * This task loads either the search results or the full list off the UI thread, then installs
	 * a fresh adapter. Its result travels in mDataSource and mIndexer; the return value only lets
	 * onCancelled close the cursor of a cancelled load.
	 */
	class SetupDataSource extends AsyncTask<String, Integer, DataSourceListAdapter>
    {		
		@Override
		protected void onPreExecute()
		{
			ActTabRoot.showProgressBar();
			// The current adapter is closed and cleared before the new load begins, so code that
			// tests mAdapter for null sees no adapter until onPostExecute builds one.
			if (mAdapter != null)
			{
				mAdapter.closeAdapter(true); 
				mAdapter = null;
			}
			super.onPreExecute();
		}
		
		@Override
		protected DataSourceListAdapter doInBackground(String... searchString)
		{
			String search = "";
	        // Only a single argument is used as the search text; no arguments, several, or a
	        // single null all leave the empty string, which selects the full list. Example:
	        // execute(mSearchString) with mSearchString null passes one null element and loads the
	        // full list.
	        switch (searchString.length)
	        {
	        case 1:
	        	if (searchString[0] == null)
	        		search = "";
	        	else
	        		search = searchString[0];
	            break;
	        default:
	            break;
	        }

	        
	        
	        if (search.length()!=0)
			{
	        	isFullList=false;
				mDataSource = mDbHelper.fetchData(search,"", DrugDbAdapter.Tab.DRUG_LIST);
				mIndexer = null;
				// The indexer is built only when rows exist; with none it stays null and
				// onPostExecute shows the empty-result layout.
				if (mDataSource.getCursor().getCount() > 0)
				{
			        mIndexer = new AlphabetIndexer(mDataSource.getCursor(), mDataSource.getCursor().getColumnIndexOrThrow("_id"), mDataSource.getSectionAdapter().getSectionHeaders());
			    }
			}
	        else
	        {
	        	isFullList = true;
	        	mDataSource = mDbHelper.fetchPositionData();
	        	mIndexer = null;
	        	if (mDataSource.getCursor().getCount()>0)
				{
			        mIndexer = new AlphabetIndexer(mDataSource.getCursor(), mDataSource.getCursor().getColumnIndexOrThrow("_id"), mDataSource.getSectionAdapter().getSectionHeaders());
			    }
	        }
	        this.publishProgress();
			// onPostExecute reads the fields instead of its parameter.
			return mDataSource;      
        }		

        protected void onPostExecute(DataSourceListAdapter dataSource) 
        { 
        	// Both a positive row count and a built indexer are required; in this task the indexer
        	// is set exactly when rows exist, so the two tests agree.
        	if (mDataSource.getCursor().getCount() > 0 && mIndexer != null)
	        {
        		clearListView();
		        mAdapter = new DrugIndexedResourceCursorAdapter(getActivity(), mDataSource.getCursor(), mDataSource.getSectionAdapter(), mIndexer, isFullList);
		        
				
	    		if (!mulList.isShown()) mulList.setVisibility(View.VISIBLE);
	    		if (mEmptyResultLayout.isShown()) mEmptyResultLayout.setVisibility(View.GONE);
	    		
	            mulList.setEnabled(true);
	            mulList.setAdapter(mAdapter);
	            // Scroll position and the selected id and code are applied to the fresh adapter so
	            // a reload keeps the user's place.
	            mulList.setSelectionFromTop(mLastScrollPosition, 0);
	            mAdapter.setSelectedId(selectedId);
	            mAdapter.setSelectedCode(selectedCode);
	        }
	        else
	        {
	        	// On no rows, the list is hidden and the empty-result layout is shown. No adapter
	        	// wraps the cursor, so it is closed here.
	        	mDataSource.getCursor().close();
	        	mulList.setVisibility(View.GONE);
    			mEmptyResultLayout.setVisibility(View.VISIBLE);
	        }
			ActTabRoot.hideProgressBar();
        }
        
        /**
         * This hides the progress bar when the task is cancelled, because onPostExecute does not
         * run then, and closes the cursor that the cancelled load still fetched.
         */
        protected void onCancelled(DataSourceListAdapter dataSource)
        {
        	if (dataSource != null)
        		dataSource.getCursor().close();
        	ActTabRoot.hideProgressBar();
			super.onCancelled(dataSource);
        }
    }

	@Override
	public void onResume()
	{
		super.onResume();
		// When isFinish is set, the list drops its adapter instead of showing data.
		if (!isFinish)  
	    {
			miSearchBar.clearFocus();
        	// A new load runs when nothing was loaded, no indexer exists, or the cursor is closed;
        	// otherwise the existing cursor is wrapped again without a query.
        	if (mDataSource == null || mIndexer == null || mDataSource.getCursor().isClosed())
        		refreshData();
        	else
        	{	
        		if (mAdapter != null)
        		{
        			// The old adapter is closed and the list cleared before a new adapter is
        			// created over the same cursor.
        			mAdapter.closeAdapter(false);
        			mAdapter = null;
        			clearListView();
        		}
                // The false passed here has no effect, since newAdapter reads the isFullList field
                // left by the last load.
                mAdapter = newAdapter(mContext, mDataSource.getCursor(), mDataSource.getSectionAdapter(), mIndexer, false);

	        	if (!mulList.isShown()) mulList.setVisibility(View.VISIBLE);
	    		if (mEmptyResultLayout.isShown()) mEmptyResultLayout.setVisibility(View.GONE);
	    		mulList.setEnabled(true);
	            mulList.setAdapter(mAdapter);
	            mulList.setSelectionFromTop(mLastScrollPosition,0);
	            mAdapter.setSelectedId(selectedId);
	            mAdapter.setSelectedCode(selectedCode);
        	}
            
	    }
		else
		{
			mulList.setAdapter(null);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	    Bundle extras = new  Bundle();
	    if (isFullList)
	    {
	    	// In the full list the product is fetched by the list position minus its section
	    	// number; for example, a tap at position 12 in section 3 fetches the product at
	    	// position 9. In search results the row id is used directly as the product id.
	    	int section = mAdapter.getSectionForPosition(position);
	    	extras.putInt(AppDordeZo.KEY_PRODUCT_ID, mDbHelper.fetchProductByPosition(position - section).getId());
	    }
	    else
	    	extras.putInt(AppDordeZo.KEY_PRODUCT_ID, (int)id);	
	    
	    mAdapter.setSelectedId((int)id);
		selectedId = (int) id;	
		mAdapter.notifyDataSetChanged();
	    
		DrugInformation drugInfo = new DrugInformation();
		drugInfo.setExtras(extras);
		((RootFragmentActivity)getActivity()).startFragment(drugInfo, false);
	}

	@Override
	protected void refreshData()
	{
		// The running load is cancelled with interruption before a new one starts; a cancelled
		// AsyncTask skips onPostExecute, so it does not install its results, and its cursor is
		// closed in onCancelled.
		if (mRefreshDataSourceTask!=null && !mRefreshDataSourceTask.isCancelled())
		{
			mRefreshDataSourceTask.cancel(true);
		}
		mRefreshDataSourceTask = new SetupDataSource();
		mRefreshDataSourceTask.execute(mSearchString);
		
	}
	
	@Override
	protected MenuType getMenuType()
	{
		return MenuType.SEARCHLIST;
	}

	@Override
	protected String getDefaultSearchHint()
	{
		return getResources().getString(R.string.search_default_text_tab1);
	}
	@Override
	public String getTitle()
	{
		return "";
	}

    @Override
    public DrugIndexedResourceCursorAdapter newAdapter(Context context, Cursor cursor, SectionDataAdapter sectionAdapter, AlphabetIndexer indexer, boolean isFullList) {
        // Reads the field this.isFullList rather than the parameter, so the adapter matches the
        // most recent load.
        return new DrugIndexedResourceCursorAdapter(context, cursor, sectionAdapter, indexer, this.isFullList );
    }
}
