/*
 * Wraps the one Camera the scanner uses and shares it between the activity's thread and the decode
 * thread. openDriver must run first, then startPreview; after that requestPreviewFrame and
 * requestAutoFocus each arm a callback that posts a single message to the caller's Handler and
 * then clears that handler. The screen size read in openDriver feeds getFramingRect, which
 * buildLuminanceSource scales onto each frame. The preview size read there is sent with every
 * frame. stopPreview clears both callbacks so no message arrives after the preview ends, and
 * closeDriver releases the camera and resets the flag and the cached rectangle.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera: opens it onto the preview surface, starts and stops the preview, hands single
 * preview frames to a handler and asks for autofocus.
 */
public final class CameraManager {

  /**
   * Delay between the end of a focus run and the handler's message; it paces the repeated
   * autofocus requests of the scan loop.
   */
  private static final long AUTOFOCUS_INTERVAL_MS= 1500L;

  private final Context context;
  private final PreviewCallback previewCallback;
  private final AutoFocusCallback autoFocusCallback;
  private Camera camera;
  /**
   * True only between startPreview and stopPreview or closeDriver; frame and focus requests are
   * ignored while it is false.
   */
  private boolean previewing;
  private Point screenResolution;
  private Point previewResolution;
  /**
   * Computed once by getFramingRect and cleared only by closeDriver.
   */
  private Rect framingRect;

  public CameraManager(final Context context) {
    this.context= context;
    previewCallback= new PreviewCallback();
    autoFocusCallback= new AutoFocusCallback();
  }

  /**
   * Opens the camera onto the surface and sets its flash as ActBarcodeScanner.isFlashOn asks.
   */
  public void openDriver(final SurfaceHolder holder) throws IOException {
    // An already open camera is reused, so a second openDriver only rebinds the surface and
    // rereads the sizes.
    if (camera == null) {
      // Camera.open returns null on a device without a back-facing camera, which is turned into
      // the IOException below.
      camera= Camera.open();
      if (camera == null) {
        throw new IOException("No camera to open");
      }
    }
    camera.setPreviewDisplay(holder);

    final Display display= ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    screenResolution= new Point();
    display.getSize(screenResolution);

    // The camera's current preview size is read and kept as it is, so frames arrive at exactly
    // previewResolution.
    final Camera.Parameters parameters= camera.getParameters();
    final Camera.Size size= parameters.getPreviewSize();
    previewResolution= new Point(size.width, size.height);
    // The flash follows the flag at each open; setFlash only changes the parameters object, and
    // setParameters applies it.
    setFlash(parameters, ActBarcodeScanner.isFlashOn);
    camera.setParameters(parameters);
  }

  public void closeDriver() {
    if (camera != null) {
      camera.release();
      camera= null;
      previewing= false;
      framingRect= null;
    }
  }

  public void startPreview() {
    if (camera != null && !previewing) {
      camera.startPreview();
      previewing= true;
    }
  }

  public void stopPreview() {
    if (camera != null && previewing) {
      camera.stopPreview();
      // Clearing the handlers means a frame or focus result that arrives after stopping is dropped
      // and not posted.
      previewCallback.setHandler(null, 0);
      autoFocusCallback.setHandler(null, 0);
      previewing= false;
    }
  }

  /**
   * The next preview frame goes to the handler as message (arg1 width, arg2 height, obj the YUV
   * data); later frames are dropped until this is called again.
   */
  public void requestPreviewFrame(final Handler handler, final int message) {
    if (camera != null && previewing) {
      previewCallback.setHandler(handler, message);
      // The camera calls a one-shot callback once, and onPreviewFrame also clears its handler, so
      // each request yields at most one decode message.
      camera.setOneShotPreviewCallback(previewCallback);
    }
  }

