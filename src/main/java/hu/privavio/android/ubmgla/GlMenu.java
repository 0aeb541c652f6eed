/*
 * Builds a navigation menu for one screen. It inflates a header layout and a separate button
 * panel, shows the header variant that matches a MenuType, and opens or closes the menu by
 * inserting or removing the panel at index 0 of the header's first child with a slide animation. A
 * click on a header toggles the panel. A click on a menu button starts the matching activity with
 * FLAG_ACTIVITY_CLEAR_TOP, or only toggles the panel when the current menu type already belongs to
 * that button's section. In fragment mode, changeMenuType swaps the type-specific header for a
 * shared frame header whose title comes from the owning RootFragment. The three special buttons
 * are filled from a static array that is loaded from the database once and shared by every
 * instance.
 */
package hu.privavio.android.ubmgla;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.weldazo.dordezo.db.dao.SpecialButtonsDao;
import de.weldazo.dordezo.models.SpecialMenuButton;
import de.weldazo.dordezo.specials.ActSpecialVideo;
import de.weldazo.dordezo.specials.ActSpecials;

import hu.privavio.android.ubmgla.barcodescanner.ActBarcodeScanner;
import hu.privavio.android.ubmgla.db.entity.UserDbAdapter;
import hu.privavio.android.ubmgla.fragments.FavoritesList;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.news.ActNews;
import hu.privavio.android.ubmgla.utils.MenuType;
import hu.privavio.android.ubmgla.utils.TrackingHelper;
import hu.privavio.android.utils.Connectivity;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Registers itself as the click listener of its own header views and menu buttons, so every click
 * it handles goes through onClick. Each instance owns one inflated menu view, which getLayout
 * returns.
 */
public class GlMenu implements View.OnClickListener {

    /**
     * Size of the special-button array. getSpecialMenuButtons maps the three place ids below to
     * slots 0, 1 and 2, and setSpecialButtonVisibilityWithIndex reads those slots as bits 0 to 2.
     */
    public static final int SPECIALBUTTON_COUNT = 3;
    /**
     * Button id that a SpecialMenuButton from the database must carry to land in slot 0. Id 101
     * goes to slot 1 and 102 to slot 2; a button with any other id is dropped.
     */
    public static final int SPECIALBUTTON1_PLACE_ID = 100;
    public static final int SPECIALBUTTON2_PLACE_ID = 101;
    public static final int SPECIALBUTTON3_PLACE_ID = 102;

    /**
     * Only setFreezed sets this, and nothing in this class clears it. While it is true, clicks on
     * the header views no longer toggle the panel, but the menu buttons still work.
     */
    private boolean isFreezed = false;


    /**
     * Only setMenuType assigns this, and only the constructors call setMenuType, so the type is
     * fixed for the instance. changeMenuType, onClick, both animation listeners and closeMenu all
     * branch on it.
     */
    private MenuType mCurrentMenuType;

    private final Context mContext;

    /**
     * Root view returned by getLayout. Both slide animations are installed on this view.
     */
    private final LinearLayout muMenu;
    /**
     * Button panel, inflated separately and left detached until startAnimateMenu or openMenu
     * inserts it at index 0 of muButtonsPlace.
     */
    private final RelativeLayout muMenuButtons;
    /**
     * First child of muMenu. Whether the menu is open is read from how many children this
     * container has compared with menuCount.
     */
    private final LinearLayout muButtonsPlace;
    /**
     * Child count of muButtonsPlace taken right after inflation, that is, in the closed state. A
     * higher count means the panel, and possibly a placeholder, has been inserted. For example, if
     * the layout yields 2 children, opening makes 3, and the next toggle sees 3 > 2 and closes.
     */
    private final int menuCount;
    private final ImageView muInitialMenuHeader;
    private final RelativeLayout muSearchListHeader;
    /**
     * Header that stands in for the type-specific header while the panel is open. The slide-down
     * start hides the type header and shows this one, and closing swaps them back.
     */
    private final ImageView muSearchListOpenHeader;
    private final RelativeLayout muSimpleMenuHeader;
    private final RelativeLayout muBarcodeScannerMenuHeader;
    private final RelativeLayout muBarcodeScannerLandscapeMenuHeader;
    private final RelativeLayout muNewsWebMenuHeader;
    private final RelativeLayout muServicesDetailMenuHeader;
    private final RelativeLayout muDrugInfoHeader;
    /**
     * Shared header for non-first fragments. The back icon, the right icon and the title below are
     * looked up inside the menu and configured per type by changeMenuType.
     */
    private final RelativeLayout muFrameHeader;
    private ImageView frameBack;
    private ImageView frameRight;
    private Button frameTitle;
    private final Button muButtonDrugList;
    private final Button muButtonFavorites;
    private final Button muButtonSettings;
    private final Button muButtonNews;
    private final Button muButtonBarcodescanner;
    private final Button muButtonServices;
    private final LinearLayout muSpecialButtonSet;
    private final LinearLayout muButtonsSpecial1;
    private final LinearLayout muButtonsSpecial2;
    private final LinearLayout muButtonsSpecial3;

    /**
     * Static cache shared by every GlMenu. It stays null until the first getSpecialMenuButtons
     * call, and afterwards is replaced only when that method is called with forcenew true.
     */
    private static SpecialMenuButton[] specialMenuButtonArray;



