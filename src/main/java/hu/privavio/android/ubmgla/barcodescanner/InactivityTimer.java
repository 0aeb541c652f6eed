/*
 * Finishes the activity on the main looper once INACTIVITY_DELAY_MS pass without a restart.
 * onActivity and onResume restart the countdown; onPause and shutdown cancel it.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scanner after INACTIVITY_DELAY_MS without a scan while it is shown.
 */
public final class InactivityTimer {

  /**
   * 5 * 60 * 1000 = 300000 ms, that is five minutes.
   */
  private static final long INACTIVITY_DELAY_MS= 5 * 60 * 1000L;

  private final Handler handler;
  private final Runnable finishTask;

  public InactivityTimer(final Activity activity) {
    handler= new Handler(Looper.getMainLooper());
    finishTask= new Runnable() {
      public void run() {
        activity.finish();
      }
    };
  }

  /**
   * Starts the delay again.
   */
  public void onActivity() {
    // Removing first keeps at most one finish pending, so repeated calls only push the deadline
    // back.
    handler.removeCallbacks(finishTask);
    handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
  }

  public void onPause() {
    handler.removeCallbacks(finishTask);
  }

  public void onResume() {
    onActivity();
  }

  public void shutdown() {
    handler.removeCallbacks(finishTask);
  }
}
