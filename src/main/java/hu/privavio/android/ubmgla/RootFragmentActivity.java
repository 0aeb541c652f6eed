/*
 * Keeps a navigation stack of RootFragment screens and shows them in a row of slots inside
 * fragments_layout, where even-indexed children hold fragments and a page number picks which slots
 * are visible. startFragment pushes or replaces a stack entry and swaps the fragment into its slot
 * through FragmentManager transactions tagged TAG plus the stack position, while onBackPressed
 * pops entries and shows the earlier slots again. On a tablet, page p shows the left pane at child
 * 2p-2, the child between, and the right pane at child 2p; on a phone only one slot is shown.
 * initFragmentViews rebuilds the stack from tagged fragments when the activity is re-created, and
 * each path decides again whether tab_wrapper is shown.
 */
package hu.privavio.android.ubmgla;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import hu.privavio.android.ubmgla.fragments.DSFilteredList;
import hu.privavio.android.ubmgla.fragments.DSList;
import hu.privavio.android.ubmgla.fragments.FavoritesList;
import hu.privavio.android.ubmgla.fragments.RootFragment;

import java.util.Stack;

public class RootFragmentActivity extends ActDbUpdate {

	private static final String TAG = "UBM." + "FRAGMENT";

	protected RelativeLayout fragmentLayout;
	/**
	 * Navigation history where index k holds the fragment committed with tag TAG + (k+1), so stack
	 * depth and fragment tags stay in step.
	 */
	protected Stack<RootFragment> mFragmentStack;
	/**
	 * 1-based page number; on a tablet page p shows stack entries p-1 and p as left and right
	 * panes.
	 */
	protected int mCurrentPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Orientation is requested before super.onCreate: landscape on tablets for the two-pane
		// layout, portrait otherwise.
		if(AppDordeZo.TABLET)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate, which must already have set a content view holding
		// fragments_layout, or findViewById returns null.
		fragmentLayout = (RelativeLayout) findViewById(R.id.fragments_layout);
		mFragmentStack = new Stack<RootFragment>();
		// Runs only after the stack exists, because it fills the stack from fragments kept by the
		// FragmentManager.
		initFragmentViews();
	}

	/**
	 * Pops entries until the topmost entry of fragmentClass is on top, then pops once more so that
	 * entry goes too; with [A, B, C, D] and B, when each back step pops one entry, the loop pops D
	 * and C, index 1 matches, and the final call pops B, leaving [A].
	 */
	public void onBackPressed(Class<?> fragmentClass){
		// i counts down while the stack shrinks, so get(i) reads the current top as long as each
		// call removes exactly one entry.
		for(int i = mFragmentStack.size() - 1; i >= 0; i--){
			if(fragmentClass == mFragmentStack.get(i).getClass()){
				break;
			}
			onBackPressed();
		}
		onBackPressed();
	}

	@Override
	public void onBackPressed() {

		// Back does nothing while the superclass reports a download in progress.
		if(!misDownloadInProgress)
		{
			if (AppDordeZo.TABLET) {
				
				// More than two entries: the page steps back one, so the old left pane becomes the
				// right pane; for [A, B, C] on page 2, the page becomes 1, A is the left menu, B
				// the right one, and C is removed.
				if(mFragmentStack.size() > 2)
				{
					mCurrentPage--;

					for(int i = 0; i < fragmentLayout.getChildCount() ; i++){
						if(i == (mCurrentPage*2) || i == (mCurrentPage*2) - 1 || i == (mCurrentPage*2) - 2){
							fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE); 
						}else{
							fragmentLayout.getChildAt(i).setVisibility(View.GONE); 
						}
					}

					mFragmentStack.get(mCurrentPage -1).setMenuType(true);
					mFragmentStack.get(mCurrentPage).setMenuType(false);
					getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit(); 
					// The new top, now in the right pane, loses its selection.
					mFragmentStack.get(mFragmentStack.size()-1).removeSelection();
				}else{

					// With two entries the right pane is dropped with a slide-out, leaving only
					// the first screen; with one or none the activity finishes.
					if(mFragmentStack.size() == 2){
						getSupportFragmentManager().popBackStack();
						getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).remove(mFragmentStack.pop()).addToBackStack(null).commit();
						mFragmentStack.get(0).removeSelection();

					}else{

						// Guards against calling finish twice.
						if(!this.isFinishing()){
							this.finish();
						}
					}
				}
				if(mFragmentStack.size() > 0 && findViewById(R.id.tab_wrapper) != null)
				{
					RootFragment f;
					// With one or two entries the left pane is entry 0; with more, the entry
					// second from the top is the left pane.
					if(mFragmentStack.size() == 1)
					{
						f = mFragmentStack.get(0);
					}
					else if(mFragmentStack.size() == 2)
					{
						f = mFragmentStack.get(0);
					}
					else
					{
						f = mFragmentStack.get(mFragmentStack.size() -2);
					}

					// Tabs are shown only when the fragment's direct superclass is DSList or
					// DSFilteredList and it is not FavoritesList; a deeper subclass does not
					// match.
					if (f.getClass() != FavoritesList.class
							&& (f.getClass().getSuperclass() == DSList.class 
							|| f.getClass().getSuperclass() == DSFilteredList.class)) {
						findViewById(R.id.tab_wrapper).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.tab_wrapper).setVisibility(View.GONE);
					}
				}
				refreshTabs();
			}
			else
			{
				// Phone with more than two entries: only the stack is popped, and the loop shows
				// just child 2p of the new page.
				if(mFragmentStack.size() > 2){
					mCurrentPage--;

					for(int i = 0; i < fragmentLayout.getChildCount() ; i++){
						if(i == (mCurrentPage*2)){
							fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE); 
						}else{
							fragmentLayout.getChildAt(i).setVisibility(View.GONE); 
						}
					}

					mFragmentStack.pop();
				}else{

					// Back to one entry: the first slot, child 0, is shown again and the second
					// slot, child 2, is hidden.
					if(mFragmentStack.size() == 2){
						getSupportFragmentManager().popBackStack();
						getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).remove(mFragmentStack.pop()).addToBackStack(null).commit();
						fragmentLayout.getChildAt(0).setVisibility(View.VISIBLE);
						fragmentLayout.getChildAt(2).setVisibility(View.GONE);

					}else{

						if(!this.isFinishing()){
							this.finish();
						}
					}
				}
				if(mFragmentStack.size() > 0 && findViewById(R.id.tab_wrapper) != null)
				{
					RootFragment f;
					if(mFragmentStack.size() == 1)
					{
						f = mFragmentStack.get(0);
					}
					else
					{
						// On a phone the tab decision follows the top entry, which is the visible
						// one.
						f = mFragmentStack.get(mFragmentStack.size() -1);
					}
					if(f.getClass() != FavoritesList.class 
							&& (f.getClass().getSuperclass() == DSList.class 
							|| f.getClass().getSuperclass() == DSFilteredList.class))
					{
						findViewById(R.id.tab_wrapper).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.tab_wrapper).setVisibility(View.GONE);
					}
				}
				refreshTabs();
			}
		}
	}

	// Add a fragment with add to stack
	public final void startFragment(RootFragment fragment, boolean clearSelection)
	{
		// Reuses the stack position of the first entry of the same class, otherwise goes on top;
		// with [A, B, C], a new B gives pos 1 and position 2, replacing B, while a new D gives pos
		// 3 and position 4, a push.
		int pos = mFragmentStack.size();
		for(int i = 0; i < mFragmentStack.size(); i++)
		{
			if(mFragmentStack.get(i).getClass() == fragment.getClass())
			{
				pos = i;
				// With clearSelection, the entry two below the replaced one loses its selection.
				if(pos - 2 >=0 && clearSelection)
					mFragmentStack.get(pos -2).removeSelection();
				break;
			}
		}
		startFragment(fragment, pos + 1);
	}

	/**
	 * position is 1-based: it is size+1 for a push, otherwise entry position-1 is overwritten; in
	 * each branch the fragment is committed with tag TAG + position.
	 */
	public void startFragment(RootFragment fragment,int position) {

		if(mFragmentStack.size() < position)
			mFragmentStack.push(fragment);
		else{
			mFragmentStack.set(position - 1, fragment);
		}
		if (AppDordeZo.TABLET) {
			// The new entry takes the left pane of the current page and everything above it is
			// popped; if more than one entry is left, the page steps back so the entry sits on the
			// right, for example page 2 with [A, X, C] puts X in child 2, pops C, and the page
			// becomes 1.
			if(mCurrentPage == position){
				getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(	fragmentLayout.getChildAt((mCurrentPage * 2) - 2).getId(), fragment, TAG + mCurrentPage).addToBackStack(null).commit();
				fragment.setMenuType(true);

				for(int i = mFragmentStack.size()-1 ; i > mCurrentPage-1  ; i--){
					getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit();
				}

				if(mFragmentStack.size() > 1 && mFragmentStack.size() == mCurrentPage)
				{
					mCurrentPage--;
					fragment.setMenuType(false);
				}
			}else{	
				// The entry goes one past the current page, into the right pane at child 2p; a
				// fragment already tagged TAG + (p+1) is removed first.
				if(mCurrentPage == position -1){
					if(position > 1) {
						if (getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1)) != null)
						{
							getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1))).commit();
						}
					}
					getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(fragmentLayout.getChildAt((mCurrentPage * 2)).getId(), fragment, TAG + (mCurrentPage + 1)).addToBackStack(null).commit();
					fragment.setMenuType(false);	
				}else{

					// A jump to position 1 resets the page to 1, puts the entry in the left pane,
					// and pops and removes everything above it.
					if(position == 1)
					{
						mCurrentPage = position;

						getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
						.replace(fragmentLayout.getChildAt((mCurrentPage * 2) - 2).getId(), fragment, TAG + mCurrentPage)					
						.addToBackStack(null).commit();

						fragment.setMenuType(true);
						mFragmentStack.get(1).setMenuType(false);

						if(mFragmentStack.size() > 1)
						{
							mFragmentStack.get(position - 1).removeSelection();
						}
						for(int i = mFragmentStack.size()-1 ; i > mCurrentPage-1  ; i--){
							getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit();
						}
					}
					else
					{
						// Any other position: the page becomes position-1 and the entry takes the
						// right pane, with the entry before it as left; position 4 gives page 3,
						// child 6 and tag TAG4.
						mCurrentPage = position -1;

						if(getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage+1)) != null)
						{
							getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1))).commit();
						}
						getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(	fragmentLayout.getChildAt((mCurrentPage *2 )).getId(), fragment, TAG + (mCurrentPage + 1)).addToBackStack(null).commit();
						mFragmentStack.get(position - 2).setMenuType(true);
						fragment.setMenuType(false);	
					}
				}
			}
			// Trims entries above the new one so the stack is no deeper than position.
			for(int i = mFragmentStack.size()-1; i >= position ; i--){
				getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit();
			}
			// Shows both panes and the child between them for the current page and hides the rest.
			for(int i = 0; i < fragmentLayout.getChildCount() ; i++){
				if(i == (mCurrentPage*2) || i == (mCurrentPage*2) - 1 || i == (mCurrentPage*2) - 2){
					fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE); 
				}else{
					fragmentLayout.getChildAt(i).setVisibility(View.GONE); 
				}
			}
			if (findViewById(R.id.tab_wrapper) != null) {
				// On a tablet the tab decision follows the left pane, entry page-1.
				if (mFragmentStack.get(mCurrentPage - 1).getClass() != FavoritesList.class
						&& (mFragmentStack.get(mCurrentPage - 1).getClass()
								.getSuperclass() == DSList.class || mFragmentStack
								.get(mCurrentPage - 1).getClass().getSuperclass() == DSFilteredList.class)) {
					findViewById(R.id.tab_wrapper).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.tab_wrapper).setVisibility(View.GONE);
				}
			}
		}
		else{
			// Phone: same slot and tag choice as on a tablet, but without menu types; entries
			// above position are trimmed afterwards.
			if(mCurrentPage == position){
				getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(	fragmentLayout.getChildAt((mCurrentPage * 2) - 2).getId(), fragment, TAG + mCurrentPage).addToBackStack(null).commit();
			}else{	
				if(mCurrentPage == position -1){
					if(position > 1) {
						if (getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1)) != null)
						{
							getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1))).commit();
						}
					}
					getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(fragmentLayout.getChildAt((mCurrentPage * 2)).getId(), fragment, TAG + (mCurrentPage + 1)).addToBackStack(null).commit();	
				}else{

					if(position == 1)
					{
						mCurrentPage = position;

						getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
						.replace(fragmentLayout.getChildAt((mCurrentPage * 2) - 2).getId(), fragment, TAG + mCurrentPage)					
						.addToBackStack(null).commit();
					}
					else
					{
						mCurrentPage = position -1;

						if(position > 1) {
							if (getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1)) != null)
							{
								getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(TAG + (mCurrentPage + 1))).commit();
							}
						}
						getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(	fragmentLayout.getChildAt((mCurrentPage *2 )).getId(), fragment, TAG + (mCurrentPage + 1)).addToBackStack(null).commit();
					}
				}
			}
			for(int i = mFragmentStack.size()-1; i >= position ; i--){
				getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit();
			}
			// Only the new entry's slot, child 2(position-1), stays visible.
			for(int i = 0; i < fragmentLayout.getChildCount() ; i++){
				if(i == ((position -1)*2)){
					fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE); 
				}else{
					fragmentLayout.getChildAt(i).setVisibility(View.GONE); 
				}
			}
			if (findViewById(R.id.tab_wrapper) != null) {
				if (fragment.getClass() != FavoritesList.class
						&& (fragment.getClass()
								.getSuperclass() == DSList.class || fragment
								.getClass().getSuperclass() == DSFilteredList.class)) {
					findViewById(R.id.tab_wrapper).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.tab_wrapper).setVisibility(View.GONE);
				}
			}
		}
	}

	protected void initFragmentViews()
	{		
		if (!AppDordeZo.TABLET) 
		{
			// Phone layouts hide the second fragment container.
			findViewById(R.id.fragment2).setVisibility(View.GONE);
		}

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.fragments_layout);
		// Even children are the fragment containers and all get the width from getFragmentWidth.
		for (int i = 0; i < layout.getChildCount(); i+=2) 
		{
			layout.getChildAt(i).getLayoutParams().width = AppDordeZo.getFragmentWidth();		
		}

		if (findViewById(R.id.tab_wrapper) != null) {
			findViewById(R.id.tab_wrapper).getLayoutParams().width = AppDordeZo.getFragmentWidth();
		}

		// Takes live fragments tagged TAG1 to TAG6 in tag order, and the page becomes one below
		// the highest tag found, so tags 1 to 3 give page 2 with entry 1 on the left and entry 2
		// on the right.
		for (int i = 1; i < 7; i++) 
		{
			String tag = TAG + i;
			Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
			// Only fragments that are added, attached, shown and not being removed become stack
			// entries.
			if(f != null && !f.isDetached() && !f.isHidden() && !f.isRemoving() && f.isAdded())
			{
				mFragmentStack.add((RootFragment) f);			
				if(i> 1)
					mCurrentPage = i - 1;
			}
		}
		if(mFragmentStack.size() >0)
		{			
			mFragmentStack.get(mCurrentPage - 1).setMenuType(true);
			if (findViewById(R.id.tab_wrapper) != null) {
				if(mFragmentStack.get(mCurrentPage - 1).getClass() != FavoritesList.class && (mFragmentStack.get(mCurrentPage - 1).getClass().getSuperclass() == DSList.class ||mFragmentStack.get(mCurrentPage - 1).getClass().getSuperclass() == DSFilteredList.class) ){
					findViewById(R.id.tab_wrapper).setVisibility(View.VISIBLE);
				}	
				else{
					findViewById(R.id.tab_wrapper).setVisibility(View.GONE);
				}		
			}
		}
		if(mFragmentStack.size() > 1)
		{
			// get(mCurrentPage) needs the page to be below the stack size, which holds when the
			// found tags run without gaps.
			mFragmentStack.get(mCurrentPage).setMenuType(false);
		}
		for(int i = 0; i < fragmentLayout.getChildCount() ; i++){
			if(i == (mCurrentPage*2) || i == (mCurrentPage*2) - 1 || i == (mCurrentPage*2) - 2){
				fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE); 
			}else{
				fragmentLayout.getChildAt(i).setVisibility(View.GONE); 
			}
		}
	}

	public void refreshList()
	{
		// Delegates to entry page-1, which is the left pane on a tablet.
		mFragmentStack.get(mCurrentPage-1).refreshList();
	}

	protected void refreshTabs()
	{

		// Applies the pane visibility again; on a phone or with a single entry the slots are left
		// as they are.
		if (mFragmentStack.size() > 1 && AppDordeZo.TABLET) {
			for (int i = 0; i < fragmentLayout.getChildCount(); i++) {
				if (i == (mCurrentPage * 2) || i == (mCurrentPage * 2) - 1 || i == (mCurrentPage * 2) - 2) {
					fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE);
				} else {
					fragmentLayout.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}
	}


	public RootFragment getfragment(int i)
	{
		// An index at or past the top gives null instead of an exception; a negative index still
		// throws ArrayIndexOutOfBoundsException from Stack.get.
		if(i >= mFragmentStack.size())
		{
			return null;
		}
		return mFragmentStack.get(i);
	}
}
