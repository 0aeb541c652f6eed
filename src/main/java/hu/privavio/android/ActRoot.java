/*
 * Base activity that shows fragments as numbered pages in one shared layout and keeps its own
 * stack of RootFragment instances beside the support fragment manager. Page p uses child (p-1)*2
 * of fragmentLayout as its main container and child p*2 for the next position. mCurrentPage
 * records which page is current. startFragment picks a stack position and replaces the matching
 * container, and onBackPressed pops the stack and restores visibility. Subclasses build the layout
 * in initView.
 */
package hu.privavio.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import hu.privavio.android.fragments.RootFragment;

import java.util.Stack;

public abstract class ActRoot extends FragmentActivity {
	protected static final String TAG = "FRAGMENT";
	protected int mCurrentPage = 1;
	protected RelativeLayout fragmentLayout;
	/**
	 * Index i holds the fragment for position i+1, and its size decides what the back key does.
	 */
	protected Stack<RootFragment> mFragmentStack;
	protected FragmentTransaction mTransaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentStack = new Stack<RootFragment>();
		// The stack is created first so that initView may already push onto it.
		initView();	
	}

	@Override
	public void onBackPressed() {
		if (mFragmentStack.size() > 0) {
			// With more than two entries, back moves one page left. Going from page 3 to 2 shows
			// child 2 and hides the others, then drops the top entry without a fragment
			// transaction.
			if (mFragmentStack.size() > 2) {
				mCurrentPage--;
				for (int i = 0; i < fragmentLayout.getChildCount(); i++)
				{
					if (i == (mCurrentPage - 1) * 2)
					{
						fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE);				
					}
					else
					{
						fragmentLayout.getChildAt(i).setVisibility(View.GONE);
					}
				}
				mFragmentStack.pop();
			} else if (mFragmentStack.size() == 2) {
				// With exactly two entries the top fragment is removed in a transaction, and only
				// the first of the first two children stays visible.
				mTransaction = getSupportFragmentManager().beginTransaction();
				mTransaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				mTransaction.remove(
						mFragmentStack.pop());
				mTransaction.addToBackStack(null);
				mTransaction.commit();
				fragmentLayout.getChildAt(0).setVisibility(View.VISIBLE);
				fragmentLayout.getChildAt(1).setVisibility(View.GONE);
				
			} else {
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Expects at least one fragment on the stack, because the top entry is read first. A fragment
	 * of the top's class replaces the top, and one matching the entry below replaces that entry.
	 * Otherwise it opens after the current page: with a stack of 3, mCurrentPage 2 and a new
	 * class, the position is 4.
	 */
	public final void startFragment(RootFragment mFragment){
		
			if (mFragmentStack.get(mFragmentStack.size() - 1).getClass() == mFragment.getClass()) {
				startFragment(mFragment, mFragmentStack.size());
			} else if (mFragmentStack.size() > 1 && mFragmentStack.get(mFragmentStack.size() - 2).getClass() == mFragment.getClass()) {
				startFragment(mFragment, mFragmentStack.size() - 1);
			} else if (mFragmentStack.size() >= 2) {
				startFragment(mFragment, mCurrentPage + 2);
			} else {
				startFragment(mFragment, 2);
			}
	}

	/**
	 * The position is 1-based. When it exceeds the stack size the fragment is pushed on top, even
	 * if it is more than one slot past it; otherwise it overwrites entry position-1.
	 */
	public void startFragment(RootFragment mFragment, int position) {
		if (mFragmentStack.size() < position) {
			mFragmentStack.push(mFragment);
		} else {
			mFragmentStack.set(position - 1, mFragment);
		}

		if (mCurrentPage == position) {
			mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			mTransaction.replace(fragmentLayout.getChildAt((mCurrentPage * 2) - 2).getId(), mFragment, TAG + mCurrentPage);
			mTransaction.addToBackStack(null);
			mTransaction.commit();
		} else if (mCurrentPage == position - 1) {
			mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			mTransaction.replace(fragmentLayout.getChildAt(mCurrentPage * 2).getId(), mFragment, TAG + (mCurrentPage + 1));
			mTransaction.addToBackStack(null);
			mTransaction.commit();
			
		} else if (position == 1){
			mCurrentPage = position;
			mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			mTransaction.replace(fragmentLayout.getChildAt((mCurrentPage * 2) - 2).getId(), mFragment, TAG + mCurrentPage);
			mTransaction.addToBackStack(null);
			mTransaction.commit();
		}
		else
		{
			// A farther position moves the current page to position-1. For position 4 the page
			// becomes 3, and the fragment goes into child 6 with the tag FRAGMENT4.
			mCurrentPage = position - 1;
			mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			mTransaction.replace(fragmentLayout.getChildAt(mCurrentPage * 2).getId(), mFragment, TAG + (mCurrentPage + 1));
			mTransaction.addToBackStack(null);
			mTransaction.commit();
		}
		// Only child (position-1)*2 stays visible, so for position 4 that is child 6.
		for (int i = 0; i < fragmentLayout.getChildCount(); i++)
		{
			if (i == (position - 1) * 2)
			{
				fragmentLayout.getChildAt(i).setVisibility(View.VISIBLE);				
			}
			else
			{
				fragmentLayout.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	protected abstract void initView();
}
