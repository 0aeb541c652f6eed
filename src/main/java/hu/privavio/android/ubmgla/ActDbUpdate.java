/*
 * Abstract base activity that keeps its screens behind two gates: a stored user id and a complete
 * set of local databases. On creation it attaches itself to the shared update task in AppDordeZo
 * and either reshows the last dialog, shows the progress dialog for a running task, or calls
 * checkDb. checkDb starts DbCheckService behind a non-cancelable check dialog, opens the menu, or
 * logs the user out when offline. Results come back as local broadcasts to a receiver that is
 * registered in onResume and unregistered in onPause. Dialogs are chosen by integer id in
 * showDialogFragment, and buttons there start DbUpdate or SaveUserChanged tasks. Subclasses supply
 * the screen through openMenu.
 */
package hu.privavio.android.ubmgla;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.fragments.GLDialogFragment;
import hu.privavio.android.ubmgla.service.DatabaseCheckBroadcastReceiver;
import hu.privavio.android.ubmgla.service.DbCheckService;
import hu.privavio.android.utils.Connectivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Instances share the update and save tasks, the missing-db lookup and the preferences through
 * static members of AppDordeZo, so a recreated activity finds a task started by an earlier
 * instance.
 */
public abstract class ActDbUpdate extends FragmentActivity {

    public final static int	NOT_UPDATED = 0;

    private	SharedPreferences	mPrefs;
    /**
     * Dialog fragments shown by showDialogFragment; onSaveInstanceState dismisses every one and
     * empties the set.
     */
    protected	Set<GLDialogFragment>      	    mDialogs;
    /**
     * Nothing in this class sets this to true; while it is true, isAnyDbMissingOrOldAppVersion
     * skips the download prompt.
     */
    public	    boolean	misDownloadInProgress = false;

    /** update actions **/
    public static final int UPDATE_NEEDED = 102;
    public static final int DOWNLOAD_STARTED = 1;
    public static final int DOWNLOAD_FINISHED = 2;
    public static final int UNZIP_FINISHED = 3;
    public static final int COPY_FINISHED = 4;

    /** dialogs **/
    public static final int DIALOG_APP_UPDATE_NEEDED = 100;
    /**
     * Each dialog id selects one case in showDialogFragment. An id with no case there still shows
     * an empty GLDialogFragment. None of the ids is 0, which lastDialog uses to mean no pending
     * dialog.
     */
    public static final int DIALOG_TRY_AGAIN = 49322;
    public static final int DIALOG_DOWNLOAD_REQUIRED = 101;
    public static final int DIALOG_NO_INTERNET_CONNECTION = 104;
    public static final int DIALOG_ERR = 49363;
    public static final int DIALOG_COPY_NEW_DB_ERR = 106;
    public static final int DIALOG_UNZIP_ERR = 107;
    public static final int DIALOG_NO_SPACE_LEFT_ERR = 108;
    public static final int DIALOG_UPDATE_ABORTED = 109;
    public static final int DIALOG_OUT_OF_MEMORY_ERROR = 49377;
    public static final int DIALOG_SLOW_NET = 110;
    /**
     * Id of the dialog shown last, or 0. Every button handler resets it, and onPostCreate and
     * onRestart reshow it instead of checking the databases.
     */
    private int lastDialog = 0;

    /**
     * Null until checkDb or the download dialog fills it from AppDordeZo.getNonExistingDbs(). The
     * download button adds the ids in AppDordeZo.mDbsNeedsToBeUpdated before handing the set to
     * DbUpdate.
     */
    private Set<Integer> missingDbIds;
    /**
     * Static, so a message set through setLoginErrorMessage is still there for DIALOG_ERR in any
     * later instance.
     */
    private static String loginErrorMessage = "";

    /** db check broadcasts **/
    private DatabaseCheckBroadcastReceiver mDbCheckReciever = new DatabaseCheckBroadcastReceiver(this);

