/*
 * Holds one product's details, filled by setter and add calls made after construction with the id.
 * Each list is created lazily on its first add, so a list getter returns null, not an empty list,
 * until something was added to that list. The getters hand out the stored lists themselves, so a
 * change a caller makes to a returned list changes this object.
 */
package hu.privavio.android.ubmgla.models;

import java.util.ArrayList;

public class ProductInformation
{
	private Advertisement advertisement;
	private int mId;
	private String mName;
	private String mPharmaceuticalForm;
	private ArrayList<ATCCode> mAtcCodeArray;
	private ArrayList<ICD10Code> mIcdCodeArray;
	private ArrayList<Icon> mIconArray;
	private ArrayList<Molecule> mActiveIngredients;
	private ArrayList<Molecule> mFurtherIngredients;
	private ArrayList<PackageInfo> mPackageArray;
	private ManufacturerInfo mManufacturer;
	private ArrayList<TextInfo> mTextInfo;
	private ArrayList<TextInfo> mSpcTextInfo;
	private boolean mProductIsFavorited;
	
	private int mR;
	
	//
	// spc product info
	//
	private ItemInfo mItemInfo;

	public ProductInformation(int id)
	{
		this.mId = id;
	}

	// setters in order of appearance
	public void setProdNameInfo(String pName, String pPharmaceuticalForm)
	{
		this.mName = pName;
		this.mPharmaceuticalForm = pPharmaceuticalForm;
	}

	/**
	 * Appends in call order; duplicates are kept, and the same applies to the other add methods.
	 */
	public void addATCCode(ATCCode pATCCode)
	{
		if (this.mAtcCodeArray == null)
		{
			this.mAtcCodeArray = new ArrayList<ATCCode>();
		}
		this.mAtcCodeArray.add(pATCCode);
	}

	public void addICD10Code(ICD10Code pICD10Code)
	{
		if (this.mIcdCodeArray == null)
		{
			this.mIcdCodeArray = new ArrayList<ICD10Code>();
		}
		this.mIcdCodeArray.add(pICD10Code);
	}

	public void addIcon(Icon pIcon)
	{
		if (this.mIconArray == null)
		{
			this.mIconArray = new ArrayList<Icon>();
		}
		this.mIconArray.add(pIcon);
	}

	/**
	 * Sorts a molecule by its type id: 1 goes to the active ingredients, 2 to the further
	 * ingredients, and any other id is dropped without error.
	 */
	public void addMolecule(Molecule pMolecule)
	{
		if (pMolecule.getmTypeId() == 1)
			// active ingredients
		{
			if (this.mActiveIngredients == null)
			{
				this.mActiveIngredients = new ArrayList<Molecule>();
			}
			this.mActiveIngredients.add(pMolecule);
		}
		else
			// further ingredients
			if (pMolecule.getmTypeId() == 2)
			{
				if (this.mFurtherIngredients == null)
				{
					this.mFurtherIngredients = new ArrayList<Molecule>();
				}
				this.mFurtherIngredients.add(pMolecule);
			}
	}

	public void addPackage(PackageInfo pPackage)
	{
		if (this.mPackageArray == null)
		{
			this.mPackageArray = new ArrayList<PackageInfo>();
		}
		this.mPackageArray.add(pPackage);
	}

	/**
	 * Replaces any earlier manufacturer; unlike the list fields, only one is kept.
	 */
	public void setManufacturer(ManufacturerInfo pManufacturer)
	{
		this.mManufacturer = pManufacturer;
	}

	/**
	 * Filled and read independently of addSpcTextInfo; the two lists never share entries.
	 */
	public void addTextInfo(TextInfo pTextInfo)
	{
		if (this.mTextInfo == null)
		{
			this.mTextInfo = new ArrayList<TextInfo>();
		}
		this.mTextInfo.add(pTextInfo);
	}
	
	public void addSpcTextInfo(TextInfo pTextInfo)
	{
		if (this.mSpcTextInfo == null)
		{
			this.mSpcTextInfo = new ArrayList<TextInfo>();
		}
		this.mSpcTextInfo.add(pTextInfo);
	}

	// getters in order of appearance
	public int getId()
	{
		return this.mId;
	}

	public String getName()
	{
		return this.mName;
	}

	public String getPharmaceuticalForm()
	{
		return this.mPharmaceuticalForm;
	}

	/**
	 * Null if addATCCode was never called.
	 */
	public ArrayList<ATCCode> getAtcCodeArray()
	{
		return this.mAtcCodeArray;
	}

	public ArrayList<ICD10Code> getIcdCodeArray()
	{
		return this.mIcdCodeArray;
	}

	public ArrayList<Icon> getIconArray()
	{
		return this.mIconArray;
	}

	/**
	 * Null until a molecule with type id 1 was added; a product whose molecules all carry other
	 * ids keeps both ingredient lists null.
	 */
	public ArrayList<Molecule> getActiveIngredients()
	{
		return this.mActiveIngredients;
	}

	public ArrayList<Molecule> getFurtherIngredients()
	{
		return this.mFurtherIngredients;
	}

	public ArrayList<PackageInfo> getPackageArray()
	{
		return this.mPackageArray;
	}

	public ManufacturerInfo getManufacturer()
	{
		return this.mManufacturer;
	}

	public ArrayList<TextInfo> getTextInfo()
	{
		return this.mTextInfo;
	}

	public ArrayList<TextInfo> getSpcTextInfo()
	{
		return this.mSpcTextInfo;
	}
	
	/**
	 * False until setProductIsFavorited sets it.
	 */
	public boolean isFavorit()
	{
		return mProductIsFavorited;
	}
	
	public void setProductIsFavorited(boolean pProductIsFavorited)
	{
		this.mProductIsFavorited = pProductIsFavorited;
	}
	public int getR()
	{
		return mR;
	}
	
	public void setR(int pR)
	{
		this.mR = pR;
	}

	public Advertisement getAdvertisement()
	{
		return advertisement;
	}

	public void setAdvertisement(Advertisement advertisement)
	{
		this.advertisement = advertisement;
	}

	public ItemInfo getmItemInfo()
	{
		return mItemInfo;
	}

	public void setmItemInfo(ItemInfo mItemInfo)
	{
		this.mItemInfo = mItemInfo;
	}

}