  /**
   * When the focus run ends, message reaches the handler after AUTOFOCUS_INTERVAL_MS.
   */
  public void requestAutoFocus(final Handler handler, final int message) {
    if (camera != null && previewing) {
      autoFocusCallback.setHandler(handler, message);
      try {
        camera.autoFocus(autoFocusCallback);
      } catch (RuntimeException e) {
        // a camera without autofocus: the preview simply goes on
        autoFocusCallback.setHandler(null, 0);
      }
    }
  }

  /**
   * The scan area in screen coordinates: the middle three quarters of the screen's width and
   * height. Null until the camera is open.
   */
  public Rect getFramingRect() {
    // A null screenResolution means openDriver has not run yet.
    if (camera == null || screenResolution == null) {
      return null;
    }
    if (framingRect == null) {
      // On a 1080x1920 screen: width 810 and height 1440, left (1080-810)/2 = 135, top
      // (1920-1440)/2 = 240, giving Rect(135, 240, 945, 1680).
      final int width= screenResolution.x * 3 / 4;
      final int height= screenResolution.y * 3 / 4;
      final int left= (screenResolution.x - width) / 2;
      final int top= (screenResolution.y - height) / 2;
      framingRect= new Rect(left, top, left + width, top + height);
    }
    return framingRect;
  }

  /**
   * The framing rectangle scaled from the screen onto a frame of width x height, as a luminance
   * source over that part of the frame's Y plane. Null when there is no framing rectangle.
   */
  public PlanarYUVLuminanceSource buildLuminanceSource(final byte[] data, final int width, final int height) {
    final Rect frame= getFramingRect();
    if (frame == null) {
      return null;
    }
    // Each edge is scaled by the frame-to-screen ratio on its own axis, multiplying before
    // dividing. With the rectangle above and a 640x480 frame: left 135*640/1080 = 80, right
    // 945*640/1080 = 560, top 240*480/1920 = 60, bottom 1680*480/1920 = 420. The crop is therefore
    // always about the middle three quarters of the frame, whatever the screen's size.
    final int left= frame.left * width / screenResolution.x;
    final int right= frame.right * width / screenResolution.x;
    final int top= frame.top * height / screenResolution.y;
    final int bottom= frame.bottom * height / screenResolution.y;
    // The final false asks zxing not to mirror the crop horizontally.
    return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
  }

  /**
   * Off picks FLASH_MODE_OFF. On prefers TORCH over ON and falls back to ON only when TORCH is not
   * listed. A null list, meaning the camera reports no flash modes, or a wanted mode that is not
   * listed, leaves the parameters as they were.
   */
  private static void setFlash(final Camera.Parameters parameters, final boolean on) {
    final List<String> modes= parameters.getSupportedFlashModes();
    if (modes == null) {
      return;
    }
    if (!on) {
      if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      }
    } else if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    } else if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
    }
  }

  /**
   * Not static, because onPreviewFrame reads the outer previewResolution.
   */
  private final class PreviewCallback implements Camera.PreviewCallback {

    private Handler handler;
    private int message;

    void setHandler(final Handler handler, final int message) {
      this.handler= handler;
      this.message= message;
    }

    public void onPreviewFrame(final byte[] data, final Camera camera) {
      if (handler != null) {
        // arg1 and arg2 carry the preview size read at openDriver, not a size taken from this
        // frame.
        handler.obtainMessage(message, previewResolution.x, previewResolution.y, data).sendToTarget();
        // Cleared after one frame, so later frames are dropped until requestPreviewFrame arms it
        // again.
        handler= null;
      }
    }
  }

  /**
   * Static, because it needs no outer state.
   */
  private static final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private Handler handler;
    private int message;

    void setHandler(final Handler handler, final int message) {
      this.handler= handler;
      this.message= message;
    }

    public void onAutoFocus(final boolean success, final Camera camera) {
      if (handler != null) {
        // obj carries success as a Boolean; the delay spaces out focus runs while the scan loop
        // keeps asking for them.
        handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTOFOCUS_INTERVAL_MS);
        handler= null;
      }
    }
  }
}
