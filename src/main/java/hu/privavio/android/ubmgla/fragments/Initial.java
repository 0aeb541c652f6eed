/*
 * Shows the start screen with the app menu and starts the menu animation when its header is
 * tapped. onCreateView builds a GlMenu of the INITIAL type, places its layout and wires the header
 * to onClick. onViewCreated then sets special button visibility on that menu.
 */
package hu.privavio.android.ubmgla.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hu.privavio.android.ubmgla.ActInitial;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class Initial extends RootFragment implements View.OnClickListener
{	
    private LinearLayout uMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The context is taken from the container, so onCreateView needs a non-null container.
		mContext = container.getContext();
		muRoot = inflater.inflate(R.layout.fl_initial, container, false);
		mMenu = new GlMenu(this, MenuType.INITIAL);
		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place_init);
		uMenu.addView(mMenu.getLayout());
		uMenu.findViewById(R.id.initial_header).setOnClickListener(this);
		// changeMenuType is given isFirstFragment, a flag inherited from RootFragment.
		mMenu.changeMenuType(isFirstFragment);
		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mMenu.setSpecialButtonVisibility();	
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v)
	{
		// The header animates the menu only when the hosting ActInitial reports no missing
		// database and no old app version; the cast requires the host activity to be an
		// ActInitial.
		if (v.getId() == uMenu.findViewById(R.id.initial_header).getId() && !((ActInitial)getActivity()).isAnyDbMissingOrOldAppVersion())
		{			
			mMenu.startAnimateMenu();			
		}
	}
	
	public GlMenu getMenu()
	{
		return mMenu;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Returning false declines search requests on this screen.
		return false;
	}

	@Override
	public String getTitle()
	{
		return "";
	}

    @Override
    public DbResourceCursorAdapter<?> getAdapter() {
        // This screen has no list adapter, so null is returned.
        return null;
    }

}
