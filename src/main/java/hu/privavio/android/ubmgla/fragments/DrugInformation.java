/*
 * Shows the details of one product, loaded in the background by the product id passed in the
 * fragment's extras. onCreateView inflates the layout and wires the tab buttons. onViewCreated
 * starts a SetupDataSource task, which fetches the product and two advertisements off the UI
 * thread. Its onPostExecute then fills the package and text lists, the SPC web view, and the basic
 * and contact panels, and hides the tab buttons of absent sections. mNumOfTabs is 1 until that
 * step finishes, which blocks clicks, and afterwards it picks the tab background. Bitmaps held by
 * the product, the advertisements and the HTML image cache are recycled in onDestroy.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActDbUpdate;
import hu.privavio.android.ubmgla.ActPharmaService;
import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.AdvertisementDbAdapter;
import hu.privavio.android.ubmgla.db.entity.CompanyDbAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugInformationDbAdapter;
import hu.privavio.android.ubmgla.models.ATCCode;
import hu.privavio.android.ubmgla.models.Advertisement;
import hu.privavio.android.ubmgla.models.CompanyProductOfferedService;
import hu.privavio.android.ubmgla.models.ICD10Code;
import hu.privavio.android.ubmgla.models.Icon;
import hu.privavio.android.ubmgla.models.ItemInfo;
import hu.privavio.android.ubmgla.models.ManufacturerInfo;
import hu.privavio.android.ubmgla.models.Molecule;
import hu.privavio.android.ubmgla.models.PackageInfo;
import hu.privavio.android.ubmgla.models.ProductInformation;
import hu.privavio.android.ubmgla.models.TextInfo;
import hu.privavio.android.ubmgla.utils.AdOnclickListener;
import hu.privavio.android.ubmgla.utils.MenuType;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.xml.sax.XMLReader;

/**
 * A single onClick handles the five tab buttons, back, the right icon and the generated icon
 * views, while onItemClick handles taps on the package list.
 */
