/*
 * Builds a themed dialog from a layout resource, with an optional title, up to two buttons and one
 * body: a list from an adapter, a message, or a caller's view. The setters only store strings,
 * listeners and views in fields, and most return the dialog so calls can chain. Nothing is built
 * until create inflates the layout and applies those fields, so every setter has to run before
 * create or show. show(Boolean) is create followed by the platform show. Button and list clicks
 * are forwarded to DialogInterface.OnClickListener callbacks with this dialog as the first
 * argument.
 */
package hu.privavio.android.ubmgla.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;

public class GLListDialog extends Dialog implements DialogInterface {

	/**
	 * Used in create to inflate the layout and reach the window service, and by the setters to
	 * resolve string resource ids.
	 */
	Context mContext;
	private String positiveButtonText;
	private String negativeButtonText;
	private String message;
	private String title;
	private View contentView;
	private OnClickListener negativeButtonClickListener;
	private OnClickListener positiveButtonClickListener;
	private ListAdapter mAdapter;
	private OnClickListener mAdapterOnClickListener;


	public GLListDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}
	public GLListDialog(Context context) {
		// The one-argument form applies the app's Dialog style resource.
		super(context, R.style.Dialog);
		this.mContext = context;
	}

	public GLListDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	public GLListDialog setMessage(int message) {
		this.message = (String) mContext.getText(message);
		return this;
	}

	/**
	 * Unlike the other setters this returns nothing, since it overrides Dialog.setTitle(int); it
	 * still only stores the text for create to apply.
	 */
	public void setTitle(int title) {
		this.title = (String) mContext.getText(title);
	}

	public GLListDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public GLListDialog setView(View v) {
		this.contentView = v;
		return this;
	}

	public GLListDialog setPositiveButton(int positiveButtonText,
			final OnClickListener listener) {
		this.positiveButtonText = (String) mContext.getText(positiveButtonText);
		this.positiveButtonClickListener = listener;
		return this;
	}

	public GLListDialog setPositiveButton(String positiveButtonText,
			final OnClickListener listener) {
		this.positiveButtonText = positiveButtonText;
		this.positiveButtonClickListener = listener;
		return this;
	}

	public GLListDialog setNegativeButton(int negativeButtonText,
			final OnClickListener listener) {
		this.negativeButtonText = (String) mContext.getText(negativeButtonText);
		this.negativeButtonClickListener = listener;
		return this;
	}

	public GLListDialog setNegativeButton(String negativeButtonText,
			final OnClickListener listener) {
		this.negativeButtonText = negativeButtonText;
		this.negativeButtonClickListener = listener;
		return this;
	}

	/**
	 * The listener gets the clicked row position as its second argument, in place of a button
	 * constant. It is called without a null check, so it must be non-null whenever rows can be
	 * clicked.
	 */
	public GLListDialog setAdapter(ListAdapter adapter, final OnClickListener listener) {
		this.mAdapter = adapter;
		this.mAdapterOnClickListener = listener;
		return this;
	}
	/**
	 * Call once, after all setters; the boolean is passed to setCancelable at the end. A button
	 * whose text is null is hidden.
	 */
	public GLListDialog create(Boolean isCancelable) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ml_dialog, null);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A null or empty title hides the title view instead of leaving it blank.
		if (title != null && title.length() > 0) {
			((TextView) layout.findViewById(R.id.title)).setText(title);
		} else {
			((TextView) layout.findViewById(R.id.title)).setVisibility(View.GONE);
		}

		// set the confirm button
		if (positiveButtonText != null) {
			((Button) layout.findViewById(R.id.positiveButton))
			.setText(positiveButtonText);
			// Text without a listener leaves the button visible, with no click handler attached
			// here.
			if (positiveButtonClickListener != null) {
				((Button) layout.findViewById(R.id.positiveButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						positiveButtonClickListener.onClick(
								GLListDialog.this,
								BUTTON_POSITIVE);
					}
				});
			}
		} else {
			// if no confirm button just set the visibility to GONE
			layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
		}
		// set the cancel button
		if (negativeButtonText != null) {
			((Button) layout.findViewById(R.id.negativeButton))
			.setText(negativeButtonText);
			if (negativeButtonClickListener != null) {
				((Button) layout.findViewById(R.id.negativeButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonClickListener.onClick(
								GLListDialog.this,
								BUTTON_NEGATIVE);
					}
				});
			}
		} else {
			// if no cancel button just set the visibility to GONE
			layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
		}



		// Only one body is used, checked in the order adapter, then message, then custom view. A
		// message or view set alongside an adapter is ignored.
		if (mAdapter != null) {
			((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
			LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
			ListView lv = new ListView(mContext);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
  					mAdapterOnClickListener.onClick(GLListDialog.this, pos);
			    }
			});

			// The list gets a fixed height of half a screen side: the shorter side on tablets,
			// otherwise the longer one. For example, a 480 by 800 display gives 240 when
			// AppDordeZo.TABLET is set and 400 otherwise.
			int height = 0;
			WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if( AppDordeZo.TABLET ){
				height = ((display.getHeight() < display.getWidth()) ? display.getHeight() : display.getWidth()) / 2;
			}else{
				height = ((display.getHeight() > display.getWidth()) ? display.getHeight() : display.getWidth()) / 2;
			}
			content.addView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,height));
		}else if (message != null) {
			((TextView) layout.findViewById(R.id.message)).setText(message);
		} else if (contentView != null) {
			((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
			((LinearLayout) layout.findViewById(R.id.content)).addView(
					contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Runs only after the header, buttons and body are filled in, so the finished layout
		// becomes the dialog's content.
		setContentView(layout);
		setCancelable(isCancelable);
		return this;
	}

	/**
	 * Builds and shows in one call, and returns the dialog so the caller can keep it for
	 * dismissing.
	 */
	public GLListDialog show(Boolean isCancelable) {
		create(isCancelable);
		show();
		return this;
	}
}
