/*
 * Holds fixed ZXing format sets: one with QR codes only, and a one-dimensional set containing only
 * Code 39.
 */
package hu.privavio.android.ubmgla.barcodescanner;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

public final class DecodeFormatManager {

  static final Collection<BarcodeFormat> QR_CODE_FORMATS= EnumSet.of(BarcodeFormat.QR_CODE);

  static final Collection<BarcodeFormat> ONE_D_FORMATS= EnumSet.of(

  BarcodeFormat.CODE_39
  );

}
