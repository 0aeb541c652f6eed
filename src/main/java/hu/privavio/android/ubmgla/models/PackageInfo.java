/*
 * Serializable record of a package: id, name, company and product names, a status code, a numeric
 * mPZN and several float price figures. The four-argument constructor sets every one of these
 * numbers to zero. The id and names have no setters, while the status, mPZN and prices do; getmPZN
 * returns the number as padded text.
 */
package hu.privavio.android.ubmgla.models;

import java.io.Serializable;

public class PackageInfo implements Serializable 
{
	
	private static final long serialVersionUID = 1L;

	private int mId;
	private String mName;
    private String mCompanyName;
    private String mProductName;
	private int mStalesStaus;
	/**
	 * Stored as an int, so leading zeros are lost; getmPZN adds them back.
	 */
	private int mPZN;
	private float mFixedPrice;
	private float mPharmacyPrize;
	private float mPatientPayment;
	private float mPCIndex;
	private float mDifToRef;
	private float mRecommendedprice;

	
	public PackageInfo(int mId, String mName, String mCompanyName, String mProductName) {
        // Every numeric field starts at zero, which getmPZN turns into "00000000".
        this(mId, mName, mCompanyName, mProductName, 0,0,0,0,0,0,0,0);
    }

    public PackageInfo(int mId, String mName, String mCompanyName, String mProductName, int mStalesStaus,int mPZN,
			float mFixedPrice, float mPharmacyPrize,
			float mPatientPayment, float mPCIndex, float mDifToRef, float mRecommendedprice) {
		super();
		this.mId = mId;
		this.mName = mName;
        this.mCompanyName = mCompanyName;
        this.mProductName = mProductName;
		this.mStalesStaus = mStalesStaus;
		this.mPZN = mPZN;
		this.mFixedPrice = mFixedPrice;
		this.mPharmacyPrize = mPharmacyPrize;
		this.mPatientPayment = mPatientPayment;
		this.mPCIndex = mPCIndex;
		this.mDifToRef = mDifToRef;
		this.mRecommendedprice = mRecommendedprice;
	}

	public int getmId() {
		return mId;
	}

	public String getmName() {
		return mName;
	}

	public String getmCompanyName() {
		return mCompanyName;
	}
	
    public String getmProductName() {
        return mProductName;
    }

	public int getmStalesStaus() {
		return mStalesStaus;
	}

	/**
	 * Left-pads the decimal digits with zeros to eight characters, with the loop count fixed from
	 * the unpadded length. Example: 1234567 gives "01234567" and 42 gives "00000042", while a
	 * number of eight or more digits comes back unchanged.
	 */
	public String getmPZN() {
	    String result = mPZN+"";
	    if(((mPZN)+"").length()<8){
	        for(int i=0;i < 8-((mPZN)+"").length(); i++)
	            result = "0"+result;
	    }
		return result;
	}

	/**
	 * Prices are kept as float and returned without rounding or formatting.
	 */
	public float getmFixedPrice() {
		return mFixedPrice;
	}

	public float getmPharmacyPrize() {
		return mPharmacyPrize;
	}

	public float getmPatientPayment() {
		return mPatientPayment;
	}

	public float getmPCIndex() {
		return mPCIndex;
	}

	public float getmDifToRef() {
		return mDifToRef;
	}
	
	public void setmStalesStaus(int mStalesStaus) {
		this.mStalesStaus = mStalesStaus;
	}

	public void setmPZN(int mPZN) {
		this.mPZN = mPZN;
	}

	public void setmFixedPrice(float mFixedPrice) {
		this.mFixedPrice = mFixedPrice;
	}

	public void setmPharmacyPrize(float mPharmacyPrize) {
		this.mPharmacyPrize = mPharmacyPrize;
	}

	public void setmPatientPayment(float mPatientPayment) {
		this.mPatientPayment = mPatientPayment;
	}

	public void setmPCIndex(float mPCIndex) {
		this.mPCIndex = mPCIndex;
	}

	public void setmDifToRef(float mDifToRef) {
		this.mDifToRef = mDifToRef;
	}

	public float getmRecommendedprice() {
		return mRecommendedprice;
	}
	public void setmRecommendedprice(float mRecommendedprice) {
		this.mRecommendedprice = mRecommendedprice;
	}

}
