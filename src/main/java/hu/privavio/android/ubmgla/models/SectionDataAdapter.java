/*
 * Lays sections out as one flat list in which each section takes a header row followed by its
 * items, and maps between list positions, section indices and header names. addSectionData records
 * each header position as the previous start plus the previous size plus one, so sections must be
 * added in display order.
 */
package hu.privavio.android.ubmgla.models;

import java.util.ArrayList;
import java.util.HashMap;

public class SectionDataAdapter
{

	private ArrayList<SectionData> mData;
	private HashMap<String, Integer> mSectionToDataPointer;
	/**
	 * Header position of each section; with sizes 3, 5 and 2 it holds 0, 4 and 10.
	 */
	private ArrayList<Integer> mSectionPositions;

	public SectionDataAdapter()
	{
		this.mData = new ArrayList<SectionData>();
		this.mSectionToDataPointer = new HashMap<String, Integer>();
		this.mSectionPositions = new ArrayList<Integer>();
	}

	public void addSectionData(SectionData pSectionData)
	{
		this.mData.add(pSectionData);
		// A repeated header points the name at the newest section, while both sections keep their
		// positions.
		this.mSectionToDataPointer.put(pSectionData.getmSectionHeader(), this.mData.size() - 1);
		if (mData.size() == 1)
		{
			this.mSectionPositions.add(0);
		}
		else
		{
			// Uses the previous section's size as it is at this moment; a size set later is not
			// reflected here, though getSectionStartPosition reads current sizes.
			this.mSectionPositions.add(this.mSectionPositions.get(this.mSectionPositions.size() - 1)
					+ this.mData.get(this.mData.size() - 2).getmSectionSize() + 1);
		}
	}

	/**
	 * Sums each earlier section's size plus one header row: for the third of sizes 3, 5, 2 that
	 * gives 4 + 6 = 10. An unknown name gives 0, the same as the first section.
	 */
	public int getSectionStartPosition(String pSectionName)
	{
		int lReturnPosition = 0;

		if (this.mSectionToDataPointer.containsKey(pSectionName))
		{
			for (int i = 0; i < this.mSectionToDataPointer.get(pSectionName); ++i)
			{
				lReturnPosition += this.mData.get(i).getmSectionSize() + 1;
			}
		}

		return lReturnPosition;
	}

	public ArrayList<SectionData> getData()
	{
		return this.mData;
	}

	public SectionData getSectionData(String pSectionName)
	{
		if (this.mSectionToDataPointer.containsKey(pSectionName))
			return this.mData.get(this.mSectionToDataPointer.get(pSectionName));
		else
			return null;
	}

	public int getSectionsCount()
	{
		return this.mData.size();
	}

	/**
	 * An index past the last section maps to 0.
	 */
	public int getPositionForSection(int pSection)
	{
		if (this.mSectionPositions.size() <= pSection)
			return 0;
		else
			return this.mSectionPositions.get(pSection);
	}

	/**
	 * One character per section, the first of its header; an empty header throws.
	 */
	public String getSectionHeaders()
	{
		String lReturnValue = "";

		for (SectionData sd : this.mData)
		{
			lReturnValue += sd.getmSectionHeader().charAt(0);
		}

		return lReturnValue;
	}

	public String[] getSectionHeadersArray()
	{
		String[] lReturnValue = new String[this.mData.size()];
		int i = 0;

		for (SectionData sd : this.mData)
		{
			lReturnValue[i++] = sd.getmSectionHeader();
		}

		return lReturnValue;
	}

	/**
	 * Returns the first section whose last item position, start plus size, reaches pPosition: with
	 * starts 0, 4, 10 and sizes 3, 5, 2, position 7 gives section 1. Past the end it returns the
	 * section count.
	 */
	public int getSectionForPosition(int pPosition)
	{
		int lSectionNumber = 0;
		for (SectionData sd : this.mData)
		{
			if (this.mSectionPositions.get(lSectionNumber) + sd.getmSectionSize() >= pPosition)
			{
				return lSectionNumber;
			}
			++lSectionNumber;
		}

		return lSectionNumber;
	}

	public boolean isHeader(int pPosition)
	{
		if (this.mSectionPositions.contains(pPosition))
			return true;
		else
			return false;
	}

}
