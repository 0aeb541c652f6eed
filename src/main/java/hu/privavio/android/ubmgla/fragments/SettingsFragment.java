/*
 * Builds a four-tab settings screen: a general tab with the compact-list switch, info pages,
 * logout and a text zoom dialog; an update tab that downloads an XML listing from the server,
 * compares remote and local database versions and offers an update; an insurance tab; and a tab
 * for picking one sortiment. onCreateView wires all tabs and reopens the tab saved in the extras
 * bundle, which onClick keeps current, and refreshList reopens it again later. Choices go to
 * SharedPreferences, and changes to the user record are saved by the SaveUser background task.
 * zoomLevel and defaultTextSize are shared by the zoom dialog, setZoomLevel and the sortiment
 * adapter.
 */
package hu.privavio.android.ubmgla.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import hu.privavio.android.ubmgla.ActDbUpdate;
import hu.privavio.android.ubmgla.ActSettings;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.DbUpdate;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.InsuranceCompanyDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.db.entity.VersionCheckerDbAdapter;
import hu.privavio.android.ubmgla.models.InsuranceGroup;
import hu.privavio.android.ubmgla.models.LocalDbData;
import hu.privavio.android.ubmgla.models.RemoteDbData;
import hu.privavio.android.ubmgla.models.SortimentData;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GAlertDialog;
import hu.privavio.android.ubmgla.utils.GlCipher;
import hu.privavio.android.ubmgla.utils.MenuType;
import hu.privavio.android.ubmgla.utils.UpdateResult;
import hu.privavio.android.utils.Connectivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("SimpleDateFormat")
public class SettingsFragment extends RootFragment implements OnClickListener, OnCheckedChangeListener {
	/**
	 * Update-tab task; kept so a new run or onDestroy can cancel the one still in progress.
	 */
	private SetupTab2 mSetupTab2task;
	private GlMenu mMenu;
	private UserDbAdapter mUserAdapter;
	private User mUser;
	private Button mTabButton1, mTabButton2, mTabButton3, mTabButton4;
	private ScrollView umlTab2;
	private ScrollView umlTab3;
	private LinearLayout umlTab4;
	private LinearLayout umlTab1;
	private LinearLayout uMenu;

	private LinearLayout mvUpdate;
	/**
	 * Loaded once in onCreateView and shared by the sortiment adapter and its checkbox listeners,
	 * which index it by list position.
	 */
	private ArrayList<SortimentData> mSortimentList;
	private ListView mvlSoriment;
	private TextView mvtGkkName;
	private InsuranceCompanyDbAdapter mInsuranceAdapter;
	private SharedPreferences mPrefs;
	/**
	 * Tab background drawables; getResIdForTab reads the third row, indexed by tab number minus
	 * one.
	 */
	private static int[][] mTabDrawableResId = 
		{{R.drawable.bg_tab_2_1, R.drawable.bg_tab_2_2, R.drawable.bg_tab_2_2, R.drawable.bg_tab_2_2}, 
		{R.drawable.bg_tab_3_1, R.drawable.bg_tab_3_2, R.drawable.bg_tab_3_3, R.drawable.bg_tab_3_3},
		{R.drawable.bg_tab_4_1, R.drawable.bg_tab_4_2, R.drawable.bg_tab_4_3, R.drawable.bg_tab_4_4}};
	private GAlertDialog muAlertDialog;
	private LayoutInflater mLi;
	private LinearLayout umlTabBg;
	/**
	 * Original pixel size of the zoom dialog's preview text, read once before any zoom is applied,
	 * so the preview is always scaled from it.
	 */
	private float defaultSize = 0;
	/**
	 * Base pixel size for zoomed settings text; zero means not yet captured, and setZoomLevel
	 * fills it from the first non-button TextView it meets.
	 */
	protected float defaultTextSize = 0;
	/**
	 * Zoom step from 0 to 5; each step adds 10% to the base size. Loaded from prefs and saved only
	 * by the dialog's save button.
	 */
	private int zoomLevel = 0;
	private TextView zoomText;
	protected Dialog muZoomDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		muRoot = inflater.inflate(R.layout.ml_settings, container, false);
		
		// The menu is created before the tabs because every tab switch below and in onClick calls
		// mMenu.closeMenu().
		mMenu = new GlMenu(this, MenuType.SETTINGS);
		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
		uMenu.addView(mMenu.getLayout());
		
		mInsuranceAdapter = InsuranceCompanyDbAdapter.getInstance();
		UserDbAdapter.close();
		mUserAdapter = UserDbAdapter.getInstance();
		mPrefs = AppDordeZo.getPrefs();
		String userName = GlCipher.decrypt(mPrefs.getString(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, ""));
		mUser = mUserAdapter.loadUserInfo(userName);
		mSortimentList = mUserAdapter.getSortiments();

		umlTab1 = (LinearLayout) muRoot.findViewById(R.id.drug_info_tab1_listview);
		umlTab2 = (ScrollView) muRoot.findViewById(R.id.drug_info_tab2_listview);
		umlTab3 = (ScrollView) muRoot.findViewById(R.id.drug_info_tab3_listview);
		umlTab4 = (LinearLayout) muRoot.findViewById(R.id.drug_info_tab4_listview);