    // Fragment specific
    private RootFragment fragment;


    /**
     * Inflates both layouts without a parent and looks up every header, registering this as the
     * click listener on most of them. It then applies menuType and finally looks up and wires the
     * menu buttons. The fragment field is left null here; only the RootFragment constructor sets
     * it.
     */
    public GlMenu(Context context, MenuType menuType) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // With a null root, inflate returns the layout's own root view unattached. The caller
        // attaches muMenu, and muMenuButtons stays detached until the menu opens.
        muMenu = (LinearLayout) inflater.inflate(R.layout.o_menu, null);
        muMenuButtons = (RelativeLayout) inflater.inflate(R.layout.o_menu_buttons, null);
        // Index 0 of the menu root is the container into which the button panel is later inserted
        // in front of its existing children.
        muButtonsPlace = (LinearLayout) muMenu.getChildAt(0);
        // Read before anything is inserted, so it holds the closed-state child count that every
        // open or closed check compares against.
        menuCount = muButtonsPlace.getChildCount();
        muInitialMenuHeader = (ImageView) muMenu.findViewById(R.id.initial_header);
        muInitialMenuHeader.setOnClickListener(this);
        muSearchListHeader = (RelativeLayout) muMenu.findViewById(R.id.search_header);
        muSearchListHeader.setOnClickListener(this);
        muSearchListOpenHeader = (ImageView) muMenu.findViewById(R.id.drug_list_open_header);
        muSearchListOpenHeader.setOnClickListener(this);
        muSimpleMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.simple_header);
        muSimpleMenuHeader.setOnClickListener(this);
        muBarcodeScannerMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.barcodescanner_header);
        muBarcodeScannerMenuHeader.setOnClickListener(this);
        muBarcodeScannerLandscapeMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.barcodescanner_landscape_header);
        muBarcodeScannerLandscapeMenuHeader.setOnClickListener(this);
        muNewsWebMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.newsweb_header);
        muServicesDetailMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.header_simple_with_back);
        muDrugInfoHeader = (RelativeLayout) muMenu.findViewById(R.id.header_detailed);
        muDrugInfoHeader.setOnClickListener(this);
        muFrameHeader = (RelativeLayout) muMenu.findViewById(R.id.fragment_header);
        frameBack = (ImageView) muMenu.findViewById(R.id.back_button_fragment);
        frameRight = (ImageView) muMenu.findViewById(R.id.fragment_right_icon);
        // The title is searched only inside the frame header, because setMenuType also finds a
        // view with the id title inside muSimpleMenuHeader.
        frameTitle = (Button) muFrameHeader.findViewById(R.id.title);

        // Must run after every header field is assigned, because it changes their visibility. It
        // only makes the chosen header visible and never hides the others.
        setMenuType(menuType);

        muButtonDrugList = (Button) muMenuButtons.findViewById(R.id.button_drug_list);
        muButtonFavorites = (Button) muMenuButtons.findViewById(R.id.button_favorites);
        muButtonSettings = (Button) muMenuButtons.findViewById(R.id.button_settings);
        muButtonNews = (Button) muMenuButtons.findViewById(R.id.button_news);
        muButtonBarcodescanner = (Button) muMenuButtons.findViewById(R.id.button_barcodescanner);
        muButtonServices = (Button) muMenuButtons.findViewById(R.id.button_services);
        muSpecialButtonSet = (LinearLayout) muMenuButtons.findViewById(R.id.speicalbuttonset);
        muButtonsSpecial1 = (LinearLayout) muMenuButtons.findViewById(R.id.button_specials1);
        muButtonsSpecial2 = (LinearLayout) muMenuButtons.findViewById(R.id.button_specials2);
        muButtonsSpecial3 = (LinearLayout) muMenuButtons.findViewById(R.id.button_specials3);

        muButtonDrugList.setOnClickListener(this);
        muButtonFavorites.setOnClickListener(this);
        muButtonSettings.setOnClickListener(this);
        muButtonNews.setOnClickListener(this);
        muButtonBarcodescanner.setOnClickListener(this);
        muButtonServices.setOnClickListener(this);
        // These two headers are looked up earlier but get their listeners here. onClick dispatches
        // by view id, so the order of these calls has no effect.
        muServicesDetailMenuHeader.setOnClickListener(this);
        muNewsWebMenuHeader.setOnClickListener(this);
        muButtonsSpecial1.setOnClickListener(this);
        muButtonsSpecial2.setOnClickListener(this);
        muButtonsSpecial3.setOnClickListener(this);
    }

    // Fragment based constructor
    public GlMenu(RootFragment fragment, MenuType menuType) {
        // Takes the context from the fragment and keeps the fragment, so that changeMenuType and
        // setTitle can read its title. The remaining steps repeat the Context constructor.
        mContext = fragment.getmContext();
        this.fragment = fragment;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        muMenu = (LinearLayout) inflater.inflate(R.layout.o_menu, null);
        muMenuButtons = (RelativeLayout) inflater.inflate(R.layout.o_menu_buttons, null);
        muButtonsPlace = (LinearLayout) muMenu.getChildAt(0);
        menuCount = muButtonsPlace.getChildCount();
        muInitialMenuHeader = (ImageView) muMenu.findViewById(R.id.initial_header);
        muInitialMenuHeader.setOnClickListener(this);
        muSearchListHeader = (RelativeLayout) muMenu.findViewById(R.id.search_header);
        muSearchListHeader.setOnClickListener(this);
        muSearchListOpenHeader = (ImageView) muMenu.findViewById(R.id.drug_list_open_header);
        muSearchListOpenHeader.setOnClickListener(this);
        muSimpleMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.simple_header);
        muSimpleMenuHeader.setOnClickListener(this);
        muBarcodeScannerMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.barcodescanner_header);
        muBarcodeScannerMenuHeader.setOnClickListener(this);
        muBarcodeScannerLandscapeMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.barcodescanner_landscape_header);
        muBarcodeScannerLandscapeMenuHeader.setOnClickListener(this);
        muNewsWebMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.newsweb_header);
        muServicesDetailMenuHeader = (RelativeLayout) muMenu.findViewById(R.id.header_simple_with_back);
        muDrugInfoHeader = (RelativeLayout) muMenu.findViewById(R.id.header_detailed);
        muDrugInfoHeader.setOnClickListener(this);
        muFrameHeader = (RelativeLayout) muMenu.findViewById(R.id.fragment_header);
        frameBack = (ImageView) muMenu.findViewById(R.id.back_button_fragment);
        frameRight = (ImageView) muMenu.findViewById(R.id.fragment_right_icon);
        frameTitle = (Button) muFrameHeader.findViewById(R.id.title);

        // Same ordering rule as in the other constructor: every header field must be assigned
        // before the type's header visibility is applied.
        setMenuType(menuType);

        muButtonDrugList = (Button) muMenuButtons.findViewById(R.id.button_drug_list);
        muButtonFavorites = (Button) muMenuButtons.findViewById(R.id.button_favorites);
        muButtonSettings = (Button) muMenuButtons.findViewById(R.id.button_settings);
        muButtonNews = (Button) muMenuButtons.findViewById(R.id.button_news);
        muButtonBarcodescanner = (Button) muMenuButtons.findViewById(R.id.button_barcodescanner);
        muButtonServices = (Button) muMenuButtons.findViewById(R.id.button_services);
        muSpecialButtonSet = (LinearLayout) muMenuButtons.findViewById(R.id.speicalbuttonset);
        muButtonsSpecial1 = (LinearLayout) muMenuButtons.findViewById(R.id.button_specials1);
        muButtonsSpecial2 = (LinearLayout) muMenuButtons.findViewById(R.id.button_specials2);
        muButtonsSpecial3 = (LinearLayout) muMenuButtons.findViewById(R.id.button_specials3);

        // Same listeners as in the Context constructor, registered in a different order, which
        // does not matter because dispatch is by id.
        muButtonsSpecial1.setOnClickListener(this);
        muButtonsSpecial2.setOnClickListener(this);
        muButtonsSpecial3.setOnClickListener(this);
        muButtonDrugList.setOnClickListener(this);
        muButtonFavorites.setOnClickListener(this);
        muButtonSettings.setOnClickListener(this);
        muButtonNews.setOnClickListener(this);
        muButtonBarcodescanner.setOnClickListener(this);
        muButtonServices.setOnClickListener(this);
        muServicesDetailMenuHeader.setOnClickListener(this);
        muNewsWebMenuHeader.setOnClickListener(this);
    }

    /**
     * Switches between the type-specific header and the shared frame header. With isFirstFragment
     * true, the type header is shown and the frame header is hidden. Otherwise the frame header is
     * shown with a title and icons for the type, and the type header is hidden. Types without a
     * branch here, such as INITIAL, SIMPLE_WITH_LOGO or SPECIALS_VIDEO, leave every header
     * unchanged.
     */
    public void changeMenuType(boolean isFirstFragment) {
        if (mCurrentMenuType == MenuType.GKV) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                muSearchListHeader.setVisibility(View.GONE);
                // For GKV the frame header shows the embedded search layout instead of a title,
                // and it is the only branch that does not read the fragment's title.
                frameTitle.setVisibility(View.GONE);
                muFrameHeader.findViewById(R.id.search_fragment_layout).setVisibility(View.VISIBLE);
            } else {
                muSearchListHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.SEARCHLIST || mCurrentMenuType == MenuType.FAVORITE) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                muSearchListHeader.setVisibility(View.GONE);
                // The title is read from the fragment each time, so this path needs the
                // RootFragment constructor.
                frameTitle.setText(fragment.getTitle());
            } else {
                muSearchListHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.SETTINGS) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                muSimpleMenuHeader.setVisibility(View.GONE);
            } else {
                muSimpleMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.NEWS) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                muSimpleMenuHeader.setVisibility(View.GONE);
            } else {
                muSimpleMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.SPECIALS_WEBVIEW) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                muSimpleMenuHeader.setVisibility(View.GONE);
            } else {
                muSimpleMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.BARCODESCANNER) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                // The barcode scanner's frame title comes from a string resource, not from the
                // fragment. The right icon is made visible with the ic_lightbulb_off_white
                // drawable.
                frameTitle.setText(mContext.getResources().getText(R.string.menu_barcode));
                frameRight.setVisibility(View.VISIBLE);
                frameRight.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_lightbulb_off_white));
                muBarcodeScannerMenuHeader.setVisibility(View.GONE);
            } else {
                muBarcodeScannerMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.SERVICE) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                muSimpleMenuHeader.setVisibility(View.GONE);
            } else {
                muSimpleMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.NEWS_DETAIL) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                // News detail hides the back icon and shows the right icon with the
                // ic_download_light drawable.
                frameBack.setVisibility(View.GONE);
                frameRight.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                frameRight.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_download_light));
                muNewsWebMenuHeader.setVisibility(View.GONE);
            } else {
                muNewsWebMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.PHARMASERVICE_WEBVIEW) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                // Only the drawable is set here. The right icon's visibility is left as the layout
                // or an earlier call set it.
                frameRight.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_download_light));
                muNewsWebMenuHeader.setVisibility(View.GONE);
            } else {
                muNewsWebMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.SIMPLE_BACK_BUTTON || mCurrentMenuType == MenuType.SERVICE_DETAIL) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                // For these types the back icon is made visible explicitly, unlike in the news
                // detail branch, which hides it.
                frameBack.setVisibility(View.VISIBLE);
                frameTitle.setText(fragment.getTitle());
                muServicesDetailMenuHeader.setVisibility(View.GONE);
            } else {
                muServicesDetailMenuHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        } else if (mCurrentMenuType == MenuType.DRUGINFO) {
            if (!isFirstFragment) {
                muFrameHeader.setVisibility(View.VISIBLE);
                frameBack.setVisibility(View.VISIBLE);
                frameRight.setVisibility(View.VISIBLE);
                // Drug info shows both icons, with ic_fav_white on the right.
                frameRight.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_fav_white));
                frameTitle.setText(fragment.getTitle());
                muDrugInfoHeader.setVisibility(View.GONE);
            } else {
                muDrugInfoHeader.setVisibility(View.VISIBLE);
                muFrameHeader.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Dispatches by comparing the clicked view's id with each known view. For a menu button, if
     * the current type already belongs to that button's section, only the panel toggles. Otherwise
     * a tracking event is sent when online, and the destination activity is started with
     * FLAG_ACTIVITY_CLEAR_TOP. Header clicks toggle the panel unless the menu is frozen, and ids
     * that match nothing are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == muButtonDrugList.getId()) {
            if (mCurrentMenuType != MenuType.SEARCHLIST) {
                // Only the drug-list path sets ActTabRoot.showAdvertisement before starting
                // ActTabRoot.
                ActTabRoot.showAdvertisement = true;
                // Tracking is sent only when Connectivity reports a connection, while navigation
                // happens either way. The same pattern repeats in every branch below.
                if (Connectivity.isConnected()) {
                    TrackingHelper.trackMenuClickEvent("Gelbe liste");
                }
                Intent i = new Intent(mContext, ActTabRoot.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muButtonFavorites.getId()) {
            if (mCurrentMenuType != MenuType.FAVORITE) {
                if (Connectivity.isConnected()) {
                    TrackingHelper.trackMenuClickEvent("Hausliste");
                }
                Intent i = new Intent(mContext, ActTabRoot.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Starts the same ActTabRoot as the drug list, but passes FavoritesList's class
                // name as the KEY_FILTER_ACTIVITY extra. The drug-list path sends no such extra.
                i.putExtra(AppDordeZo.KEY_FILTER_ACTIVITY, FavoritesList.class.getName());
                mContext.startActivity(i);
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muButtonNews.getId()) {
            // NEWS_DETAIL also counts as the news section, so tapping News on a detail screen
            // toggles the panel instead of restarting ActNews.
            if (mCurrentMenuType != MenuType.NEWS && mCurrentMenuType != MenuType.NEWS_DETAIL) {
                if (Connectivity.isConnected()) {
                    TrackingHelper.trackMenuClickEvent("News");
                }
                Intent i = new Intent(mContext, ActNews.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muButtonsSpecial1.getId() || v.getId() == muButtonsSpecial2.getId() ||
                v.getId() == muButtonsSpecial3.getId()) {
            // The slot is chosen by which of the three views was clicked. The array comes from the
            // static cache, so the database is read here only if the cache was never built.
            if (mCurrentMenuType != MenuType.SPECIALS_VIDEO) {
                SpecialMenuButton specialMenuButton = null;
                if (v.getId() == muButtonsSpecial1.getId()) {
                    specialMenuButton = getSpecialMenuButtons(false)[0];
                }
                else if (v.getId() == muButtonsSpecial2.getId()) {
                    specialMenuButton = getSpecialMenuButtons(false)[1];
                }
                else if (v.getId() == muButtonsSpecial3.getId()) {
                    specialMenuButton = getSpecialMenuButtons(false)[2];
                }
                if (specialMenuButton != null) {
                    String activityTarget = "";
                    Class activityClass = null;
                    // The place string has its spaces removed, is lowercased and is split on
                    // hyphens, and only the first token is used. For example, "V:12 - x" becomes
                    // "v:12-x", whose first token "v:12" selects ActSpecialVideo with content id
                    // "12".
                    StringTokenizer strTok = new StringTokenizer(specialMenuButton.getPlace().replace(" ", "").toLowerCase(), "-");
                    if (strTok.hasMoreElements()) {
                        activityTarget = strTok.nextElement().toString();
                        // A first token starting with anything other than "v:" or "t:" leaves
                        // activityClass null, and the click then does nothing.
                        if (activityTarget.startsWith("v:")) {
                            activityClass = ActSpecialVideo.class;
                        }
                        else if (activityTarget.startsWith("t:")) {
                            activityClass = ActSpecials.class;
                        }
                    }

                    if (activityClass != null) {
                        if (Connectivity.isConnected()) {
                            TrackingHelper.trackMenuClickEvent("Specials");
                        }
                        Intent i = new Intent(mContext, activityClass);
                        // The button id is passed so the target activity can tell which of the
                        // three slots opened it.
                        i.putExtra("buttonid", specialMenuButton.getButtonId());
                        // The content id is everything after the first colon of the token. The
                        // prefix check above guarantees that a colon exists, so indexOf never
                        // returns -1 here.
                        i.putExtra("contentid", activityTarget.substring(activityTarget.indexOf(":") + 1));
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(i);
                    }
                }
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muButtonSettings.getId()) {
            // GKV also counts as the settings section, so the settings button only toggles the
            // panel on that screen.
            if (mCurrentMenuType != MenuType.SETTINGS && mCurrentMenuType != MenuType.GKV) {
                if (Connectivity.isConnected()) {
                    TrackingHelper.trackMenuClickEvent("Einstellungen");
                }
                Intent i = new Intent(mContext, ActSettings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muButtonBarcodescanner.getId()) {
            // SIMPLE_WITH_LOGO also counts as the barcode scanner section here.
            if (mCurrentMenuType != MenuType.BARCODESCANNER && mCurrentMenuType != MenuType.SIMPLE_WITH_LOGO) {
                if (Connectivity.isConnected()) {
                    TrackingHelper.trackMenuClickEvent("Barcode scanner");
                }
                Intent i = new Intent(mContext, ActBarcodeScanner.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muButtonServices.getId()) {
            // SERVICE_DETAIL also counts as the services section, so the button toggles instead of
            // restarting ActPharmaService.
            if (mCurrentMenuType != MenuType.SERVICE && mCurrentMenuType != MenuType.SERVICE_DETAIL) {
                if (Connectivity.isConnected()) {
                    TrackingHelper.trackMenuClickEvent("Pharma service");
                }
                Intent i = new Intent(mContext, ActPharmaService.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            } else {
                startAnimateMenu();
            }
        } else if (v.getId() == muSimpleMenuHeader.getId() || v.getId() == muSearchListHeader.getId() ||
                v.getId() == muSearchListOpenHeader.getId() || v.getId() == muBarcodeScannerMenuHeader.getId() ||
                v.getId() == muServicesDetailMenuHeader.getId() || v.getId() == muNewsWebMenuHeader.getId() ||
                v.getId() == muDrugInfoHeader.getId() || v.getId() == muBarcodeScannerLandscapeMenuHeader.getId()) {
            // Only header clicks check isFreezed; the menu buttons above still navigate or toggle
            // when the menu is frozen.
            if (!isFreezed) {
                startAnimateMenu();
            }
        }

    }


    /**
     * Returns the root view for the caller to place in its hierarchy, since inflation used no
     * parent.
     */
    public LinearLayout getLayout() {
        return muMenu;
    }

    /**
     * Stores the type and shows its header. For the titled types, the same string is also written
     * to the frame header's title, so fragment mode starts with it. Types without a branch here,
     * such as SPECIALS_VIDEO, show no header from this method.
     */
    private void setMenuType(MenuType menuType) {
        mCurrentMenuType = menuType;

        if (mCurrentMenuType == MenuType.INITIAL) {
            muInitialMenuHeader.setVisibility(View.VISIBLE);
        } else if (mCurrentMenuType == MenuType.SEARCHLIST || mCurrentMenuType == MenuType.FAVORITE || mCurrentMenuType == MenuType.GKV) {
            muSearchListHeader.setVisibility(View.VISIBLE);
        } else if (mCurrentMenuType == MenuType.SETTINGS) {
            muSimpleMenuHeader.setVisibility(View.VISIBLE);
            ((TextView) muSimpleMenuHeader.findViewById(R.id.title)).setText(R.string.menu_settings);
            ((TextView) muFrameHeader.findViewById(R.id.title)).setText(R.string.menu_settings);
        } else if (mCurrentMenuType == MenuType.NEWS) {
            muSimpleMenuHeader.setVisibility(View.VISIBLE);
            ((TextView) muSimpleMenuHeader.findViewById(R.id.title)).setText(R.string.menu_news);
            ((TextView) muFrameHeader.findViewById(R.id.title)).setText(R.string.menu_news);
        } else if (mCurrentMenuType == MenuType.BARCODESCANNER) {
            muBarcodeScannerMenuHeader.setVisibility(View.VISIBLE);
        } else if (mCurrentMenuType == MenuType.SERVICE) {
            muSimpleMenuHeader.setVisibility(View.VISIBLE);
            ((TextView) muSimpleMenuHeader.findViewById(R.id.title)).setText(R.string.menu_services);
            ((TextView) muFrameHeader.findViewById(R.id.title)).setText(R.string.menu_services);
        } else if (mCurrentMenuType == MenuType.SPECIALS_WEBVIEW) {
            muSimpleMenuHeader.setVisibility(View.VISIBLE);
            ((TextView) muSimpleMenuHeader.findViewById(R.id.title)).setText(R.string.menu_special);
            ((TextView) muFrameHeader.findViewById(R.id.title)).setText(R.string.menu_special);
        } else if (mCurrentMenuType == MenuType.NEWS_DETAIL || mCurrentMenuType == MenuType.PHARMASERVICE_WEBVIEW) {
            muNewsWebMenuHeader.setVisibility(View.VISIBLE);
        } else if (mCurrentMenuType == MenuType.SIMPLE_BACK_BUTTON || mCurrentMenuType == MenuType.SERVICE_DETAIL) {
            muServicesDetailMenuHeader.setVisibility(View.VISIBLE);
        } else if (mCurrentMenuType == MenuType.DRUGINFO) {
            muDrugInfoHeader.setVisibility(View.VISIBLE);
        } else if (mCurrentMenuType == MenuType.SIMPLE_WITH_LOGO) {
            muBarcodeScannerLandscapeMenuHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs a layout animation on panel that moves its children from 75% of their own height
     * above to their resting place over 500 ms. It plays when the panel next lays out its
     * children, which follows the addView done just before in startAnimateMenu or openMenu.
     */
    private void setLayoutAnim_slidedownfromTop(ViewGroup panel) {
        // The arguments are fromX, toX, fromY and toY, all relative to the animated view, so only
        // the vertical position changes, from -0.75 to 0.
        TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -0.75f, Animation.RELATIVE_TO_SELF, 0.0f);
        animTrans.setDuration(500);
        animTrans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // For the search-list types, the search header is swapped for the open header, and
                // the soft keyboard is hidden using the search header's window token, so an input
                // in the header does not keep the keyboard up behind the menu.
                if (mCurrentMenuType == MenuType.SEARCHLIST || mCurrentMenuType == MenuType.FAVORITE || mCurrentMenuType == MenuType.GKV) {
                    muSearchListHeader.setVisibility(View.INVISIBLE);
                    muSearchListOpenHeader.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(muSearchListHeader.getWindowToken(), 0);
                }
                if (mCurrentMenuType == MenuType.BARCODESCANNER) {
                    muBarcodeScannerMenuHeader.setVisibility(View.INVISIBLE);
                    muSearchListOpenHeader.setVisibility(View.VISIBLE);
                }
                if (mCurrentMenuType == MenuType.SIMPLE_BACK_BUTTON || mCurrentMenuType == MenuType.SERVICE_DETAIL) {
                    muServicesDetailMenuHeader.setVisibility(View.INVISIBLE);
                    muSearchListOpenHeader.setVisibility(View.VISIBLE);
                }
                if (mCurrentMenuType == MenuType.NEWS_DETAIL || mCurrentMenuType == MenuType.PHARMASERVICE_WEBVIEW) {
                    muNewsWebMenuHeader.setVisibility(View.INVISIBLE);
                    muSearchListOpenHeader.setVisibility(View.VISIBLE);
                }
                // Among the simple-header types, only SPECIALS_WEBVIEW is swapped here. SETTINGS,
                // NEWS, SERVICE and INITIAL keep their header while the menu is open.
                if (mCurrentMenuType == MenuType.SPECIALS_WEBVIEW) {
                    muSimpleMenuHeader.setVisibility(View.INVISIBLE);
                    muSearchListOpenHeader.setVisibility(View.VISIBLE);
                }
                if (mCurrentMenuType == MenuType.DRUGINFO) {
                    muDrugInfoHeader.setVisibility(View.INVISIBLE);
                    muSearchListOpenHeader.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // A zero delay makes every child start the animation at the same time instead of
        // staggering.
        LayoutAnimationController controller = new LayoutAnimationController(animTrans, (float) 0);
        panel.setLayoutAnimation(controller);

    }

    /**
     * Installs the reverse slide, from the resting place to 75% of its height above. Its listener
     * first removes the placeholder and, at the end, restores the type header and removes the
     * button panel, so the container ends at menuCount children.
     */
    private void setLayoutAnim_slideuptoTop(ViewGroup panel) {
        TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.75f);
        animTrans.setDuration(500);
        animTrans.setFillEnabled(true);
        animTrans.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // removes the invisible placeholder added by startAnimateMenu
                muButtonsPlace.removeViewAt(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Mirrors the slide-down start for each type: the type header becomes visible
                // again and the open header becomes invisible before the panel is removed.
                if (mCurrentMenuType == MenuType.SEARCHLIST || mCurrentMenuType == MenuType.FAVORITE || mCurrentMenuType == MenuType.GKV) {
                    muSearchListHeader.setVisibility(View.VISIBLE);
                    muSearchListOpenHeader.setVisibility(View.INVISIBLE);
                }
                if (mCurrentMenuType == MenuType.BARCODESCANNER) {
                    muBarcodeScannerMenuHeader.setVisibility(View.VISIBLE);
                    muSearchListOpenHeader.setVisibility(View.INVISIBLE);
                }
                if (mCurrentMenuType == MenuType.SIMPLE_BACK_BUTTON || mCurrentMenuType == MenuType.SERVICE_DETAIL) {
                    muServicesDetailMenuHeader.setVisibility(View.VISIBLE);
                    muSearchListOpenHeader.setVisibility(View.INVISIBLE);
                }
                if (mCurrentMenuType == MenuType.NEWS_DETAIL || mCurrentMenuType == MenuType.PHARMASERVICE_WEBVIEW) {
                    muNewsWebMenuHeader.setVisibility(View.VISIBLE);
                    muSearchListOpenHeader.setVisibility(View.INVISIBLE);
                }
                if (mCurrentMenuType == MenuType.SPECIALS_WEBVIEW) {
                    muSimpleMenuHeader.setVisibility(View.VISIBLE);
                    muSearchListOpenHeader.setVisibility(View.INVISIBLE);
                }
                if (mCurrentMenuType == MenuType.DRUGINFO) {
                    muDrugInfoHeader.setVisibility(View.VISIBLE);
                    muSearchListOpenHeader.setVisibility(View.INVISIBLE);
                }
                // removes the menu buttons view
                muButtonsPlace.removeViewAt(0);

            }
        });
        LayoutAnimationController controller = new LayoutAnimationController(animTrans, (float) 0);
        panel.setLayoutAnimation(controller);
    }

    /**
     * Toggles the panel. If muButtonsPlace holds more than menuCount children, the menu is open:
     * an invisible placeholder is put at index 0 and the slide-up animation is installed.
     * Otherwise the panel is inserted at index 0 and the slide-down animation is installed. For
     * example, with menuCount 2, opening gives 3 children; the next call adds the placeholder for
     * 4, animation start removes it for 3, and animation end removes the panel for 2.
     */
    public void startAnimateMenu() {
        if (muButtonsPlace.getChildCount() > menuCount) {
            // The placeholder is what the first removeViewAt(0) in the slide-up listener takes
            // out. That leaves the panel at index 0 for the second removal at animation end.
            LinearLayout placeholder = new LinearLayout(mContext);
            placeholder.setVisibility(View.INVISIBLE);
            muButtonsPlace.addView(placeholder, 0);
            setLayoutAnim_slideuptoTop(muMenu);
        } else {
            muButtonsPlace.addView(muMenuButtons, 0);
            setLayoutAnim_slidedownfromTop(muMenu);
        }
    }

    /**
     * Opens the panel with the slide-down animation, and does nothing when it is already open, so
     * the detached panel is never added twice. ViewGroup.addView throws when the child already has
     * a parent.
     */
    public void openMenu() {
        if (muButtonsPlace.getChildCount() <= menuCount) {
            muButtonsPlace.addView(muMenuButtons, 0);
            setLayoutAnim_slidedownfromTop(muMenu);
        }
    }

    /**
     * Closes the panel at once, without animation. It acts only when the view at index 0 carries
     * the id R.id.menu_buttons; the null check covers an empty container. It then undoes the
     * header swap that the slide-down start performed.
     */
    public void closeMenu() {
        if (muButtonsPlace.getChildAt(0) != null && muButtonsPlace.getChildAt(0).getId() == R.id.menu_buttons) {
            muButtonsPlace.removeViewAt(0);
            if (mCurrentMenuType == MenuType.SEARCHLIST || mCurrentMenuType == MenuType.FAVORITE || mCurrentMenuType == MenuType.GKV) {
                muSearchListHeader.setVisibility(View.VISIBLE);
                muSearchListOpenHeader.setVisibility(View.INVISIBLE);
            }
            if (mCurrentMenuType == MenuType.BARCODESCANNER) {
                muBarcodeScannerMenuHeader.setVisibility(View.VISIBLE);
                muSearchListOpenHeader.setVisibility(View.INVISIBLE);
            }
            if (mCurrentMenuType == MenuType.SIMPLE_BACK_BUTTON || mCurrentMenuType == MenuType.SERVICE_DETAIL) {
                muServicesDetailMenuHeader.setVisibility(View.VISIBLE);
                muSearchListOpenHeader.setVisibility(View.INVISIBLE);
            }
            if (mCurrentMenuType == MenuType.NEWS_DETAIL || mCurrentMenuType == MenuType.PHARMASERVICE_WEBVIEW) {
                muNewsWebMenuHeader.setVisibility(View.VISIBLE);
                muSearchListOpenHeader.setVisibility(View.INVISIBLE);
            }
            if (mCurrentMenuType == MenuType.SPECIALS_WEBVIEW) {
                muSimpleMenuHeader.setVisibility(View.VISIBLE);
                muSearchListOpenHeader.setVisibility(View.INVISIBLE);
            }
            if (mCurrentMenuType == MenuType.DRUGINFO) {
                muDrugInfoHeader.setVisibility(View.VISIBLE);
                muSearchListOpenHeader.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Fragment

    public void setFreezed() {
        // A one-way switch: this class has no call that clears it, so once frozen, the headers
        // stay inert for the life of the instance.
        isFreezed = true;
    }

    /**
     * The frame icons are not routed through onClick, so the owner supplies their handlers here,
     * and a later call replaces the earlier listener.
     */
    public void setFrameBackButtonOnClickListener(View.OnClickListener listener) {
        frameBack.setOnClickListener(listener);
    }

    public void setFrameRightButtonOnClickListener(View.OnClickListener listener) {
        frameRight.setOnClickListener(listener);
    }

    /**
     * Re-reads the fragment's title into the frame header, for example when the title changes
     * after changeMenuType has run. It needs the RootFragment constructor.
     */
    public void setTitle() {
        frameTitle.setText(fragment.getTitle());
    }


    // ----------------------------------------------------------------------------------------------------------------

    public void setSpecialButtonVisibility() {
        // Builds a three-bit mask with bit i set when slot i holds a button, then applies it. For
        // example, slots 0 and 2 filled give 1 + 4 = 5, which shows buttons 1 and 3 and hides
        // button 2.
        SpecialMenuButton[] buttonList = getSpecialMenuButtons(false);
        if (buttonList == null) {
            setSpecialButtonVisibilityWithIndex(0);
        }
        int imageIndex = 0;
        for (int i = 0; i < buttonList.length; i++) {
            if (buttonList[i] != null) {
                imageIndex += (1 << i);
            }
        }
        setSpecialButtonVisibilityWithIndex(imageIndex);
    }

    /**
     * Parameter: binary of visiblity 1= image 0=gone
     *
     * @param visibility
     */
    public void setSpecialButtonVisibilityWithIndex(int visibility) {

        int specialButtonCount = 0;
        // Every special button is assumed to be as tall as button 1's layout params say. The
        // container height becomes that height times the number of buttons shown; for mask 5 and a
        // height of 60, that is 120.
        int specialbuttonHeight = muButtonsSpecial1.getLayoutParams().height;
        SpecialMenuButton[] buttonlist = getSpecialMenuButtons(false);

        // Shift binds tighter than &, so this tests visibility & 4. Bit 2 controls button 3, bit 1
        // button 2 and bit 0 button 1. A set bit requires the matching slot to be non-null,
        // because that slot's image is read.
        if ((visibility & 1 << 2) == 0) {
            muButtonsSpecial3.setVisibility(View.GONE);
        } else {
            ImageView imageView = (ImageView) muButtonsSpecial3.findViewById(R.id.button_specials_image3);
            imageView.setImageBitmap(buttonlist[2].getImage());
            muButtonsSpecial3.setVisibility(View.VISIBLE);
            specialButtonCount++;
        }

        if ((visibility & 1 << 1) == 0) {
            muButtonsSpecial2.setVisibility(View.GONE);
        } else {
            ImageView imageView = (ImageView) muButtonsSpecial2.findViewById(R.id.button_specials_image2);
            imageView.setImageBitmap(buttonlist[1].getImage());
            muButtonsSpecial2.setVisibility(View.VISIBLE);
            specialButtonCount++;
        }
        if ((visibility & 1 << 0) == 0) {
            muButtonsSpecial1.setVisibility(View.GONE);
        } else {
            ImageView imageView = (ImageView) muButtonsSpecial1.findViewById(R.id.button_specials_image1);
            imageView.setImageBitmap(buttonlist[0].getImage());
            muButtonsSpecial1.setVisibility(View.VISIBLE);
            specialButtonCount++;
        }
        // Sets the height on the existing params object in place. With no button shown, the
        // container height becomes 0.
        muSpecialButtonSet.getLayoutParams().height = specialbuttonHeight * specialButtonCount;
    }

    /**
     * Returns the cached array unless forcenew is true or nothing is cached. In that case it
     * allocates a fresh three-slot array, stores it in the static field first, then fills it from
     * the database. Slots may stay null. With no current user, or if reading the user throws, the
     * all-null array is still cached, and later calls without forcenew return it without retrying.
     */
    public static SpecialMenuButton[] getSpecialMenuButtons(boolean forcenew) {

        if (forcenew == true || specialMenuButtonArray == null) {
            specialMenuButtonArray = new SpecialMenuButton[SPECIALBUTTON_COUNT];
        }
        else {
            return specialMenuButtonArray;
        }

        try {
            // Any exception while fetching the current user is treated the same as having no user.
            if (UserDbAdapter.getCurrentUser() == null) {
                return specialMenuButtonArray;
            }
        } catch (Exception e) {
            return specialMenuButtonArray;
        }

        try {
            Integer sid = null;
            // A sponsor id of 0 or below is passed to the DAO as null; a positive id is passed as
            // is.
            int sidInt = UserDbAdapter.getCurrentUser().getSponsorId();
            if (sidInt > 0) {
                sid = sidInt;
            }
            SpecialButtonsDao specialMenuButtonDao = new SpecialButtonsDao();
            List<SpecialMenuButton> buttonList = specialMenuButtonDao.getValidSpecialMenuButtons(sid);
            // Buttons whose id is none of the three place ids are skipped. If two buttons share a
            // place id, the later one in the list wins the slot.
            for (SpecialMenuButton aMenuButton : buttonList) {
                if (aMenuButton.getButtonId() == SPECIALBUTTON1_PLACE_ID) {
                    specialMenuButtonArray[0] = aMenuButton;
                }
                else if (aMenuButton.getButtonId() == SPECIALBUTTON2_PLACE_ID) {
                    specialMenuButtonArray[1] = aMenuButton;
                }
                else if (aMenuButton.getButtonId() == SPECIALBUTTON3_PLACE_ID) {
                    specialMenuButtonArray[2] = aMenuButton;
                }
            }
        } catch (Exception ex) {
            // A failure while loading is only logged. Slots filled before the failure are kept and
            // returned with the rest left null.
            Log.e("GLAPP", "SpecialMenuButton generation.", ex);
        }

        return specialMenuButtonArray;
    }
}
