/*
 * Lists companies read from CompanyDbAdapter, loaded off the UI thread by the SetupDataSource task
 * that onCreateView starts. When the query returns rows, onPostExecute wraps its cursor in a
 * CompanyIndexedResourceAdapter with an AlphabetIndexer; when it returns none, it shows an
 * empty-result text. Tapping a company opens PharmaServiceDetail with its id through the hosting
 * RootFragmentActivity. The scroll position and selected id and code come from inherited fields
 * and are reapplied each time a new adapter is attached, and the adapter and cursors are closed on
 * destroy or cancellation.
 */
package hu.privavio.android.ubmgla.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.CompanyIndexedResourceAdapter;
import hu.privavio.android.ubmgla.adapters.DataSourceListAdapter;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class PharmaService extends RootFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

  private ListView mulList;
  private SetupDataSource setupDataSource;
  private TextView mEmptyResultLayout;
  private LinearLayout uMenu;
  /**
   * Written on the background thread in doInBackground and read afterwards in onPostExecute on the
   * UI thread.
   */
  private AlphabetIndexer mIndexer;
  private CompanyIndexedResourceAdapter mAdapter;
  private CompanyDbAdapter mDbHelper;
  private GlMenu mMenu;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mContext = getActivity();
    muRoot = inflater.inflate(R.layout.fl_pharma_service, container, false);
    mMenu = new GlMenu(this, MenuType.SERVICE);
    uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place_pharmaservice);
    uMenu.addView(mMenu.getLayout());

    mEmptyResultLayout = (TextView) muRoot.findViewById(R.id.empty_result);
    RelativeLayout header = (RelativeLayout) uMenu.findViewById(R.id.simple_header);
    header.setOnClickListener(this);
    uMenu.findViewById(R.id.title).setOnClickListener(this);

    mulList = (ListView) muRoot.findViewById(R.id.content);
    mulList.setDivider(null);
    mulList.setOnItemClickListener(this);
    mulList.setOnScrollListener(new AbsListView.OnScrollListener() {

      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The position is saved only once scrolling stops.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // Restored by setSelectionFromTop when the next load attaches an adapter.
          mLastScrollPosition = mulList.getFirstVisiblePosition();
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

      }

    });

    // Each onCreateView starts a fresh load; its onPreExecute closes any adapter left from an
    // earlier load.
    setupDataSource = new SetupDataSource();
    setupDataSource.execute();

    return muRoot;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    if (mMenu != null) {
      mMenu.setSpecialButtonVisibility();
    }
    super.onViewCreated(view, savedInstanceState);
  }

  public void onStop() {
    mMenu.closeMenu();
    super.onStop();
  }

  public void onDestroy() {
    // cancel(true) interrupts the task's thread, which ends the lock-polling sleep early.
    if (setupDataSource != null && (setupDataSource.isCancelled() != true)) {
      setupDataSource.cancel(true);
    }

    // Closes the adapter that owns the loaded cursor.
    if (mAdapter != null)
      mAdapter.closeAdapter(true);
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
    // The id comes from the adapter's cursor row; it goes to the adapter for the highlight and to
    // selectedId so a later reload reselects it.
    mAdapter.setSelectedId((int) id);
    selectedId = (int) id;
    mAdapter.notifyDataSetChanged();
    Bundle bundle = new Bundle();
    PharmaServiceDetail pharmaDetailFragment = new PharmaServiceDetail();
    bundle.putInt(AppDordeZo.KEY_COMPANY_ID, (int) id);
    pharmaDetailFragment.setExtras(bundle);

    ((RootFragmentActivity) getActivity()).startFragment(pharmaDetailFragment, 2);

  }

  @Override
  public void onClick(View v) {
    // Ids are compared because the header and title are looked up again on each click; either one
    // starts the menu animation.
    if (v.getId() == (uMenu.findViewById(R.id.simple_header)).getId() || v.getId() == (uMenu.findViewById(R.id.title)).getId()) {
      mMenu.startAnimateMenu();
    }
  }

  /**
   * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so view
   * work stays in the two outer methods.
   */
  private class SetupDataSource extends AsyncTask<Void, Integer, DataSourceListAdapter> {

    @Override
    protected void onPreExecute() {
      if (mAdapter != null) {
        mAdapter.closeAdapter(true);
        mAdapter = null;
      }
      super.onPreExecute();
    }

    @Override
    protected DataSourceListAdapter doInBackground(Void... arg0) {
      // wait until the company database is released, unless onDestroy cancels the load
      while (CompanyDbAdapter.isLocked()) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // Returning null here, after a cancel(true), routes the null result to onCancelled,
          // which checks for it.
          return null;
        }
      }
      mDbHelper = CompanyDbAdapter.getInstance();
      DataSourceListAdapter dataSourceAdapter = mDbHelper.fetchData();
      mIndexer = null;
      // An indexer is built only for a non-empty cursor, using the "_id" column and the section
      // adapter's headers; an empty result leaves mIndexer null.
      if (dataSourceAdapter.getCursor().getCount() > 0) {
        mIndexer = new AlphabetIndexer(dataSourceAdapter.getCursor(), dataSourceAdapter.getCursor().getColumnIndexOrThrow("_id"),
            dataSourceAdapter.getSectionAdapter().getSectionHeaders());
      }
      return dataSourceAdapter;
    }

    @Override
    protected void onPostExecute(DataSourceListAdapter dataSourceAdapter) {
      // A non-empty result replaces any current adapter, makes the list visible and hides the
      // empty text before the new adapter is attached.
      if (dataSourceAdapter.getCursor().getCount() > 0) {
        if (mAdapter != null)
          mAdapter.closeAdapter(true);
        if (mulList.isShown() == false)
          mulList.setVisibility(View.VISIBLE);
        if (mEmptyResultLayout.isShown() == true)
          mEmptyResultLayout.setVisibility(View.GONE);
        mAdapter = new CompanyIndexedResourceAdapter(mContext, dataSourceAdapter.getCursor(), dataSourceAdapter.getSectionAdapter(), mIndexer);

        mulList.setAdapter(mAdapter);
        // Restores the scroll position and selection that a previous adapter held.
        mulList.setSelectionFromTop(mLastScrollPosition, 0);
        mAdapter.setSelectedId(selectedId);
        mAdapter.setSelectedCode(selectedCode);
      } else {
        // No adapter wraps the empty cursor, so it is closed here.
        dataSourceAdapter.getCursor().close();
        // With no rows the list is hidden and only the empty-result text shows.
        mulList.setVisibility(View.GONE);
        mEmptyResultLayout.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected void onCancelled(DataSourceListAdapter dataSourceAdapter) {
      // A load cancelled after its query never reaches an adapter, so its cursor is closed here.
      if (dataSourceAdapter != null)
        dataSourceAdapter.getCursor().close();
      // The cursor from a cancelled load is closed before the base handling runs.
      super.onCancelled(dataSourceAdapter);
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

  @Override
  public void removeSelection() {
    if (mAdapter != null) {
      mAdapter.setSelectedId(-1);
      mAdapter.setSelectedCode("none");
      mAdapter.notifyDataSetChanged();
    }
    super.removeSelection();
  }

  @Override
  public DbResourceCursorAdapter<?> getAdapter() {
    // Null until a load with rows finishes, and also after a load that returns none.
    return mAdapter;
  }

}