		mTabButton1 = (Button) muRoot.findViewById(R.id.c_tab_1);
		mTabButton2 = (Button) muRoot.findViewById(R.id.c_tab_2);
		mTabButton3 = (Button) muRoot.findViewById(R.id.c_tab_3);
		mTabButton4 = (Button) muRoot.findViewById(R.id.c_tab_4);

		umlTab2.setVisibility(View.GONE);
		umlTab3.setVisibility(View.GONE);
		umlTab4.setVisibility(View.GONE);
		
		umlTabBg = (LinearLayout) muRoot.findViewById(R.id.custom_tabs);
		umlTabBg.setBackgroundResource(getResIdForTab(1));
		mLi = inflater;

		mTabButton1.setOnClickListener(this);
		mTabButton2.setOnClickListener(this);
		mTabButton3.setOnClickListener(this);
		mTabButton4.setOnClickListener(this);
		
		// Read before setupTab4, whose setZoomLevel call on the list header already uses this
		// value.
		zoomLevel  = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
		
		// Tab 2 is not set up here; its network task starts only when that tab is shown, from the
		// extras below, onClick or refreshList.
		setupTab1();
		setupTab3();
		setupTab4();
		
		mvtGkkName = (TextView) muRoot.findViewById(R.id.actual_insurance_company);
		
