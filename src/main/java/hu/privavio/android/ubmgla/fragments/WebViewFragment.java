/*
 * Shows a web page or a PDF link inside a WebView, under an app menu bar whose back button and
 * email icon are handled here. onCreateView reads a link and a service object from the fragment
 * extras, wires the menu, installs a WebViewClient and loads the link, opening PDF links through
 * an online document viewer. The initial load and the WebViewClient both record the current PDF
 * URL in mUrl and show the email icon. onClick and sendPdf then use that URL to compose a mail
 * whose subject and body come from the service.
 */
package hu.privavio.android.ubmgla.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActLogin;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.models.CompanyProductOfferedService;
import hu.privavio.android.ubmgla.utils.MenuType;

public class WebViewFragment extends RootFragment implements View.OnClickListener {

	/**
	 * Link passed in the extras; it is the first page loaded, the menu title and the value
	 * getTitle returns.
	 */
	private String				mLink;
	/**
	 * Supplies the subject and body text of the email composed in sendPdf.
	 */
	private CompanyProductOfferedService			mService;

	/**
	 * Most recent PDF URL seen, either the initial link or a tapped PDF link; the email icon sends
	 * this value.
	 */
	private String mUrl;
	protected RelativeLayout	muProgressBar;

	private LinearLayout		uMenu;
	private Button				uBackButton;

	private WebView				muWebView;
	/**
	 * Email icon; which menu view it is depends on isFirstFragment, and it is visible only while a
	 * PDF is being shown.
	 */
	private ImageView			uSendEmailButton;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mContext = getActivity();
		muRoot = inflater.inflate(R.layout.fl_web_view, container, false);

		muProgressBar = (RelativeLayout) muRoot.findViewById(R.id.progressBar);

		final ProgressBar progressBar = ((ProgressBar) muProgressBar.findViewById(R.id.progressImage));
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));

		mLink = getExtras().getString(AppDordeZo.KEY_FILTER_LINK);

		mService = (CompanyProductOfferedService) getExtras().getSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE);

		mMenu = new GlMenu(this, MenuType.PHARMASERVICE_WEBVIEW);
		uMenu = (LinearLayout) muRoot.findViewById(R.id.news_web_menu_place);
		uMenu.addView(mMenu.getLayout());

		uBackButton = (Button) uMenu.findViewById(R.id.back_button_newsweb);
		uBackButton.setOnClickListener(this);

		final TextView title = (TextView) muRoot.findViewById(R.id.menu_title);
		title.setText(mLink);

		// The email icon is looked up under a different id depending on isFirstFragment, and
		// onClick treats both ids alike.
		if (isFirstFragment) {
			uSendEmailButton = (ImageView) uMenu.findViewById(R.id.send_email_button);
		} else {
			uSendEmailButton = (ImageView) uMenu.findViewById(R.id.fragment_right_icon);
		}
		uSendEmailButton.setOnClickListener(this);

		muWebView = (WebView) muRoot.findViewById(R.id.content);
		muWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Three cases are checked in order. When the opened link is itself a PDF, a tapped
				// PDF link is not loaded but mailed at once; otherwise a tapped PDF is loaded
				// through the document viewer. Example: link "a.pdf" and a tap on "b.pdf" opens
				// the mail chooser, while link "index.html" and a tap on "b.pdf" shows b.pdf in
				// the viewer. The ".pdf" match is case-sensitive.
				boolean retVal = false;
				if (mLink.endsWith(".pdf") && url.endsWith(".pdf")) {
					uSendEmailButton.setVisibility(View.VISIBLE);
					mUrl = url;
					sendPdf(url);
					// Returning true keeps the WebView from loading the tapped URL itself.
					retVal = true;
				} else if (url.endsWith(".pdf")) {
					uSendEmailButton.setVisibility(View.VISIBLE);
					mUrl = url;
					view.loadUrl("https://docs.google.com/viewer?url=" + url);
					retVal = true;
				} else {
					uSendEmailButton.setVisibility(View.GONE);
					// Non-PDF navigation hides the email icon and is left to the default
					// WebViewClient handling.
					retVal = super.shouldOverrideUrlLoading(view, url);
				}
				return retVal;
			}


			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress overlay is shown on each page start and hidden on either finish or
				// error, so a failed load does not leave it showing.
				muProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				muProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				muProgressBar.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		final WebSettings webSettings = muWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAppCacheEnabled(false);

		// The registration and password-reset pages are shown at their own width without fitting
		// to the screen; every other page is laid out on a wide viewport and zoomed out to fit.
		if(mLink.equals("http://sso.provider.example/register.php") || mLink.equals("http://sso.provider.example/forgotpass.php")) {
			webSettings.setLoadWithOverviewMode(false);
			webSettings.setUseWideViewPort(false);
		}
		else {
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);			
		}

		muWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		muWebView.setScrollbarFadingEnabled(true);

		// The initial load mirrors the WebViewClient: a PDF link is shown through the document
		// viewer and remembered in mUrl, and anything else is loaded directly with the email icon
		// hidden.
		if (mLink.endsWith(".pdf")) {
			mUrl = mLink;
			uSendEmailButton.setVisibility(View.VISIBLE);
			muWebView.loadUrl("https://docs.google.com/viewer?url="+mLink);
		} else {
			uSendEmailButton.setVisibility(View.GONE);
			muWebView.loadUrl(mLink);
		}

		// registration and password reset pages: disable menu
		if(mLink.equals("http://sso.provider.example/register.php") || mLink.equals("http://sso.provider.example/forgotpass.php")) {
			mMenu.setFreezed();
		}
		
		return muRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Guarded because mMenu is assigned only in onCreateView.
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		// Closes the menu whenever the fragment leaves the foreground.
		mMenu.closeMenu();
		super.onPause();
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
			// Both icon ids send the remembered PDF URL.
			case R.id.fragment_right_icon :
			case R.id.send_email_button :
				sendPdf(mUrl);
				break;

			case R.id.back_button_newsweb :
				// The hosting activity must be either a RootFragmentActivity or an ActLogin; any
				// other host fails the cast.
				if (getActivity() instanceof RootFragmentActivity) {
					((RootFragmentActivity) getActivity()).onBackPressed(getClass());
				} else {
					((ActLogin) getActivity()).onBackPressed();

				}
				break;
		}
	}

	/**
	 * Opens a mail composer addressed to the current user's own email address, with a body made of
	 * the service description, a blank line and the PDF URL. It needs mService to have been
	 * supplied in the extras.
	 */
	private void sendPdf(String pdfUrl) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", UserDbAdapter.getCurrentUser().getmEmail(), null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mService.getTitle());
		emailIntent.putExtra(Intent.EXTRA_TEXT, mService.getDescription()+"\n\n"+pdfUrl);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	@Override
	public boolean onSearchRequested() {
		// Search is not offered on this screen.
		return false;
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		// No list adapter; this fragment shows only the WebView.
		return null;
	}

	@Override
	public String getTitle() {
		return mLink;
	}

}
