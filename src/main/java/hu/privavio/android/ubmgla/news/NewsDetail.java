/*
 * Shows one news article in a web view with JavaScript and zoom controls, taking the link from its
 * extras, and loads it only if it is an http or https link. It adds the detail menu and wires a
 * back button and a share action. The share listener is attached both to the email icon and to the
 * menu's right frame button, and it builds a plain-text send intent holding the link.
 */
package hu.privavio.android.ubmgla.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.utils.MenuType;

public class NewsDetail extends RootFragment implements View.OnClickListener {
	private LinearLayout uMenu;
	
	private Button uBackButton;
	private ImageView uSendEmailButton;
	private String link;

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = container.getContext();

		muRoot = inflater.inflate(R.layout.fl_web_view, container, false);

		// The link is read under AppDordeZo.KEY_FILTER_LINK, the key News uses when it opens this
		// fragment.
		link = getExtras().getString(AppDordeZo.KEY_FILTER_LINK);

		WebView webView = (WebView) muRoot.findViewById(R.id.content);
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);

		// Any other link leaves the web view blank, but the menu and buttons are still set up.
		if (isWebLink(link)) {
			webView.loadUrl(link.trim());
		}
		
		mMenu = new GlMenu(this, MenuType.NEWS_DETAIL);
		uMenu = (LinearLayout) muRoot.findViewById(R.id.news_web_menu_place);
		uMenu.addView(mMenu.getLayout());

		uBackButton = (Button) uMenu.findViewById(R.id.back_button_newsweb);
		uSendEmailButton = (ImageView) uMenu.findViewById(R.id.send_email_button);

		uBackButton.setOnClickListener(this);
		
		SendOnClickListener listener = new SendOnClickListener();
		uSendEmailButton.setOnClickListener(listener);
		
		mMenu.setFrameRightButtonOnClickListener(listener);

		return muRoot;
	}

	private static boolean isWebLink(String url) {
		if (url == null) {
			return false;
		}
		// Trimming first lets a link with surrounding spaces still parse its scheme. A null link,
		// a link without a scheme, or any scheme other than http or https gives false.
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public void onClick(View v) {
		// The cast requires the host activity to be ActNews; the fragment passes its own class
		// along.
		if (v.getId() == uBackButton.getId()) {
			((ActNews) getActivity()).onBackPressed(getClass());
		}
	}

	@Override
	public boolean onSearchRequested() {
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
	
	private class SendOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" } );
			
			// Get just the url
			String subjectLink = link;
			// The subject keeps the link only up to its .de ending: if ".de/" starts at index 11,
			// characters 0 to 13 are kept and the path is dropped. A link with no .de after index
			// 0 goes into the subject whole.
			if (link.indexOf(".de/") > 0) {
				subjectLink = link.substring(0, link.indexOf(".de/") + 3);
			} else if (link.indexOf(".de") > 0) {
				subjectLink = link.substring(0, link.indexOf(".de") + 3);
			}
			
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_when_sending_news_link) + " " + subjectLink);
			// The body always carries the full, uncut link.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body_when_sending_news_link) + " " + link);
			startActivity(intent);
		}
	}
}
