/*
 * Shows the packages stored for one pc-index value, which it reads from the fragment's extras, as
 * a list of price rows. onCreateView fetches the PackageInfo list from DrugInformationDbAdapter
 * and binds it through the inner PackageAdapter, which reads mPackages on every call. The stored
 * zoom preference scales the text of each row, and onResume rebuilds the adapter when that
 * preference has changed. Tapping a row hands its PackageInfo to the hosting ActTabRoot for a
 * price-comparison dialog, and prices are kept in cents and turned into text by formatPrice.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.ActTabRoot;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.db.entity.DrugInformationDbAdapter;
import hu.privavio.android.ubmgla.models.PackageInfo;
import hu.privavio.android.ubmgla.utils.MenuType;

import java.util.ArrayList;
import java.util.List;

public class PackageInformation extends RootFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

  private ListView uList;
  /**
   * Replaced in onCreateView by the fetch result, which may be null; in that case no adapter or
   * click listener is set.
   */
  private List<PackageInfo> mPackages = new ArrayList<PackageInfo>();
  private Button uBackButton;
  private TextView utTitle;
  private DrugInformationDbAdapter dbAdapter;
  /**
   * Stays 0 when the extras lack the key, and is passed to the query as String.valueOf, so 12345f
   * becomes "12345.0".
   */
  private float mPcindex;
  private LinearLayout uMenu;
  /**
   * Read as tenths added to the text scale: 3 gives 1.3 times the base size.
   */
  private int zoomLevel = 0;
  /**
   * Captured once from the first non-button TextView scaled, then used as the base for every
   * TextView in every row, whatever their own layout sizes.
   */
  protected float defaultTextSize = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mContext = getActivity();
    muRoot = inflater.inflate(R.layout.fl_package_information, container, false);
    mMenu = new GlMenu(this, MenuType.SIMPLE_BACK_BUTTON);
    uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
    uMenu.addView(mMenu.getLayout());

    Bundle bundle = getExtras();
    // The bundle from getExtras is dereferenced without a null check.
    if (bundle.containsKey(AppDordeZo.KEY_PACKAGE_PCINDEX)) {
      mPcindex = bundle.getFloat(AppDordeZo.KEY_PACKAGE_PCINDEX);
    }

    dbAdapter = DrugInformationDbAdapter.getInstance(mContext);

    // Read before the adapter exists so the first getView calls already use it.
    zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);

    this.mPackages = dbAdapter.fetchPackages(String.valueOf(mPcindex));
    uBackButton = (Button) uMenu.findViewById(R.id.header_simple_with_back).findViewById(R.id.back_button_simple);
    uBackButton.setOnClickListener(this);
    utTitle = (TextView) uMenu.findViewById(R.id.header_simple_with_back).findViewById(R.id.menu_title);
    utTitle.setText(getResources().getString(R.string.packages_detail_title_text));

    uList = (ListView) muRoot.findViewById(R.id.content);
    uList.setDivider(null);
    if (this.mPackages != null) {
      uList.setAdapter(new PackageAdapter());
      uList.setOnItemClickListener(this);
    }
    return muRoot;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    if (mMenu != null) {
      mMenu.setSpecialButtonVisibility();
    }
    super.onViewCreated(view, savedInstanceState);
  }

  // on text size increase
  private void setZoomLevel(ViewGroup parentView) {
    // Recurses into child ViewGroups and scales plain TextViews; Buttons subclass TextView, so
    // they need the explicit exclusion. Because sizes are set in px from the fixed base, repeated
    // calls do not compound: base 30px at zoom 2 always gives 36px.
    for (int i = 0; i < parentView.getChildCount(); i++) {
      if (parentView.getChildAt(i) instanceof ViewGroup) {
        setZoomLevel((ViewGroup) parentView.getChildAt(i));
      } else if (parentView.getChildAt(i) instanceof TextView && !(parentView.getChildAt(i) instanceof Button)) {
        if (defaultTextSize == 0)
          defaultTextSize = ((TextView) parentView.getChildAt(i)).getTextSize();
        ((TextView) parentView.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (defaultTextSize * (1 + (zoomLevel / 10d))));
      }
    }
  }

  @Override
  public void onPause() {
    // Closes the menu before the fragment leaves the foreground.
    mMenu.closeMenu();
    super.onPause();
  }

  public void onResume() {
    super.onResume();
    // isFinish is inherited; when it is set the list is detached from its adapter instead.
    if (isFinish == false) {
      // Rebuilds only when the stored zoom differs from the value in use, so every row is bound
      // again with the new text size.
      if (zoomLevel != AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0)) {
        zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
        if (this.mPackages != null) {
          uList.setAdapter(new PackageAdapter());
          uList.setOnItemClickListener(this);
        }
      }
    } else {
      uList.setAdapter(null);
    }

  }

  private class PackageAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return mPackages.size();
    }

    @Override
    public Object getItem(int pos) {
      return mPackages.get(pos);
    }

    @Override
    public long getItemId(int pos) {
      // Item ids come from the package's own id, not from the list position.
      return mPackages.get(pos).getmId();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {

      // A new row is inflated only when the ListView has no view to recycle.
      if (convertView == null) {
        LayoutInflater lInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = lInflator.inflate(R.layout.li_packages, null);
      }

      // At zoom 0 rows keep the text sizes from their layout.
      if (zoomLevel != 0)
        setZoomLevel((ViewGroup) convertView);
      PackageInfo packageObj = mPackages.get(pos);

      if (convertView != null) {
        TextView uName = (TextView) convertView.findViewById(R.id.name);
        TextView uRaw2 = (TextView) convertView.findViewById(R.id.raw2);
        TextView uRaw3 = (TextView) convertView.findViewById(R.id.raw3);
        TextView uRaw4 = (TextView) convertView.findViewById(R.id.raw4);
        TextView uRaw5 = (TextView) convertView.findViewById(R.id.raw5);
        TextView uRaw6 = (TextView) convertView.findViewById(R.id.raw6);
        TextView uRaw7 = (TextView) convertView.findViewById(R.id.raw7);

        // A non-zero pc index on the package picks the background with a more-indicator.
        if (packageObj.getmPCIndex() != 0) {
          convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_list_item_with_more));
        } else {
          convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_list_item_no_more));
        }

        // 10dp converted to pixels for the current screen, e.g. 20px at density 2; it is set after
        // the background because a background drawable can apply its own padding.
        int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
        convertView.setPadding(pix, 0, 0, 0);
        
        if (uName != null) {
          uName.setText(packageObj.getmProductName());
        }

        if (uRaw2 != null) {
          uRaw2.setText(packageObj.getmCompanyName());
        }

        if (uRaw3 != null) {
          // Zero counts as no value, so the whole table row is hidden rather than showing a zero
          // price.
          if (packageObj.getmPatientPayment() != 0) {
            convertView.findViewById(R.id.table_row3).setVisibility(View.VISIBLE);
            uRaw3.setText(formatPrice(packageObj.getmPatientPayment()));
          } else {
            convertView.findViewById(R.id.table_row3).setVisibility(View.GONE);
          }
        }

        if (uRaw4 != null) {
          // The pharmacy price wins over the recommended price, and the row label switches between
          // AVP and UVP to match; when both are zero the row is hidden.
          if (packageObj.getmPharmacyPrize() != 0) {
            TextView uRaw4Title = (TextView) convertView.findViewById(R.id.avp_text);
            uRaw4Title.setText("AVP");
            convertView.findViewById(R.id.table_row4).setVisibility(View.VISIBLE);
            uRaw4.setText(formatPrice(packageObj.getmPharmacyPrize()));
          } else if (packageObj.getmRecommendedprice() != 0) {
            TextView uRaw4Title = (TextView) convertView.findViewById(R.id.avp_text);
            uRaw4Title.setText("UVP");
            convertView.findViewById(R.id.table_row4).setVisibility(View.VISIBLE);
            uRaw4.setText(formatPrice(packageObj.getmRecommendedprice()));
          } else {
            convertView.findViewById(R.id.table_row4).setVisibility(View.GONE);
          }

        }

        if (uRaw5 != null) {
          uRaw5.setText(String.valueOf(packageObj.getmPZN()));
        }

        if (uRaw6 != null) {
          if (packageObj.getmFixedPrice() != 0) {
            uRaw6.setText(formatPrice(packageObj.getmFixedPrice()));
            convertView.findViewById(R.id.table_row6).setVisibility(View.VISIBLE);
          } else {
            convertView.findViewById(R.id.table_row6).setVisibility(View.GONE);
          }
        }

        if (uRaw7 != null) {
          // The difference row appears only alongside a shown fixed price, so a difference without
          // a fixed price stays hidden.
          if (packageObj.getmFixedPrice() != 0 && packageObj.getmDifToRef() != 0) {
            uRaw7.setText(formatPrice(packageObj.getmDifToRef()));
            convertView.findViewById(R.id.table_row7).setVisibility(View.VISIBLE);
          } else {
            convertView.findViewById(R.id.table_row7).setVisibility(View.GONE);
          }
        }

      }

      return convertView;
    }
  }

  /**
   * Hands the whole PackageInfo to the activity as a serializable argument; the cast requires the
   * host to be an ActTabRoot.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Bundle lBundle = new Bundle();
    // The clicked position indexes mPackages directly.
    PackageInfo info = getmPackages().get(position);
    lBundle.putSerializable(AppDordeZo.KEY_FILTER_SERIALIZABLE, info);
    ((ActTabRoot) getActivity()).showDialogFragment(ActTabRoot.DIALOG_PRICE_COMPARISON, lBundle);

  }

  @Override
  public void onClick(View v) {
    // The back button is the only view handled; the activity receives this class so it knows which
    // fragment to leave.
    switch (v.getId()) {
      case R.id.back_button_simple:
        ((ActTabRoot) getActivity()).onBackPressed(getClass());
        break;
    }
  }

  // helper functions

  // price is given in cents
  private String formatPrice(float price) {
    // The cast to int happens before the modulo, so fractional cents are dropped: 1299.7 gives
    // prefix 12 and midfix 99, "12.99" plus the euro text, while 1205 gives midfix 5, padded to
    // "12.05".
    int prefix = (int) (price / 100);
    int midfix = (int) price % 100;
    CharSequence postfix = mContext.getResources().getText(R.string.euro);
    StringBuilder builder = new StringBuilder().append(prefix).append(".").append(midfix >= 0 && midfix < 10 ? "0" + midfix : midfix).append(" ")
        .append(postfix);
    return builder.toString();
  }

@Override
public boolean onSearchRequested() {
	// Returning false declines search requests while this list is shown.
	return false;
}

public List<PackageInfo> getmPackages() {
    return mPackages;
  }

@Override
public String getTitle() {
	return getResources().getString(R.string.tab_d_packages);
}

@Override
public DbResourceCursorAdapter<?> getAdapter() {
	// The list is backed by a plain List, not a cursor, so there is no cursor adapter to expose.
	return null;
}

}
