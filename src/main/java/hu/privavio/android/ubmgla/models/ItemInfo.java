/*
 * Holds an item's dimension and weight strings and its picture. The string getters drop a ".0"
 * that is followed by a space, and setPicture turns raw bytes into the bitmap after shifting each
 * one.
 */
package hu.privavio.android.ubmgla.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ItemInfo {
    private String diameter;
    private String height;
    private String width;
    private String length;
    private String weight;
    private Bitmap picture;




	/**
	 * Example: "12.0 cm" reads as "12 cm", while "12.05 cm" and a trailing "12.0" stay unchanged;
	 * each getter needs its field set to a non-null value first.
	 */
	public String getDiameter() {
		return diameter.replace(".0 ", " ");
	}
	public void setDiameter(String diameter) {
		this.diameter = diameter;
	}
	public String getHeight() {
		return height.replace(".0 ", " ");
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getWidth() {
		return width.replace(".0 ", " ");
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getLength() {
		return length.replace(".0 ", " ");
	}
	public void setLength(String length) {
		this.length = length;
	}
	public String getWeight() {
		return weight.replace(".0 ", " ");
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public Bitmap getPicture() {
		return picture;
	}
	/**
	 * Changes the passed array in place: each byte gets the next digit of the repeating key added,
	 * wrapping within a byte, and the result is decoded into the bitmap. A null array leaves the
	 * picture unchanged.
	 */
	public void setPicture(byte[] val) {
        if(val!=null)  {
            String key="3567281";
            char[] theKey = key.toCharArray();
            int keyCount = 0;
            for(int i = 0; i < val.length; i++) {
                if(keyCount >= key.length()) keyCount = 0;
                int keyValue = theKey[keyCount] - '0';
                val[i]= (byte)((val[i]+keyValue) %256);
                keyCount++;
            }

            this.picture = BitmapFactory.decodeByteArray(val, 0, val.length);
        }
	}
}
