/*
 * Keeps a title and a content string; getmContent returns the content with each character shifted
 * by a rotating digit key.
 */
package hu.privavio.android.ubmgla.models;

public class TextInfo {

	private String mContent;
	private String mTitle;

	public TextInfo(String pTitle, String pContent) {
		this.mTitle = pTitle;
		this.mContent = pContent;

	}

	public String getmTitle() {
		return this.mTitle;
	}

	/**
	 * Computed anew on each call, leaving the stored text unchanged. Each character gets the next
	 * key digit added, cycling back to the first digit on the eighth character; sums wrap at 256,
	 * so a code of 254 plus a digit of 5 gives 3.
	 */
	public String getmContent() {

		// decoding: shift each char by the matching digit of the rotating key
		String key = "3567281";
		int keyCount = 0;
		char theKey[] = key.toCharArray();
		char theVal[] = this.mContent.toCharArray();
		int tmpValue = 0;

		for (int i = 0; i < theVal.length; ++i) {

			if (keyCount >= key.length()) {
				keyCount = 0;
			}

			tmpValue = (theKey[keyCount] - '0');
			tmpValue += theVal[i];
			tmpValue = tmpValue % 256;

			theVal[i] = (char) tmpValue;
			++keyCount;
		}
		// --decoding

		return String.valueOf(theVal);
	}
}
