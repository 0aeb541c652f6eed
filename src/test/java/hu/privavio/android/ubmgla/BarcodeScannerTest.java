/*
 * Robolectric tests of the barcode scanner from start to finish. openScanner signs in, opens the
 * scanner and calls surfaceCreated by hand. scan draws a Code 39 barcode into a white NV21 frame
 * and pushes it through the shadow camera's preview callback, so it follows the app's own path
 * through CameraManager, the decode thread and the activity. The tests then check the resulting
 * dialogs and screens, the analytics log and the flash mode in the camera's parameters. camera
 * reaches CameraManager's private camera field by reflection.
 */
package hu.privavio.android.ubmgla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import hu.privavio.android.ubmgla.barcodescanner.ActBarcodeScanner;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The camera is Robolectric's: the scanner's surface is created as the device would, and a preview
 * frame with a drawn barcode is handed to the app's preview callback.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BarcodeScannerTest {

	@Test
	public void scannedPznOpensTheDrugBesideTheDrugListWithTheSuccessNotice() throws Exception {
		ActBarcodeScanner scanner = openScanner();
		Activity drug = scan(scanner, "-12349676");

		assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).startsWith(
				drug.getString(R.string.scan_succces_title) + "\n" + drug.getString(R.string.scan_succces_msg)));
		assertTrue(Host.texts(drug.findViewById(R.id.fragment2)).contains("Ibuprofen Bergmann 400 mg"));
		// A scan is also logged as a barcode_scan event with the scanned text.
		assertTrue(ShadowLog.getLogsForTag("ADMS_Measurement").toString().contains("barcode_scan {barcode=-12349676}"));
		Host.click(R.id.positiveButton);
		drug.onBackPressed();
		// After going back, the activity in front must list Amlodipin Bergmann 5 mg in fragment1.
		assertTrue(Host.texts(Host.settle().findViewById(R.id.fragment1)).contains("Amlodipin Bergmann 5 mg"));
	}

	@Test
	public void unknownCodeShowsNoResultAndScanningGoesOn() throws Exception {
		ActBarcodeScanner scanner = openScanner();
		scan(scanner, "-99999999");
		assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).startsWith(
				scanner.getString(R.string.scan_fail_title) + "\n" + scanner.getString(R.string.scan_fail_msg)));

		Host.click(R.id.positiveButton);
		// Scanning goes on after the failure dialog: a second frame decodes and leads to
		// ActTabRoot.
		assertTrue(scan(scanner, "-12351526") instanceof ActTabRoot);
	}

	@Test
	public void flashButtonSwitchesTheCameraLight() throws Exception {
		ActBarcodeScanner scanner = openScanner();
		ImageView flash = (ImageView) scanner.findViewById(R.id.flash_light_button);
		// The flash starts off, because openDriver applied setFlash with the flag false.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(scanner).getParameters().getFlashMode());

		Host.click(R.id.flash_light_button);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(scanner).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_lightbulb_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

		Host.click(R.id.flash_light_button);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(scanner).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_lightbulb_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	private static ActBarcodeScanner openScanner() {
		Host.signIn("arzt", "praxis2024");
		ActBarcodeScanner scanner = (ActBarcodeScanner) Host.click(R.id.button_barcodescanner);
		scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
		// Settling runs the messages posted during start-up, among them the first frame request,
		// which arms the preview callback.
		Host.settle();
		return scanner;
	}

	/** Hands a 640x480 NV21 preview frame with the text as Code 39 in its middle to the camera. */
	private static Activity scan(ActBarcodeScanner scanner, String text) throws Exception {
		// A 400x160 pixel image of the code; true entries are its bars.
		BitMatrix code = new Code39Writer().encode(text, BarcodeFormat.CODE_39, 400, 160);
		// NV21 size: a full Y plane of 640*480 = 307200 bytes plus half that for the interleaved
		// chroma, 460800 in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 255 makes every luminance byte white; only the Y plane is drawn into below.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// The offsets centre the code: (640-400)/2 = 120 and (480-160)/2 = 160, so it
					// covers x 120 to 519 and y 160 to 319. That lies inside the crop
					// CameraManager takes, about x 80 to 560 and y 60 to 420.
					frame[(160 + y) * 640 + 120 + x] = 0;
				}
			}
		}
		// This reaches the one-shot callback that requestPreviewFrame set; without a pending
		// request, the frame would be dropped.
		shadowOf(camera(scanner)).invokePreviewCallback(frame);
		return Host.settle();
	}

	private static Camera camera(ActBarcodeScanner scanner) throws Exception {
		// The field name must match CameraManager's private camera field, or getDeclaredField
		// throws.
		Field camera = scanner.getCameraManager().getClass().getDeclaredField("camera");
		camera.setAccessible(true);
		return (Camera) camera.get(scanner.getCameraManager());
	}
}