		// One dialog is built and reused; each open resets the preview from prefs in onClick, and
		// onDestroy dismisses it.
		muZoomDialog = new Dialog(mContext, R.style.Dialog);
		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.o_dialog_zoom, null, false);
		ZoomControls zoomControls = (ZoomControls) l.findViewById(R.id.zoom_control);
		zoomText = (TextView) l.findViewById(R.id.zoom_text);
		defaultSize = zoomText.getTextSize();
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Caps the zoom at level 5, so text grows to at most 1.5 times the base; e.g. a
				// 20px preview at level 3 becomes 20 * 1.3 = 26px.
				if(zoomLevel < 5){
					zoomLevel++;
					zoomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultSize * (1+((double)zoomLevel/(10)))));
				}
			}
		});
		
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops at level 0, where the factor is exactly 1 and the preview returns to
				// defaultSize.
				if(zoomLevel > 0){
					zoomLevel--;
					zoomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultSize * (1+((double)zoomLevel/(10)))));
				}
			}
		});
		
		// Only this button persists the new level and reapplies it to all four tabs; closing the
		// dialog another way leaves prefs unchanged.
		l.findViewById(R.id.zoom_save_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, zoomLevel);
				editor.commit();
				setZoomLevel(umlTab1);
				setZoomLevel(umlTab2);
				setZoomLevel(umlTab3);
				setZoomLevel(umlTab4);
				muZoomDialog.dismiss();
			}
		});
		
		muZoomDialog.setCancelable(true);
		muZoomDialog.setContentView(l);		
		
		// Applies the stored zoom to every tab. By now setupTab4 has already fixed
		// defaultTextSize, so all tabs scale from that same base.
		setZoomLevel(umlTab1);
		setZoomLevel(umlTab2);
		setZoomLevel(umlTab3);
		setZoomLevel(umlTab4);
				
		// Reopens the tab last chosen in onClick; the stored value is a view id, so unknown values
		// fall to default and tab 1 stays shown.
		if(getExtras() != null && getExtras().containsKey(AppDordeZo.KEY_FILTER_TAB)){
			int selected = getExtras().getInt(AppDordeZo.KEY_FILTER_TAB);
			switch (selected) {
			case R.id.c_tab_1:
				mMenu.closeMenu();
				umlTab1.setVisibility(View.VISIBLE);
				umlTab2.setVisibility(View.GONE);
				umlTab3.setVisibility(View.GONE);
				umlTab4.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(1));
				break;
			case R.id.c_tab_2:
				mMenu.closeMenu();
				umlTab2.setVisibility(View.VISIBLE);
				umlTab1.setVisibility(View.GONE);
				umlTab3.setVisibility(View.GONE);
				umlTab4.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(2));
				// Showing tab 2 starts its server check; the other tabs were filled earlier.
				setupTab2();
				break;
			case R.id.c_tab_3:
				mMenu.closeMenu();
				umlTab3.setVisibility(View.VISIBLE);
				umlTab2.setVisibility(View.GONE);
				umlTab1.setVisibility(View.GONE);
				umlTab4.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(3));
				break;
			case R.id.c_tab_4:
				mMenu.closeMenu();
				umlTab4.setVisibility(View.VISIBLE);
				umlTab2.setVisibility(View.GONE);
				umlTab3.setVisibility(View.GONE);
				umlTab1.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(4));
				break;
			default:
				break;
			}
		}
		
		// Used by SetupTab2.onPostExecute to show a server message, so it must exist before that
		// task can finish.
		muAlertDialog = new GAlertDialog(getActivity());
		
		return muRoot;
	}
	
	/**
	 * Sets the menu's special button before handing over to the base class; mMenu is null only if
	 * onCreateView did not run.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(mMenu != null) mMenu.setSpecialButtonVisibility();
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Cancels the update check only while it is running, with interruption, so its onPostExecute
	 * does not touch the views of a destroyed fragment; the zoom dialog is dismissed so it does
	 * not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		// Kill the tasks
		if(mSetupTab2task != null && mSetupTab2task.getStatus() == AsyncTask.Status.RUNNING){
			mSetupTab2task.cancel(true);
		}
		muZoomDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Walks the view tree recursively and resizes every non-button TextView to defaultTextSize *
	 * (1 + zoomLevel/10). CheckBox extends Button, so checkboxes keep their size; ViewGroups are
	 * descended into, never resized.
	 */
	private void setZoomLevel(ViewGroup vg)
	{
	    for (int i = 0; i < vg.getChildCount(); i++)
	    {
	        if (vg.getChildAt(i) instanceof ViewGroup)
	        {
	            setZoomLevel((ViewGroup) vg.getChildAt(i));
	        }
	        else if ((vg.getChildAt(i) instanceof TextView) && !(vg.getChildAt(i) instanceof Button))
	        {
	        	// Captures the base size only once, so later calls do not compound the zoom: at
	        	// level 2 a 30px base gives 36px each time, not 36 then 43.2.
	        	if(defaultTextSize == 0) defaultTextSize = ((TextView) vg.getChildAt(i)).getTextSize();
	            ((TextView) vg.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1+((double)zoomLevel/(10)))));
	        }
	    }
	}
	
	/**
	 * Closes the menu so it is not left open when the fragment comes back.
	 */
	@Override
	public void onStop() {
		mMenu.closeMenu();
		super.onStop();
	}

	private void setupTab1() {
		CheckBox mvcCompact = (CheckBox) umlTab1.findViewById(R.id.is_compact);
		// The listener is attached before setChecked, so if the layout's initial state differs
		// from the pref, onCheckedChanged runs here and writes the same value back.
		mvcCompact.setOnCheckedChangeListener(this);
		if(mPrefs.getBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false)){
			mvcCompact.setChecked(true);
		} else {
			mvcCompact.setChecked(false);
		}
		
		umlTab1.findViewById(R.id.programm_info).setOnClickListener(this);
		umlTab1.findViewById(R.id.impressum).setOnClickListener(this);
		umlTab1.findViewById(R.id.licence_ag).setOnClickListener(this);
		umlTab1.findViewById(R.id.haftung).setOnClickListener(this);
		umlTab1.findViewById(R.id.logut).setOnClickListener(this);
		umlTab1.findViewById(R.id.set_zoom_btn).setOnClickListener(this);
	}

	/**
	 * An AsyncTask can run only once, so each call cancels the previous task and starts a fresh
	 * one.
	 */
	private void setupTab2() {
		if(mSetupTab2task != null) {
			mSetupTab2task.cancel(true);
		} 
		mSetupTab2task = new SetupTab2();
		mSetupTab2task.execute();
	}

	/**
	 * Shows the user's current insurance group if there is one, and hides the group name and
	 * search views when there is none.
	 */
	private void setupTab3() {
		TextView searchIc = (TextView) umlTab3.findViewById(R.id.search_ic);
		searchIc.setOnClickListener(this);
		mvtGkkName = (TextView) umlTab3.findViewById(R.id.actual_insurance_company);
		InsuranceCompanyDbAdapter adapter = InsuranceCompanyDbAdapter.getInstance();
		// The adapter looks groups up by a string id, so the numeric id is turned into text; a
		// missing group gives null.
		InsuranceGroup insuranceGroup = adapter.fetch(mUser.getmInsuranceId()+"");
		
		if(mvtGkkName != null && insuranceGroup != null) mvtGkkName.setText(insuranceGroup.getmName());
		CheckBox mvcGkkInUse = ((CheckBox) umlTab3.findViewById(R.id.gkk_in_use));
		// Attached before setChecked: if the layout starts checked and no group was found,
		// setChecked(false) fires onCheckedChanged, which sets the insurance id to 0 and saves the
		// user.
		mvcGkkInUse.setOnCheckedChangeListener(this);
		
		if(insuranceGroup == null){
			umlTab3.findViewById(R.id.selected_insurance_company).setVisibility(View.GONE);
			umlTab3.findViewById(R.id.actual_insurance_company).setVisibility(View.GONE);
			umlTab3.findViewById(R.id.search_ic).setVisibility(View.GONE);
			mvcGkkInUse.setChecked(false);
		} else {
			mvcGkkInUse.setChecked(true);
		}
	}

	/**
	 * Builds the sortiment list header in code and binds the list to mSortimentList.
	 */
	private void setupTab4() {
		mvlSoriment = (ListView) umlTab4.findViewById(R.id.sortiment_list);
		// A ListView header needs AbsListView.LayoutParams; the child TextViews inside it use
		// LinearLayout.LayoutParams instead.
		LayoutParams paramsL = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout layout = new LinearLayout(mContext);
		layout.setLayoutParams(paramsL); // here param is ListView.LayoutParams object
		
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setBackgroundResource(R.drawable.bg_list_item_no_more);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView utTitle = new TextView(mContext);
		utTitle.setGravity(Gravity.CENTER_VERTICAL);
		utTitle.setPadding(AppDordeZo.convertToPx(20), 0, 0, AppDordeZo.convertToPx(10));
		utTitle.setText(getResources().getString(R.string.sortiment));
		utTitle.setTextColor(getResources().getColor(R.color.fg));
		utTitle.setTextSize(16);
		utTitle.setLayoutParams(params);
		
		TextView utDescription = new TextView(mContext);
		utDescription.setPadding(AppDordeZo.convertToPx(20), 0, 0, AppDordeZo.convertToPx(10));
		utDescription.setText(getResources().getString(R.string.sortiment_description));
		utDescription.setTextColor(getResources().getColor(R.color.fg));
		utDescription.setTextSize(14);
		utDescription.setLayoutParams(params);
		
		layout.addView(utTitle);
		layout.addView(utDescription);
		
		// This is the first setZoomLevel call in onCreateView, so defaultTextSize becomes the
		// title's 16sp in pixels, and the 14sp description is resized to that same base.
		setZoomLevel(layout);
		
		// The header is added before setAdapter, the order older ListView versions require.
		mvlSoriment.addHeaderView(layout);
		mvlSoriment.setAdapter(new SortimentAdapter(mContext, R.layout.li_sortiment, mSortimentList));
	}

	/**
	 * Dispatches clicks from the tab buttons, the tab 1 rows and the insurance search view; each
	 * tab case shows only its own panel, sets the matching background and records the tab id in
	 * the extras for later restoring.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.c_tab_1:
			mMenu.closeMenu();
			umlTab1.setVisibility(View.VISIBLE);
			umlTab2.setVisibility(View.GONE);
			umlTab3.setVisibility(View.GONE);
			umlTab4.setVisibility(View.GONE);
			umlTabBg.setBackgroundResource(getResIdForTab(1));
			getExtras().putInt(AppDordeZo.KEY_FILTER_TAB, R.id.c_tab_1);
			break;
		case R.id.c_tab_2:
			mMenu.closeMenu();
			umlTab2.setVisibility(View.VISIBLE);
			umlTab1.setVisibility(View.GONE);
			umlTab3.setVisibility(View.GONE);
			umlTab4.setVisibility(View.GONE);
			umlTabBg.setBackgroundResource(getResIdForTab(2));
			// Tab 2 is rebuilt on every switch, cancelling any check still in progress.
			setupTab2();
			getExtras().putInt(AppDordeZo.KEY_FILTER_TAB, R.id.c_tab_2);
			break;
		case R.id.c_tab_3:
			mMenu.closeMenu();
			umlTab3.setVisibility(View.VISIBLE);
			umlTab2.setVisibility(View.GONE);
			umlTab1.setVisibility(View.GONE);
			umlTab4.setVisibility(View.GONE);
			umlTabBg.setBackgroundResource(getResIdForTab(3));
			getExtras().putInt(AppDordeZo.KEY_FILTER_TAB, R.id.c_tab_3);
			break;
		case R.id.c_tab_4: 
			mMenu.closeMenu();
			umlTab4.setVisibility(View.VISIBLE);
			umlTab2.setVisibility(View.GONE);
			umlTab3.setVisibility(View.GONE);
			umlTab1.setVisibility(View.GONE);
			umlTabBg.setBackgroundResource(getResIdForTab(4));
			getExtras().putInt(AppDordeZo.KEY_FILTER_TAB, R.id.c_tab_4);
			break;
		case R.id.back:
			((RootFragmentActivity) getActivity()).onBackPressed(getClass());
			break;
		// The four info rows open the same detail fragment and differ only in the integer stored
		// under KEY_HTMLVIEW_ID.
		case R.id.programm_info:
		{
			RootFragment fragment = new LicenceDetails();
			Bundle bundle = new Bundle();
			bundle.putInt(AppDordeZo.KEY_HTMLVIEW_ID, 4);
			fragment.setExtras(bundle);
			((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
			break;
		}
		case R.id.impressum:
		{
			RootFragment fragment = new LicenceDetails();
			Bundle bundle = new Bundle();
			bundle.putInt(AppDordeZo.KEY_HTMLVIEW_ID, 2);
			fragment.setExtras(bundle);
			((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
			break;
		}
		case R.id.licence_ag:
		{
			RootFragment fragment = new LicenceDetails();
			Bundle bundle = new Bundle();
			bundle.putInt(AppDordeZo.KEY_HTMLVIEW_ID, 1);
			fragment.setExtras(bundle);
			((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
			break;
		}
		case R.id.haftung:
		{
			RootFragment fragment = new LicenceDetails();
			Bundle bundle = new Bundle();
			bundle.putInt(AppDordeZo.KEY_HTMLVIEW_ID, 3);
			fragment.setExtras(bundle);
			((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
			break;
		}
		case R.id.set_zoom_btn:
		{
			// Reloads the saved level, so a preview left unsaved in an earlier open is dropped
			// before the dialog shows.
			zoomLevel  = mPrefs.getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
			zoomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultSize * (1+((double)zoomLevel/(10)))));
			muZoomDialog.show();
			break;
		}
		case R.id.logut:
			// The logout dialog belongs to the host activity, identified by
			// ActSettings.DIALOG_LOGOUT.
			getActivity().showDialog(ActSettings.DIALOG_LOGOUT);
			break;
		case R.id.search_ic:
		{
			// Opens the insurance list; its choice is expected to come back through
			// setInsuranceCompany.
			RootFragment fragment = new InsuranceCompanyList();
			Bundle bundle = new Bundle();
			bundle.putInt(AppDordeZo.KEY_HTMLVIEW_ID, 3);
			fragment.setExtras(bundle);
			((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Maps tab 1..4 to columns 0..3 of the drawable table; any other number throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int getResIdForTab(int pTabNumber) {
		return mTabDrawableResId[2][pTabNumber-1];
	}

	/**
	 * Lists each sortiment as "name (count)" with a checkbox; the checkboxes act as a single
	 * choice tied to mUser's sortiment id.
	 */
	class SortimentAdapter extends ArrayAdapter<SortimentData> {
		private List<SortimentData> list;
		private int mLayoutResourceId;

		public SortimentAdapter(Context context, int textViewResourceId, List<SortimentData> objects) {
			super(context, textViewResourceId, objects);
			list = objects;
			mLayoutResourceId = textViewResourceId;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the sortiment ids, not list positions.
			return list.get(position).getmId();
		}

		public SortimentData getItem(int position) {
			return list.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder = null;
			// New rows are inflated and their views cached in a Holder tag; recycled rows reuse
			// the cached views.
			if (row == null) {
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);
				
				holder = new Holder();
				holder.text = (TextView) row.findViewById(R.id.row1);
				holder.checkBox = (CheckBox) row.findViewById(R.id.row_check);
				row.setTag(holder);
			} else {
				holder = (Holder) row.getTag();
			}

			SortimentData data = list.get(position);
			holder.text.setText(data.getmName() + " ("+data.getmCount()+")");
			// The check mark is recomputed on every bind, so a recycled row never keeps the
			// previous row's state.
			if(mUser.getmSortimentId() == data.getmId()){
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			// A fresh listener is set on each bind so it refers to this row's current position.
			holder.checkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Picking a different sortiment saves its id to prefs and to the user record
					// in the background; clicking the selected one just checks it again, so the
					// selection cannot be cleared.
					if(mSortimentList.get(position).getmId() != mUser.getmSortimentId()){
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(AppDordeZo.PREF_SORTIMENT_ID, mSortimentList.get(position).getmId());
						editor.commit();
						mUser.setmSortimentId(mSortimentList.get(position).getmId());
						new SaveUser().execute(mUser);
					} else {
						((CheckBox)v).setChecked(true);
					}
					// Redraws all rows so the old selection's box is unchecked and only the new
					// one is checked.
					notifyDataSetChanged();
				}
			});
			
			// Skipped at level 0, so rows keep their layout size; otherwise the size uses the same
			// base and formula as setZoomLevel.
			if(zoomLevel != 0) holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1+((double)zoomLevel/(10)))));
			return row;
		}

		// Holder to save the view
		private class Holder	{
			TextView text;
			CheckBox checkBox;
		}
	}

	/**
	 * Handles the compact-list switch and the insurance-in-use switch from tabs 1 and 3.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// Writes the compact mode to both prefs and the user adapter, so both hold the same value.
		case R.id.is_compact:{
			SharedPreferences.Editor editor = mPrefs.edit();
			UserDbAdapter uadapter = UserDbAdapter.getInstance();
			if(isChecked){
				editor.putBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, true);
				uadapter.setCompactMode(true);
			} else {
				editor.putBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, false);
				uadapter.setCompactMode(false);
			}
			editor.commit();	
			break;
		}
		// Checking only shows the insurance views; the group itself is chosen through the search
		// view.
		case R.id.gkk_in_use:{
			if(isChecked){
				muRoot.findViewById(R.id.selected_insurance_company).setVisibility(View.VISIBLE);
				muRoot.findViewById(R.id.actual_insurance_company).setVisibility(View.VISIBLE);
				muRoot.findViewById(R.id.search_ic).setVisibility(View.VISIBLE);
			} else {
				muRoot.findViewById(R.id.selected_insurance_company).setVisibility(View.GONE);
				muRoot.findViewById(R.id.actual_insurance_company).setVisibility(View.GONE);
				muRoot.findViewById(R.id.search_ic).setVisibility(View.GONE);
				// Unchecking clears the insurance id in the user record, in prefs as PREF_GKK_ID 0
				// and in the visible name.
				mUser.setmInsuranceId(0);
				new SaveUser().execute(mUser);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(AppDordeZo.PREF_GKK_ID, 0);
				editor.commit();
				if(mvtGkkName != null) mvtGkkName.setText("");
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sets the user's insurance group by id, saves the user in the background, stores gkkId in
	 * prefs and shows the group name. The id must exist: a null result from fetch throws at
	 * getmId.
	 */
	public void setInsuranceCompany(int gkkId) {
		InsuranceGroup group = mInsuranceAdapter.fetch(gkkId + "");
		mUser.setmInsuranceId(group.getmId());
		new SaveUser().execute(mUser);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(AppDordeZo.PREF_GKK_ID, gkkId);
		editor.commit();
		if(getMvtGkkName() != null) getMvtGkkName().setText(group.getmName());
	}

	/**
	 * Saves the user record off the UI thread behind the host's progress dialog; the host activity
	 * must be an ActDbUpdate, or the casts throw ClassCastException.
	 */
	private class SaveUser extends AsyncTask<User, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			((ActDbUpdate)getActivity()).showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(User... params) {
			Boolean saved = false;
			// Saves only when exactly one user is passed; otherwise returns false without saving.
			if(params.length == 1){
				UserDbAdapter adapter = UserDbAdapter.getInstance();
				adapter.saveUser(params[0]);
				saved = true;
			}
			return saved;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			((ActDbUpdate)getActivity()).dismissProgressDialog();
			super.onPostExecute(result);
		}
	}

	/**
	 * Checks for database updates: downloads the server's XML listing, builds remote and local
	 * version maps for databases firstDb to 5, and then builds the tab 2 rows and the update
	 * button from those maps.
	 */
	public class SetupTab2 extends AsyncTask<Void, Void, UpdateResult> {
		
		static final String KEY_ROOT = "root";
		static final String KEY_FILENAME = "filename";
		static final String KEY_URL = "url";
		static final String KEY_DATE = "date";
		static final String KEY_VERSION = "version";
		/**
		 * Lowest database id handled: 3 when the current user's getModSpc() is 0, otherwise 2; the
		 * highest is always 5.
		 */
		int firstDb = 3;
		
		/**
		 * Text of a message element in the server XML, shown in an alert after a successful check;
		 * stays null if absent.
		 */
		private String message;

		@Override
		protected void onPreExecute() {
			// Read on the UI thread before the background work; both loops in this task and the
			// row builder use it.
			firstDb =  UserDbAdapter.getCurrentUser().getModSpc() == 0 ? 3 : 2;
			((ActDbUpdate)getActivity()).showLoading(getResources().getString(R.string.caching_in_progress));
			super.onPreExecute();
		}

		@Override
		protected UpdateResult doInBackground(Void... params) {
			UpdateResult result;
			// Without a connection no request is made and the result is ERROR_NO_INTERNET_CONN.
			if(Connectivity.isConnected()){
				// The stored user name is decrypted and encrypted again in the server's format;
				// the password pref is passed as stored.
				String userNameEncrypted = GlCipher.encryptForServer(GlCipher.decrypt(mPrefs.getString(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED,null)));
				String passEncrypted = mPrefs.getString(AppDordeZo.PREF_OLD_PASSWORD_ENCRYPTED,null);

				String url = AppDordeZo.getDBXmlUrl(userNameEncrypted, passEncrypted);

				HttpGet request = new HttpGet(url);
				String response;
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, AppDordeZo.CONNECTION_TIMEOUT);
				// 16500 ms is the socket read timeout; the connect timeout comes from
				// AppDordeZo.CONNECTION_TIMEOUT.
				HttpConnectionParams.setSoTimeout(httpParameters, 16500);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				// BasicResponseHandler returns the body as a string and throws
				// HttpResponseException for error status codes; every failure here yields
				// UPDATE_ABORTED.
				try {
					response = httpclient.execute(request, new BasicResponseHandler());
				}catch (HttpResponseException e){
					if(AppDordeZo.DEBUG) e.printStackTrace();
					return UpdateResult.UPDATE_ABORTED;
				} catch (ClientProtocolException e) {
					if(AppDordeZo.DEBUG) e.printStackTrace();
					return UpdateResult.UPDATE_ABORTED;
				} catch (IOException e) {
					if(AppDordeZo.DEBUG) e.printStackTrace();
					return UpdateResult.UPDATE_ABORTED;
				} finally {
					// Shuts the client down on both success and failure, so no connection is left
					// open.
					httpclient.getConnectionManager().shutdown();
				}

				// A body that cannot be parsed gives a null document and UPDATE_ABORTED.
				Document doc = AppDordeZo.getDomElement(response);
				if(doc == null) {
					result = UpdateResult.UPDATE_ABORTED;
				} else {
					// Cleared before filling so entries from an earlier check do not remain.
					AppDordeZo.mRemoteDbStatus.clear();
					try {
						NodeList rootNodes = doc.getElementsByTagName(KEY_ROOT);
						if (rootNodes != null && rootNodes.getLength() > 0) {
							NodeList remoteDbNodes = rootNodes.item(0).getChildNodes();

							for (int i = 0; i < remoteDbNodes.getLength(); i++) {
								Node node = remoteDbNodes.item(i);
								NamedNodeMap attributes = node.getAttributes();
								// Only children with a filename attribute and child nodes become
								// entries; text nodes between elements have no attributes and are
								// skipped.
								if(attributes != null && attributes.getNamedItem(KEY_FILENAME) != null && node.getChildNodes() != null && node.getChildNodes().getLength()>0)	{
									RemoteDbData dbData = new RemoteDbData(attributes.getNamedItem(KEY_FILENAME).getNodeValue());

									NodeList databaseChildNodes = node.getChildNodes();
									for (int j = 0; j < databaseChildNodes.getLength(); j++) {
										Node dbNode = databaseChildNodes.item(j);
										if(dbNode.getNodeType() == Node.ELEMENT_NODE){
											if(dbNode.getNodeName().equalsIgnoreCase(KEY_URL)) {
												dbData.setmURL(dbNode.getTextContent());
											} else if(dbNode.getNodeName().equalsIgnoreCase(KEY_DATE)) {
												// Dates are parsed as day.month.year, e.g.
												// "05.03.2021"; a ParseException goes to the catch
												// below and aborts the update.
												SimpleDateFormat format = new SimpleDateFormat();
												format.applyPattern("dd.MM.yyyy");
												dbData.setmDate(format.parse((dbNode.getTextContent())));
											} else if(dbNode.getNodeName().equalsIgnoreCase(KEY_VERSION)) {
												dbData.setRemoteVersion(Integer.parseInt(dbNode.getTextContent()));
											}
										}
									}
									// Keyed by the file name with extension; the comparisons below
									// look up getFilenameForId(i) + ".zip".
									AppDordeZo.mRemoteDbStatus.put(dbData.getmFilenameWithExt(), dbData);
								}
							}

							// Reads the root's second child node; the message is used only when
							// that node is named "message".
							Node messageNode = remoteDbNodes.item(1);
							if(messageNode.getNodeName().equals("message")){
								message = messageNode.getTextContent();
							}

							SharedPreferences.Editor editor = mPrefs.edit();
							VersionCheckerDbAdapter versionDb = new VersionCheckerDbAdapter(mContext); 

							// Local versions are read from the .db3 files but stored under the
							// bare name from getFilenameForId.
							AppDordeZo.mLocalDbStatus.clear();
							for(int i = firstDb; i <= 5; i++){
								LocalDbData localVersion = versionDb.getDbVersion(AppDordeZo.getFilenameForId(i)+".db3");
								AppDordeZo.mLocalDbStatus.put(AppDordeZo.getFilenameForId(i), localVersion);
							}

							versionDb.close();
							editor.commit();

							// Marks every database whose local version is below the remote one; a
							// database missing from either map throws, which the catch turns into
							// UPDATE_ABORTED.
							for(int i = firstDb; i <= 5; i++){
								if(AppDordeZo.mLocalDbStatus.get(AppDordeZo.getFilenameForId(i)).getVersion() < AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(i)+".zip").getmRemoteVersion()){
									AppDordeZo.mDbsNeedsToBeUpdated.add(i);
								}
							}
						}
						result = UpdateResult.DONE_SUCCESSFUL;
					} catch (Exception e) {
						// Any failure while reading the document, including a missing map entry,
						// ends as UPDATE_ABORTED.
						e.printStackTrace();
						result = UpdateResult.UPDATE_ABORTED;
					}
				}
			} else {
				result = UpdateResult.ERROR_NO_INTERNET_CONN;
			}

			return result;
		}

		/**
		 * Runs on the UI thread: on success builds one row per database, sets up the update button
		 * and shows any server message; on either failure hides the button and shows the host's
		 * no-connection dialog. The host's check dialog is dismissed in every case.
		 */
		@Override
		protected void onPostExecute(UpdateResult result) {
			final Button updateBtn = (Button) umlTab2.findViewById(R.id.btn_update);

			switch (result) {
			case DONE_SUCCESSFUL:
				mvUpdate = (LinearLayout) umlTab2.findViewById(R.id.db_update_list);
				mvUpdate.removeAllViews();
				// One row per database id from firstDb to 5; e.g. firstDb 3 gives rows 3, 4 and 5.
				for(int i = firstDb; i < 6; i++){
					RelativeLayout listItem =  (RelativeLayout) mLi.inflate(R.layout.li_update, mvUpdate, false);
					TextView number = (TextView) listItem.findViewById(R.id.db_id);
					number.setText(i + "");
					TextView row1 = (TextView) listItem.findViewById(R.id.row1);
					// Names come from the database_names array at index id - 1, so id 3 uses the
					// third entry.
					row1.setText(getResources().getStringArray(R.array.database_names)[i-1]);
					SimpleDateFormat format = new SimpleDateFormat();
					format.applyPattern("dd.MM.yyyy");
					String local = getResources().getString(R.string.current_db_vesion, format.format(AppDordeZo.mLocalDbStatus.get(AppDordeZo.getFilenameForId(i)).getDate()));
					TextView row2 = (TextView) listItem.findViewById(R.id.row2);
					row2.setText(local);

					String remote = getResources().getString(R.string.latest_db_version, format.format(AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(i)+".zip").getmDate()));
					TextView row3 = (TextView) listItem.findViewById(R.id.row3);
					row3.setText(remote);

					CheckBox checkBox = (CheckBox) listItem.findViewById(R.id.row_check);
					// Each database has its own auto-update pref, named by the base key plus the
					// id as text, e.g. the key with "4" appended for database 4.
					checkBox.setChecked(mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL+i, false));
					checkBox.setSelected(mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL+i, false));
					// The id is read back from the row's db_id text because the loop variable
					// changes and cannot be captured by the anonymous listener.
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences.Editor editor = mPrefs.edit();
							// Stores the new choice in prefs and in the user adapter for the same
							// user, so both agree.
							editor.putBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL+Integer.parseInt(((TextView) ((RelativeLayout)buttonView.getParent()).findViewById(R.id.db_id)).getText().toString()), isChecked);
							editor.commit();
							String userName = GlCipher.decrypt(mPrefs.getString(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED,null));
							UserDbAdapter.getInstance().setAutomaticUpdate(
									Integer.parseInt(((TextView) ((RelativeLayout)buttonView.getParent()).findViewById(R.id.db_id)).getText().toString()), 
									isChecked, 
									userName);

							// Rebuilds the pending list after the change and shows the update
							// button only if it is not empty.
							AppDordeZo.mDbsNeedsToBeUpdated.clear();
							for(int i = firstDb; i < 6; i++){
								if(AppDordeZo.mLocalDbStatus.get(AppDordeZo.getFilenameForId(i)).getVersion() < AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(i)+".zip").getmRemoteVersion()){
									AppDordeZo.mDbsNeedsToBeUpdated.add(i);
								}
							}
							if(AppDordeZo.mDbsNeedsToBeUpdated.size() > 0) {
								for(int i = firstDb; i < 6; i++){
									if(!mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL+i, false)){
										AppDordeZo.mDbsNeedsToBeUpdated.remove(i);
									}
								}
							}
							if(AppDordeZo.mDbsNeedsToBeUpdated.size() != 0){
								updateBtn.setVisibility(View.VISIBLE);
							} else {
								updateBtn.setVisibility(View.GONE);
							}
						}
					});
					mvUpdate.addView(listItem);
					setZoomLevel(listItem);
				}

				// Pending databases are those both older than the server copy and set to
				// auto-update.
				AppDordeZo.mDbsNeedsToBeUpdated.clear();
				for(int i = firstDb; i < 6; i++){
					if(AppDordeZo.mLocalDbStatus.get(AppDordeZo.getFilenameForId(i)).getVersion() < AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(i)+".zip").getmRemoteVersion()
							&& mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL+i, false)){
						AppDordeZo.mDbsNeedsToBeUpdated.add(i);
					}
				}
				// Shown first and hidden again below when nothing is pending.
				updateBtn.setVisibility(View.VISIBLE);
				updateBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Recomputes on click so changes made through the row checkboxes are
						// included.
						AppDordeZo.mDbsNeedsToBeUpdated.clear();
						for(int i = firstDb; i < 6; i++){
							if(AppDordeZo.mLocalDbStatus.get(AppDordeZo.getFilenameForId(i)).getVersion() < AppDordeZo.mRemoteDbStatus.get(AppDordeZo.getFilenameForId(i)+".zip").getmRemoteVersion()
									&& mPrefs.getBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL+i, false)){
								AppDordeZo.mDbsNeedsToBeUpdated.add(i);
							}
						}

						if(AppDordeZo.mDbsNeedsToBeUpdated.size() > 0){
							AppDordeZo.mDbUpdateTask = new DbUpdate((ActDbUpdate)getActivity());
							AppDordeZo.mDbUpdateTask.setActivity((ActDbUpdate)getActivity());
							// Passes a copy so later clears of the shared list do not change the
							// task's input.
							AppDordeZo.mDbUpdateTask.execute(new ArrayList<Integer>(AppDordeZo.mDbsNeedsToBeUpdated));
						}
					}
				});

				if(AppDordeZo.mDbsNeedsToBeUpdated.size() == 0){
					updateBtn.setVisibility(View.GONE);
				}

				// A message found in the server XML is shown once, in an alert with only a close
				// button.
				if(message != null){
					muAlertDialog.setTitle(null);
					muAlertDialog.setMessage(message);

					muAlertDialog.setNegativeButton(R.string.close_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					muAlertDialog.show();
				}

				break;
			case ERROR_NO_INTERNET_CONN:
				updateBtn.setVisibility(View.GONE);
				getActivity().showDialog(ActSettings.DIALOG_NO_INTERNET_CONNECTION);
				break;
			// A failed download or parse shows the same dialog as a missing connection.
			case UPDATE_ABORTED:
				updateBtn.setVisibility(View.GONE);
				getActivity().showDialog(ActSettings.DIALOG_NO_INTERNET_CONNECTION);
				break;
			default:
				break;
			}
			((ActDbUpdate) getActivity()).dismissDbCheckDialog();
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns false so the search request is not acted on from this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.menu_settings);
	}
	
	/**
	 * Restores the tab stored in the extras, as onCreateView does, before the base refresh; tab 2
	 * starts a new update check.
	 */
	@Override
	public void refreshList() {
		if(getExtras() != null && getExtras().containsKey(AppDordeZo.KEY_FILTER_TAB)){
			int selected = getExtras().getInt(AppDordeZo.KEY_FILTER_TAB);
			switch (selected) {
			case R.id.c_tab_1:
				mMenu.closeMenu();
				umlTab1.setVisibility(View.VISIBLE);
				umlTab2.setVisibility(View.GONE);
				umlTab3.setVisibility(View.GONE);
				umlTab4.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(1));
				break;
			case R.id.c_tab_2:
				mMenu.closeMenu();
				umlTab2.setVisibility(View.VISIBLE);
				umlTab1.setVisibility(View.GONE);
				umlTab3.setVisibility(View.GONE);
				umlTab4.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(2));
				setupTab2();
				break;
			case R.id.c_tab_3:
				mMenu.closeMenu();
				umlTab3.setVisibility(View.VISIBLE);
				umlTab2.setVisibility(View.GONE);
				umlTab1.setVisibility(View.GONE);
				umlTab4.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(3));
				break;
			case R.id.c_tab_4:
				mMenu.closeMenu();
				umlTab4.setVisibility(View.VISIBLE);
				umlTab2.setVisibility(View.GONE);
				umlTab3.setVisibility(View.GONE);
				umlTab1.setVisibility(View.GONE);
				umlTabBg.setBackgroundResource(getResIdForTab(4));
				break;
			default:
				break;
			}
		}
		
		super.refreshList();
	}

	/**
	 * Returns the insurance name view, which may be null, so callers check it, as
	 * setInsuranceCompany does.
	 */
	public TextView getMvtGkkName() {
		return mvtGkkName;
	}

	/**
	 * Returns null: this screen has no cursor adapter.
	 */
	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return null;
	}
}
