/*
 * A medical code with a product flag; its filter key is the code and its filter title the name.
 */
package hu.privavio.android.ubmgla.models;

import java.io.Serializable;

public class ICD10Code extends MedicalCode implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Fixed at construction: only the boolean constructor takes it from an argument, the other two
     * set false, and there is no setter.
     */
    private boolean mHasProduct;

    public ICD10Code(String pCode, String pName) {
        this(pCode, pName, null);
        this.mHasProduct = false;
    }

    public ICD10Code(String pCode, String pName, String pParentCode) {
        super(pCode, pName, pParentCode);
        this.mHasProduct = false;
    }
    
    public ICD10Code(String pCode, String pName, boolean hasProduct) {
        super(pCode, pName, null);
        this.mHasProduct = hasProduct;
    }

    public boolean hasProduct() {
        return mHasProduct;
    }

    @Override
    public String getFilterString() {
        return getCode();
    }

    @Override
    public String getFilterTitle() {
        return getName();
    }

}
