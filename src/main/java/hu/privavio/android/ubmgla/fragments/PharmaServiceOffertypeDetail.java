/*
 * Lists the services a company offers, either for one product or, when the extras hold no product
 * id, with product id 0. The extras bundle supplies KEY_COMPANY_ID and optionally KEY_PRODUCT_ID,
 * and Bundle.getInt reads a missing key as 0. onViewCreated starts a background task that waits
 * for the company database lock, fetches a list of CompanyProductOfferedService objects and binds
 * them with a CompanyProductOfferedServiceAdapter. getAdapter returns null, so the base class's
 * selection saving does nothing for this screen.
 */
package hu.privavio.android.ubmgla.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import hu.privavio.android.ubmgla.ActPharmaService;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.CompanyProductOfferedServiceAdapter;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.models.CompanyProductOfferedService;
import hu.privavio.android.ubmgla.utils.MenuType;

import java.util.List;

public class PharmaServiceOffertypeDetail extends RootFragment implements
		View.OnClickListener {

	private CompanyDbAdapter adapter;

	private LinearLayout uMenu;
	
	private Button uBackButton;
	
	protected ListView mulList;

	public PharmaServiceOffertypeDetail() {
		super();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		muRoot = inflater.inflate(R.layout.fl_pharma_service_offertype_detail, container, false);
		
		// This screen always uses the SERVICE_DETAIL menu type, whatever the user's sponsor id.
		mMenu = new GlMenu(this, MenuType.SERVICE_DETAIL);

		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
		uMenu.addView(mMenu.getLayout());
		
		
		uBackButton = (Button) uMenu.findViewById(R.id.back_button_simple);
		uBackButton.setOnClickListener(this);

		mulList = (ListView) muRoot.findViewById(R.id.content);
		
		
		
		// The recorded first visible row is only stored by the base class; this fragment does not
		// scroll back to it.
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
		
		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		
		super.onViewCreated(view, savedInstanceState);
		
		// The load starts in onViewCreated after the base setup, so it runs each time the view is
		// created rather than on every resume.
		new SetupDataSource().execute("");
	}

	@Override
	public void onPause() {
		
		mMenu.closeMenu();
		
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == uBackButton.getId()) {
			((ActPharmaService) getActivity()).onBackPressed(getClass());
		}
	}
	
	class SetupDataSource extends
			AsyncTask<String, Integer, List<CompanyProductOfferedService>> {

		@Override
		protected List<CompanyProductOfferedService> doInBackground(
				String... searchString) {

			// An interrupt is swallowed here, so the loop keeps polling once a second until the
			// lock clears.
			while (CompanyDbAdapter.isLocked()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}

			adapter = CompanyDbAdapter.getInstance();
			// Both ids are passed as Strings, e.g. company 42 and no product gives "42" and "0".
			return adapter
					.fetchCompanyProductOfferedServices(
							getExtras().getInt(AppDordeZo.KEY_COMPANY_ID) + "", 
							getExtras().getInt(AppDordeZo.KEY_PRODUCT_ID) + "");
		}

		@Override
		protected void onPostExecute(final List<CompanyProductOfferedService> list) {

			// A new adapter is built on the UI thread for every completed load.
			mulList.setAdapter(new CompanyProductOfferedServiceAdapter(mContext,
					R.layout.li_offeredservice, list));
			
			mulList.setDivider(null);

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
	public DbResourceCursorAdapter<?> getAdapter() {
		// No cursor adapter backs this list, so the base class skips selection saving and
		// restoring.
		return null;
	}
}
