/*
 * Runs the scan loop between the activity's thread and a background decode thread, using Android
 * messages. The constructor starts the decode thread and the preview; restartPreviewAndDecode then
 * moves the state from SUCCESS to PREVIEW and asks CameraManager for one frame, which goes to the
 * decode handler as R.id.decode, and one focus run, which comes back here as R.id.auto_focus.
 * DecodeHandler answers each frame with decode_succeeded or decode_failed. A failure requests the
 * next frame; a success ends the loop until a restart_preview message arrives. quitSynchronously
 * sets DONE, stops the decode looper and drops results still queued.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import hu.privavio.android.ubmgla.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the scan on the activity's thread: starts the preview, asks the camera for frames that a
 * decode thread reads with zxing, and passes a decoded barcode to the activity.
 */
public final class CaptureActivityHandler extends Handler {

  /**
   * Bundle key for the grey thumbnail that goes with decode_succeeded.
   */
  private static final String BARCODE_BITMAP= "barcode_bitmap";

  /**
   * PREVIEW while frames are being requested and decoded, SUCCESS after a result and as the
   * starting value, DONE after quitSynchronously.
   */
  private enum State {
    PREVIEW,
    SUCCESS,
    DONE
  }

  private final ActBarcodeScanner activity;
  private final DecodeThread decodeThread;
  private final CameraManager cameraManager;
  private State state;

  /**
   * Null or empty decode formats mean those of DecodeFormatManager (1D and QR codes).
   */
  public CaptureActivityHandler(final ActBarcodeScanner activity, final Collection<BarcodeFormat> decodeFormats,
      final String characterSet, final CameraManager cameraManager) {
    this.activity= activity;
    this.cameraManager= cameraManager;
    decodeThread= new DecodeThread(activity, decodeFormats, characterSet, cameraManager);
    decodeThread.start();
    // Must start as SUCCESS, because restartPreviewAndDecode acts only in that state.
    state= State.SUCCESS;

    cameraManager.startPreview();
    restartPreviewAndDecode();
  }

  @Override
  public void handleMessage(final Message message) {
    switch (message.what) {
      case R.id.auto_focus:
        // Focus again while scanning; stops once a barcode is found.
        if (state == State.PREVIEW) {
          cameraManager.requestAutoFocus(this, R.id.auto_focus);
        }
        break;
      case R.id.restart_preview:
        restartPreviewAndDecode();
        break;
      case R.id.decode_succeeded:
        // Leaving PREVIEW also ends the autofocus loop, because the auto_focus case asks again
        // only in PREVIEW.
        state= State.SUCCESS;
        final Bundle bundle= message.getData();
        // The thumbnail may be missing; handleDecode then receives null for it.
        final Bitmap barcode= bundle == null ? null : bundle.getParcelable(BARCODE_BITMAP);
        activity.handleDecode((Result) message.obj, barcode);
        break;
      case R.id.decode_failed:
        // Nothing found in this frame: decode the next one.
        state= State.PREVIEW;
        // getHandler blocks until the decode thread has created its handler.
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        break;
    }
  }

  /**
   * Stops the preview and the decode thread, and drops the results still queued.
   */
  public void quitSynchronously() {
    state= State.DONE;
    cameraManager.stopPreview();
    // The quit message queues behind any decode message already waiting, which is decoded first.
    Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
    try {
      // Waits at most 500 ms for the decode thread to end, then goes on either way.
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers further up still see it.
      Thread.currentThread().interrupt();
    }
    // Results already posted to this handler are removed, so the activity gets no decode after
    // quitting.
    removeMessages(R.id.decode_succeeded);
    removeMessages(R.id.decode_failed);
  }

  private void restartPreviewAndDecode() {
    // Ignored in PREVIEW and DONE, so a repeated restart cannot arm a second frame request, and
    // nothing restarts after quitting.
    if (state == State.SUCCESS) {
      state= State.PREVIEW;
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
      cameraManager.requestAutoFocus(this, R.id.auto_focus);
    }
  }

  /**
   * Thread with its own looper, on which DecodeHandler reads the frames.
   */
  private static final class DecodeThread extends Thread {

