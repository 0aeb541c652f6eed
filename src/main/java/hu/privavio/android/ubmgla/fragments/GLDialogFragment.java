/*
 * Builds a styled dialog from values given through chained setters before it is shown. Each setter
 * stores a field and returns the fragment, and onCreateView reads them all at once to fill the
 * inflated layout, hiding the title and any button without text. When an adapter is set, a list
 * replaces the message area. Clicks are forwarded to DialogInterface listeners with the fragment
 * itself as the dialog, so callers get the same callback shape as with a platform dialog.
 */
package hu.privavio.android.ubmgla.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.R;

public class GLDialogFragment extends DialogFragment implements DialogInterface
{
	private String message;
	private String title;
	private String positiveButtonText;
	private String negativeButtonText;
	private DialogInterface.OnClickListener positiveButtonClickListener;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	/**
	 * Receives list clicks, with the tapped position as the which argument.
	 */
	private DialogInterface.OnClickListener mAdapterOnClickListener;
	private ListAdapter mAdapter;
	
	private View muRoot;
	
	public GLDialogFragment()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Setters only take effect if called before this runs, because their values are copied
		// into the views only here.
		muRoot = inflater.inflate(R.layout.ml_dialog,null);
		Context mContext = getActivity();
		
		// A null or empty title hides the title view.
		if (title != null && title.length()>0)
			((TextView) muRoot.findViewById(R.id.title)).setText(title);
		else
			((TextView) muRoot.findViewById(R.id.title)).setVisibility(View.GONE);
			
		if (positiveButtonText != null)
		{
			((Button) muRoot.findViewById(R.id.positiveButton)).setText(positiveButtonText);
			// A button with text but no listener is shown, but this code gives it no click
			// handler.
			if (positiveButtonClickListener != null)
			{
				((Button) muRoot.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						positiveButtonClickListener.onClick(GLDialogFragment.this, BUTTON_POSITIVE);
					}
				});
			}
		}
		else
			muRoot.findViewById(R.id.positiveButton).setVisibility(View.GONE);
		
		if (negativeButtonText != null)
		{
			((Button) muRoot.findViewById(R.id.negativeButton)).setText(negativeButtonText);
			if (negativeButtonClickListener != null)
			{
				((Button) muRoot.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						negativeButtonClickListener.onClick(GLDialogFragment.this, BUTTON_NEGATIVE);
					}
				});
			}
		}
		else
			muRoot.findViewById(R.id.negativeButton).setVisibility(View.GONE);
		
		// With an adapter, the content container is emptied and a ListView as wide as the
		// container is added, so no message is shown even if one was set.
		if (mAdapter != null)
		{
			((LinearLayout)muRoot.findViewById(R.id.content)).removeAllViews();
			LinearLayout content = (LinearLayout)muRoot.findViewById(R.id.content);
			ListView lv = new ListView(mContext);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					// The item position is passed as which: 0 for the first row, 1 for the second
					// and so on.
					mAdapterOnClickListener.onClick(GLDialogFragment.this, pos);
				}
			});
			content.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			if (message != null)
				((TextView) muRoot.findViewById(R.id.message)).setText(message);
		}
		
		// Colour 0 is fully transparent in ARGB, so only the inflated layout's own background
		// shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return muRoot;
	}
	
	@Override
	public void cancel()
	{
	}
	
	public GLDialogFragment setMessage(String message)
	{
		this.message = message;
		return this;
	}
	
	public GLDialogFragment setMessage(int message)
	{
		// The int overloads look up the text through the application context from AppDordeZo, so
		// they work before the fragment is attached.
		this.message = (String) AppDordeZo.getContext().getText(message);
		return this;
	}
	
	public GLDialogFragment setTitle(int title)
	{
		this.title = (String) AppDordeZo.getContext().getText(title);
		return this;
	}
	
	public GLDialogFragment setTitle(String title)
	{
		this.title = title;
		return this;
	}
	
	public GLDialogFragment setView(View v)
	{
		return this;
	}
	
	public GLDialogFragment setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener)
	{
		this.positiveButtonText = (String) AppDordeZo.getContext().getText(positiveButtonText);
		positiveButtonClickListener = listener;
		return this;
	}
	
	public GLDialogFragment setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener)
	{
		this.positiveButtonText = positiveButtonText;
		positiveButtonClickListener = listener;
		return this;
	}
	
	public GLDialogFragment setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener)
	{
		this.negativeButtonText = (String) AppDordeZo.getContext().getText(negativeButtonText);
		negativeButtonClickListener = listener;
		return this;
	}
	
	public GLDialogFragment setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener)
	{
		this.negativeButtonText = negativeButtonText;
		negativeButtonClickListener = listener;
		return this;
	}
	
	public GLDialogFragment setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
	{
		// The listener is stored with the adapter and used only when a list row is tapped.
		mAdapter = adapter;
		mAdapterOnClickListener = listener;
		return this;
	}
}
