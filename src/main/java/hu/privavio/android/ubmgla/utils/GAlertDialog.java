package hu.privavio.android.ubmgla.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;

/**
 * Customized alert dialog
 */
public class GAlertDialog extends Dialog{

	private String positiveButtonText;
	private String negativeButtonText;
	private String message;
	private String title;

	private OnClickListener	negativeButtonClickListener,
							positiveButtonClickListener;
	
	private Context context;

	public GAlertDialog(Context context) {
		// Uses a translucent theme with no title bar. The custom layout below fills the whole
		// window.
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.o_dialog_alert, null);

		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		this.context = context;
		
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first search key press is consumed. Repeats and all other keys,
				// including back, get the default handling.
				if ((keyCode ==  KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				
				return false;
			}
		});
	}
	/**
	 * Set dialog message just like in Android standard AlertDialog
	 * @param text message
	 */
	public void setMessage(String text){
		message = text;
	}
	
	/**
	 * Set dialog message just like in Android standard AlertDialog
	 * @param resid string resource ID
	 */
	public void setMessage(int resid){
		// getText returns a CharSequence, so this cast needs a plain-text resource. A styled
		// string would throw ClassCastException. The same holds for the other resid setters.
		message = (String) context.getText(resid);
	}
	
	/**
	 * Sets the dialog title just like in Android Standard AlertDialog
	 * @param resid string resource ID
	 */
	@Override
	public void setTitle(int resid){
		title = (String) context.getText(resid);
	}
	
	/**
	 * Sets the dialog title just like in Android Standard AlertDialog
	 * @param title dialog title
	 */
	public void setTitle(String title){
		this.title = title;
	}
	
	/**
	 * Set a listener to be invoked when the positive button of the dialog is pressed.
	 * @param resid string resource ID
	 * @param listener positive button listener
	 */
	public void setPositiveButton(int resid,DialogInterface.OnClickListener listener){
		positiveButtonText = (String)context.getText(resid);
		positiveButtonClickListener = listener;
	}
	
	/**
	 * Set a listener to be invoked when the positive button of the dialog is pressed.
	 * @param positiveButtonText button text
	 * @param listener positive button listener
	 */
	public void setPositiveButton(String positiveButtonText,DialogInterface.OnClickListener listener){
		this.positiveButtonText = positiveButtonText;
		positiveButtonClickListener = listener;
	}
	
	/**
	 * Set a listener to be invoked when the negative button of the dialog is pressed.
	 * @param resid string resource ID
	 * @param listener negative button listener
	 */
	public void setNegativeButton(int resid,DialogInterface.OnClickListener listener){
		negativeButtonText = (String)context.getText(resid);
		negativeButtonClickListener = listener;
	}
	
	/**
	 * Set a listener to be invoked when the negative button of the dialog is pressed.
	 * @param negativeButtonText negative button text
	 * @param listener negative button listener
	 */
	public void setNegativeButton(String negativeButtonText,DialogInterface.OnClickListener listener){
		this.negativeButtonText = negativeButtonText;
		negativeButtonClickListener = listener;
	}

	@Override
	public void show() {

		// create() copies the stored fields into the views on every show, so setters called after
		// show take effect only on the next show.
		create();
		super.show();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void create() {
		
		// A null or empty title leaves the layout's own title text.
		if (title != null && title.length() > 0)
			((TextView)findViewById(R.id.title)).setText(title);
		
		// A button without text is hidden. A button with text but no listener is shown but does
		// nothing when clicked.
		if (positiveButtonText != null) {
			((Button)findViewById(R.id.positiveButton)).setText(positiveButtonText);
			if (positiveButtonClickListener != null) {
				((Button)findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is not dismissed automatically, so the listener must call
						// dismiss itself.
						positiveButtonClickListener.onClick(GAlertDialog.this,DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		}else{
			findViewById(R.id.positiveButton).setVisibility(View.GONE);
		}
		
		if (negativeButtonText != null) {
			((Button)findViewById(R.id.negativeButton)).setText(negativeButtonText);
			if (negativeButtonClickListener != null) {
				((Button)findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeButtonClickListener.onClick(GAlertDialog.this,DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		}else{
			findViewById(R.id.negativeButton).setVisibility(View.GONE);
		}
		
		// A null message leaves the layout's default message text.
		if (message != null) {
			((TextView)findViewById(R.id.dialog_message)).setText(message);
		}
	}
}
