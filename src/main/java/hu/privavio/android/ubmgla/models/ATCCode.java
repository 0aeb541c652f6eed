/*
 * A medical code with a flag for whether a product is linked; for filtering it uses its code as
 * the key and its name as the title.
 */
package hu.privavio.android.ubmgla.models;

import java.io.Serializable;

public class ATCCode extends MedicalCode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False until setHasProduct is called; neither constructor sets it.
     */
    private boolean mHasProduct = false;

    public ATCCode(String pCode, String pName) {
        this(pCode, pName, null);
    }

    public ATCCode(String pCode, String pName, String pParentCode) {
        super(pCode, pName, pParentCode);
    }

    public boolean hasProduct() {
        return mHasProduct;
    }

    public void setHasProduct(boolean pHasProduct) {
        this.mHasProduct = pHasProduct;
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
