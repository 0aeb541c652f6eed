/*
 * Immutable holder built in one step: the constructor sets all three values and the class offers
 * only getters. The Date is stored as it is passed.
 */
package hu.privavio.android.ubmgla.models;

import java.util.Date;

/**
 * Version row of a local database: version number, version date and the app version it needs.
 */
public class LocalDbData
{
	private int mVersion;
	private Date mDate;
	private int mAppVersion;

	public LocalDbData(int pVersion, Date pDate, int pAppVersion)
	{
		this.mVersion = pVersion;
		this.mDate = pDate;
		this.mAppVersion = pAppVersion;
	}

	public int getVersion()
	{
		return this.mVersion;
	}

	public Date getDate()
	{
		return this.mDate;
	}

	public int getAppVersion()
	{
		return this.mAppVersion;
	}
}
