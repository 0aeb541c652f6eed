/*
 * Mutable holder for a company's id and name; each getter and setter reads or writes its field
 * directly, without checks.
 */
package hu.privavio.android.ubmgla.models;

/**
 * A plain holder for a company. The id stays 0 and the name stays null until set.
 */
public class CompanyInfo {
	private int mId;
	private String mName;

	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
}