public class DrugInformation extends RootFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Tab background drawables, indexed by [number of tabs - 2][selected tab - 1]
    private static int[][] mTabDrawableResId = new int[][]
    {
            {
                    R.drawable.bg_tab_2_1,
                    R.drawable.bg_tab_2_2
            },
            {
                    R.drawable.bg_tab_3_1,
                    R.drawable.bg_tab_3_2,
                    R.drawable.bg_tab_3_3
            },
            {
                    R.drawable.bg_tab_4_1,
                    R.drawable.bg_tab_4_2,
                    R.drawable.bg_tab_4_3,
                    R.drawable.bg_tab_4_4
            },
            {
                    R.drawable.bg_tab_5_1,
                    R.drawable.bg_tab_5_2,
                    R.drawable.bg_tab_5_3,
                    R.drawable.bg_tab_5_4,
                    R.drawable.bg_tab_5_5
            }
    };

    /**
     * Set to 1 in onCreateView for the basic tab. onPostExecute adds one each for packages, text
     * info, SPC text and the contact tab, so a loaded product has 2 to 5. That is the range
     * getResIdForTab can index, and onClick uses a value below 2 to mean nothing is loaded yet.
     */
    private int mNumOfTabs = 0;
    private LinearLayout umlTab1BasicInfo;
    private ListView umlTab2Packages;
    private ListView umlTab3TextInfo;
    private WebView umlTab4SpcTextInfo;
    private LinearLayout umlTab5Contact;
    private LinearLayout umlTabBg;
    private Button uBackButton;
    private Button mTabButton1;
    private Button mTabButton2;
    private Button mTabButton3;
    private Button mTabButton5;
    private Button mTabButton4;
    private TextView utTitle;
    /**
     * Placement ids passed as the first argument of the advertisement query: PLACE_ID with the
     * product id, PLACE_ID_C with the manufacturer id.
     */
    private static final int PLACE_ID = 7;
    private static final int PLACE_ID_C = 8;
    /**
     * Looked up only in onPostExecute, so it is null until the first load finishes, which is why
     * the later uses check it.
     */
    private transient ImageView adImage;
    private transient ImageView adImageCompany;
    /**
     * Written by the background task and read on the UI thread after onPostExecute; null before
     * the load and after a failed fetch.
     */
    private ProductInformation mDrugInformation;
    private Advertisement advertisement;
    private Advertisement advertisementCompany;
    private LayoutInflater mInflater;
    /**
     * Stays 0 when the extras lack KEY_PRODUCT_ID, and then onViewCreated starts no load.
     */
    private int mProductId;
    private transient ImageView umRightIcon;
    private DrugInformationDbAdapter dbAdapter;
    /**
     * Static, so it is shared by every instance: creating a new view cancels a task still running
     * for an earlier instance before replacing it.
     */
    private static SetupDataSource mUpdateTask;
    private static RelativeLayout muProgressBar;
    /**
     * Set by setupBasicInfo when the company-services query returns at least one entry, and never
     * reset to false here. On the contact tab it decides whether the attachment icon shows and
     * whether the direct-contact dialog opens.
     */
    private boolean isPharmaService = false;
    /**
     * Zoom preference as an integer, where each step adds 10% to text size and 0 means no scaling;
     * kept so onResume can tell when the preference changed.
     */
    private int zoomLevel = 0;
    /**
     * Base size for every zoomed text view. Because onCreateView takes it from the title,
     * setZoomLevel never overwrites it, and all scaled views end up at the same size.
     */
    protected float defaultTextSize = 0;
    private LinearLayout uMenu;
    /**
     * Cache of bitmaps decoded from HTML image sources, keyed by the full source string. A list
     * row rebound many times then decodes each image once, and every entry is recycled in
     * onDestroy.
     */
    private TreeMap<String, Bitmap> bitmapsToRecycle = new TreeMap<String, Bitmap>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this.getActivity();
        mInflater = inflater;

        // The layout is inflated before the extras are read, so the view exists even when no
        // product id is given.
        muRoot = inflater.inflate(R.layout.fl_drug_information, container, false);

        if(getExtras().containsKey(AppDordeZo.KEY_PRODUCT_ID)) {
            mProductId = getExtras().getInt(AppDordeZo.KEY_PRODUCT_ID);
        }
        // Reset before the increment below, so a recreated view starts at 1 again rather than
        // adding to a previous count.
        mNumOfTabs = 0;

        mMenu = new GlMenu(this, MenuType.DRUGINFO);
        uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
        uMenu.addView(mMenu.getLayout());

        umlTab1BasicInfo = (LinearLayout) muRoot.findViewById(R.id.drug_info_tab1_listview);
        // The ids and field names are crossed: the packages list sits in the tab4 container and
        // the text-info list in tab2. So button c_tab_4 shows packages, c_tab_2 shows text info,
        // and onPostExecute hides the matching buttons.
        umlTab2Packages = (ListView) muRoot.findViewById(R.id.drug_info_tab4_listview);
        umlTab3TextInfo = (ListView) muRoot.findViewById(R.id.drug_info_tab2_listview);
        umlTab4SpcTextInfo = (WebView) muRoot.findViewById(R.id.drug_info_tab3_webview);
        umlTab5Contact = (LinearLayout) muRoot.findViewById(R.id.drug_info_tab5_listview);
        mTabButton1 = (Button) muRoot.findViewById(R.id.c_tab_1);
        mTabButton2 = (Button) muRoot.findViewById(R.id.c_tab_2);
        mTabButton3 = (Button) muRoot.findViewById(R.id.c_tab_3);
        mTabButton5 = (Button) muRoot.findViewById(R.id.c_tab_5);
        mTabButton4 = (Button) muRoot.findViewById(R.id.c_tab_4);

        umlTabBg = (LinearLayout) muRoot.findViewById(R.id.custom_tabs);

        // The title, back button and right icon come from the menu layout added to uMenu above,
        // not from the fragment layout.
        utTitle = (TextView) uMenu.findViewById(R.id.header_detailed).findViewById(R.id.title);
        uBackButton = (Button) uMenu.findViewById(R.id.back);
        umRightIcon = (ImageView) uMenu.findViewById(R.id.right);

        dbAdapter = DrugInformationDbAdapter.getInstance(mContext);

        // Counts the basic-info tab, which is always present; 1 stays below the gate of 2 in
        // onClick until the load adds the rest.
        mNumOfTabs++;

        mTabButton1.setOnClickListener(this);
        mTabButton2.setOnClickListener(this);
        mTabButton3.setOnClickListener(this);
        mTabButton5.setOnClickListener(this);
        mTabButton4.setOnClickListener(this);

        uBackButton.setOnClickListener(this);
        umRightIcon.setOnClickListener(this);

        // Example: a title of 20 px with zoom level 3 makes setZoomLevel set every non-button text
        // view to 20 × 1.3 = 26 px.
        defaultTextSize = utTitle.getTextSize();

        // The basic-info tab is the one shown first; the others keep their layout visibility until
        // a tab button is pressed.
        muRoot.findViewById(R.id.tab1).setVisibility(View.VISIBLE);

        muProgressBar = (RelativeLayout) muRoot.findViewById(R.id.progressBar);

        ((ProgressBar)muProgressBar.findViewById(R.id.progressImage)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));

        return muRoot;
    }

    /**
     * Sets up the menu's right button and then starts the load. The load starts here rather than
     * in onCreateView, so the views it fills already exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(mMenu != null)
        {
            if(muRoot != null)
            {
                mMenu.setSpecialButtonVisibility();
                setMenuType(isFirstFragment);
                mMenu.setFrameRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the contact tab (tab5) is visible, the right button opens the
                        // pharma service screen for this product and its manufacturer. Otherwise
                        // it toggles the favorite. onClick applies the same rule for R.id.right,
                        // and both do nothing while the product is still loading.
                        if(mNumOfTabs < 2)
                        {
                            return;
                        }
                        if(muRoot.findViewById(R.id.tab5).getVisibility() == View.GONE)
                        {
                            setFavorite();
                        }
                        else
                        {
                            Intent i = new Intent(mContext, ActPharmaService.class);
                            i.putExtra(AppDordeZo.KEY_PRODUCT_ID, mDrugInformation.getId());
                            i.putExtra(AppDordeZo.KEY_COMPANY_ID, mDrugInformation.getManufacturer().getmId());
                            startActivity(i);
                        }
                    }
                });
            }
        }
        // Only a running task is cancelled; one still pending or finished is simply replaced by
        // the new instance below.
        if(mUpdateTask != null)
        {
            if(mUpdateTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mUpdateTask.cancel(true);
            }
        }
        // With no product id there is no load, so mNumOfTabs stays 1 and only the back button
        // responds.
        if(mProductId != 0)
        {
            mUpdateTask = new SetupDataSource();
            mUpdateTask.execute(mProductId);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Hides the soft keyboard, which can still be open from the screen that opened this one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Walks the view tree recursively and sets each non-button TextView to defaultTextSize × (1 +
     * zoomLevel / 10) in pixels. The size comes from the fixed base, not the current one, so
     * repeated calls at the same level do not compound; for example a base of 30 px at level 2
     * always gives 36 px.
     */
    private void setZoomLevel(ViewGroup vg)
    {
        for(int i = 0; i < vg.getChildCount(); i++)
        {
            if(vg.getChildAt(i) instanceof ViewGroup)
            {
                setZoomLevel((ViewGroup)vg.getChildAt(i));
            }
            else if(vg.getChildAt(i) instanceof TextView)
            {
                // Buttons are TextViews too, so they are excluded here to keep tab and menu
                // buttons at their own size.
                if(!(vg.getChildAt(i) instanceof Button))
                {
                    // Only reached if onCreateView has not yet set the base; the first text view
                    // found then becomes the base for all the others.
                    if(defaultTextSize == 0)
                    {
                        defaultTextSize = ((TextView)vg.getChildAt(i)).getTextSize();
                    }
                    ((TextView)vg.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(defaultTextSize * (1 + (zoomLevel/10.0))));
                }
            }
        }
    }

    /**
     * Closes the slide-out menu so it is not left open when the fragment returns.
     */
    @Override
    public void onPause() {
        mMenu.closeMenu();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isFinish)
        {
            // Acts only when the stored preference differs from the level last applied. It
            // rescales the whole tree and sets fresh adapters, so list rows are rebound with the
            // new level.
            if(zoomLevel != AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0))
            {
                zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
                setZoomLevel((ViewGroup)muRoot);
                if(mDrugInformation != null)
                {
                    if(mDrugInformation.getPackageArray() != null)
                    {
                        // Guarded by the same null checks as onPostExecute, because the adapters
                        // read the lists directly and would fail on a product without them.
                        umlTab2Packages.setAdapter(new PackageAdapter());
                        umlTab2Packages.setOnItemClickListener(this);
                        umlTab2Packages.setDivider(null);
                    }
                }
                if(mDrugInformation != null)
                {
                    if(mDrugInformation.getTextInfo() != null)
                    {
                        umlTab3TextInfo.setAdapter(new TextInfoAdapter());
                        umlTab3TextInfo.setDivider(null);
                    }
                }
            }
        }
        else
        {
            // isFinish comes from the base class; when it is set, the adapters are detached
            // instead of refreshed.
            umlTab2Packages.setAdapter(null);
            umlTab3TextInfo.setAdapter(null);
        }
    }

    /**
     * Releases bitmap memory held by this screen: the product picture, both advertisement images
     * and every cached HTML image, and cancels a load still running.
     */
    @Override
    public void onDestroy()
    {
        if(mDrugInformation != null)
        {
            if(mDrugInformation.getmItemInfo() != null)
            {
                if(mDrugInformation.getmItemInfo().getPicture() != null)
                {
                    // The same bitmap was given to the item-info ImageView in setupBasicInfo.
                    mDrugInformation.getmItemInfo().getPicture().recycle();
                }
            }
        }
        if(advertisement != null)
        {
            advertisement.getImage().recycle();
            // Drops the view's reference so it does not draw the recycled ad bitmap; the view is
            // still unset when the screen is left before the load has finished.
            if(adImage != null) adImage.setImageBitmap(null);
        }

        if(advertisementCompany != null)
        {
            advertisementCompany.getImage().recycle();
            if(adImageCompany != null) adImageCompany.setImageBitmap(null);
        }
        if(mUpdateTask != null)
        {
            if(mUpdateTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mUpdateTask.cancel(true);
            }
        }
        // The cache is only filled by ImageGetter, so this frees every image decoded for the
        // text-info rows.
        Collection<Bitmap> bitmaps = bitmapsToRecycle.values();
        for(Bitmap b: bitmaps)
        {
            b.recycle();
        }
        super.onDestroy();
    }

    /**
     * Appends rows to the basic-info tab in a fixed order: icons, active ingredients, further
     * ingredients, form, ATC codes, ICD-10 codes, item measurements. It then checks whether the
     * company offers services for the product. It never clears the container, so it must run once
     * per load, from onPostExecute.
     */
    private void setupBasicInfo() {

        int i = 0;

        // All icons share one inflated holder row, which is added only when the list is non-empty.
        if ((this.mDrugInformation.getIconArray() != null)
                && (this.mDrugInformation.getIconArray().size() > 0)) {

            LinearLayout iconHolder;
            final View v = mInflater.inflate(R.layout.o_iconholder, umlTab1BasicInfo, false);

            for (Icon icon : this.mDrugInformation.getIconArray()) {

                // The holder is looked up on each pass, but it is the same view every time, so all
                // icons end up in one row.
                iconHolder = ((LinearLayout) v.findViewById(R.id.icon_holder));

                ImageView iv = new ImageView(mContext);
                iv.setImageBitmap(icon.getmData());
                iv.setPadding(8, 4, 8, 4);
                // icon views get ids from 2000 upwards, resolved in onClick
                iv.setId(i++ + 2000);
                // Size and padding are given in raw pixels here, unlike the convertToPx padding
                // used for the rows.
                iv.setLayoutParams(new ViewGroup.LayoutParams(56, 48));
                iv.setOnClickListener(this);

                iconHolder.addView(iv);

            }
            int px = AppDordeZo.convertToPx(10);
            v.setPadding(px, 0, 0, 0);
            umlTab1BasicInfo.addView(v);
        }

        // The active-ingredient row is tappable and gets the "more" background. Each molecule adds
        // a line of name and amount text, such as two molecules giving two lines.
        if ((this.mDrugInformation.getActiveIngredients() != null)
                && (this.mDrugInformation.getActiveIngredients().size() > 0)) {
            final View v = mInflater.inflate(R.layout.o_di_cell, umlTab1BasicInfo,
                    false);
            v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_list_item_with_more));

            int px = AppDordeZo.convertToPx(10);
            v.setPadding(px, 0, 0, 0);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView value = (TextView) v.findViewById(R.id.value);
            if (title != null) {
                title.setText(R.string.active_substance);
            }
            // String concatenation in the loop; every line ends with a newline, so the text ends
            // with an empty line.
            String data = "";
            for (Molecule molecule : this.mDrugInformation.getActiveIngredients()) {
                data += molecule.getName() + " " + molecule.getAmountText() + "\n";
            }
            if (value != null) {
                value.setText(data);

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // More than one ingredient opens a choose-one list dialog in ActTabRoot.
                        // Exactly one goes straight to the filtered list for that molecule, using
                        // its own filter string and title.
                        if (DrugInformation.this.mDrugInformation.getActiveIngredients().size() > 1) {
                            Bundle b = new Bundle();
                            b.putSerializable(
                                    AppDordeZo.KEY_FILTER_SERIALIZABLE,
                                    DrugInformation.this.mDrugInformation
                                            .getActiveIngredients());
                            ((ActTabRoot) DrugInformation.this.getActivity())
                                    .showListDialog(
                                            ActTabRoot.DIALOG_CHOOSE_ACTINGR,
                                            b);
                        } else {
                            Bundle extras = new Bundle();
                            extras.putString(AppDordeZo.KEY_FILTER_STRING,
                                    DrugInformation.this.mDrugInformation
                                            .getActiveIngredients().get(0).getFilterString());
                            extras.putString(AppDordeZo.KEY_FILTER_TITLE,
                                    DrugInformation.this.mDrugInformation
                                            .getActiveIngredients().get(0).getFilterTitle());

                            DSActiveIngredientsFilteredList fragment = new DSActiveIngredientsFilteredList();
                            fragment.setExtras(extras);
                            ((RootFragmentActivity) getActivity())
                                    .startFragment(
                                            fragment,
                                            2);
                        }
                    }

                });
            }

            umlTab1BasicInfo.addView(v);
        }

        // Further ingredients are shown like active ones but have no tap action and no "more"
        // background.
        if ((this.mDrugInformation.getFurtherIngredients() != null)
                && (this.mDrugInformation.getFurtherIngredients().size() > 0)) {
            final View v = mInflater.inflate(R.layout.o_di_cell, umlTab1BasicInfo,
                    false);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView value = (TextView) v.findViewById(R.id.value);
            if (title != null) {
                title.setText(R.string.further_ingredients);
            }
            String data = "";
            for (Molecule molecule : this.mDrugInformation.getFurtherIngredients()) {
                data += molecule.getName() + " " + molecule.getAmountText() + "\n";
            }
            if (value != null) {
                value.setText(data);
            }
            umlTab1BasicInfo.addView(v);
        }

        // A trailing newline is appended to the form text, matching the blank line the multi-line
        // rows get from their loops.
        if ((this.mDrugInformation.getPharmaceuticalForm() != null)
                && (this.mDrugInformation.getPharmaceuticalForm().length() > 0)) {
            final View v = mInflater.inflate(R.layout.o_di_cell, umlTab1BasicInfo,
                    false);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView value = (TextView) v.findViewById(R.id.value);
            if (title != null) {
                title.setText(R.string.pharmaceutical);
            }
            if (value != null) {
                value.setText(this.mDrugInformation.getPharmaceuticalForm() + "\n");
            }
            umlTab1BasicInfo.addView(v);
        }

        // Each ATC code is shown as "code (name)". A tap behaves like the ingredient row: a list
        // dialog for several codes, a filtered list for one.
        if ((this.mDrugInformation.getAtcCodeArray() != null)
                && (this.mDrugInformation.getAtcCodeArray().size() > 0)) {
            final View v = mInflater.inflate(R.layout.o_di_cell, umlTab1BasicInfo,
                    false);

            v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_list_item_with_more));

            int px = AppDordeZo.convertToPx(10);
            v.setPadding(px, 0, 0, 0);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView value = (TextView) v.findViewById(R.id.value);
            if (title != null) {
                title.setText(R.string.ATC);
            }
            String data = "";
            for (ATCCode atccode : this.mDrugInformation.getAtcCodeArray()) {
                data += atccode.getCode() + " (" + atccode.getName() + ")\n";
            }
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (DrugInformation.this.mDrugInformation.getAtcCodeArray().size() > 1) {
                        Bundle b = new Bundle();
                        b.putSerializable(
                                AppDordeZo.KEY_FILTER_SERIALIZABLE,
                                DrugInformation.this.mDrugInformation
                                        .getAtcCodeArray());
                        ((ActTabRoot) DrugInformation.this.getActivity())
                                .showListDialog(
                                        ActTabRoot.DIALOG_CHOOSE_ATC,
                                        b);
                    } else {
                        Bundle extras = new Bundle();
                        // For a single ATC code the code is used as both filter string and title.
                        // The ICD-10 branch below uses the name as title instead.
                        extras.putString(AppDordeZo.KEY_FILTER_STRING,
                                DrugInformation.this.mDrugInformation
                                        .getAtcCodeArray().get(0).getCode());
                        extras.putString(AppDordeZo.KEY_FILTER_TITLE,
                                DrugInformation.this.mDrugInformation
                                        .getAtcCodeArray().get(0).getCode());

                        DSAtcFilteredList fragment = new DSAtcFilteredList();
                        fragment.setExtras(extras);
                        ((RootFragmentActivity) getActivity())
                                .startFragment(
                                        fragment,
                                        2);
                    }
                }

            });
            if (value != null) {
                value.setText(data);
            }
            umlTab1BasicInfo.addView(v);
        }

        // ICD-10 codes follow the same pattern as ATC codes, with DIALOG_CHOOSE_ICD10 for several
        // and DSIcd10FilteredList for one.
        if ((this.mDrugInformation.getIcdCodeArray() != null)
                && (this.mDrugInformation.getIcdCodeArray().size() > 0)) {
            final View v = mInflater.inflate(R.layout.o_di_cell, umlTab1BasicInfo,
                    false);
            v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_list_item_with_more));

            int px = AppDordeZo.convertToPx(10);
            v.setPadding(px, 0, 0, 0);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView value = (TextView) v.findViewById(R.id.value);
            if (title != null) {
                title.setText(R.string.ICD10);
            }
            String data = "";
            for (ICD10Code icdCode : this.mDrugInformation.getIcdCodeArray()) {
                data += icdCode.getCode() + " (" + icdCode.getName() + ")\n";
            }
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (DrugInformation.this.mDrugInformation.getIcdCodeArray().size() > 1) {
                        Bundle b = new Bundle();
                        b.putSerializable(
                                AppDordeZo.KEY_FILTER_SERIALIZABLE,
                                DrugInformation.this.mDrugInformation
                                        .getIcdCodeArray());
                        ((ActTabRoot) DrugInformation.this.getActivity())
                                .showListDialog(
                                        ActTabRoot.DIALOG_CHOOSE_ICD10,
                                        b);
                    } else {
                        Bundle extras = new Bundle();
                        extras.putString(AppDordeZo.KEY_FILTER_STRING,
                                DrugInformation.this.mDrugInformation
                                        .getIcdCodeArray().get(0).getCode());
                        extras.putString(AppDordeZo.KEY_FILTER_TITLE,
                                DrugInformation.this.mDrugInformation
                                        .getIcdCodeArray().get(0).getName());

                        DSIcd10FilteredList fragment = new DSIcd10FilteredList();
                        fragment.setExtras(extras);
                        ((RootFragmentActivity) getActivity())
                                .startFragment(
                                        fragment,
                                        2);
                    }
                }

            });
            if (value != null) {
                value.setText(data);
            }
            umlTab1BasicInfo.addView(v);
        }

        // Item measurements are listed only when their number is non-zero. Each getter's text is
        // split on a space and the first token is parsed. For example, "8.5 mm" shows as a line,
        // while "0 mm" is skipped. A first token that is not a number makes parseDouble throw.
        if (this.mDrugInformation.getmItemInfo() != null) {
            final View v = mInflater.inflate(R.layout.o_di_cell, umlTab1BasicInfo,
                    false);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView value = (TextView) v.findViewById(R.id.value);
            ImageView image = (ImageView) v.findViewById(R.id.item_image);

            if (title != null) {
                title.setText(R.string.item_info);
            }
            String data = "";
            ItemInfo itemInfo = this.mDrugInformation.getmItemInfo();

            if (Double.parseDouble(itemInfo.getDiameter().split(" ")[0]) != 0.0d) {
                data += mContext.getResources().getString(R.string.item_diameter) + ": "
                        + itemInfo.getDiameter() + "\n";
            }
            if (Double.parseDouble(itemInfo.getHeight().split(" ")[0]) != 0.0d) {
                data += mContext.getResources().getString(R.string.item_height) + ": " + itemInfo.getHeight()
                        + "\n";
            }
            if (Double.parseDouble(itemInfo.getWidth().split(" ")[0]) != 0.0d) {
                data += mContext.getResources().getString(R.string.item_width) + ": " + itemInfo.getWidth()
                        + "\n";
            }
            if (Double.parseDouble(itemInfo.getLength().split(" ")[0]) != 0.0d) {
                data += mContext.getResources().getString(R.string.item_length) + ": " + itemInfo.getLength()
                        + "\n";
            }
            if (Double.parseDouble(itemInfo.getWeight().split(" ")[0]) != 0.0d) {
                data += mContext.getResources().getString(R.string.item_weight) + ": " + itemInfo.getWeight()
                        + "\n";
            }

            // The picture view in the cell stays hidden unless the item has a picture.
            if (itemInfo.getPicture() != null) {
                image.setImageBitmap(itemInfo.getPicture());
                image.setVisibility(View.VISIBLE);
            }
            if (value != null) {
                value.setText(data);
            }
            umlTab1BasicInfo.addView(v);
        }

        // The company-services lookup is skipped while CompanyDbAdapter reports being locked, so
        // isPharmaService then stays false. Both ids are passed as decimal strings.
        if(!CompanyDbAdapter.isLocked()) {
            CompanyDbAdapter adapter = CompanyDbAdapter.getInstance();
            List<CompanyProductOfferedService> list = adapter.fetchCompanyProductOfferedServices(mDrugInformation.getManufacturer().getmId()+"",
                    mDrugInformation.getId()+"");
            if(list != null) {
                if(list.size() > 0) {
                    isPharmaService = true;
                }
            }
        }
    }

    /**
     * Fills the contact tab with name, address, phone, fax, email and website rows, each only when
     * the value is non-empty. Multi-valued fields are stored comma-separated: display turns each
     * ", " into a line break, and the tap actions use only the part before the first comma.
     */
    private void setupManufacturerInfo() {

        final ManufacturerInfo manufacturerInfo = this.mDrugInformation.getManufacturer();

        if (manufacturerInfo != null) {
            if ((manufacturerInfo.getmName() != null)
                    && (manufacturerInfo.getmName().length() > 0)) {
                final View v = mInflater.inflate(R.layout.o_di_cell, umlTab5Contact,
                        false);
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView value = (TextView) v.findViewById(R.id.value);
                if (title != null) {
                    title.setText(R.string.company);
                }
                if (value != null) {
                    value.setText(manufacturerInfo.getmName());
                }
                umlTab5Contact.addView(v);
            }

            if ((manufacturerInfo.getmAddress() != null)
                    && (manufacturerInfo.getmAddress().length() > 0)) {
                final View v = mInflater.inflate(R.layout.o_di_cell, umlTab5Contact,
                        false);
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView value = (TextView) v.findViewById(R.id.value);
                if (title != null) {
                    title.setText(R.string.address);
                }
                if (value != null) {
                    // Example: an address stored as "Street 1, 1000 Town" is shown on two lines.
                    value.setText(manufacturerInfo.getmAddress().replace(", ", "\n"));
                }
                umlTab5Contact.addView(v);
            }

            // The phone row is the first tappable contact row, marked by the "more" background and
            // the extra left padding.
            if ((manufacturerInfo.getmPhone() != null)
                    && (manufacturerInfo.getmPhone().length() > 0)) {

                final View v = mInflater.inflate(R.layout.o_di_cell, umlTab5Contact,
                        false);
                v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_list_item_with_more));
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView value = (TextView) v.findViewById(R.id.value);
                if (title != null) {
                    title.setText(R.string.phone);
                }
                if (value != null) {
                    value.setText(manufacturerInfo.getmPhone().replace(", ", "\n"));
                }
                v.setClickable(true);
                int px = AppDordeZo.convertToPx(10);
                v.setPadding(px, 0, 0, 0);

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the first number is dialled. A value such as "123, 456" dials
                        // "123", while a comma at index 0 or no comma keeps the whole string.
                        // ACTION_DIAL opens the dialler without placing the call.
                        String phoneNumber = manufacturerInfo.getmPhone();

                        int indexOfComma = manufacturerInfo.getmPhone().indexOf(",");

                        if(indexOfComma > 0) {
                            phoneNumber = manufacturerInfo.getmPhone().substring(0, indexOfComma);
                        }
                        DrugInformation.this.startActivity(new Intent(
                                Intent.ACTION_DIAL, Uri.parse("tel:"
                                + phoneNumber.trim())));
                    }

                });
                umlTab5Contact.addView(v);
            }

            // Fax is display-only, with no tap action.
            if ((manufacturerInfo.getmFax() != null)
                    && (manufacturerInfo.getmFax().length() > 0)) {
                final View v = mInflater.inflate(R.layout.o_di_cell, umlTab5Contact,
                        false);
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView value = (TextView) v.findViewById(R.id.value);
                if (title != null) {
                    title.setText(R.string.fax);
                }
                if (value != null) {
                    value.setText(manufacturerInfo.getmFax().replace(", ", "\n"));
                }
                umlTab5Contact.addView(v);
            }

            if ((manufacturerInfo.getmEmail() != null)
                    && (manufacturerInfo.getmEmail().length() > 0)) {

                final View v = mInflater.inflate(R.layout.o_di_cell, umlTab5Contact,
                        false);

                v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_list_item_with_more));
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView value = (TextView) v.findViewById(R.id.value);
                if (title != null) {
                    title.setText(R.string.mail);
                }
                if (value != null) {
                    value.setText(manufacturerInfo.getmEmail().replace(", ", "\n"));
                }
                v.setClickable(true);
                int px = AppDordeZo.convertToPx(10);
                v.setPadding(px, 0, 0, 0);

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent emailIntent = new Intent(
                                Intent.ACTION_SEND);

                        // As with the phone, only the address before the first comma becomes the
                        // single recipient.
                        String emailAddress = manufacturerInfo.getmEmail();

                        int indexOfComma = manufacturerInfo.getmEmail().indexOf(",");

                        if(indexOfComma > 0) {
                            emailAddress = manufacturerInfo.getmEmail().substring(0, indexOfComma).trim();
                        }
                        String[] recipients = {emailAddress};
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_EMAIL, recipients);
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                mContext.getResources().getString(R.string.sent_from_gl_app));
                        // The text/plain type lets any app that handles ACTION_SEND text be
                        // offered in the chooser, not only mail apps.
                        emailIntent.setType("text/plain");

                        DrugInformation.this.startActivity(Intent.createChooser(emailIntent,
                                mContext.getResources().getString(R.string.email_send)));
                    }

                });
                umlTab5Contact.addView(v);
            }

            // The website opens inside the app in a WebViewFragment, not in an external browser.
            if ((manufacturerInfo.getmWebsite() != null)
                    && (manufacturerInfo.getmWebsite().length() > 0)) {
                final View v = mInflater.inflate(R.layout.o_di_cell, umlTab5Contact,
                        false);

                v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_list_item_with_more));
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView value = (TextView) v.findViewById(R.id.value);
                if (title != null) {
                    title.setText(R.string.website);
                }
                if (value != null) {
                    value.setText(manufacturerInfo.getmWebsite().replace(", ", "\n"));
                }
                v.setClickable(true);
                int px = AppDordeZo.convertToPx(10);
                v.setPadding(px, 0, 0, 0);

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String webAddress = manufacturerInfo.getmWebsite();

                        int indexOfComma = manufacturerInfo.getmWebsite().indexOf(",");

                        if(indexOfComma > 0) {
                            webAddress = manufacturerInfo.getmWebsite().substring(0, indexOfComma).trim();
                        }

                        if (!webAddress.startsWith("http://") && !webAddress.startsWith("https://"))
                            webAddress = "http://" + webAddress;
                        Bundle extras = new Bundle();
                        extras.putString(AppDordeZo.KEY_FILTER_LINK, webAddress);

                        WebViewFragment fragment = new WebViewFragment();
                        fragment.setExtras(extras);
                        ((RootFragmentActivity) getActivity())
                                .startFragment(
                                        fragment,
                                        true);

                    }

                });
                umlTab5Contact.addView(v);
            }

        }

    }

    /**
     * Turns a price given in cents into "whole.cents" followed by the euro string, padding the
     * cents to two digits. For example, 1234 gives "12.34", and 1205 gives "12.05" through the "0"
     * branch. The fraction of the float is dropped by the casts.
     */
    private String formatPrice(float price) {
        return ((int) (price / 100.f))
                + "."
                + ((((int) price % 100)) < 10 ? "0" + ((int) price % 100) : ((int) price % 100))
                + " " + mContext.getResources().getText(R.string.euro);
    }

    /**
     * Tab buttons show one tab and hide the other four, then pick the tab-strip background from
     * the tab's position among the tabs actually shown. The right icon switches between the
     * favorite toggle and, on the contact tab, the attachment action.
     */
    @Override
    public void onClick(View v) {

        // Until the load has counted the tabs there is no product to show, so only back acts.
        if (mNumOfTabs < 2 && v.getId() != R.id.back) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                ((RootFragmentActivity) getActivity())
                        .onBackPressed(getClass());
                break;
            // Tab 1 is always first, so its background is always position 1. It is the only tab
            // that shows the product advertisement.
            case R.id.c_tab_1:
                mMenu.closeMenu();
                muRoot.findViewById(R.id.tab1).setVisibility(View.VISIBLE);
                muRoot.findViewById(R.id.tab2).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab3).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab5).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab4).setVisibility(View.GONE);
                // Position 1 always: the basic tab is present whenever the product is loaded.
                umlTabBg.setBackgroundResource(getResIdForTab(1));
                if (mDrugInformation.isFavorit()) {
                    umRightIcon.setImageResource(R.drawable.ic_fav_on);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_on);
                } else {
                    umRightIcon.setImageResource(R.drawable.ic_fav_off);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_white);
                }
                umRightIcon.setId(R.id.right);
                umRightIcon.setVisibility(View.VISIBLE);
                ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setVisibility(View.VISIBLE);
                if (advertisement != null) {
                    adImage.setImageBitmap(advertisement.getImage());
                    adImage.setOnClickListener(new AdOnclickListener(mContext, advertisement));
                    adImage.setVisibility(View.VISIBLE);
                } else {
                    adImage.setVisibility(View.GONE);
                }
                break;
            // The text-info tab is second whenever it is shown, because its button is hidden when
            // the product has no text info.
            case R.id.c_tab_2:
                mMenu.closeMenu();
                muRoot.findViewById(R.id.tab2).setVisibility(View.VISIBLE);
                muRoot.findViewById(R.id.tab1).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab3).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab5).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab4).setVisibility(View.GONE);
                umlTabBg.setBackgroundResource(getResIdForTab(2));
                if (mDrugInformation.isFavorit()) {
                    umRightIcon.setImageResource(R.drawable.ic_fav_on);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_on);
                } else {
                    umRightIcon.setImageResource(R.drawable.ic_fav_off);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_white);
                }
                umRightIcon.setId(R.id.right);
                umRightIcon.setVisibility(View.VISIBLE);
                ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setVisibility(View.VISIBLE);
                // The product advertisement appears only on the basic tab, so the other tabs hide
                // it.
                if (adImage != null) adImage.setVisibility(View.GONE);
                break;
            case R.id.c_tab_3:
                mMenu.closeMenu();
                muRoot.findViewById(R.id.tab3).setVisibility(View.VISIBLE);
                muRoot.findViewById(R.id.tab2).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab1).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab5).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab4).setVisibility(View.GONE);
                // The SPC tab follows the basic tab and, when present, the text-info tab, so its
                // position is 2 or 3.
                int spcTabPosition = 2;
                if (mDrugInformation.getTextInfo() != null) {
                    spcTabPosition += 1;
                }
                umlTabBg.setBackgroundResource(getResIdForTab(spcTabPosition));
                if (mDrugInformation.isFavorit()) {
                    umRightIcon.setImageResource(R.drawable.ic_fav_on);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_on);
                } else {
                    umRightIcon.setImageResource(R.drawable.ic_fav_off);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_white);
                }
                umRightIcon.setId(R.id.right);
                umRightIcon.setVisibility(View.VISIBLE);
                ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setVisibility(View.VISIBLE);
                if (adImage != null) adImage.setVisibility(View.GONE);
                break;
            case R.id.c_tab_4:
            {
                // Logs with the tags t1 and t2 record, in milliseconds, how long the visibility
                // switch and the rest of this case take.
                long time = System.currentTimeMillis();
                mMenu.closeMenu();
                muRoot.findViewById(R.id.tab4).setVisibility(View.VISIBLE);
                muRoot.findViewById(R.id.tab3).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab2).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab1).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab5).setVisibility(View.GONE);
                Log.i("t1", "" + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
                // Packages come after the basic tab, the SPC tab and the text-info tab. For
                // example, with text info but no SPC there are 4 tabs, and packages are at
                // position 3, giving bg_tab_4_3.
                int packagesTabPosition = 2;
                if (mDrugInformation.getSpcTextInfo() != null) {
                    packagesTabPosition += 1;
                }
                if (mDrugInformation.getTextInfo() != null) {
                    packagesTabPosition += 1;
                }
                umlTabBg.setBackgroundResource(getResIdForTab(packagesTabPosition));
                if (mDrugInformation.isFavorit()) {
                    umRightIcon.setImageResource(R.drawable.ic_fav_on);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_on);
                } else {
                    umRightIcon.setImageResource(R.drawable.ic_fav_off);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_white);
                }
                umRightIcon.setId(R.id.right);
                umRightIcon.setVisibility(View.VISIBLE);
                ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setVisibility(View.VISIBLE);
                if (adImage != null) adImage.setVisibility(View.GONE);
                Log.i("t2", "" + (System.currentTimeMillis() - time));
            }
            break;
            // The contact tab is always present and always last; its position is 2 plus one for
            // each optional tab, so with all three present it is 5 of 5.
            case R.id.c_tab_5:
                mMenu.closeMenu();
                muRoot.findViewById(R.id.tab5).setVisibility(View.VISIBLE);
                muRoot.findViewById(R.id.tab2).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab3).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab1).setVisibility(View.GONE);
                muRoot.findViewById(R.id.tab4).setVisibility(View.GONE);
                int contactTabPosition = 2;
                if (mDrugInformation.getPackageArray() != null) {
                    contactTabPosition += 1;
                }
                if (mDrugInformation.getTextInfo() != null) {
                    contactTabPosition += 1;
                }
                if (mDrugInformation.getSpcTextInfo() != null) {
                    contactTabPosition += 1;
                }
                umlTabBg.setBackgroundResource(getResIdForTab(contactTabPosition));

                // On the contact tab the right icon becomes the attachment action instead of the
                // favorite star.
                umRightIcon.setImageResource(R.drawable.ic_attachment_off);
                ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_attachment_off_white);
                // Without company services the icon is hidden. With them, the direct-contact
                // dialog opens each time this tab is selected.
                if(!isPharmaService) {
                    umRightIcon.setVisibility(View.GONE);
                    ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setVisibility(View.GONE);
                } else {
                    ((ActTabRoot)getActivity()).showDialog(ActTabRoot.DIALOG_DIRECT_CONTACT);
                }
                // The company advertisement is set up only on the contact tab; the other tab cases
                // do not touch its visibility.
                if (advertisementCompany != null) {
                    adImageCompany
                            .setImageBitmap(advertisementCompany.getImage());
                    adImageCompany.setOnClickListener(new AdOnclickListener(
                            mContext, advertisementCompany));
                    adImageCompany.setVisibility(View.VISIBLE);
                } else {
                    adImageCompany.setVisibility(View.GONE);
                }
                break;
            // Same rule as the frame right button in onViewCreated: outside the contact tab it
            // toggles the favorite, and on it it opens the pharma service screen.
            case R.id.right:
                if (muRoot.findViewById(R.id.tab5).getVisibility() == View.GONE) {
                    setFavorite();
                } else {
                    Intent i = new Intent(mContext, ActPharmaService.class);
                    i.putExtra(AppDordeZo.KEY_PRODUCT_ID, mDrugInformation.getId());
                    i.putExtra(AppDordeZo.KEY_COMPANY_ID, mDrugInformation.getManufacturer().getmId());
                    startActivity(i);
                }
                break;
            // Ids from setupBasicInfo: icon i has id 2000 + i. These cases cover indices 0 to 12,
            // so only the first 13 icons open a description.
            case 2000:
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
            case 2011:
            case 2012:
                // The icon's title is passed as the filter string of the symbol description
                // dialog; the index is recovered as the id minus 2000.
                Bundle b = new Bundle();
                b.putString(
                        AppDordeZo.KEY_FILTER_STRING,
                        getmDrugInformation().getIconArray().get(v.getId() - 2000)
                                .getmTitle());
                getActivity().showDialog(ActTabRoot.DIALOG_SYMBOL_DESCRIPTION, b);
                break;
        }
    }

    /**
     * Row is the tab count minus 2 and column is the position minus 1. For example, 3 tabs at
     * position 2 give bg_tab_3_2. A count below 2 (before the load) or a position above the count
     * is outside the table and throws.
     */
    private int getResIdForTab(int pTabNumber) {
        return DrugInformation.mTabDrawableResId[this.mNumOfTabs - 2][pTabNumber - 1];
    }

    /**
     * Opens the package detail screen for rows whose PC index is non-zero, the same rows
     * PackageAdapter marks with the "more" background.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

        // Guards against a position past the end of the package list.
        if (mDrugInformation.getPackageArray().size() > pos) {
            // Zero means the package has no detail, so the tap is ignored.
            if (this.mDrugInformation.getPackageArray().get(pos)
                    .getmPCIndex() != 0) {

                Bundle extras = new Bundle();
                extras.putFloat(AppDordeZo.KEY_PACKAGE_PCINDEX,
                        this.mDrugInformation.getPackageArray().get(pos).getmPCIndex());

                PackageInformation fragment = new PackageInformation();
                fragment.setExtras(extras);
                ((RootFragmentActivity) getActivity())
                        .startFragment(
                                fragment,
                                true);
            }
        }
    }

    /**
     * Supplies images for the HTML in text-info rows: a source is Base64 image data after a fixed
     * prefix, and the decoded bitmap is reused through bitmapsToRecycle. It returns null for an
     * empty source or bytes BitmapFactory cannot decode, and Html then has no drawable for that
     * image.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {

            Drawable d = null;

            Bitmap bitmap = null;
            // A non-empty source shorter than the 22-character prefix would make substring throw.
            if(source != null && !source.equals("")) {
                // the image source carries a fixed 22-character prefix before the Base64 payload
                byte[] data = Base64.decode(source.substring(22), Base64.DEFAULT);

                // The payload is decoded from Base64 on every call, but the bitmap is built only
                // for a source not yet cached.
                if(!bitmapsToRecycle.containsKey(source)) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } else {
                    bitmap = bitmapsToRecycle.get(source);
                }
                if(bitmap != null) {

                    if(!bitmapsToRecycle.containsKey(source))bitmapsToRecycle.put(source, bitmap);

                    // Bounds are the bitmap's intrinsic size, so the image is drawn at its decoded
                    // dimensions inside the text.
                    d = new BitmapDrawable(bitmap);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
            }

            return d;
        }
    }

    /**
     * Passed to Html.fromHtml for tags it does not handle itself; doing nothing leaves such tags
     * with no formatting.
     */
    private class TagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        }

    }

    /**
     * Binds the text-info list: each row shows a title and HTML content with embedded images. It
     * reads mDrugInformation live, so it is only set when the product has text info.
     */
    private class TextInfoAdapter extends BaseAdapter {

        public TextInfoAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mDrugInformation.getTextInfo().size();
        }

        @Override
        public Object getItem(int position) {
            return mDrugInformation.getTextInfo().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * All rows are disabled, so the list shows text only and taps do nothing.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = (View) mInflater.inflate(R.layout.li_textinfo, parent, false);
            }

            // Recycled rows are rescaled on every bind; since sizes come from the fixed base, this
            // does not compound.
            if(zoomLevel != 0) setZoomLevel((ViewGroup) convertView);

            TextInfo textInfo = mDrugInformation.getTextInfo().get(position);

            if (convertView != null) {

                TextView uName = (TextView) convertView.findViewById(R.id.name);
                TextView uContent = (TextView) convertView.findViewById(R.id.price);

                if (uName != null) {
                    uName.setText(textInfo.getmTitle());
                }

                if (uContent != null) {
                    // The HTML is parsed again on each bind, while its images come from the bitmap
                    // cache after the first decode.
                    uContent.setText(Html.fromHtml(textInfo.getmContent(), new ImageGetter(), new TagHandler()));
                }
            }

            return convertView;
        }
    }

    /**
     * Binds the package list: each row shows name, company, PZN and up to four price rows, hiding
     * those whose amount is zero. Prices are formatted from cents by formatPrice.
     */
    private class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDrugInformation.getPackageArray().size();
        }

        @Override
        public Object getItem(int position) {
            return mDrugInformation.getPackageArray().get(position);
        }

        /**
         * The package's own id serves as the row id instead of the position.
         */
        @Override
        public long getItemId(int position) {
            return mDrugInformation.getPackageArray().get(position).getmId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.li_packages, parent,
                        false);

            }

            // Rows from the inflater or recycler get the current zoom here; level 0 leaves the
            // layout's sizes.
            if(zoomLevel != 0) setZoomLevel((ViewGroup) convertView);

            PackageInfo packageInfo = mDrugInformation.getPackageArray()
                    .get(position);

            if (convertView != null) {

                TextView uName = (TextView) convertView.findViewById(R.id.name);
                TextView uRaw2 = (TextView) convertView.findViewById(R.id.raw2);
                TextView uRaw3 = (TextView) convertView.findViewById(R.id.raw3);
                TextView uRaw4 = (TextView) convertView.findViewById(R.id.raw4);
                TextView uRaw5 = (TextView) convertView.findViewById(R.id.raw5);
                TextView uRaw6 = (TextView) convertView.findViewById(R.id.raw6);
                TextView uRaw7 = (TextView) convertView.findViewById(R.id.raw7);

                // Every row sets its background in both branches, so a recycled row never keeps
                // another package's "more" marker.
                if ((packageInfo.getmPCIndex() != 0)) {
                    convertView.setBackgroundDrawable(mContext.getResources().getDrawable(
                            R.drawable.bg_list_item_with_more));

                } else {
                    convertView.setBackgroundDrawable(mContext.getResources().getDrawable(
                            R.drawable.bg_list_item_no_more));
                }

                int px = AppDordeZo.convertToPx(10);
                convertView.setPadding(px, 0, 0, 0);

                if (uName != null) {
                    uName.setText(packageInfo.getmProductName());
                }
                if (uRaw2 != null) {
                    uRaw2.setText(packageInfo.getmCompanyName());
                }
                if (uRaw3 != null) {
                    // Row 3 shows the patient payment only when it is non-zero. Like the other
                    // rows, its visibility is set in both branches so recycled rows stay correct.
                    if (packageInfo.getmPatientPayment() != 0) {
                        convertView.findViewById(R.id.table_row3).setVisibility(View.VISIBLE);
                        uRaw3.setText(formatPrice(packageInfo.getmPatientPayment()));
                    } else {
                        convertView.findViewById(R.id.table_row3).setVisibility(View.GONE);
                    }

                }
                if (uRaw4 != null) {
                    // The pharmacy price is preferred; the recommended price is used only when it
                    // is zero, and the label text switches with it. When both are zero the row is
                    // hidden.
                    if (packageInfo.getmPharmacyPrize() != 0) {
                        ((TextView) convertView.findViewById(R.id.avp_text)).setText("AVP");
                        convertView.findViewById(R.id.table_row4).setVisibility(View.VISIBLE);
                        uRaw4.setText(formatPrice(packageInfo.getmPharmacyPrize()));
                    } else if (packageInfo.getmRecommendedprice() != 0) {
                        ((TextView) convertView.findViewById(R.id.avp_text)).setText("UVP");
                        convertView.findViewById(R.id.table_row4).setVisibility(View.VISIBLE);
                        uRaw4.setText(formatPrice(packageInfo.getmRecommendedprice()));
                    } else {
                        convertView.findViewById(R.id.table_row4).setVisibility(View.GONE);
                    }
                }
                // The PZN is always shown, even when it is 0.
                if (uRaw5 != null) {
                    uRaw5.setText(packageInfo.getmPZN() + "");
                }
                if (uRaw6 != null) {
                    if (packageInfo.getmFixedPrice() != 0) {
                        uRaw6.setText(formatPrice((packageInfo.getmFixedPrice())));
                        convertView.findViewById(R.id.table_row6).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.table_row6).setVisibility(View.GONE);
                    }
                }
                if (uRaw7 != null) {

                    // The difference row appears only alongside a fixed price, and only when the
                    // difference itself is non-zero.
                    if (packageInfo.getmFixedPrice() != 0 && packageInfo.getmDifToRef() != 0) {
                        uRaw7.setText(formatPrice((packageInfo.getmDifToRef())));
                        convertView.findViewById(R.id.table_row7).setVisibility(View.VISIBLE);
                    } else
                        convertView.findViewById(R.id.table_row7).setVisibility(View.GONE);

                }
            }
            return convertView;
        }

    }

    /**
     * Removing a favorite happens at once, in the icons, the model and the database. Adding one
     * only opens DIALOG_ADD_FAV, and makeFavorite is the public method that performs the add.
     */
    private void setFavorite() {
        if (mDrugInformation.isFavorit()) {
            umRightIcon.setImageResource(R.drawable.ic_fav_off);
            ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_white);
            mDrugInformation.setProductIsFavorited(false);
            dbAdapter.setFavorite(false, mProductId);

        } else {
            getActivity().showDialog(ActTabRoot.DIALOG_ADD_FAV);
        }
    }

    /**
     * Sets both icons and the model, then writes the model's flag, now true, to the database for
     * mProductId.
     */
    public void makeFavorite() {
        umRightIcon.setImageResource(R.drawable.ic_fav_on);
        ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_on);
        mDrugInformation.setProductIsFavorited(true);
        dbAdapter.setFavorite(mDrugInformation.isFavorit(), mProductId);
    }

    /**
     * Null until the background load finishes; the icon-click case reads the icon list through it.
     */
    public ProductInformation getmDrugInformation() {
        return mDrugInformation;
    }

    /**
     * Loads the product and its two advertisements off the UI thread, then builds the whole screen
     * on it. Its fields are written in doInBackground and read in onPostExecute, in that order.
     */
    private class SetupDataSource extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            ActTabRoot.showProgressBar();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // Uses the field mProductId rather than the parameter; onViewCreated passes the same
            // value.
            mDrugInformation = dbAdapter
                    .fetchData(mProductId);

            // Advertisements are skipped while the advertisement database reports being locked,
            // and the fields then keep their previous values, null on a first load.
            if (!AdvertisementDbAdapter.isLocked()) {
                AdvertisementDbAdapter adapter = AdvertisementDbAdapter
                        .getInstance();
                advertisement = adapter.fetchAdvertisementsByProductId(PLACE_ID,
                        mDrugInformation.getId());

                advertisementCompany = adapter.fetchAdvertisementsByProductId(
                        PLACE_ID_C, mDrugInformation.getManufacturer().getmId());
            }

            // The result is always true and onPostExecute does not read it.
            return true;
        }

        /**
         * A cancelled task skips onPostExecute, so the progress bar has to be hidden here.
         */
        @Override
        protected void onCancelled() {
            ActTabRoot.hideProgressBar();
            super.onCancelled();
        }

        /**
         * Runs on the UI thread. The last steps need an order: the tab count is completed before
         * getResIdForTab is called, and that count also opens the click gate in onClick.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Both advertisement views are looked up here, so they stay null if the task never
            // completes.
            adImageCompany = ((ImageView) muRoot
                    .findViewById(R.id.advertisement_company));
            if (advertisementCompany != null) {
                adImageCompany
                        .setImageBitmap(advertisementCompany.getImage());
                adImageCompany.setVisibility(View.VISIBLE);
                adImageCompany.setOnClickListener(new AdOnclickListener(
                        mContext, advertisementCompany));
            }

            adImage = ((ImageView) muRoot
                    .findViewById(R.id.advertisement));
            if (advertisement != null) {
                adImage
                        .setImageBitmap(advertisement.getImage());
                adImage.setVisibility(View.VISIBLE);
                adImage.setOnClickListener(new AdOnclickListener(
                        mContext, advertisement));
            }

            // Only the "on" state is set here; otherwise the icons keep their layout images.
            if (mDrugInformation.isFavorit()) {
                umRightIcon.setImageResource(R.drawable.ic_fav_on);
                ((ImageView) muRoot.findViewById(R.id.fragment_right_icon)).setImageResource(R.drawable.ic_fav_on);
            }

            utTitle.setText(mDrugInformation.getName());
            mMenu.setTitle();
            // Each optional section gets its adapter only when present. The same null checks later
            // decide the tab count and which buttons are hidden.
            if ((mDrugInformation.getPackageArray() != null)) {
                umlTab2Packages.setAdapter(new PackageAdapter());
                umlTab2Packages.setOnItemClickListener(DrugInformation.this);
                umlTab2Packages.setDivider(null);
            }
            if ((mDrugInformation.getTextInfo() != null)) {
                umlTab3TextInfo.setAdapter(new TextInfoAdapter());
                umlTab3TextInfo.setDivider(null);
            }
            // Only the first SPC entry is shown.
            if ((mDrugInformation.getSpcTextInfo() != null)) {
                umlTab4SpcTextInfo.setBackgroundColor(getResources().getColor(R.color.background));
                // Empty first SPC content shows the out-of-memory dialog instead of loading the
                // web view.
                if(mDrugInformation.getSpcTextInfo().get(0).getmContent().length() == 0)
                {
                    ((ActDbUpdate)getActivity()).showDialogFragment(ActDbUpdate.DIALOG_OUT_OF_MEMORY_ERROR);
                }
                else
                {
                    // The content is wrapped in a page whose CSS sets the body text color to
                    // white, shown over the background color set above.
                    String s = "<html><head><style type=\"text/css\">body{color: #fff;}</style></head><body>"+mDrugInformation.getSpcTextInfo().get(0).getmContent()+"</body></html>";
                    try
                    {
                        // A null base URL and no history URL; an OutOfMemoryError while loading is
                        // caught and shown as the same dialog.
                        umlTab4SpcTextInfo.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
                    }
                    catch(OutOfMemoryError e)
                    {
                        ((ActDbUpdate)getActivity()).showDialogFragment(ActDbUpdate.DIALOG_OUT_OF_MEMORY_ERROR);
                    }
                }
            }
            // Both panels are built once per load; each appends to its container.
            setupBasicInfo();
            setupManufacturerInfo();

            // A missing section hides its button. For example, with packages and text info but no
            // SPC the count reaches 4 after the contact tab is added.
            if ((mDrugInformation.getPackageArray() != null)) {
                mNumOfTabs++;
            } else {
                mTabButton4.setVisibility(View.GONE);
            }
            if ((mDrugInformation.getTextInfo() != null)) {
                mNumOfTabs++;
            } else {
                mTabButton2.setVisibility(View.GONE);
            }
            if ((mDrugInformation.getSpcTextInfo() != null)) {
                mNumOfTabs++;
            } else {
                mTabButton3.setVisibility(View.GONE);
            }
            // The contact tab is always counted, so a loaded product has at least 2 tabs.
            mNumOfTabs++;
            // Position 1 matches the basic tab, the one left visible in onCreateView.
            umlTabBg.setBackgroundResource(getResIdForTab(1));
            ActTabRoot.hideProgressBar();

            // Stored so onResume only rescales again when the preference later changes.
            zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);

            if(zoomLevel != 0) setZoomLevel((ViewGroup) muRoot);

        }

    }

    /**
     * Empty until the product is loaded, then the product name.
     */
    @Override
    public String getTitle() {
        return (mDrugInformation == null ? "" : mDrugInformation.getName());
    }

    /**
     * This screen has no cursor adapter, so it returns null.
     */
    @Override
    public DbResourceCursorAdapter<?> getAdapter() {
        return null;
    }

    /**
     * Returning false means the search key starts no search from this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
