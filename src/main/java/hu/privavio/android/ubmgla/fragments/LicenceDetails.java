/*
 * Shows either a bundled HTML page or a program info panel, chosen by an integer id from the
 * fragment's extras, and lets the user submit an activation code from that panel. onCreateView
 * picks the page, applies the preferred zoom to the WebView or to the panel's text, and fills the
 * panel with the version, the build, sponsor lines split from the current user's sponsor response,
 * and the stored codes. The activate button runs CheckActivationCode, which sends the user's name,
 * password and entered codes to the SSO URL and then decrypts and checks the XML reply. On success
 * it saves the codes, reply and time on the user, then refreshes the menu and the sponsor rows.
 * The views under muRoot are shared by onCreateView, onClick and the task.
 */
package hu.privavio.android.ubmgla.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActLicence;
import hu.privavio.android.ubmgla.ActSettings;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.fragments.Login.LoginStatus;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.service.DbCheckService;
import hu.privavio.android.ubmgla.utils.GAlertDialog;
import hu.privavio.android.ubmgla.utils.GlCipher;
import hu.privavio.android.ubmgla.utils.MenuType;
import hu.privavio.android.utils.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.w3c.dom.NodeList;

public class LicenceDetails extends RootFragment implements View.OnClickListener {

	/**
	 * Selects the page: 0 (the default, also used when the extras lack a positive value) shows the
	 * licence with a frozen menu, and 1 to 3 show bundled HTML pages. 4, or any other value the
	 * switch does not match, shows the program info panel.
	 */
	private int				mHtmlId					= 0;
	/**
	 * Base text size in pixels, cached from the first non-button TextView that setZoomLevel
	 * reaches; every later TextView is scaled from this one value, not from its own size.
	 */
	private float			defaultTextSize			= 0;
	/**
	 * Zoom steps read from preferences; each step adds 10 percent, so 3 gives a factor of 1.3.
	 */
	private int				zoomLevel				= 0;
	/**
	 * Created only in the program info branch, which is also the only place the activate button
	 * gets its listener, so CheckActivationCode finds it set.
	 */
	private GAlertDialog	muAlertDialog;
	/**
	 * Returned by getTitle; stays empty for id 0 and for ids outside 1 to 4.
	 */
	private String			title					= "";

	protected LinearLayout	uMenu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = container.getContext();

		muRoot = inflater.inflate(R.layout.fl_licence_details, container, false);

		// Init menu
		mMenu = new GlMenu(this, MenuType.SIMPLE_BACK_BUTTON);
		
		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
		uMenu.addView(mMenu.getLayout());
		
		RelativeLayout header = (RelativeLayout) muRoot.findViewById(R.id.header_simple_with_back);
		TextView utTitle = (TextView) header.findViewById(R.id.menu_title);
		Button uButton = (Button) header.findViewById(R.id.back_button_simple);
		uButton.setOnClickListener(this);
		
		WebView webView = (WebView) muRoot.findViewById(R.id.webview);
		
		Bundle bundle = getExtras();

        // Only a positive id replaces the default, so a missing bundle, a missing key or a zero
        // keeps mHtmlId at 0.
        if (bundle != null) {         
            if (bundle.getInt("hu.privavio.android.key.HTML_ID", 0) > 0) {
                mHtmlId = bundle.getInt("hu.privavio.android.key.HTML_ID", 0);
            }
        }
		
		zoomLevel = AppDordeZo.getPrefs().getInt("hu.privavio.android.ubmgla.prefs.zoom_level", 0);

		String htmlFileName = null;

		switch (mHtmlId) {
			case 0:
				utTitle.setText(R.string.licence_aggreament_settings);
				htmlFileName = "htmls/LIZENZVERTRAGE.htm";
				// Only the default licence view freezes the menu; onViewCreated also hides the
				// menu area for this id on tablets.
				mMenu.setFreezed();
				break;
			case 1:
				title = getResources().getString(R.string.licence_aggreament);
				utTitle.setText(R.string.licence_aggreament_settings);
				htmlFileName = "htmls/LIZENZVERTRAGE.htm";
				break;
			case 2:
				title = getResources().getString(R.string.impressum);
				utTitle.setText(R.string.impressum);
				htmlFileName = "htmls/IMPRESSUM.html";
				break;
			case 3:
				title = getResources().getString(R.string.haftung);
				utTitle.setText(R.string.haftung);
				htmlFileName = "htmls/GLO_BH2.htm";
				break;
			case 4:
				title = getResources().getString(R.string.program_info);
				utTitle.setText(R.string.settings);
				htmlFileName = null;
				break;
		}
		
