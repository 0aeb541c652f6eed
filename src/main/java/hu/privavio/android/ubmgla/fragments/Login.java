/*
 * Signs a user in against a remote single sign-on service and stores the outcome locally.
 * onCreateView wires the buttons and fills the name from preferences. When the device is online
 * and both a stored name and a stored password exist, it starts the sign-in at once. The login
 * button starts the same sign-in with the typed values. DoRemoteLogin sends the request in the
 * background, fills the shared mUser from the XML reply and returns a LoginStatus. onPostExecute
 * then merges that into the stored user, writes preference flags and shows a dialog on the host
 * ActLogin. Register and forgotten-password open a WebViewFragment on a link.
 */
package hu.privavio.android.ubmgla.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActLogin;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GlCipher;
import hu.privavio.android.ubmgla.utils.TrackingHelper;
import hu.privavio.android.utils.Connectivity;
import hu.privavio.android.utils.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Login extends RootFragment implements View.OnClickListener {

	/**
	 * Static so the error dialog shown by the activity can read the text of the last failure
	 * through getLoginErrorMessage.
	 */
	private static String loginErrorMessage = "";
	private EditText mueUser;
	private EditText muePass;
	private EditText mueCouponCode;
	private Button mubLogin;
	private Button mubRegister;
	private Button mubForgottenPass;
	/**
	 * Shared by the UI thread and the background task: onCreateView and onClick set the name and
	 * password, doInBackground adds the SSO fields, and onPostExecute may replace the object with
	 * the stored record.
	 */
	private User mUser = new User();
	private ProgressBar mupProgressBar;
	private TextView mutProgressText;
	private SharedPreferences prefs;

	/**
	 * Returned by doInBackground; onPostExecute maps each value to a dialog.
	 */
	public enum LoginStatus {
		SUCCESS, ERR_CONNECTION, ERR_NO_USER, ERR_NO_PASS, ERR_WRONG_USER, ERR_SERVER_EMPTY_RESPONSE, ERR_MALLFORMED_XML_IN_RESPONSE, ERR_USER_NOT_ACTIVATED
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.muRoot = inflater.inflate(R.layout.fl_login, container, false);

		this.mubLogin = (Button) muRoot.findViewById(R.id.login_button);
		this.mubRegister = (Button) muRoot.findViewById(R.id.regist_button);
		this.mubForgottenPass = (Button) muRoot.findViewById(R.id.forgottenpass_button);

		this.mueUser = (EditText) muRoot.findViewById(R.id.username);
		this.muePass = (EditText) muRoot.findViewById(R.id.password);
		this.mueCouponCode = (EditText) muRoot.findViewById(R.id.coupon_code);

		this.mupProgressBar = (ProgressBar) muRoot.findViewById(R.id.progressBar);
		this.mutProgressText = (TextView) muRoot.findViewById(R.id.progress_text);

		mubLogin.setOnClickListener(this);
		mubRegister.setOnClickListener(this);
		mubForgottenPass.setOnClickListener(this);

		mupProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));

		prefs = AppDordeZo.getPrefs();

		// A user passed in the extras replaces the empty one.
		if (getExtras() != null && getExtras().containsKey(AppDordeZo.KEY_FILTER_SERIALIZABLE)) {
			mUser = (User) getExtras().getSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE);
		}

		String userNameEncrypted = prefs.getString(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, null);
		if (userNameEncrypted != null) {
			mueUser.setText(GlCipher.decrypt(userNameEncrypted));
		}

		// In debug builds these values overwrite the stored name filled in just above.
		if (AppDordeZo.DEBUG) {
			mueUser.setText("test.user@mail.example");
			muePass.setText("DEBUG_PASSWORD");
			mueCouponCode.setText("DEBUG_COUPON_CODE");
		}

		// Automatic sign-in runs only when online and when both stored values exist. The stored
		// password is sent as it is, without passencrypt, so it must already be in the form the
		// server expects.
		if (Connectivity.isConnected()) {
			String passwordEncrypted = prefs.getString(AppDordeZo.PREF_OLD_PASSWORD_ENCRYPTED, null);
			if (userNameEncrypted != null && passwordEncrypted != null) {
				// Setting the stored name again undoes the debug values written above.
				mueUser.setText(GlCipher.decrypt(userNameEncrypted));
				// Disabling the controls keeps a second sign-in from starting while this one runs;
				// onPostExecute re-enables them.
				setAllButtonsEnabled(false);
				mUser.setmUserName(mueUser.getText().toString());
				mUser.setmPassword(passwordEncrypted);
				new DoRemoteLogin().execute();
			}
		}

		return muRoot;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			if (Connectivity.isConnected()) {
				// An empty name or password sends nothing and only shows the not-filled message.
				if (mueUser.getText().toString().equals("") || muePass.getText().toString().equals("")) {
					loginErrorMessage = getResources().getString(R.string.login_not_filled);
					getActivity().showDialog(ActLogin.DIALOG_ERR);
				} else {
					setAllButtonsEnabled(false);
					mUser.setmUserName(mueUser.getText().toString());
					// The typed password is transformed with passencrypt before it is stored on
					// mUser and sent.
					mUser.setmPassword(GlCipher.passencrypt(muePass.getText().toString()));
					new DoRemoteLogin().execute();
				}
			} else {
				// Without a network no request is made; only a dialog is shown.
				getActivity().showDialog(ActLogin.DIALOG_NETWORK_NA);
			}
			break;
		case R.id.forgottenpass_button:
			Bundle forgotBundle = new Bundle();
			forgotBundle.putString(AppDordeZo.KEY_FILTER_LINK, "http://sso.provider.example/forgotpass.php");
			WebViewFragment forgotFragment = new WebViewFragment();
			forgotFragment.setExtras(forgotBundle);
			((ActLogin) getActivity()).startFragment(forgotFragment);
			break;
		case R.id.regist_button:
			Bundle regBundle = new Bundle();
			regBundle.putString(AppDordeZo.KEY_FILTER_LINK, "http://sso.provider.example/register.php");
			WebViewFragment regFragment = new WebViewFragment();
			regFragment.setExtras(regBundle);
			((ActLogin) getActivity()).startFragment(regFragment);
			break;
		}
	}

	/**
	 * Runs the SSO request off the UI thread. Its result is delivered to onPostExecute on the UI
	 * thread.
	 */
	@SuppressLint("SimpleDateFormat")
	private class DoRemoteLogin extends AsyncTask<Boolean, Void, LoginStatus> {
		static final String KEY_DATA = "data";

		@Override
		protected LoginStatus doInBackground(Boolean... params) {

			String username = mUser.getmUserName();
			String pass = mUser.getmPassword();
			String url;
			String couponCodes;

			// A non-empty coupon field selects the getSSOUrl overload that also carries the
			// encrypted codes. The username is encrypted for the server in both cases.
			if (!mueCouponCode.getText().toString().equals("")) {
				couponCodes = GlCipher.encryptForServer(mueCouponCode.getText().toString());
				url = AppDordeZo.getSSOUrl(GlCipher.encryptForServer(username), pass, couponCodes);
			} else {
				url = AppDordeZo.getSSOUrl(GlCipher.encryptForServer(username), pass);
			}

			if (AppDordeZo.DEBUG) {
				Log.i("SSO URL: " + url);
			}

			HttpGet req = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, AppDordeZo.CONNECTION_TIMEOUT);
			// The read timeout is 16500 ms, which is 16.5 seconds, while the connect timeout comes
			// from the app constant.
			HttpConnectionParams.setSoTimeout(httpParameters, 16500);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String result;

			try {
				// BasicResponseHandler returns the body for a success status and throws
				// HttpResponseException for a status of 300 or more, using the reason phrase as
				// its message.
				result = httpclient.execute(req, new BasicResponseHandler());
			} catch (HttpResponseException e) {
				// The server's reason phrase tells apart an inactive account; every other error
				// status counts as wrong credentials.
				if (e.getMessage().equals("User not activated")) {
					return LoginStatus.ERR_USER_NOT_ACTIVATED;
				} else {
					if (AppDordeZo.DEBUG) {
						Log.e(String.valueOf(e.getStatusCode()) + " " + e.getMessage());
					}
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
				// When HttpClient instance is no longer needed, shut down the connection manager to ensure immediate deallocation of all
				// system resources
				httpclient.getConnectionManager().shutdown();
			}

			String data = null;
			if (result != null) {
				data = GlCipher.decryptFromServer(result);
				if (AppDordeZo.DEBUG) {
					// dump the data
					Log.i(data);
				}
			}

			// parse xml data
			if (data == null) {
				// A reply that decrypts to null is treated as empty.
				return LoginStatus.ERR_SERVER_EMPTY_RESPONSE;
			}
			// The cache and timestamp are set before the XML is checked, so a malformed reply
			// still leaves them on mUser. Only SUCCESS leads to a save.
			mUser.setmSSOCache(data);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mUser.setLastSsoDate(format.format(new Date(System.currentTimeMillis())));
			Document doc = AppDordeZo.getDomElement(data);
			if (doc == null) {
				return LoginStatus.ERR_MALLFORMED_XML_IN_RESPONSE;
			}
			NodeList nl, remoteLoginData;
			// Only the first data element is read. Each child with a key attribute and text sets
			// one field; for example, a child with key "email" and text content sets mEmail.
			nl = doc.getElementsByTagName(KEY_DATA);
			if (nl == null || nl.getLength() <= 0) {
				return LoginStatus.ERR_SERVER_EMPTY_RESPONSE;
			}
			nl = nl.item(0).getChildNodes();
			remoteLoginData = nl;
			for (int i = 0; i < remoteLoginData.getLength(); i++) {
				Node n = remoteLoginData.item(i);
				NamedNodeMap attributes = n.getAttributes();
				// Text nodes have null attributes, and nodes without children carry no value, so
				// both are skipped.
				if (attributes == null || n.getChildNodes() == null || n.getChildNodes().getLength() <= 0) {
					continue;
				}
				String key = attributes.getNamedItem("key").getNodeValue();
				String value = n.getChildNodes().item(0).getTextContent();
				// Keys match ignoring case, and unknown keys are ignored.
				if (key.equalsIgnoreCase("guid")) {
					mUser.setGUID(value);
				} else if (key.equalsIgnoreCase("email")) {
					mUser.setmEmail(value);
				} else if (key.equalsIgnoreCase("firstName")) {
					mUser.setmFirstName(value);
				} else if (key.equalsIgnoreCase("lastName")) {
					mUser.setmLastName(value);
				} else if (key.equalsIgnoreCase("gender")) {
					mUser.setGender(value);
				}
			}
			// SUCCESS is returned even when no known key was present.
			return LoginStatus.SUCCESS;
		}

		@Override
		protected void onPostExecute(LoginStatus resultCode) {
			// The user left the screen while the sign-in ran: there is no screen to show its result on.
			if (getActivity() == null) {
				return;
			}
			switch (resultCode) {
			case SUCCESS:
				TrackingHelper.trackLoginEvent(mUser.getmUserName());

				UserDbAdapter userDb = UserDbAdapter.getInstance();
				// An existing record keeps its local settings and only takes over the SSO fields.
				// A new user starts with the three update flags on and the SPC update off.
				User user = userDb.loadUserInfo(mUser.getmUserName());
				// if already exists
				if (user != null) {
					// overwrite sso data
					user.setGUID(mUser.getGUID());
					user.setmEmail(mUser.getmEmail());
					user.setmFirstName(mUser.getmFirstName());
					user.setmLastName(mUser.getmLastName());
					user.setmSSOCache(mUser.getmSSOCache());
					user.setmPassword(mUser.getmPassword());
					try {
						user.setLastSsoDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mUser.getLastSsoDate()));
					} catch (NullPointerException e) {

					}
					mUser = user;
				} else {
					mUser.setDruginfoUpdate(true);
					mUser.setDrugTextUpdate(true);
					mUser.setInsuranceCopmanyUpdate(true);
					mUser.setModuleSpcUpdate(false);
				}
				// The last login is stored as epoch milliseconds.
				mUser.setmLastLogin(Calendar.getInstance().getTime().getTime());
				mUser.setLoggedIn(true);

				// Check if we have activation codes
				if (!mueCouponCode.getText().toString().equals("")) {
					mUser.setActivationCodes(mueCouponCode.getText().toString());
					AdvertisementDbAdapter.close();
				} else {
					mUser.setActivationCodes(null);
					AdvertisementDbAdapter.close();
				}

				userDb.saveUser(mUser);

				Bundle bundle = new Bundle();
				bundle.putSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE, mUser);
				// The signed-in user is handed back through this fragment's extras.
				setExtras(bundle);

				SharedPreferences.Editor editor = prefs.edit();

				// The user-changed flag compares the previously stored name with the new one,
				// ignoring case. With no stored name, the licence flag is reset instead, but the
				// later put on the same editor decides its final value.
				if (prefs.contains(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED)) {
					String oldUserName = GlCipher.decrypt(prefs.getString(AppDordeZo.PREF_OLD_USER_NAME_ENCRYPTED, null));
					if (!oldUserName.equalsIgnoreCase(mUser.getmUserName())) {
						editor.putBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, true);
					} else {
						editor.putBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, false);
					}
				} else {
					editor.putBoolean("hu.privavio.android.ubmgla.prfs.la_accepted", false);
				}

				// Reloading from the database makes the flags reflect what was saved, including a
				// licence acceptance stored earlier.
				mUser = userDb.loadUserInfo(mUser.getmUserName());
				if (mUser.ismLicenceAgreament()) {
					editor.putBoolean("hu.privavio.android.ubmgla.prfs.la_accepted", true);
				} else {
					editor.putBoolean("hu.privavio.android.ubmgla.prfs.la_accepted", false);
				}

				editor.putInt(AppDordeZo.PREF_GKK_ID, (int) mUser.getmInsuranceId());
				editor.putInt(AppDordeZo.PREF_SORTIMENT_ID, (int) mUser.getmSortimentId());
				editor.putBoolean(AppDordeZo.PREF_COMPACT_LIST_MODE, mUser.isCompactList());
				// The three update flags are stored under the base key with 3, 4 and 5 appended.
				editor.putBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + 3, mUser.isDruginfoUpdate());
				editor.putBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + 4, mUser.isDrugTextUpdate());
				editor.putBoolean(AppDordeZo.PREF_DB_AUTOMATIC_UPDATE_BOOL + 5, mUser.isInsuranceCopmanyUpdate());
				editor.commit();

				getActivity().showDialog(ActLogin.DIALOG_WELCOME);
				break;
			case ERR_CONNECTION:
			case ERR_MALLFORMED_XML_IN_RESPONSE:
			case ERR_SERVER_EMPTY_RESPONSE:
				// Connection, malformed-XML and empty-reply failures all show the same
				// service-unavailable message.
				loginErrorMessage = getResources().getString(R.string.login_sso_na);
				getActivity().showDialog(ActLogin.DIALOG_ERR);
				break;
			case ERR_WRONG_USER:
				loginErrorMessage = getResources().getString(R.string.login_incorrect_data);
				getActivity().showDialog(ActLogin.DIALOG_ERR);
				break;
			case ERR_USER_NOT_ACTIVATED:
				loginErrorMessage = getResources().getString(R.string.login_user_not_activated);
				getActivity().showDialog(ActLogin.DIALOG_ERR);
				break;
			}
			// The controls are re-enabled after every outcome, but not when the early return above
			// ran.
			setAllButtonsEnabled(true);
		}
	}

	/**
	 * Only the login and register buttons and the two text fields are toggled; the
	 * forgotten-password button and the coupon field stay enabled.
	 */
	private void setAllButtonsEnabled(boolean set) {
		mubLogin.setEnabled(set);
		mubRegister.setEnabled(set);
		mueUser.setEnabled(set);
		muePass.setEnabled(set);
		if (!set) {
			mupProgressBar.setVisibility(View.VISIBLE);
			mutProgressText.setVisibility(View.VISIBLE);
		} else {
			mupProgressBar.setVisibility(View.INVISIBLE);
			mutProgressText.setVisibility(View.INVISIBLE);
		}
	}

	public static String getLoginErrorMessage() {
		return loginErrorMessage;
	}

	public User getmUser() {
		// A missing email means no SSO data was filled in, so the stored user is loaded by the
		// typed name instead.
		if (mUser.getmEmail() == null) {
			mUser = UserDbAdapter.getInstance().loadUserInfo(mueUser.getText().toString());
		}
		return mUser;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
