/*
 * A fragment that shows HTML in a WebView with the specials menu placed under it. Content can
 * arrive before or after the view exists. loadContent stores it and displays it at once only if
 * the WebView is there, and onCreateView displays whatever was stored. Links go through
 * SpecialTextWebClient, bound to the activity passed in.
 */
package de.weldazo.dordezo.specials;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.utils.MenuType;

public class SpecialsText extends RootFragment{
	private LinearLayout uMenu;
	private WebView webView;
	private String content;
	private SpecialTextWebClient mWebClient;
	private FragmentActivity mActivity;
	
	public SpecialsText(FragmentActivity specials) {
		mActivity = specials;
	}

	public void loadContent(String contentdata) {
		content = contentdata;
		if(webView!=null){
			// loadDataWithBaseURL takes the HTML as it is; loadData would read it as a data URL,
			// cut at a hash and decoded at a percent sign.
			webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
	}
	
	/**
	 * Fragment creator
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mContext, muRoot and mMenu are fields inherited from RootFragment.
		mContext = container.getContext();
		muRoot = inflater.inflate(R.layout.fl_web_view, container, false);
		webView = (WebView)muRoot.findViewById(R.id.content);
		mWebClient = new SpecialTextWebClient(mActivity);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		
		webView.setWebViewClient(mWebClient);
		// Content is null if loadContent has not been called yet; a later loadContent fills the
		// view.
		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		
		mMenu = new GlMenu(this, MenuType.SPECIALS_WEBVIEW);
		uMenu = (LinearLayout)muRoot.findViewById(R.id.news_web_menu_place);
		uMenu.addView(mMenu.getLayout());
		
		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The menu is built in onCreateView, so the null check only matters if that method did not
		// run.
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Fragment search request initiator
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false tells the caller that this fragment does not handle search.
		return false;
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.menu_news);
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return null;
	}
	
	@Override
	public void onStop() {
		// Closes the specials menu when the fragment stops; this relies on onCreateView having set
		// mMenu.
		mMenu.closeMenu();
		super.onStop();
	}
}
