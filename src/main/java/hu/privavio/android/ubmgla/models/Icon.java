package hu.privavio.android.ubmgla.models;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Serializable pairing of a title with a bitmap, both set once in the constructor and never
 * changed.
 */
public class Icon implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mTitle;
    private Bitmap mData;

    public Icon(String pTitle, Bitmap pData) {
        this.mTitle = pTitle;
        this.mData = pData;
    }

    public String getmTitle() {
        return mTitle;
    }

    public Bitmap getmData() {
        return mData;
    }
}