    private final ActBarcodeScanner activity;
    private final CameraManager cameraManager;
    private final Map<DecodeHintType, Object> hints;
    /**
     * Opened once run has created the handler, so other threads can call getHandler before the
     * looper exists.
     */
    private final CountDownLatch handlerInitLatch;
    private Handler handler;

    DecodeThread(final ActBarcodeScanner activity, Collection<BarcodeFormat> decodeFormats,
        final String characterSet, final CameraManager cameraManager) {
      this.activity= activity;
      this.cameraManager= cameraManager;
      handlerInitLatch= new CountDownLatch(1);

      // Null or empty formats are replaced by a new EnumSet of the 1D and QR sets; the caller's
      // collection is never changed.
      if (decodeFormats == null || decodeFormats.isEmpty()) {
        decodeFormats= EnumSet.noneOf(BarcodeFormat.class);
        decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
        decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
      }
      hints= new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
      // POSSIBLE_FORMATS limits what the reader tries; CHARACTER_SET is added only when the caller
      // gives one.
      hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
      if (characterSet != null) {
        hints.put(DecodeHintType.CHARACTER_SET, characterSet);
      }
    }

    Handler getHandler() {
      try {
        // If interrupted before run has counted down, this returns the field as it is, which may
        // still be null.
        handlerInitLatch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return handler;
    }

    @Override
    public void run() {
      // The looper must be prepared on this thread before the handler is built, so that the
      // handler is bound to this thread's queue.
      Looper.prepare();
      handler= new DecodeHandler(activity, cameraManager, hints);
      handlerInitLatch.countDown();
      Looper.loop();
    }
  }

  private static final class DecodeHandler extends Handler {

    private final ActBarcodeScanner activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader multiFormatReader;
    /**
     * Cleared on quit, so any message still queued behind the quit is ignored.
     */
    private boolean running= true;

    DecodeHandler(final ActBarcodeScanner activity, final CameraManager cameraManager,
        final Map<DecodeHintType, Object> hints) {
      this.activity= activity;
      this.cameraManager= cameraManager;
      multiFormatReader= new MultiFormatReader();
      multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(final Message message) {
      if (!running) {
        return;
      }
      switch (message.what) {
        case R.id.decode:
          decode((byte[]) message.obj, message.arg1, message.arg2);
          break;
        case R.id.quit:
          running= false;
          // Quitting the looper lets Looper.loop in run return, and the thread ends.
          Looper.myLooper().quit();
          break;
      }
    }

    /**
     * Decodes the framing rectangle of one YUV preview frame and reports success or failure to
     * the activity's handler.
     */
    private void decode(final byte[] data, final int width, final int height) {
      Result rawResult= null;
      // Null when the camera is closed; then nothing is decoded and decode_failed is reported.
      final PlanarYUVLuminanceSource source= cameraManager.buildLuminanceSource(data, width, height);
      if (source != null) {
        final BinaryBitmap bitmap= new BinaryBitmap(new HybridBinarizer(source));
        try {
          // decodeWithState reuses the readers set up by setHints, instead of setting them up
          // again for each frame.
          rawResult= multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
          // not found in this frame
        } finally {
          // reset runs whether or not the decode worked, so no state carries over into the next
          // frame.
          multiFormatReader.reset();
        }
      }

      // If the activity has no handler, the result is dropped. Since no decode_failed is sent
      // either, no further frame is requested.
      final Handler handler= activity.getHandler();
      if (handler == null) {
        return;
      }
      if (rawResult != null) {
        final Message message= Message.obtain(handler, R.id.decode_succeeded, rawResult);
        final Bundle bundle= new Bundle();
        // source is non-null here, because a result exists only when the source was built.
        bundle.putParcelable(BARCODE_BITMAP, toBitmap(source));
        message.setData(bundle);
        message.sendToTarget();
      } else {
        Message.obtain(handler, R.id.decode_failed).sendToTarget();
      }
    }

    /**
     * Grey thumbnail of the decoded area.
     */
    private static Bitmap toBitmap(final PlanarYUVLuminanceSource source) {
      // renderThumbnail gives opaque grey ARGB pixels of a downscaled copy of the crop, row by
      // row, so the stride passed below equals the width.
      final int[] pixels= source.renderThumbnail();
      final int width= source.getThumbnailWidth();
      final int height= source.getThumbnailHeight();
      return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }
  }
}
