/*
 * Runs a camera barcode scanner that turns a scanned code into a product lookup and opens the
 * product screen. The lifecycle drives the camera: onResume builds a new CameraManager and either
 * starts the camera at once or waits for surfaceCreated, while onPause quits the
 * CaptureActivityHandler and closes the driver; hasSurface carries whether the preview surface
 * exists between these calls. A decode arrives in handleDecode, ResultHandler extracts its display
 * text, and QueryProduct resolves that text as a number through DrugDbAdapter in the background. A
 * hit starts ActTabRoot with the product id; a miss shows a dialog whose close button restarts
 * scanning. Each flash button flips the static isFlashOn flag and then cycles onPause and onResume
 * to rebuild the camera.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import hu.privavio.android.ubmgla.ActDbUpdate;
import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.db.entity.DrugDbAdapter;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.utils.GLDialog;
import hu.privavio.android.ubmgla.utils.MenuType;
import hu.privavio.android.ubmgla.utils.TrackingHelper;
import hu.privavio.android.utils.Log;

import java.io.IOException;
import java.util.Collection;

public final class ActBarcodeScanner extends ActDbUpdate implements SurfaceHolder.Callback, View.OnClickListener {

  /**
   * Built in initCamera only when null, and set to null at the start of onResume and after onPause
   * quits it, so at most one handler runs per camera session.
   */
  private CaptureActivityHandler handler;
  private ViewfinderView viewfinderView;
  /**
   * True while the preview surface exists: set in surfaceCreated, cleared in surfaceDestroyed, and
   * kept across a pause so onResume can open the camera without waiting for a new callback.
   */
  private boolean hasSurface;
  /**
   * These are passed to the handler but only ever assigned null in this class, so the handler
   * always receives null formats and a null character set.
   */
  private Collection<BarcodeFormat> decodeFormats;
  private String characterSet;
  private InactivityTimer inactivityTimer;
  private RelativeLayout muProgressBar;
  private GlMenu mMenu;
  private GlMenu mMenu2;
  private LinearLayout uMenu;
  private LinearLayout uMenu2;
  
  private static final int DIALOG_QUERY= 0;
  private static final int DIALOG_QUERY_NO_RESULT= 1;
  
  private CameraManager cameraManager;
  /**
   * Static, so the flash choice outlives this activity instance and is read again in onCreate to
   * pick the bulb icon.
   */
  public static Boolean isFlashOn = false;
  
  /**
   * Set only when a query finds a product, just before the product screen is started.
   */
  private ProductInformation resultProduct= null;

  /**
   * Null until initCamera builds a handler, and null again after onPause, so callers must expect
   * null.
   */
  public Handler getHandler() {
    return handler;
  }

  public CameraManager getCameraManager() {
    return cameraManager;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {

    // Tablets are locked to landscape and phones to portrait before the layout is set.
    if(AppDordeZo.TABLET) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    setContentView(R.layout.ml_barcodescanner);
    super.onCreate(icicle);
    
    // Width is one fragment plus half a separator; for example, a 400-pixel fragment and a
    // 20-pixel separator give 410.
    findViewById(R.id.menu_barcodescanner_place).getLayoutParams().width= AppDordeZo.getFragmentWidth()+(AppDordeZo.getFragmentSeparatorWidth()/2);
    
    // On tablets a plain back-button menu goes in the first slot, and the scanner menu, with the
    // flash control on its right frame button, goes in a second slot that is made visible below.
    if(AppDordeZo.TABLET) {

      findViewById(R.id.menu2_barcodescanner_place).getLayoutParams().width= AppDordeZo.getFragmentWidth()+(AppDordeZo.getFragmentSeparatorWidth()/2);
      
      mMenu =new GlMenu(this, MenuType.SIMPLE_BACK_BUTTON);
      mMenu2 =new GlMenu(this, MenuType.BARCODESCANNER);
      mMenu2.changeMenuType(false);
      
      uMenu2 = mMenu2.getLayout();
      
      mMenu2.setFrameRightButtonOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View v) {
          // Flips the shared flag and swaps the icon, then cycles onPause and onResume to close
          // the camera and reopen it with a fresh CameraManager.
          if(isFlashOn) {
            isFlashOn = false;
            ((ImageView)uMenu2.findViewById(R.id.fragment_right_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_off_white));
            onPause();
            onResume();
          }else{
            isFlashOn = true;
            ((ImageView)uMenu2.findViewById(R.id.fragment_right_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_on_white));
            onPause();
            onResume();
          }
        }});

      LinearLayout menuPlace2 = (LinearLayout) findViewById(R.id.menu2_barcodescanner_place);
      menuPlace2.setVisibility(View.VISIBLE);
      menuPlace2.addView(uMenu2);
      menuPlace2.getLayoutParams().width= AppDordeZo.getFragmentWidth()+(AppDordeZo.getFragmentSeparatorWidth()/2);
      
      // The icon reflects the flag as any earlier instance left it.
      if(isFlashOn) {
        ((ImageView)uMenu2.findViewById(R.id.fragment_right_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_on_white));
      }else {
        ((ImageView)uMenu2.findViewById(R.id.fragment_right_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_off_white));
      }
    }else {
    
      // On phones a single scanner menu carries both the back button and the flash button.
      mMenu =new GlMenu(this, MenuType.BARCODESCANNER);
      uMenu = mMenu.getLayout();
    
      if(isFlashOn) {
        ((ImageView)uMenu.findViewById(R.id.flash_light_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_on));
      }else {
        ((ImageView)uMenu.findViewById(R.id.flash_light_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_off));
      }
    }
    
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    hasSurface = false;
    // The timer receives onResume, onPause, onActivity and shutdown calls from the matching
    // lifecycle and decode steps below.
    inactivityTimer = new InactivityTimer(this);

    // initialize menu
    uMenu =mMenu.getLayout();

    // uMenu now holds mMenu's layout, so on tablets it is the back-button menu rather than the
    // scanner menu.
    LinearLayout menuPlace= (LinearLayout) findViewById(R.id.menu_barcodescanner_place);
    menuPlace.addView(uMenu);
    menuPlace.getLayoutParams().width= AppDordeZo.getFragmentWidth()+(AppDordeZo.getFragmentSeparatorWidth()/2);
    
    // Registers this activity for the two back buttons and the flash button found in uMenu;
    // onClick tells them apart by id.
    uMenu.findViewById(R.id.back_button_barcodescanner).setOnClickListener(this);
    uMenu.findViewById(R.id.back_button_simple).setOnClickListener(this);
    uMenu.findViewById(R.id.flash_light_button).setOnClickListener(this);
    
    muProgressBar= (RelativeLayout) findViewById(R.id.progressBar);
    ((ProgressBar) muProgressBar.findViewById(R.id.progressImage)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));
  }
  
  
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // Both menus are null-checked because mMenu2 exists only on tablets.
    if(mMenu != null) {
      mMenu.setSpecialButtonVisibility();
    }
    if(mMenu2 != null) {
      mMenu2.setSpecialButtonVisibility();
    }
    super.onPostCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // A new CameraManager is created on every resume, and the viewfinder is pointed at it so it
    // draws the current framing rectangle.
    cameraManager = new CameraManager(getApplication());
    
    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    viewfinderView.setCameraManager(cameraManager);

    // Cleared so that initCamera builds a fresh handler for the new CameraManager.
    handler = null;

    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still exists. Therefore
      // surfaceCreated() won't be called, so init the camera here.
      initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    inactivityTimer.onResume();

    // These resets come after initCamera, so the handler built above got whatever the fields
    // already held, which is null in this class.
    decodeFormats = null;
    characterSet = null;
  }

  @Override
  protected void onPause() {
    // The handler is stopped before the driver is closed and the timer is paused.
    if (handler != null) {
      handler.quitSynchronously();
      handler = null;
    }
    inactivityTimer.onPause();
    cameraManager.closeDriver();
    // With no surface, the callback added in onResume is removed; with a surface it stays
    // registered so surfaceDestroyed can still clear hasSurface.
    if (!hasSurface) {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.removeCallback(this);
    }
    super.onPause();
    
  }

  @Override
  protected void onStop() {
    if (mMenu != null) {
      mMenu.closeMenu();
    }
    super.onStop();
  }
  
  @Override
  protected void onDestroy() {
    // The timer is shut down only here, matching its creation in onCreate.
    inactivityTimer.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the activity and still falls through to the superclass, while the focus and
    // camera keys are consumed so no other handler sees them.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
    }else if(keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
      // no implementation
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void surfaceCreated(SurfaceHolder holder) {
    if (holder == null && AppDordeZo.DEBUG) {
      Log.e("*** WARNING *** surfaceCreated() gave us a null surface!");
    }
    // The hasSurface guard opens the camera once per surface; onResume covers the case where the
    // surface already exists.
    if (!hasSurface) {
      hasSurface= true;
      initCamera(holder);
    }
  }

  
  
  /**
   * Only the flag is cleared here; the camera itself is closed in onPause.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface= false;
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  /**
   * A barcode has been decoded; looks up the product for its contents.
   */
  public void handleDecode(Result rawResult, Bitmap barcode) {
    // Each decode counts as activity for the inactivity timer before the text is handed to a
    // background product query.
    inactivityTimer.onActivity();
    
    ResultHandler resultHandler= new ResultHandler(this, rawResult);
    handleDecodeInternally(rawResult, resultHandler, barcode);
  }

  /**
   * Starts the product query for the decoded contents in the background.
   */
  private void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
    
    CharSequence displayContents = resultHandler.getDisplayContents();

    QueryProduct task = new QueryProduct(); 
    // Exactly one string is passed, which is the only argument count doInBackground accepts.
    task.execute( new String[] {displayContents.toString()} );
    
  }

  /**
   * Initializes the camera and starts the handler to begin previewing.
   */
  private void initCamera(SurfaceHolder surfaceHolder) {
    try {
      // The driver is opened first because creating the handler starts the preview; an IOException
      // or RuntimeException from either step ends in the error dialog.
      cameraManager.openDriver(surfaceHolder);
      // Creating the handler starts the preview, which can also throw a
      // RuntimeException.
      if (handler == null) {
        handler = new CaptureActivityHandler(this, decodeFormats, characterSet, cameraManager);
      }
    } catch (IOException ioe) {
      if(AppDordeZo.DEBUG)
        Log.w( ioe.getMessage());
      displayFrameworkBugMessageAndExit();
    } catch (RuntimeException e) {
      if(AppDordeZo.DEBUG)  
        Log.w("Unexpected error initializing camera " + e.getMessage());
      displayFrameworkBugMessageAndExit();
    }
  }

  private void displayFrameworkBugMessageAndExit() {
    // Both the OK button and a cancel of the dialog go to a FinishListener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.app_name));
    builder.setMessage(getString(R.string.msg_camera_framework_bug));
    builder.setPositiveButton(R.string.ok_button, new FinishListener(this));
    builder.setOnCancelListener(new FinishListener(this));
    builder.show();
  }

  public void restartPreviewAfterDelay(long delayMS) {
    if (handler != null) {
      // Posts restart_preview to the handler after delayMS, and does nothing while paused, when
      // handler is null.
      handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
    }
  }
  
  @Override
  protected Dialog onCreateDialog (int id){
  GLDialog dialog;
    // DIALOG_QUERY is the loading message shown while QueryProduct runs, DIALOG_QUERY_NO_RESULT
    // reports a failed lookup, and any other id yields null.
    switch (id) {
      case DIALOG_QUERY:
        dialog= ( new GLDialog.Builder(this).setMessage(R.string.scan_loading)).create(false);
      break;
      case DIALOG_QUERY_NO_RESULT:
        dialog= new GLDialog.Builder(this)
          .setTitle(R.string.scan_fail_title)
          .setMessage(R.string.scan_fail_msg)
          .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              // Closing the dialog cycles onPause and onResume, so the camera and handler are
              // rebuilt and scanning starts again.
              dismissDialog(DIALOG_QUERY_NO_RESULT);
              onPause();
              onResume();
            }
        }).create(false);
        
      break;
      
    default:
      dialog= null;
    break;
    }
    return dialog;
  }

  @Override
  public void onClick(View v) {
    // Views are matched by comparing ids against those looked up in uMenu on every click.
    if(v.getId() == uMenu.findViewById(R.id.flash_light_button).getId()) {
      if(isFlashOn) {
        isFlashOn = false;
        ((ImageView)uMenu.findViewById(R.id.flash_light_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_off));
        onPause();
        onResume();
      }else{
        isFlashOn = true;
        ((ImageView)uMenu.findViewById(R.id.flash_light_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_lightbulb_on));
        onPause();
        onResume();
      }
    }else if(v.getId() == uMenu.findViewById(R.id.back_button_barcodescanner).getId() || v.getId() == uMenu.findViewById(R.id.back_button_simple).getId()) {
      finish();
    }
  }
  
  /**
   * onPreExecute shows the loading dialog, doInBackground queries the database, and onPostExecute
   * dismisses the dialog and branches on the result.
   */
  private class QueryProduct extends AsyncTask<String, Integer, ProductInformation>{
    private String barcodeString;

    @Override
    protected void onPreExecute() {
      showDialog(DIALOG_QUERY);
      super.onPreExecute();
    }

    @Override
    protected ProductInformation doInBackground(final String... searchString) {
      ProductInformation prod= null;
      // Any argument count other than one returns null, which leads to the no-result dialog.
      if( searchString.length == 1 ) {
        barcodeString =  searchString[0];
    
        final DrugDbAdapter mDbHelper= DrugDbAdapter.getInstance();
        try{
          // The text is parsed as an int and made positive, mapped to a product id by PZN, turned
          // into a string and fetched; for example, "-0012345" becomes 12345. Non-numeric text or
          // values outside the int range throw NumberFormatException, leaving prod null.
          prod= mDbHelper.fetchProduct(new StringBuilder().append(mDbHelper.fetchProductIDByPzn(Math.abs(Integer.parseInt(searchString[0])))).toString());
        }catch(NumberFormatException e) { }
      }
      return prod;
    }

    
    protected void onPostExecute(ProductInformation prod) {
      // Back was pressed while the query ran: the screen and its managed dialogs are gone.
      if(isFinishing()) {
        return;
      }
      dismissDialog(DIALOG_QUERY);
      
      // A null product, from any failure above, shows the no-result dialog instead of navigating.
      if(prod == null ) {
        showDialog(DIALOG_QUERY_NO_RESULT);
        
      }else {
        // track the scan event
        TrackingHelper.trackScanEvent(barcodeString);
        
        resultProduct= prod;
        // ActTabRoot receives the product id and a flag asking it to show the success dialog;
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing ActTabRoot in the task.
        final Intent i= new Intent(ActBarcodeScanner.this, ActTabRoot.class);
        i.putExtra(AppDordeZo.KEY_PRODUCT_ID, resultProduct.getId());
        i.putExtra(AppDordeZo.KEY_SHOW_SCAN_SUCCESS_DIALOG, true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
      }
    }
    
  }
}
