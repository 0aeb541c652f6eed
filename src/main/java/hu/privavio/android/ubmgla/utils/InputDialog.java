/*
 * A full-screen translucent dialog holding a single text field, with a title and up to two
 * buttons. The layout is inflated in the constructor, so its views exist from the start, but the
 * setters only store text and listeners. show calls create, which copies them into the views, so
 * setters called after show take effect only on the next show. getValue reads the text field
 * directly, so it returns what the user typed, not the stored value.
 */
package hu.privavio.android.ubmgla.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;

public class InputDialog extends Dialog {
	private String title;
	private String positiveButtonText;
	private String negativeButtonText;
	private String value;
	private OnClickListener positiveButtonClickListener;
	private OnClickListener negativeButtonClickListener;

	private Context context;
	
	
	/**
	 * Inflating here rather than in create lets getValue and create find views by id at any time
	 * after construction.
	 */
	public InputDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.o_data_input, null);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		this.context = context;
		
		setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed. Repeats and every other key,
                // back included, fall through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // swallow the search key
                    return true;
                }

                // Return false so that standard key handling will also take place...
                return false;
            }
        });
    }

	/**
	 * Only stored; create copies it into the field, replacing whatever the user had typed.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setValue(int id) {
		this.value = (String) context.getText(id);
	}
	
	/**
	 * Reads the live field rather than the value field, so it reflects the user's edits and works
	 * before or after show.
	 */
	public String getValue() {
		return ((EditText)findViewById(R.id.value)).getText().toString();
	}
	
	/**
	 * Like the other setters, this only stores the text and does not call through to
	 * Dialog.setTitle.
	 */
	@Override
	public void setTitle(int title) {
		this.title = (String)context.getText(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setPositiveButton(int positiveButtonText, final OnClickListener listener) {
		this.positiveButtonText = (String)context.getText(positiveButtonText);
		this.positiveButtonClickListener = listener;
	}
	
	public void setPositiveButton(String positiveButtonText, final OnClickListener listener) {
		this.positiveButtonText = positiveButtonText;
		this.positiveButtonClickListener = listener;
	}
	
	public void setNegativeButton(int negativeButtonText, final OnClickListener listener) {
		this.negativeButtonText = (String)context.getText(negativeButtonText);
		this.negativeButtonClickListener = listener;
	}
	
	public void setNegativeButton(String negativeButtonText, final OnClickListener listener) {
		this.negativeButtonText = negativeButtonText;
		this.negativeButtonClickListener = listener;
	}
	
	
	@Override
	public void show() {
		// Because stored settings are applied on every show, a set value overwrites the field each
		// time the dialog is shown again.
		create();
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * Only fills in or hides views from the layout inflated in the constructor.
	 */
	public void create(){
		//LAYOUT SET UP FOR THE DIALOG
		
		//SET THE TITLE FOR THE DIALOG
		if (title != null && title.length() > 0) {
			((TextView)findViewById(R.id.title)).setText(title);
		}
		
		//SET THE CONFIRM BUTTON
		if (positiveButtonText != null) {
			((Button)findViewById(R.id.positiveButton)).setText(positiveButtonText);
			// Text without a listener leaves the button visible with no handler set here. Each
			// call installs a fresh handler in place of the previous one.
			if (positiveButtonClickListener != null) {
				((Button)findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(InputDialog.this, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		}
		else {
			//IF NO CONFIRM BUTTON JUST SET THE VISIBILITY TO GONE
			findViewById(R.id.positiveButton).setVisibility(View.GONE);
		}
		
		//SET THE CANCEL BUTTON
		if (negativeButtonText != null) {
			((Button)findViewById(R.id.negativeButton)).setText(negativeButtonText);
			if (negativeButtonClickListener != null) {
				((Button)findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonClickListener.onClick(InputDialog.this, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		}
		else {
			//IF NO CANCEL BUTTON JUST SET THE VISIBILITY TO GONE
			findViewById(R.id.negativeButton).setVisibility(View.GONE);
		}
		
		if( value != null ){
			((EditText)findViewById(R.id.value)).setText(value);
		}
	}
	
}
