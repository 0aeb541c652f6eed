/*
 * Base fragment for the app's list screens, holding shared view, menu, scroll and selection state.
 * One extras bundle serves both as the arguments set through setExtras and as saved state, so the
 * stored scroll position and selection travel with it across recreation. Subclasses set mContext,
 * muRoot and mMenu in onCreateView before calling super.onViewCreated, which then applies the menu
 * type and back handler. onResume sets isFinish when no user id is stored or databases are
 * missing, and subclasses check it after calling super.onResume.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import hu.privavio.android.ubmgla.ActInitial;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;

public abstract class RootFragment extends Fragment {

	protected Context mContext;

	protected View muRoot;

	/**
	 * Chooses the content margins in setMenuType; true gives the larger top margin.
	 */
	protected boolean isFirstFragment = true;

	protected GlMenu mMenu;

	protected int mLastScrollPosition = 0;

	protected int selectedId = 0;

	protected String selectedCode = "";

	/**
	 * In the shown code this is only ever set to true, in onResume.
	 */
	protected boolean isFinish = false;

	protected InputMethodManager imm;

	private LayoutInflater mLayoutInflater;

	/**
	 * Shared by the caller's arguments and the saved keys "LastScrollPosition", "selectedId" and
	 * "selectedCode".
	 */
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		super.onCreate(savedInstanceState);

		// Saved state is copied in only when no extras were set; extras already given take
		// precedence.
		if (bundle == null && savedInstanceState != null) {
			bundle = new Bundle();
			bundle.putAll(savedInstanceState);
		}

		// Missing keys read as 0, and getString gives null, so selectedCode can become null here.
		if (bundle != null) {
			mLastScrollPosition = bundle.getInt("LastScrollPosition");
			selectedId = bundle.getInt("selectedId");
			selectedCode = bundle.getString("selectedCode");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!AppDordeZo.getPrefs().contains(
				AppDordeZo.PREF_USER_ID)) {
			isFinish = true;
		}

		// ActInitial is exempt from the missing-database check.
		if (!(getActivity() instanceof ActInitial)) {
			if (AppDordeZo.getNonExistingDbs().size() > 0) {
				isFinish = true;
			}
		}
	}

	@Override
	public void onPause() {
		if (getAdapter() != null) {
			// An adapter value of 0, or a null or empty code, counts as no selection and keeps the
			// earlier field value.
			if (getAdapter().getSelectedId() != 0) {
				selectedId = getAdapter().getSelectedId();
			}
			if (getAdapter().getSelectedCode() != null
					&& !getAdapter().getSelectedCode().equals("")) {
				selectedCode = getAdapter().getSelectedCode();
			}
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writing into the extras bundle means outState also carries every argument, e.g. the
		// company id, which onCreate reads back on recreation.
		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putInt("LastScrollPosition", mLastScrollPosition);

		if (getAdapter() != null) {
			if (getAdapter().getSelectedId() != 0) {
				bundle.putInt("selectedId", getAdapter().getSelectedId());
			}
			if (getAdapter().getSelectedCode() != null
					&& !getAdapter().getSelectedCode().equals("")) {
				bundle.putString("selectedCode", getAdapter().getSelectedCode());
			}
		}

		outState.putAll(bundle);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mLayoutInflater = inflater;
		
		// Fragment's default returns null; the inflater is kept for getmLayoutInflater.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Has effect only when the subclass set mMenu and muRoot before calling this.
		if (mMenu != null && muRoot != null) {
			setMenuType(isFirstFragment);

			mMenu.setFrameBackButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}

		super.onViewCreated(view, savedInstanceState);
	}

	public abstract boolean onSearchRequested();

	public Bundle getExtras() {
		if (bundle == null) {
			bundle = new Bundle();
		}

		return bundle;
	}

	public void setExtras(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * A first fragment gets a 100 top margin, plus a 36 bottom margin in the listed list screens
	 * when a tab_wrapper exists; others get a 54 top margin. All values pass through
	 * AppDordeZo.convertToPx and need a content view inside a RelativeLayout.
	 */
	public void setMenuType(boolean isFirstFragment) {

		this.isFirstFragment = isFirstFragment;

		if (mMenu != null && muRoot != null) {
			mMenu.changeMenuType(isFirstFragment);

			if (isFirstFragment) {

				int bottomBarHeight = 0;

				if (getActivity() != null
						&& getActivity().findViewById(R.id.tab_wrapper) != null) {
					// getSuperclass checks only the direct parent, so a class two levels below
					// DSList does not get the bottom margin.
					if (getClass() != FavoritesList.class 
						&& (getClass().getSuperclass() == DSList.class || getClass().getSuperclass() == DSFilteredList.class)) {
						bottomBarHeight = AppDordeZo.convertToPx(36);
					}
				}
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

				lp.setMargins(0, AppDordeZo.convertToPx(100), 0,
						bottomBarHeight);
				muRoot.findViewById(R.id.content).setLayoutParams(lp);
			} else {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

				lp.setMargins(0, AppDordeZo.convertToPx(54), 0, 0);
				muRoot.findViewById(R.id.content).setLayoutParams(lp);
			}
		}
	}

	public Context getmContext() {
		// Falls back to the activity when onCreateView has not yet set mContext.
		return mContext == null ? getActivity() : mContext;
	}
	
	public LayoutInflater getmLayoutInflater() {
		return mLayoutInflater;
	}

	public void refreshList() {

	}

	public void removeSelection() {

	}
	

	public abstract DbResourceCursorAdapter<?> getAdapter();

	public abstract String getTitle();

}
