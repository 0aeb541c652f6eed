/*
 * Shows the licence-agreement screen for the user whose name arrives in the fragment's extras, and
 * acts on one of three buttons. Accept opens ActInitial and records the acceptance twice: as a
 * flag in shared preferences and on the stored user record. It then saves the user's id, encrypted
 * name and password value to preferences and closes the host activity. Details asks the host
 * ActLicence to switch views, and finish returns to ActLogin. userName is set in onCreateView and
 * read in onClick, so a click relies on the view having been created first.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hu.privavio.android.ubmgla.ActInitial;
import hu.privavio.android.ubmgla.ActLicence;
import hu.privavio.android.ubmgla.ActLogin;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GlCipher;

public class LicenceQuestion extends RootFragment implements View.OnClickListener {

	private View muRoot;
	private Context mContext;
	private String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The container's context is kept for building the intents in onClick.
		this.mContext = container.getContext();
		this.muRoot = inflater.inflate(R.layout.fl_licence_question, container, false);

		Bundle args = getExtras();
		// userName is filled only when the caller passed this key, and the accept branch looks the
		// user up by it.
		if (args.containsKey("hu.privavio.android.filter.STRING")) {
			userName = args.getString("hu.privavio.android.filter.STRING");
		}

		Button ubLicenceDetails = (Button) muRoot.findViewById(R.id.btn_licence_details);
		Button ubAccept = (Button) muRoot.findViewById(R.id.btn_accept);
		Button ubFinish = (Button) muRoot.findViewById(R.id.btn_finish);

		ubLicenceDetails.setOnClickListener(this);
		ubAccept.setOnClickListener(this);
		ubFinish.setOnClickListener(this);

		return muRoot;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_licence_details:
			((ActLicence) getActivity()).setActivity(1);
			break;
		case R.id.btn_accept:
			Intent intent = new Intent(mContext, ActInitial.class);
			// With CLEAR_TOP, if ActInitial is already in the task, the activities above it are
			// removed and it is brought to the front rather than stacked again.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			SharedPreferences prefs = AppDordeZo.getPrefs();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("hu.privavio.android.ubmgla.prfs.la_accepted", true);
			edit.commit();

			UserDbAdapter userDb = UserDbAdapter.getInstance();
			User mUser = userDb.loadUserInfo(userName);
			// The acceptance is also kept on the user record, which Login reads back after a later
			// sign-in to restore the preference flag.
			mUser.setmLicenceAgreament(true);
			userDb.saveUser(mUser);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("hu.privavio.android.ubmgla.prefs.USER_ID_STRING", mUser.getGUID());
			// The name is encrypted with GlCipher.encrypt, while the password is stored exactly as
			// the user record holds it.
			editor.putString("hu.privavio.android.ubmgla.prefs.PREF_OLD_USER_NAME_ENCRYPTED", GlCipher.encrypt(mUser.getmUserName()));
			editor.putString("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED", mUser.getmPassword());
			editor.commit();

			getActivity().finish();
			break;
		case R.id.btn_finish:
			// Declining returns to the login screen and drops the licence activity.
			startActivity(new Intent(mContext, ActLogin.class));
			getActivity().finish();
			break;
		}

	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return null;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
