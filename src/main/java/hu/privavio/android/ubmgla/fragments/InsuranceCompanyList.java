/*
 * Shows a searchable, alphabet-indexed list of insurance companies drawn from the database. The
 * list is backed by a cursor adapter built in newAdapter. On tablets, a search field re-runs
 * performSearch on every edit and on the keyboard's search action. Tapping a row passes its id to
 * the settings activity and navigates back. The database helper and the root view are assigned
 * before the matching superclass callbacks run.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActSettings;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.InsuranceCompanyIndexedCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.InsuranceCompanyDbAdapter;
import hu.privavio.android.ubmgla.models.SectionDataAdapter;
import hu.privavio.android.ubmgla.utils.MenuType;

public class InsuranceCompanyList extends DSList<InsuranceCompanyIndexedCursorAdapter, InsuranceCompanyDbAdapter> implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    public InsuranceCompanyList() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before delegating, so the helper is already in place while the inherited onCreate
        // runs.
        this.mDbHelper = InsuranceCompanyDbAdapter.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Relies on a non-null container; a null one would throw here.
        this.mContext = container.getContext();

        // Assigned before the superclass call, so muRoot is already set when that call runs.
        muRoot = inflater.inflate(R.layout.fl_ds_manufacturer_list, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Only tablets get this inline search field; on other devices miSearchBar is not assigned
        // here.
        if (AppDordeZo.TABLET) {
            this.miSearchBar = (EditText) muRoot.findViewById(R.id.search_fragment);

            muRoot.findViewById(R.id.btn_clear_fragment).setOnClickListener(this);
            this.miSearchBar.setHint(this.getDefaultSearchHint());

            this.miSearchBar.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change, including clearing the field, searches with the whole current
                    // text rather than only the changed part.
                    InsuranceCompanyList.this.performSearch(InsuranceCompanyList.this.miSearchBar.getText().toString(), true);
                }
            });

            this.miSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Keyboard actions usually arrive with a null event, so null counts as a real
                    // action; back-key events are skipped.
                    if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            InsuranceCompanyList.this.imm.hideSoftInputFromWindow(InsuranceCompanyList.this.miSearchBar.getWindowToken(), 0);
                            InsuranceCompanyList.this.performSearch(v.getText().toString(), true);
                            handled = true;
                        }
                    }
                    // Returning false for other actions leaves them to the default editor
                    // handling.
                    return handled;
                }
            });
        }
        return muRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((ActSettings) this.getActivity()).setInsuranceCompany((int) id);
        // The host activity must be both ActSettings and RootFragmentActivity, or these casts
        // throw ClassCastException.
        this.selectedId = (int) id;
        ((RootFragmentActivity) this.getActivity()).onBackPressed(this.getClass());
    }

    @Override
    protected MenuType getMenuType() {
        return MenuType.GKV;
    }

    @Override
    protected String getDefaultSearchHint() {
        return this.getResources().getString(R.string.search_insurance_company_hint);
    }

    @Override
    public String getTitle() {
        // The title reuses the search-hint string, so both show the same text.
        return this.getResources().getString(R.string.search_insurance_company_hint);
    }

    @Override
    public InsuranceCompanyIndexedCursorAdapter newAdapter(Context pContext, Cursor pC, SectionDataAdapter sectionDataArray, AlphabetIndexer pIndexer, boolean isFullist) {
        // Every row uses the li_product layout; the cursor, section data and indexer pass straight
        // through to the adapter.
        return new InsuranceCompanyIndexedCursorAdapter(pContext, R.layout.li_product, pC, sectionDataArray, pIndexer);
    }
}