		// With a page chosen, it loads from the app's assets folder; otherwise the WebView is
		// hidden and the program info panel is built instead.
		if (htmlFileName != null) {
			WebSettings webSettings = webView.getSettings();

			if (zoomLevel != 0) {
				// Initial scale is a percentage: zoom 2 gives 100 * 1.2 = 120. At zoom 0 the
				// WebView keeps its own default.
				webView.setInitialScale((int) (100 * (1 + (double) zoomLevel / 10)));
			}

			webView.setBackgroundColor(0x00000000); // transparent

			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			
			webView.loadUrl("file:///android_asset/" + htmlFileName);
		} else {
			String version = "";
			String build = "";

			webView.setVisibility(View.GONE);
			muRoot.findViewById(R.id.program_info_layout).setVisibility(View.VISIBLE);

			// If the package lookup fails, version and build stay empty strings and the panel
			// still shows.
			try {
				PackageInfo pInfo = AppDordeZo.getContext().getPackageManager().getPackageInfo(AppDordeZo.getContext().getPackageName(), 0);
				version = pInfo.versionName;
				build = pInfo.versionCode + "";
			} catch (PackageManager.NameNotFoundException e) {
				if (AppDordeZo.DEBUG) {
					e.printStackTrace();
				}
			}

			if (zoomLevel != 0) {
				// Walks the whole panel tree; it is skipped at zoom 0 so the texts keep their
				// layout sizes.
				setZoomLevel((ViewGroup) muRoot.findViewById(R.id.program_info_layout));
			}

			// Captured by the check-code listener below, which reads this object's codes when
			// clicked.
			final User user = UserDbAdapter.getCurrentUser();

			((TextView) muRoot.findViewById(R.id.version)).setText(version);
			((TextView) muRoot.findViewById(R.id.build)).setText(build);
			
			muRoot.findViewById(R.id.coupon_code_layout2).setVisibility(View.VISIBLE);
			muRoot.findViewById(R.id.coupon_code_layout3).setVisibility(View.VISIBLE);
			muRoot.findViewById(R.id.coupon_code_layout).setVisibility(View.VISIBLE);
			muRoot.findViewById(R.id.check_coupon_code).setVisibility(View.VISIBLE);

			String[] message1 = null;
			String[] message2 = null;
			String message3 = null;
			
			// Sponsor text is split into lines after doubled newlines are collapsed. Each line
			// with a colon becomes a label/value pair split at its last colon: the first pair goes
			// to message1 and every later one overwrites message2. The last non-blank line without
			// a colon becomes message3. Example: "Plan: Gold..\nThanks" gives message1 = ["Plan",
			// " Gold.."] and message3 = "Thanks".
			String sponsorResponse = user.getSponsorResponse().replace("\n\n", "\n");

			if (sponsorResponse.split("\n").length > 0) {
				for (String sponsor : sponsorResponse.split("\n")) {
					if (sponsor.contains(":")) {
						if (message1 == null) {
							message1 = new String[] { sponsor.substring(0, sponsor.lastIndexOf(":")),
									sponsor.substring(sponsor.lastIndexOf(":") + 1, sponsor.length()) };
						} else {
							message2 = new String[] { sponsor.substring(0, sponsor.lastIndexOf(":")),
									sponsor.substring(sponsor.lastIndexOf(":") + 1, sponsor.length()) };
						}
					} else if (!sponsor.trim().equals("")) {
						message3 = sponsor;
					}
				}
			}
			
			if (message1 != null && message1[1] != null) {
				// Strips trailing dots one character at a time. It tests the trimmed text but cuts
				// the untrimmed one, so " Gold. " first loses the space, then the dot, leaving "
				// Gold".
				while(message1[1].trim().endsWith(".")) {
					message1[1] = message1[1].substring(0, message1[1].length()-1);
				}
				
				((TextView) muRoot.findViewById(R.id.coupon_code_message11)).setText(message1[0]);
				((TextView) muRoot.findViewById(R.id.coupon_code_message12)).setText(message1[1]);
				// With only one pair, the second row is hidden.
				if (message2 == null) {
					muRoot.findViewById(R.id.coupon_code_layout3).setVisibility(View.GONE);
				}
			}

			if (message2 != null && message2[1] != null) {
				while(message2[1].trim().endsWith(".")) {
					message2[1] = message2[1].substring(0, message2[1].length()-1);
				}
				
				((TextView) muRoot.findViewById(R.id.coupon_code_message21)).setText(message2[0]);
				((TextView) muRoot.findViewById(R.id.coupon_code_message22)).setText(message2[1]);
			}

			// A plain line hides the second row and replaces the first label, even if pairs were
			// shown; message1's value view keeps its text.
			if (message3 != null) {
				muRoot.findViewById(R.id.coupon_code_layout3).setVisibility(View.GONE);
				((TextView) muRoot.findViewById(R.id.coupon_code_message11)).setText(message3);
			}
			
			((TextView) muRoot.findViewById(R.id.coupon_code)).setText(user.getActivationCodes());
			
			muRoot.findViewById(R.id.activate_btn).setOnClickListener(this);
			muRoot.findViewById(R.id.back_btn).setOnClickListener(this);
			
			// Opens the code-entry panel in place of the content and prefills the field with the
			// stored activation codes when there are any; back_btn in onClick reverses the swap.
			muRoot.findViewById(R.id.check_coupon_code).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String activationCode = user.getActivationCodes();
					
					if (activationCode != null) {
						((EditText) muRoot.findViewById(R.id.value)).setText(UserDbAdapter.getCurrentUser().getActivationCodes());
					}
					
					muRoot.findViewById(R.id.coupon_code_input_layout).setVisibility(View.VISIBLE);
					muRoot.findViewById(R.id.content).setVisibility(View.GONE);
				}
			});
			
			muAlertDialog = new GAlertDialog(getActivity());
		}
		
		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		
		// For the default licence on tablets, the content fills its parent with no margins and the
		// menu area is removed.
		if (mHtmlId == 0 && AppDordeZo.TABLET) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, 0);
			
			muRoot.findViewById(R.id.content).setLayoutParams(params);
			muRoot.findViewById(R.id.menu_place).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Recurses into nested groups and leaves buttons at their size. With a 20 px first text and
	 * zoom 2, every scaled TextView becomes 24 px.
	 */
	private void setZoomLevel(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof ViewGroup) {
				setZoomLevel((ViewGroup) vg.getChildAt(i));
			} else if (vg.getChildAt(i) instanceof TextView && !(vg.getChildAt(i) instanceof Button)) {
				if (defaultTextSize == 0) {
					defaultTextSize = ((TextView) vg.getChildAt(i)).getTextSize();
				}
				((TextView) vg.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + (double) zoomLevel / 10)));
			}
		}
	}
	
	@Override
	public void onPause() {
		mMenu.closeMenu();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button_simple:
				// Back from the licence screen hands control to ActLicence with 0. In any other
				// host the activity is treated as ActSettings and told which fragment class is
				// leaving.
				if (getActivity() instanceof ActLicence) {
					((ActLicence) getActivity()).setActivity(0);
				} else {
					((ActSettings) getActivity()).onBackPressed(getClass());
				}
				break;
			case R.id.activate_btn:
				// Starts the server check; onPostExecute applies its result to this panel.
				new CheckActivationCode().execute();
				break;
			case R.id.back_btn:
				muRoot.findViewById(R.id.coupon_code_input_layout).setVisibility(View.GONE);
				muRoot.findViewById(R.id.content).setVisibility(View.VISIBLE);
				break;
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return null;
	}

	/**
	 * Runs the activation request off the UI thread. onPreExecute shows the host's progress
	 * dialog, doInBackground returns a LoginStatus, and onPostExecute dismisses the dialog and
	 * acts on that status.
	 */
	private class CheckActivationCode extends AsyncTask<Boolean, Void, LoginStatus> {

		/**
		 * Decrypted server reply, set only on SUCCESS and stored as the user's SSO cache in
		 * onPostExecute.
		 */
		private String response;
		/**
		 * Tag whose presence in the decrypted XML marks a usable reply.
		 */
		private static final String KEY_DATA = "data";
		
		@Override
		protected void onPreExecute() {
			((ActSettings) getActivity()).showProgressDialog();
			super.onPreExecute();
		}
		
		@Override
		protected LoginStatus doInBackground(Boolean... param) {
			final User user = UserDbAdapter.getCurrentUser();
			String userName = user.getmUserName();
			String password = user.getmPassword();
			String url;
			
			// A non-empty code field adds the encrypted codes to the SSO URL; an empty one
			// requests with name and password alone. The user name is encrypted here, and the
			// password is passed as getmPassword returns it.
			if (!((EditText) muRoot.findViewById(R.id.value)).getText().toString().equals("")) {
				String couponCodes = GlCipher.encryptForServer(((EditText) muRoot.findViewById(R.id.value)).getText().toString());
				url = AppDordeZo.getSSOUrl(GlCipher.encryptForServer(userName), password, couponCodes);
			} else {
				url = AppDordeZo.getSSOUrl(GlCipher.encryptForServer(userName), password);
			}

			HttpGet request = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000); 
			
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 16500);
			// Connection timeout is 15 s and read timeout is 16.5 s. A server that does not answer
			// in time raises an IOException, which ends the request as ERR_CONNECTION.
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String result = null;

			try {
				// BasicResponseHandler returns the body as a string and throws
				// HttpResponseException for status codes of 300 and above. That case is reported
				// as wrong user data, while protocol and I/O failures count as connection errors.
				result = httpclient.execute(request, new BasicResponseHandler());
			} catch (HttpResponseException e) {
				if (AppDordeZo.DEBUG) {
					Log.e(e.getStatusCode() + " " + e.getMessage());
				}
				return LoginStatus.ERR_WRONG_USER;
			} catch (ClientProtocolException e) {
				if (AppDordeZo.DEBUG) {
					e.printStackTrace();
				}
				
				return LoginStatus.ERR_CONNECTION;
			} catch (IOException e) {
				if (AppDordeZo.DEBUG) {
					e.printStackTrace();
				}
				
				return LoginStatus.ERR_CONNECTION;
			} finally {
				// Runs on every path, including the early returns, so the client's connections are
				// released.
				httpclient.getConnectionManager().shutdown();
			}
			
			LoginStatus statusCode = null;
			String data = null;
			
			// A null body or a null decryption result gives an empty-response status, as does a
			// parsed document with no data element. Data that does not parse as a DOM gives the
			// malformed-XML status, and only a parsed document with at least one data element is
			// SUCCESS.
			if (result != null) {
				data = GlCipher.decryptFromServer(result);
				
				if (AppDordeZo.DEBUG)  {
					Log.i(data);
				}
			}
			
			if (data == null) {
				statusCode = LoginStatus.ERR_SERVER_EMPTY_RESPONSE;
			} else {
				Document doc = AppDordeZo.getDomElement(data);
				
				if (doc == null) {
					statusCode =  LoginStatus.ERR_MALLFORMED_XML_IN_RESPONSE;
				} else {
					NodeList nl = doc.getElementsByTagName(KEY_DATA);

					if (nl != null && nl.getLength() > 0) {
						response = data;
						statusCode = LoginStatus.SUCCESS;
					} else {
						statusCode =  LoginStatus.ERR_SERVER_EMPTY_RESPONSE;
					}
				}
			}
				
			return statusCode;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(LoginStatus statusCode) {
			// The screen was closed while the request ran: there is no screen to show its result on.
			if (getActivity() == null) {
				return;
			}
			((ActSettings) getActivity()).dismissProgressDialog();
			
			// Each of the five statuses doInBackground can return has a case here, and each case
			// ends by showing the dialog.
			switch(statusCode) {
				case SUCCESS:
					// Success returns from the code-entry panel to the content.
					muRoot.findViewById(R.id.coupon_code_input_layout).setVisibility(View.GONE);
					muRoot.findViewById(R.id.content).setVisibility(View.VISIBLE);

					final User user = UserDbAdapter.getCurrentUser();
					
					// The saved codes are the field text as entered. The save date is the device's
					// current time in yyyy-MM-dd HH:mm:ss form.
					user.setActivationCodes(((EditText) muRoot.findViewById(R.id.value)).getText().toString());
					user.setmSSOCache(response);
					user.setLastSsoDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
					
					UserDbAdapter.getInstance().saveUser(user);
					// Reloads the special menu buttons before the menu updates their visibility,
					// so that visibility reflects the just-saved user.
					GlMenu.getSpecialMenuButtons(true);
					mMenu.setSpecialButtonVisibility();
					
					muAlertDialog.setTitle(getResources().getString(R.string.login_successful_title));
					// The greeting names the user and, when the sponsor text is not empty, appends
					// it after a blank line.
					muAlertDialog.setMessage(getResources().getString(R.string.login_successful, user.getmFirstName() + " "+ user.getmLastName()) 
													+ (!user.getSponsorResponse().equals("") ? "\n\n" + user.getSponsorResponse() : ""));
					muAlertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// After OK, DbCheckService is started with check type 1 only when
							// isSpcDatabaseExsists reports false.
							if (!AppDordeZo.isSpcDatabaseExsists()) {
								Intent startCheckService = new Intent(AppDordeZo.getContext(), DbCheckService.class)
										.putExtra(DbCheckService.CHECK_TYPE, 1);
								AppDordeZo.getContext().startService(startCheckService);
							}
						}
					});
					muAlertDialog.show();

					((TextView) muRoot.findViewById(R.id.coupon_code_message11)).setText("");
					((TextView) muRoot.findViewById(R.id.coupon_code_message12)).setText("");
					((TextView) muRoot.findViewById(R.id.coupon_code_message21)).setText("");
					((TextView) muRoot.findViewById(R.id.coupon_code_message22)).setText("");
					// The sponsor rows are cleared and the second row restored, then refilled by
					// the same rules as in onCreateView. Here doubled newlines are not collapsed,
					// but blank lines are still skipped by the trim check.
					muRoot.findViewById(R.id.coupon_code_layout3).setVisibility(View.VISIBLE);
					
					String[] message1 = null;
					String[] message2 = null;
					String message3 = null;
					
					String sponsorResponse = user.getSponsorResponse();
					
					if (sponsorResponse.split("\n").length > 0) {
						for (String sponsor : sponsorResponse.split("\n")) {
							if (sponsor.contains(":")) {
								if (message1 == null) {
									message1 = new String[] { sponsor.substring(0, sponsor.lastIndexOf(":")),
											sponsor.substring(sponsor.lastIndexOf(":") + 1, sponsor.length()) };
								} else {
									message2 = new String[] { sponsor.substring(0, sponsor.lastIndexOf(":")),
											sponsor.substring(sponsor.lastIndexOf(":") + 1, sponsor.length()) };
								}
							} else if (!sponsor.trim().equals("")) {
								message3 = sponsor;
							}
						}
					}
					
					if (message1 != null && message1[1] != null) {
						while(message1[1].trim().endsWith(".")) {
							message1[1] = message1[1].substring(0, message1[1].length()-1);
						}
						
						((TextView) muRoot.findViewById(R.id.coupon_code_message11)).setText(message1[0]);
						((TextView) muRoot.findViewById(R.id.coupon_code_message12)).setText(message1[1]);
						if (message2 == null) {
							muRoot.findViewById(R.id.coupon_code_layout3).setVisibility(View.GONE);
						}
					}

					if (message2 != null && message2[1] != null) {
						while(message2[1].trim().endsWith(".")) {
							message2[1] = message2[1].substring(0, message2[1].length()-1);
						}
						
						((TextView) muRoot.findViewById(R.id.coupon_code_message21)).setText(message2[0]);
						((TextView) muRoot.findViewById(R.id.coupon_code_message22)).setText(message2[1]);
					}

					if (message3 != null) {
						muRoot.findViewById(R.id.coupon_code_layout3).setVisibility(View.GONE);
						((TextView) muRoot.findViewById(R.id.coupon_code_message11)).setText(message3);
					}
					
					((TextView) muRoot.findViewById(R.id.coupon_code)).setText(user.getActivationCodes());
					
					break;
				// Connection failures, empty replies and malformed replies share one message.
				case ERR_CONNECTION:
				case ERR_SERVER_EMPTY_RESPONSE:
				case ERR_MALLFORMED_XML_IN_RESPONSE:
					muAlertDialog.setTitle(null);
					muAlertDialog.setMessage(getResources().getString(R.string.login_sso_na));
					muAlertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					muAlertDialog.show();
					break;
				// An HTTP error status from the server shows the incorrect-data message.
				case ERR_WRONG_USER:
					muAlertDialog.setTitle(null);
					muAlertDialog.setMessage(getResources().getString(R.string.login_incorrect_data));
					muAlertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					muAlertDialog.show();
					break;
			}
			
		}

	}

}
