/*
 * Holds one section's header text, item count and position; SectionDataAdapter reads the header
 * and size, while the position is only stored here.
 */
package hu.privavio.android.ubmgla.models;

public class SectionData
{
	private String mSectionHeader;
	private int mSectionSize;
	private int mPosition;

	public int getmPosition()
	{
		return this.mPosition;
	}

	public String getmSectionHeader()
	{
		return this.mSectionHeader;
	}

	public int getmSectionSize()
	{
		return this.mSectionSize;
	}

	public void setmPosition(int pPosition)
	{
		this.mPosition = pPosition;
	}

	public void setmSectionHeader(String pSectionHeader)
	{
		this.mSectionHeader = pSectionHeader;
	}

	public void setmSectionSize(int pSectionSize)
	{
		this.mSectionSize = pSectionSize;
	}
}
