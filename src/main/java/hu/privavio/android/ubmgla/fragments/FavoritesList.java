/*
 * Lists the user's favourite products through DSList and lets a context menu remove an entry. The
 * list is reloaded on every resume and after each removal, and a tap opens DrugInformation with
 * the row id as product id. A long press records the row id in mLastSelectedId. Choosing a menu
 * item then runs SetFavorite off the UI thread; it unsets that favourite and calls refreshData
 * when done.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.FavoritiesIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.FavoritesDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class FavoritesList extends DSList<FavoritiesIndexedCursorAdapter,FavoritesDbAdapter>
{
	
	/**
	 * Row id from the last opened context menu; onContextItemSelected reads it, so
	 * onCreateContextMenu must have set it first.
	 */
	private long mLastSelectedId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	 
		mContext = getActivity();
		// The helper is assigned here, before the base onCreateView runs, rather than in onCreate.
		mDbHelper = FavoritesDbAdapter.getInstance();
		muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		// Registered after the base onCreateView has run, and muRoot is returned instead of the
		// base's return value.
		registerForContextMenu(mulList);
		return muRoot;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{	
		mAdapter.setSelectedId((int) id);
		selectedId = (int)id;	
		mAdapter.notifyDataSetChanged();
		Bundle extras = new  Bundle();
		extras.putInt(AppDordeZo.KEY_PRODUCT_ID, (int)id);
		DrugInformation drugInfo = new DrugInformation();
		drugInfo.setExtras(extras);
		((RootFragmentActivity)mContext).startFragment(drugInfo, false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Data is loaded again on each resume, with no reuse of an earlier cursor.
		if (!isFinish) refreshData();
		else
		{
			mulList.setAdapter(null);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		getActivity().getMenuInflater().inflate(R.menu.ctx_favourit, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		mLastSelectedId = info.id;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The chosen item is not checked: any menu choice sends 0 as the first parameter, which
		// doInBackground turns into false, and the recorded row id as the second.
		new SetFavorite().execute(new Integer[] {0,(int)mLastSelectedId});
		return true;
	}

	@Override
	protected MenuType getMenuType()
	{
		return MenuType.FAVORITE;
	}

	@Override
	protected String getDefaultSearchHint()
	{
		return getResources().getString(R.string.search_default_text_fav);
	}	

	private class SetFavorite extends AsyncTask<Integer, Void, Boolean>
    {

	    @Override
	    protected void onPreExecute()
	    {
	    	ActTabRoot.showProgressBar();
		    super.onPreExecute();
	    }	    
	    	    
	    @Override
	    protected Boolean doInBackground(Integer... params)
	    {
	    	// params[0] == 1 gives the favourite flag, so 0 unsets and 1 sets it; params[1] is the
	    	// product id.
	    	UserDbAdapter.getInstance().setFavorite(params[0] == 1, params[1]);
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Boolean result)
	    {
	        ActTabRoot.hideProgressBar();
	        // Reloading after the write removes the unset entry from the list.
	        refreshData();
	        super.onPostExecute(result);
	    }

	    @Override
	    protected void onCancelled()
	    {
	    	// A cancelled task skips onPostExecute, so the progress bar must be hidden here as
	    	// well.
	    	ActTabRoot.hideProgressBar();
	    	super.onCancelled();
	    }
	    
    }

	@Override
	public String getTitle()
	{
		return getResources().getString(R.string.tab_favorities);
	}

    @Override
    public FavoritiesIndexedCursorAdapter newAdapter(Context context, Cursor cursor, SectionDataAdapter sectionAdapter, AlphabetIndexer indexer, boolean isFullList) {
        return new FavoritiesIndexedCursorAdapter(context, R.layout.li_product, cursor, sectionAdapter, indexer);
    }

    @Override
    public void clearListView() {
        super.clearListView();
        // Registers the context menu again on mulList after the base clears the list view, as
        // onCreateView does once at creation.
        registerForContextMenu(mulList);
    }
}
