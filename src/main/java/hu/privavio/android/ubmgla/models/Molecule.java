package hu.privavio.android.ubmgla.models;

import java.io.Serializable;

/**
 * A filterable molecule with an id and a name, plus optional type, mass and unit. Its filter key
 * is the id written as a decimal string, and getAmountText formats the mass for display.
 */
public class Molecule extends GLData implements Serializable {

    private static final long   serialVersionUID    = 1L;

    private int                 mId;
    private String              mName;
    private boolean             mHasProduct;
    private int mTypeId;
    private String mTypeName;
    private int mMass;
    private String mUnit;

    public Molecule(int pId, String pName, int pTypeId, String pTypeName, int pMass, String pUnit) 
    {
        this.mId = pId;
        this.mName = pName;
        this.mTypeId = pTypeId;
        this.mTypeName = pTypeName;
        this.mMass = pMass;
        this.mUnit = pUnit;
    }
    
    /**
     * Leaves the type id and mass at 0 and the type name and unit null, so getAmountText returns
     * an empty string.
     */
    public Molecule(int pId, String pName) 
    {
        this.mId = pId;
        this.mName = pName;
    }
    
    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getmTypeId() {
		return mTypeId;
	}

	public String getmTypeName() {
		return mTypeName;
	}

	public boolean hasProduct() {
        return mHasProduct;
    }

    public void setHasProduct(boolean pHasProduct) {
        this.mHasProduct = pHasProduct;
    }

    @Override
    public String getFilterString() {
        return getId()+"";
    }

    @Override
    public String getFilterTitle() {
        return getName();
    }

	public int getmMass() {
		return mMass;
	}

	public void setmMass(int mMass) {
		this.mMass = mMass;
	}

	public String getmUnit() {
		return mUnit;
	}

	public void setmUnit(String mUnit) {
		this.mUnit = mUnit;
	}
	
	/**
	 * Divides the mass by 1000 and prints it without decimals when the result is whole, in
	 * parentheses with the unit and a leading space; a zero mass gives an empty string. Example:
	 * 2000 with unit "g" gives " (2 g)", and 1500 gives " (1.5 g)".
	 */
	public String getAmountText()
	{
		final double dGramm = getmMass() / 1000.0d;
		final int iGramm    = (int) (getmMass() / 1000.0);
		return (dGramm == iGramm) ? (getmMass() == 0 ? "" : " (" + iGramm + " " + getmUnit()+")")
				: (getmMass() == 0 ? "" : " (" + dGramm + " " + getmUnit()+")");
	}
}
