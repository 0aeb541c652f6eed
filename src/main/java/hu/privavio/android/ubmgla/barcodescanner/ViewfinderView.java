/*
 * Draws the scanner overlay: a translucent mask over everything outside the camera's framing
 * rectangle, and a barcode-reader image stretched to fill that rectangle. The CameraManager given
 * through setCameraManager supplies the rectangle on each draw, so it must be set before the view
 * first draws.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import hu.privavio.android.ubmgla.R;

/**
 * This view is overlaid on top of the camera preview. It masks the area outside the framing
 * rectangle and draws the barcode reader image inside it.
 */
public final class ViewfinderView extends View {

  private CameraManager cameraManager;
  private Bitmap bmap;
  private final Paint paint;
  private final int maskColor;
  
  public ViewfinderView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    bmap=null;
    paint= new Paint(Paint.ANTI_ALIAS_FLAG);

    final Resources resources= getResources();
    maskColor= resources.getColor(R.color.viewfinder_mask);
    
    bmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_barcode_reader);
  }

  public void setCameraManager(final CameraManager cameraManager) {
    this.cameraManager= cameraManager;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    // With no rectangle yet, nothing is drawn at all, not even the mask.
    final Rect frame= cameraManager.getFramingRect();
    if (frame == null) {
      return;
    }
    final int width= canvas.getWidth();
    // draw translucent background
    paint.setColor(maskColor);
    // Four bands cover the areas above, left of, right of and below the frame, treating
    // frame.right and frame.bottom as inclusive edges; on a 600x800 canvas with frame
    // (100,200,500,400), the bottom band starts at row 401 and the right band at column 501.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, canvas.getHeight(), paint);

    // setColor took the mask color's alpha, so alpha is reset to opaque before the image is drawn
    // into the whole frame.
    paint.setAlpha(255);
    canvas.drawBitmap(bmap, null, frame, paint);
    
  }

}