    /**
     * Views of the update progress dialog, built once in onCreate; setProgressText writes the text
     * and the percent label.
     */
    private RelativeLayout muProgressLayout;
    private ProgressBar muProgressBar;
    private TextView muProgressText;
    private TextView muProgressPercent;
    private Dialog muProgressDialog;
    /**
     * Separate dialog for the server check. It reuses the same layout, with a fixed text and no
     * percent.
     */
    private Dialog muDbCheckDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onPostCreate, onRestart and onResume, which all read mPrefs.
        mPrefs = AppDordeZo.getPrefs();

        mDialogs = new HashSet<>();

        // Neither dialog can be cancelled with back, so only the dismiss methods or onDestroy
        // close them.
        muProgressDialog = new Dialog(ActDbUpdate.this, R.style.Dialog);
        LayoutInflater li = getLayoutInflater();
        muProgressLayout = (RelativeLayout) li.inflate(R.layout.o_progress, null, false);
        muProgressBar = (ProgressBar)muProgressLayout.findViewById(R.id.progressBar_db);
        muProgressText = (TextView)muProgressLayout.findViewById(R.id.progress_text_db);
        muProgressPercent = (TextView)muProgressLayout.findViewById(R.id.progress_percent_db);
        muProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));
        muProgressDialog.setCancelable(false);
        muProgressDialog.setContentView(muProgressLayout);
        muProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Consumes only the first press of the search key (repeat count 0); every other
                // key returns false and is handled as usual.
                if ((keyCode ==  KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true; // don't propagate event
                }
                return false;
            }
        });


        muDbCheckDialog = new Dialog(ActDbUpdate.this, R.style.Dialog);
        // Inflated a second time because a view can have only one parent, and each Dialog needs
        // its own view tree.
        RelativeLayout dbCheckLayout = (RelativeLayout) li.inflate(R.layout.o_progress, null, false);
        ProgressBar dbCheckProgressBar = (ProgressBar)dbCheckLayout.findViewById(R.id.progressBar_db);
        TextView dbCheckProgressText = (TextView)dbCheckLayout.findViewById(R.id.progress_text_db);
        dbCheckProgressText.setText(getResources().getString(R.string.checking_databases_text));
        TextView dbCheckProgressPercent = (TextView)dbCheckLayout.findViewById(R.id.progress_percent_db);
        // The check dialog shows only the spinner and the checking text.
        dbCheckProgressPercent.setVisibility(View.GONE);
        dbCheckProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));
        muDbCheckDialog.setCancelable(false);
        muDbCheckDialog.setContentView(dbCheckLayout);

		// When the drug database fails isProperDatabase, the file built from the external storage
		// path, getFilenameForId(3) and ".db3" is deleted. This happens before onPostCreate
		// reaches checkDb, which reads getNonExistingDbs.
		if (!DrugDbAdapter.getInstance().isProperDatabase()){
			File actualFolder = AppDordeZo.getExternalDbStoragePath();
			File file = new File(actualFolder + "/" + AppDordeZo.getFilenameForId(3) + ".db3");
			file.delete();
		}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        // Without a stored user id the activity closes itself; isFinishing avoids a second finish
        // call.
        if (!mPrefs.contains(AppDordeZo.PREF_USER_ID)) {
            if (!isFinishing())
                finish();
        } else {
            // Attaches this instance to the shared update task; onDestroy detaches it only if it
            // is still the attached one.
            AppDordeZo.mDbUpdateTask.setActivity(this);
            // A pending dialog takes priority over any check.
            if (lastDialog != 0){
                showDialogFragment(lastDialog);
            } else {
                // If either shared task is already running, only the progress dialog is shown and
                // no new check starts.
                if ((AppDordeZo.mDbUpdateTask.getStatus() == AsyncTask.Status.RUNNING) || (AppDordeZo.mSaveUserTask.getStatus() == AsyncTask.Status.RUNNING)){
                    muProgressDialog.show();
                } else {
                    checkDb();
                }
            }
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Same user-id gate as onPostCreate, but the task is not reattached here because this
        // instance was never destroyed.
        if (!mPrefs.contains(AppDordeZo.PREF_USER_ID)) {
            if (!isFinishing())
                finish();
        } else {
            if (lastDialog != 0){
                showDialogFragment(lastDialog);
            } else {
                // Rechecks only when isUpdateNeeded is true and no update task is running; a
                // running save task does not block it here.
                if (isUpdateNeeded() && AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
                    checkDb();
                }
            }
        }
    }

    /**
     * Check if there is any app user and any db on the device.
     * If is missing it finish it.
     */
    protected void onResume() {

        // There is no return after finish. Execution still reaches the receiver registration,
        // because onPause always unregisters.
        if (!mPrefs.contains(AppDordeZo.PREF_USER_ID)) {
            if (!isFinishing())
                finish();

        }
        // in case any db has been removed, check it here
        if (!(this instanceof ActInitial)) {
            // Every subclass except ActInitial closes when any database file is missing.
            if (AppDordeZo.getNonExistingDbs().size() > 0) {
                if (!isFinishing())
                    finish();
            }
        }

        // The same receiver is registered twice with one action each, so it receives both
        // broadcasts. A single unregisterReceiver in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDbCheckReciever, new IntentFilter(DbCheckService.USER_CHECK_FINISHED_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDbCheckReciever, new IntentFilter(DbCheckService.DB_CHECK_FINISHED_BROADCAST));

        super.onResume();
    }

    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDbCheckReciever);
        super.onPause();
    }

    /**
     * Returns true if a db is missing or the databases were not checked today yet.
     */
    private boolean isUpdateNeeded() {
        // Starts at true, so a missing or stale check date gives true. The timestamp defaults to 1
        // ms when absent, which never lands on the current day. Only YEAR and DAY_OF_YEAR are
        // compared: a check at 08:00 and now at 23:00 on the same day gives false, while a check
        // one minute before midnight counts as stale one minute later.
        boolean result = true;

        if ((AppDordeZo.getNonExistingDbs().size() > 0))
            return true;

        Calendar lastCheck = Calendar.getInstance();
        lastCheck.setTimeInMillis(mPrefs.getLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, 1));
        Calendar now = Calendar.getInstance();

        if ((now.get(Calendar.YEAR) == lastCheck.get(Calendar.YEAR)) && (now.get(Calendar.DAY_OF_YEAR)== lastCheck.get(Calendar.DAY_OF_YEAR)))
            result = false;

        return result;
    }

    /**
     * Starts the server database check if needed, otherwise opens the menu.
     * Without connection the user is logged out if there is no current user
     * or the last sign-on is more than 14 days old.
     */
    private void checkDb() {

        // Fresh snapshot of the missing ids; the download dialog buttons reuse it later.
        missingDbIds = AppDordeZo.getNonExistingDbs();

        Calendar lastCheck = Calendar.getInstance();
        lastCheck.setTimeInMillis(mPrefs.getLong(AppDordeZo.PREF_LAST_DBCHECK_DATE, 1));
        Calendar now = Calendar.getInstance();

        // Already checked today
        if ((now.get(Calendar.YEAR) == lastCheck.get(Calendar.YEAR)) && (now.get(Calendar.DAY_OF_YEAR)== lastCheck.get(Calendar.DAY_OF_YEAR))) {

            if (!missingDbIds.isEmpty()) {

                if (Connectivity.isConnected()) {
                    // The service runs with CHECK_TYPE 0 through the application context, so it
                    // does not depend on this activity's lifetime; the check dialog stays up until
                    // dismissDbCheckDialog closes it.
                    final Intent startCheckService = new Intent(AppDordeZo.getContext(), DbCheckService.class)
                            .putExtra(DbCheckService.CHECK_TYPE, 0);
                    AppDordeZo.getContext().startService(startCheckService);
                    showDbCheckDialog();
                } else {
                    showDialogFragment(DIALOG_NO_INTERNET_CONNECTION);
                }

            } else {
                    // Checked today with nothing missing, so the screen opens without contacting
                    // the server.
                    openMenu();
            }

        } else {

            // Not checked today: when online, the check runs whether or not a database is missing.
            if (Connectivity.isConnected()) {

                final Intent startCheckService = new Intent(AppDordeZo.getContext(), DbCheckService.class)
                        .putExtra(DbCheckService.CHECK_TYPE, 0);
                AppDordeZo.getContext().startService(startCheckService);
                showDbCheckDialog();

            } else {

                // Offline and unchecked today: access depends on how long ago the current user
                // last signed on.
                final Calendar cal = Calendar.getInstance();
                if (UserDbAdapter.getCurrentUser() != null) {
                    cal.setTime(UserDbAdapter.getCurrentUser().getLastSsoDate());
                    // Whole days, truncated by integer division, and absolute so a sign-on date in
                    // the future also counts. For example, 14 days 23 hours gives 14 and opens the
                    // menu, while 15 days gives 15 and logs out.
                    final long difference = Math.abs(System.currentTimeMillis() - cal.getTimeInMillis()) / (24L * 60 * 60 * 1000);

                    if (difference > 14){
                        // Removes the six stored keys in one synchronous commit, then closes the
                        // activity.
                        final SharedPreferences.Editor edit = mPrefs.edit();
                        edit.remove("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED");
                        edit.remove("hu.privavio.android.ubmgla.prefs.compact_list_mode");
                        edit.remove("hu.privavio.android.ubmgla.prfs.db.gkk.id");
                        edit.remove("hu.privavio.android.ubmgla.prefs.LAST_DBCHECK");
                        edit.remove("hu.privavio.android.ubmgla.prefs.USER_ID_STRING");
                        edit.remove("hu.privavio.android.ubmgla.prfs.la_accepted");
                        edit.commit();
                        finish();
                    } else {
                        openMenu();
                    }

                } else {

                    // Without a current user, offline access is refused with the same key removal.
                    final SharedPreferences.Editor edit = mPrefs.edit();
                    edit.remove("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED");
                    edit.remove("hu.privavio.android.ubmgla.prefs.compact_list_mode");
                    edit.remove("hu.privavio.android.ubmgla.prfs.db.gkk.id");
                    edit.remove("hu.privavio.android.ubmgla.prefs.LAST_DBCHECK");
                    edit.remove("hu.privavio.android.ubmgla.prefs.USER_ID_STRING");
                    edit.remove("hu.privavio.android.ubmgla.prfs.la_accepted");
                    edit.commit();
                    finish();

                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Dismiss all dialogs
        for (final GLDialogFragment fr : mDialogs) {
            if (fr != null) {
                fr.dismiss();
            }
        }
        mDialogs.clear();

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached so the task does not update a destroyed activity, unless onPostCreate of the
        // next instance has already attached it.
        if (AppDordeZo.mDbUpdateTask.getActivity() == this)
            AppDordeZo.mDbUpdateTask.setActivity(null);

        // Dismissed here so no dialog window stays attached to a destroyed activity.
        if(muDbCheckDialog.isShowing()){
            muDbCheckDialog.dismiss();
        }

        if (muProgressDialog.isShowing()){
            muProgressDialog.dismiss();
        }
    }

    /**
     * Empty hook that subclasses override; it is called once checks pass or the user declines an
     * update.
     */
    public void openMenu() {
    }

    /**
     * Empties this activity's missing set and the shared update set, so later dialogs see nothing
     * pending, then opens the menu.
     */
    public void clear() {
        if (missingDbIds != null) missingDbIds.clear();
        AppDordeZo.mDbsNeedsToBeUpdated.clear();
        openMenu();
    }

    /**
     * Returns true when a database is missing or the stored required version (0 if absent) is
     * above AppDordeZo.APP_VERSION. It also acts on the result: an old version shows only the app
     * update dialog, even if a database is missing.
     */
    public boolean isAnyDbMissingOrOldAppVersion() {

        final int reqAppVersion = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_APP_VERSION_REQUIED, 0);
        boolean oldAppVersion;
        if (reqAppVersion > AppDordeZo.APP_VERSION) {
            oldAppVersion = true;
        } else {
            oldAppVersion = false;
        }

        // Check if there is any db missing on the device.
        // If so, ask the user to download it.
        boolean dbMissing;
        if (AppDordeZo.getNonExistingDbs().size() > 0) {
            dbMissing = true;
        } else {
            dbMissing = false;
        }

        if (oldAppVersion) {
            showDialogFragment(DIALOG_APP_UPDATE_NEEDED);

        } else {
            if (dbMissing) {
                // With no remote status fetched yet, a download cannot be offered, so the server
                // check runs first.
                if (AppDordeZo.mRemoteDbStatus.size() == 0) {
                    // There is a missing db and the remote db status has not been fetched yet. Start the check first.
                    final Intent startCheckService = new Intent(AppDordeZo.getContext(), DbCheckService.class)
                            .putExtra(DbCheckService.CHECK_TYPE, 0);
                    AppDordeZo.getContext().startService(startCheckService);
                    showDbCheckDialog();
                } else {
                    // The remote db status is known
                    if (!misDownloadInProgress)
                        showDialogFragment(DIALOG_DOWNLOAD_REQUIRED);
                }
            }
        }
        return dbMissing || oldAppVersion;
    }

    /**
     * Builds a new fragment on each call. The three download cases return without showing anything
     * while the update task runs; every other id falls through to the show at the end.
     */
    public void showDialogFragment(final int id) {

        final GLDialogFragment fr = new GLDialogFragment();

        switch (id) {
            case DIALOG_APP_UPDATE_NEEDED:
                fr.setTitle(R.string.app_update_alert_title)
                        .setMessage(R.string.app_update_alert_message)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clears lastDialog before leaving so the update prompt is not
                                // reshown on return.
                                fr.dismiss();
                                lastDialog = 0;
                                final Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=hu.privavio.android.ubmgla"));
                                startActivity(i);
                            }
                        });
                break;

            case DIALOG_DOWNLOAD_REQUIRED:

                // While an update is running, no second download prompt is created and lastDialog
                // stays unchanged.
                if (AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING)
                    fr.setTitle(R.string.download_alert_title)
                            .setMessage(R.string.download_alert_message)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    fr.dismiss();
                                    lastDialog = 0;
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Connectivity.isConnected()) {
                                        // Set union with the ids that need updating, so an id both
                                        // missing and outdated is downloaded once.
                                        if (missingDbIds == null)
                                            missingDbIds = AppDordeZo.getNonExistingDbs();
                                        missingDbIds.addAll(AppDordeZo.mDbsNeedsToBeUpdated);
                                        if (AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
                                            // A new DbUpdate is created each time because an
                                            // AsyncTask can execute only once; it gets a list copy
                                            // of the set.
                                            AppDordeZo.mDbUpdateTask = new DbUpdate(ActDbUpdate.this);
                                            AppDordeZo.mDbUpdateTask.execute(new ArrayList<>(missingDbIds));
                                        }
                                        fr.dismiss();
                                        lastDialog = 0;
                                    } else {
                                        // Offline: this dialog stays open and the no-connection
                                        // dialog is shown on top of it.
                                        showDialogFragment(DIALOG_NO_INTERNET_CONNECTION);
                                    }
                                }
                            });
                else
                    return;
                break;

            case DIALOG_UPDATE_ABORTED:
                // This case and the three error cases below send the user back to ActInitial with
                // CLEAR_TOP and close this activity. Inside ActInitial the button only closes the
                // dialog.
                fr.setTitle(R.string.update_aborted)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fr.dismiss();
                                lastDialog = 0;
                                if (!(ActDbUpdate.this instanceof ActInitial)) {
                                    final Intent i = new Intent(ActDbUpdate.this, ActInitial.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
                break;

            case DIALOG_COPY_NEW_DB_ERR:
                // Same return path as DIALOG_UPDATE_ABORTED, with the copy error message.
                fr.setTitle(R.string.update_aborted)
                        .setMessage(R.string.alert_err_during_copy)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fr.dismiss();
                                lastDialog = 0;
                                if (!(ActDbUpdate.this instanceof ActInitial)) {
                                    final Intent i = new Intent(ActDbUpdate.this, ActInitial.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
                break;

            case DIALOG_NO_SPACE_LEFT_ERR:
                // Same return path, with the out-of-space message.
                fr.setTitle(R.string.update_aborted)
                        .setMessage(R.string.alert_err_no_space_left)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fr.dismiss();
                                lastDialog = 0;
                                if (!(ActDbUpdate.this instanceof ActInitial)) {
                                    final Intent i = new Intent(ActDbUpdate.this, ActInitial.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
                break;

            case DIALOG_UNZIP_ERR:
                // Same return path, with the unzip error message.
                fr.setTitle(R.string.update_aborted)
                        .setMessage(R.string.alert_err_during_unzip)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fr.dismiss();
                                lastDialog = 0;
                                if (!(ActDbUpdate.this instanceof ActInitial)) {
                                    final Intent i = new Intent(ActDbUpdate.this, ActInitial.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
                break;

            case DIALOG_NO_INTERNET_CONNECTION:
                // Informational only; the button clears lastDialog and nothing else.
                fr.setTitle(R.string.network_na_title)
                        .setMessage(R.string.network_na_text)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fr.dismiss();
                                lastDialog = 0;
                            }
                        });
                break;

            case DIALOG_SLOW_NET:

                // Download prompt for a slow network; skipped entirely while an update runs.
                if (AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING)

                    fr.setTitle(R.string.download_alert_title)
                            .setMessage(getResources().getString(R.string.no_wifi_alert))
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    fr.dismiss();
                                    lastDialog = 0;
                                    // Declining still saves pending user changes when the
                                    // preference flag is set and no save task is running.
                                    if (mPrefs.getBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, false)) {
                                        if (AppDordeZo.mSaveUserTask.getStatus() != AsyncTask.Status.RUNNING) {
                                            AppDordeZo.mSaveUserTask = new SaveUserChanged(ActDbUpdate.this);
                                            AppDordeZo.mSaveUserTask.execute();
                                        }
                                    }
                                    // The menu opens only when no database is missing, since a
                                    // missing one leaves nothing to show.
                                    if (missingDbIds.isEmpty()) openMenu();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Connectivity.isConnected()) {
                                        if (AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
                                            AppDordeZo.mDbUpdateTask = new DbUpdate(ActDbUpdate.this);
                                            // Downloads only the outdated ids from
                                            // AppDordeZo.mDbsNeedsToBeUpdated, not missingDbIds.
                                            AppDordeZo.mDbUpdateTask.execute(new ArrayList<>(AppDordeZo.mDbsNeedsToBeUpdated));
                                        }
                                        fr.dismiss();
                                        lastDialog = 0;
                                    } else {
                                        showDialogFragment(DIALOG_NO_INTERNET_CONNECTION);
                                        // Offline: shows the connection dialog and, if nothing is
                                        // missing, also opens the menu beneath it.
                                        if (missingDbIds.isEmpty()) openMenu();
                                    }
                                }
                            });
                else
                    return;
                break;

            case UPDATE_NEEDED:

                // Optional update prompt. Unlike DIALOG_SLOW_NET, declining or being offline
                // always opens the menu.
                if (AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING)
                    fr.setTitle(R.string.download_alert_title)
                            .setMessage(getResources().getString(R.string.download_alert_message))
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    fr.dismiss();
                                    lastDialog = 0;
                                    if (mPrefs.getBoolean(AppDordeZo.PREF_USER_CHANGED_BOOL, false)) {
                                        if (AppDordeZo.mSaveUserTask.getStatus() != AsyncTask.Status.RUNNING) {
                                            AppDordeZo.mSaveUserTask = new SaveUserChanged(ActDbUpdate.this);
                                            AppDordeZo.mSaveUserTask.execute();
                                        }
                                    }
                                    openMenu();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Connectivity.isConnected()) {
                                        if (AppDordeZo.mDbUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
                                            AppDordeZo.mDbUpdateTask = new DbUpdate(ActDbUpdate.this);
                                            AppDordeZo.mDbUpdateTask.execute(new ArrayList<>(AppDordeZo.mDbsNeedsToBeUpdated));
                                        }
                                        fr.dismiss();
                                        lastDialog = 0;
                                    } else {
                                        showDialogFragment(DIALOG_NO_INTERNET_CONNECTION);
                                        openMenu();
                                    }
                                }
                            });
                else
                    return;

                break;
            // Retries by rerunning checkDb before dismissing, so checkDb may already have shown
            // its next dialog.
            case DIALOG_TRY_AGAIN:
                fr.setTitle(R.string.alert_temp_error_title)
                        .setMessage(R.string.alert_temp_error_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                lastDialog = 0;
                                checkDb();
                                fr.dismiss();
                            }

                        });
                break;

            case DIALOG_ERR:
                // Cannot be cancelled, so the user must press OK. That clears the six stored keys,
                // starts ActLogin and closes this activity.
                fr.setCancelable(false);
                // Uses whatever message was last set through setLoginErrorMessage; by default it
                // is blank.
                fr.setMessage(ActDbUpdate.loginErrorMessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fr.dismiss();
                                lastDialog = 0;
                                final SharedPreferences.Editor edit = mPrefs.edit();
                                edit.remove("hu.privavio.android.ubmgla.prefs.PREF_OLD_PASSWORD_ENCRYPTED");
                                edit.remove("hu.privavio.android.ubmgla.prefs.compact_list_mode");
                                edit.remove("hu.privavio.android.ubmgla.prfs.db.gkk.id");
                                edit.remove("hu.privavio.android.ubmgla.prefs.LAST_DBCHECK");
                                edit.remove("hu.privavio.android.ubmgla.prefs.USER_ID_STRING");
                                edit.remove("hu.privavio.android.ubmgla.prfs.la_accepted");
                                edit.commit();

                                final Intent i = new Intent(ActDbUpdate.this, ActLogin.class);
                                startActivity(i);
                                finish();
                            }
                        });
                break;

            // Same retry as DIALOG_TRY_AGAIN, with the out-of-memory texts.
            case DIALOG_OUT_OF_MEMORY_ERROR:
                fr.setTitle(R.string.spc_document_outofmemory_title)
                        .setMessage(R.string.spc_document_outofmemory_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                lastDialog = 0;
                                checkDb();
                                fr.dismiss();
                            }
                        });
        }
        try {
            // Every dialog uses the same tag. If show throws IllegalStateException, as it does
            // after the state is saved, the fragment is neither tracked nor remembered in
            // lastDialog.
            fr.show(getSupportFragmentManager(), "DIALOG_DOWNLOAD_REQUIRED");
            mDialogs.add(fr);
            lastDialog = id;
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Replaces the check dialog's text; findViewById works here because onCreate already set the
     * content view.
     */
    public void showLoading(String info){
        ((TextView) muDbCheckDialog.findViewById(R.id.progress_text_db)).setText(info);
        muDbCheckDialog.show();
    }

    public static String getLoginErrorMessage() {
        return ActDbUpdate.loginErrorMessage;
    }

    /**
     * Static setter, so the message stays with the class, not with one activity instance.
     */
    public static void setLoginErrorMessage(String loginErrorMessage) {
        ActDbUpdate.loginErrorMessage = loginErrorMessage;
    }

    public void showProgressDialog(){
        // Each show and dismiss method checks isShowing first, so repeated calls have no effect.
        if(!muProgressDialog.isShowing()){
            muProgressDialog.show();
        }
    }

    public void dismissProgressDialog(){
        if(muProgressDialog.isShowing())
            muProgressDialog.dismiss();
    }

    public void showDbCheckDialog(){
        if(!muDbCheckDialog.isShowing()){
            muDbCheckDialog.show();
        }
    }

    public void dismissDbCheckDialog(){
        if(muDbCheckDialog.isShowing())
            muDbCheckDialog.dismiss();
    }

    /**
     * Both labels belong to the update progress dialog; the check dialog's percent label is
     * separate and hidden.
     */
    public void setProgressText(String text, String percent){
        muProgressText.setText(text);
        muProgressPercent.setText(percent);
    }

    /**
     * Read access to the public download flag that isAnyDbMissingOrOldAppVersion consults.
     */
    public boolean isMisDownloadInProgress() {
        return misDownloadInProgress;
    }

}
