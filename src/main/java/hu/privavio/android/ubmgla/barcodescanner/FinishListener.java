/*
 * Finishes the given activity whichever way its dialog ends, by any button press or by cancelling;
 * the button index is ignored.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when its dialog is answered or cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

  /**
   * Kept for the listener's lifetime; finish is called on it for every event.
   */
  private final Activity activityToFinish;

  public FinishListener(final Activity activityToFinish) {
    this.activityToFinish= activityToFinish;
  }

  public void onCancel(final DialogInterface dialogInterface) {
    activityToFinish.finish();
  }

  public void onClick(final DialogInterface dialogInterface, final int i) {
    activityToFinish.finish();
  }
}
