/*
 * A fragment that shows a web view above a GlMenu of the specials web-view type. The web view is
 * set up for JavaScript, zoom and wide-viewport scaling, and starts with an empty HTML page. The
 * menu is built in onCreateView, has its special button visibility set once the view exists, and
 * is closed in onStop.
 */
package de.dordezo.specials;

import android.annotation.SuppressLint;
import android.os.Bundle;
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

public class SpecialsText extends RootFragment {
	
	private LinearLayout uMenu;
	
	public SpecialsText() {}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container supplies the context, so this relies on the fragment being placed into a
		// parent view.
		mContext = container.getContext();
        muRoot = inflater.inflate(R.layout.fl_web_view, container, false);

        WebView webViewContent = (WebView) muRoot.findViewById(R.id.content);
        WebSettings webSettings = webViewContent.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
        webViewContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webViewContent.setScrollbarFadingEnabled(true);
        
        // An empty buffer yields an empty page, so the view shows nothing until content is loaded
        // into it elsewhere.
        StringBuffer emptyContent = new StringBuffer();
        webViewContent.loadData(emptyContent.toString(), "text/html; charset=UTF-8", null);
        
		mMenu = new GlMenu(this, MenuType.SPECIALS_WEBVIEW);
		// The menu's layout is inserted into the placeholder inside the inflated web view layout.
		uMenu = (LinearLayout) muRoot.findViewById(R.id.news_web_menu_place);
		uMenu.addView(mMenu.getLayout());
		return muRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// mMenu is null only if onCreateView has not built it.
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return this.getResources().getString(R.string.menu_news);
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		// No list data backs this screen, so no adapter is supplied.
		return null;
	}
	
	@Override
	public void onStop() {
		mMenu.closeMenu();
		super.onStop();
	}
}
