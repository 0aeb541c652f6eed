/*
 * Runs the login screen in one or two fragment frames: tablets get a landscape layout with both
 * frames and a separator, while phones get portrait with only one frame visible at a time.
 * mFragmentStack mirrors what the frames hold, with index 0 in frame1 and any later entry in
 * frame2. startFragment places fragments, and onBackPressed pops the second one. Dialogs use the
 * legacy id-based showDialog callbacks. After a successful login, the welcome dialog stores the
 * user's login data and routes to ActInitial or ActLicence, depending on the licence-accepted
 * preference.
 */
package hu.privavio.android.ubmgla;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.inu.crashreports.ExceptionHandler;
import hu.privavio.android.ubmgla.fragments.Login;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.models.User;
import hu.privavio.android.ubmgla.utils.GLDialog;
import hu.privavio.android.ubmgla.utils.GlCipher;

import java.util.Stack;

public class ActLogin extends FragmentActivity {

	/**
	 * Base for the fragment tags: the suffix 1 or 2 names the frame.
	 */
	public static final String TAG = "UBM.FRAGMENT";
	public static final int DIALOG_WELCOME = 49362;
	public static final int DIALOG_ERR = 49363;
	public static final int DIALOG_NETWORK_NA = 49368;
	/**
	 * Fragments currently shown, at most one per frame: index 0 is frame1 and index 1 is frame2.
	 */
	protected Stack<RootFragment> mFragmentStack;
	/**
	 * Holds only the most recently committed transaction.
	 */
	protected FragmentTransaction mTransaction;
	private static String loginErrorMessage = "";
	private Dialog errDialog;
	private TextView loginErrorTextView;
	private TextView loginErrorTitleTextView;
	private Button dialogNegativeBtn;
	private Button dialogPositiveBtn; 
	private FrameLayout frame1;
	private FrameLayout frame2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is fixed by device class: landscape on tablets, portrait on phones.
		if (AppDordeZo.TABLET) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ml_fragments);
		frame1 = (FrameLayout) findViewById(R.id.fragment1);
		frame2 = (FrameLayout) findViewById(R.id.fragment2);
		mFragmentStack = new Stack<RootFragment>();
		loginErrorMessage = Login.getLoginErrorMessage();

		// Phones hide the second frame so that only one pane shows, while tablets show the
		// separator between the two panes.
		if (!AppDordeZo.TABLET) {
			findViewById(R.id.fragment2).setVisibility(View.GONE);
		} else {
			findViewById(R.id.separator1).setVisibility(View.VISIBLE);
		}

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.fragments_layout);
		// This assumes the layout children alternate frame, separator, frame, so that even indices
		// (0, 2) get the fragment width and odd ones (1) get the separator width.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if ((i % 2) == 0) {
				layout.getChildAt(i).getLayoutParams().width = AppDordeZo.getFragmentWidth();
			} else {
				layout.getChildAt(i).getLayoutParams().width = AppDordeZo.getFragmentSeparatorWidth();
			}

		}

		// The stack was created just above, so it is always empty here and Login always starts in
		// frame1.
		if (mFragmentStack.size() == 0) {
			startFragment(new Login(), 1);
		}
		// Crash reporting is registered only in non-debug builds.
		if(!AppDordeZo.DEBUG)
		ExceptionHandler.register(this, "http://reports.example/server.php");
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		
		case DIALOG_ERR:
			loginErrorTitleTextView.setText(R.string.login_incorrect_allert_title);
			loginErrorTextView.setText(Login.getLoginErrorMessage());
			dialogNegativeBtn.setVisibility(View.GONE);
			break;			
		 
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		// Welcome dialog shown after a successful login.
		case DIALOG_WELCOME:
			// This assumes stack index 0 holds the Login fragment; any other fragment there makes
			// the cast fail. The message is the first and last name, followed by the sponsor
			// response after a blank line when that response is not empty.
			final User user = ((Login) mFragmentStack.get(0)).getmUser();
			dialog = new GLDialog.Builder(this).setTitle(R.string.login_successful_title)
					.setMessage(getResources().getString(R.string.login_successful, user.getmFirstName() + " " + user.getmLastName()) + (!user.getSponsorResponse().equals("") ? "\n\n" + user.getSponsorResponse() : ""))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActLogin.this.dismissDialog(DIALOG_WELCOME);
							Intent i;
							// Once the licence is accepted, the GUID, the GlCipher-encrypted user
							// name and the password are stored. ActSplash later looks for the user
							// name and password keys to skip login. Otherwise the user goes to
							// ActLicence, with the user name passed as an extra.
							if (AppDordeZo.getPrefs().getBoolean("hu.privavio.android.ubmgla.prfs.la_accepted", false)) {
								final SharedPreferences.Editor editor = AppDordeZo.getPrefs().edit();
								editor.putString("hu.privavio.android.ubmgla.prefs.USER_ID_STRING", user.getGUID());
								editor.putString("hu.privavio.android.ubmgla.prefs.PREF_OLD_USER_NAME_ENCRYPTED", GlCipher.encrypt(user.getmUserName()));
								editor.putString("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED", user.getmPassword());
								editor.commit();								
								i = new Intent(ActLogin.this, ActInitial.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							} else {
								i = new Intent(ActLogin.this, ActLicence.class);
								i.putExtra("hu.privavio.android.filter.STRING", user.getmUserName());								
							}
							startActivity(i);
							// Finishing removes the login screen, so back from the next screen
							// does not return here.
							finish();
						}
					}).create(false);
			break;

		// Login error dialog.
		case DIALOG_ERR:
			// Custom dialog with only the OK button. Its views are kept in fields so that
			// onPrepareDialog can refill them.
			errDialog = new Dialog(this, R.style.Dialog);
			errDialog.setContentView(R.layout.ml_dialog);

			loginErrorTextView = (TextView) errDialog.findViewById(R.id.message);
			loginErrorTitleTextView = (TextView) errDialog.findViewById(R.id.title);
			dialogNegativeBtn = (Button) errDialog.findViewById(R.id.negativeButton); 
			dialogNegativeBtn.setVisibility(View.GONE);
			dialogPositiveBtn = (Button) errDialog.findViewById(R.id.positiveButton);
			dialogPositiveBtn.setText(R.string.ok);
			 
			dialogPositiveBtn.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					ActLogin.this.dismissDialog(DIALOG_ERR);
				}
			});			
			 
			dialog = errDialog;			
			break;
			
		case DIALOG_NETWORK_NA:
			dialog = new GLDialog.Builder(this).setTitle(R.string.network_na_title).setMessage(R.string.network_na_text)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ActLogin.this.dismissDialog(DIALOG_NETWORK_NA);
				}
			}).create(true);
			break;		

		// Unknown ids go to the framework default.
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onBackPressed() {
		if (AppDordeZo.TABLET) {
			if (mFragmentStack.size() == 2) {
				getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit();
				mFragmentStack.get(0).removeSelection();
			} else {
				finish();
			}
		} else {
			if (mFragmentStack.size() == 2) {
				getSupportFragmentManager().beginTransaction().remove(mFragmentStack.pop()).addToBackStack(null).commit();
				frame1.setVisibility(View.VISIBLE);
				frame2.setVisibility(View.GONE);
			} else {
				finish();
			}
		}

	}

	/**
	 * Without a position, the fragment goes to the second frame.
	 */
	public final void startFragment(RootFragment frag) {
		startFragment(frag, 2);

	}

	/**
	 * Positions count from 1. If the stack has fewer entries than the position, the fragment is
	 * appended; otherwise it replaces index position-1. For example, with one entry, position 2
	 * pushes a new one and position 1 replaces index 0. Because the push appends at the end,
	 * position 3 with one entry also lands at index 1. Every position other than 1 goes into
	 * frame2: tablets show it beside frame1, and phones hide frame1.
	 */
	public void startFragment(RootFragment frag, int position) {

		if (AppDordeZo.TABLET) {
			if (mFragmentStack.size() < (position)) {
				mFragmentStack.push(frag);
			} else {
				mFragmentStack.set(position - 1, frag);
			}

			if (position == 1) {
				mTransaction = getSupportFragmentManager().beginTransaction();
				mTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				mTransaction.replace(frame1.getId(), frag, TAG + "1");
				mTransaction.addToBackStack(null);
				mTransaction.commit();
			} else {
				mTransaction = getSupportFragmentManager().beginTransaction();
				mTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				mTransaction.replace(frame2.getId(), frag, TAG + "2");
				mTransaction.addToBackStack(null);
				mTransaction.commit();
				frame2.setVisibility(View.VISIBLE);
				
			}
		} else {
			if (mFragmentStack.size() < (position)) {
				mFragmentStack.push(frag);
			} else {
				mFragmentStack.set(position - 1, frag);
			}
			
			if (position == 1) {
				mTransaction = getSupportFragmentManager().beginTransaction();
				mTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				mTransaction.replace(frame1.getId(), frag, TAG + "1");
				mTransaction.addToBackStack(null);
				mTransaction.commit();
			} else {
				mTransaction = getSupportFragmentManager().beginTransaction();
				mTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				mTransaction.replace(frame2.getId(), frag, TAG + "2");
				mTransaction.addToBackStack(null);
				mTransaction.commit();
				frame2.setVisibility(View.VISIBLE);
				frame1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Takes a 0-based index, unlike startFragment, and returns null when the index is past the end
	 * of the stack.
	 */
	public RootFragment getfragment(int position) {
		if (position >= mFragmentStack.size())
			return null;
		return mFragmentStack.get(position);
	}

}
