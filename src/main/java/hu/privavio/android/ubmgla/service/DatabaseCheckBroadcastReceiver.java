/*
 * Handles the two broadcasts sent when the background checks finish and drives the ActDbUpdate
 * given at construction. A user-check error either logs the user out or shows dialog 49363 with a
 * matching message; logout happens when the last successful sign-on is more than 14 days away. A
 * successful database check records the time and then takes one of three paths. It asks to
 * download missing databases, asks to update, or shows any server message, resends changed user
 * data and opens the menu.
 */
package hu.privavio.android.ubmgla.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.privavio.android.ubmgla.ActDbUpdate;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.SaveUserChanged;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.fragments.Login;
import hu.privavio.android.ubmgla.utils.GAlertDialog;
import hu.privavio.android.utils.Connectivity;
import hu.privavio.android.utils.Log;

import java.util.Calendar;

/**
 * Broadcast<br/>
 * Handles the result of database check
 *
 */
public class DatabaseCheckBroadcastReceiver extends BroadcastReceiver {
	
	private ActDbUpdate mActivity;
	
	public DatabaseCheckBroadcastReceiver(ActDbUpdate activity) {
		super();
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("onReceive");
		if(intent.getAction().equals(DbCheckService.USER_CHECK_FINISHED_BROADCAST)) {
			
			Calendar cal = Calendar.getInstance();
			// Each error branch below compares this last sign-on time with now. The limit 14L * 24
			// * 60 * 60 * 1000 is 1,209,600,000 ms, and Math.abs makes a date that far in the
			// future count too.
			cal.setTime(UserDbAdapter.getCurrentUser().getLastSsoDate());
			
			switch ((Login.LoginStatus) intent.getSerializableExtra(DbCheckService.RESULT)) {
				// A successful user check leaves the check dialog open.
				case SUCCESS :
					
					break;
					
				// These three connection and response errors share one message. ERR_WRONG_USER and
				// ERR_USER_NOT_ACTIVATED repeat the same age test with their own messages.
				case ERR_CONNECTION :
				case ERR_SERVER_EMPTY_RESPONSE :
				case ERR_MALLFORMED_XML_IN_RESPONSE :
					
					// Log out once the last successful sign-on is more than 14 days old
					if (Math.abs(Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis()) > 14L * 24 * 60 * 60 * 1000) {
						DbCheckService.logout(mActivity);
						break;
					} else {
						mActivity.dismissDbCheckDialog();
						
						// The message is set statically before showDialogFragment, so it is
						// already in place when dialog 49363 is requested.
						ActDbUpdate.setLoginErrorMessage(mActivity.getResources().getString(R.string.login_sso_na));
						mActivity.showDialogFragment(49363);
						break;
					}
				
				case ERR_WRONG_USER :
					
					if (Math.abs(Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis()) > 14L * 24 * 60 * 60 * 1000) {
						DbCheckService.logout(mActivity);
						break;
					} else {
						mActivity.dismissDbCheckDialog();
						
						ActDbUpdate.setLoginErrorMessage(mActivity.getResources().getString(R.string.login_incorrect_data));
						mActivity.showDialogFragment(49363);
						break;
					}
					
				case ERR_USER_NOT_ACTIVATED :
					
					if (Math.abs(Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis()) > 14L * 24 * 60 * 60 * 1000) {
						DbCheckService.logout(mActivity);
						break;
					} else {
						mActivity.dismissDbCheckDialog();
						
						ActDbUpdate.setLoginErrorMessage(mActivity.getResources().getString(R.string.login_user_not_activated));
						mActivity.showDialogFragment(49363);
						break;
					}
					
				// Any other status only dismisses the check dialog.
				default:
					
					mActivity.dismissDbCheckDialog();
			}
		} else if(intent.getAction().equals(DbCheckService.DB_CHECK_FINISHED_BROADCAST)) {

			mActivity.dismissDbCheckDialog();
			
			// A missing RESULT extra counts as a failed check and leads to DIALOG_TRY_AGAIN.
			boolean result = intent.getBooleanExtra(DbCheckService.RESULT, false);
			
			if (result) {
				//If the DbCheck was done successfully we note the current time
				SharedPreferences.Editor editor = AppDordeZo.getPrefs().edit();
				editor.putLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, Calendar.getInstance().getTimeInMillis());
				// commit writes synchronously, so the check date is stored before any dialog below
				// is requested.
				editor.commit();
				
				// Missing databases take priority over updates. Only this path sets
				// misDownloadInProgress. On a slow connection both paths ask first with dialog
				// DIALOG_SLOW_NET.
				if (AppDordeZo.getNonExistingDbs().size() != 0) {
					mActivity.misDownloadInProgress = true;
					if (!Connectivity.isConnectedFast()) {
						//showing confirmation dialog for mobile network traffic
						mActivity.showDialogFragment(ActDbUpdate.DIALOG_SLOW_NET);
					} else {
						mActivity.showDialogFragment(ActDbUpdate.DIALOG_DOWNLOAD_REQUIRED);
					}
					
				} else {
					// With no missing databases but pending updates, a fast connection asks with
					// UPDATE_NEEDED, and misDownloadInProgress is left unchanged.
					if (AppDordeZo.mDbsNeedsToBeUpdated.size() > 0) {
						if (Connectivity.isConnectedFast()) {
							mActivity.showDialogFragment(ActDbUpdate.UPDATE_NEEDED);
						} else {
							//showing confirmation dialog for mobile network traffic
							mActivity.showDialogFragment(ActDbUpdate.DIALOG_SLOW_NET);						
						}
					} else {
						
						// An optional server message is shown in a dialog whose only button closes
						// it; the menu opens whether or not it appears.
						if (intent.getStringExtra(DbCheckService.EXTRA_MESSAGE) != null) {
							GAlertDialog alertDialog = new GAlertDialog(mActivity);
					    	alertDialog.setTitle(null);
							alertDialog.setMessage(intent.getStringExtra(DbCheckService.EXTRA_MESSAGE));
							alertDialog.setNegativeButton(R.string.close_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialog.show();
						} 
		    	    	
						//Sending the user changed to the server
						if (AppDordeZo.getPrefs().getBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, false)) {
							// mSaveUserTask must already be non-null here. A new send starts only
							// when the changed flag is set and no send is running.
							if (AppDordeZo.mSaveUserTask.getStatus() != AsyncTask.Status.RUNNING) {
								AppDordeZo.mSaveUserTask = new SaveUserChanged(mActivity);
								AppDordeZo.mSaveUserTask.execute();
							}
						}
						
						mActivity.openMenu();
					}
				}
				
			} else {
				//In case we got a result that DbCheck failed then we show the relevant error dialog
				mActivity.showDialogFragment(ActDbUpdate.DIALOG_TRY_AGAIN);
			}
		}
	}
	
}
