/*
 * Parses a raw ZXing result with ResultParser once, in the constructor; getDisplayContents then
 * returns the parsed display text with carriage returns removed, so "123\r\n" becomes "123\n".
 */
package hu.privavio.android.ubmgla.barcodescanner;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class ResultHandler {

  private final ParsedResult result;

  public ResultHandler(final ActBarcodeScanner actBarcodeScanner, final Result rawResult) {
    result= parseResult(rawResult);
  }

  public CharSequence getDisplayContents() {
    String contents= result.getDisplayResult();
    contents= contents.replace("\r", "");
    return contents;
  }
  
  private static ParsedResult parseResult(final Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }

}
