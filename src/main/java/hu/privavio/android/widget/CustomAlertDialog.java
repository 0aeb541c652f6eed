/*
 * Full-screen dialog built from a layout resource; a subclass binds the four TextViews for title,
 * message and two buttons. Most setters only record text and listeners and return the dialog for
 * chaining. bindContent copies them into the views on each show(), so changes made while the
 * dialog is visible appear only on the next show().
 */
package hu.privavio.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class CustomAlertDialog extends Dialog {

	protected TextView mMessageTextView;
	protected TextView mOkButton;
	protected TextView mCancelButton;
	protected TextView mTitleTextView;
	private Context context;
	private String title;
	private String message;
	private String positiveButtonText;
	private OnClickListener positiveButtonClickListener;
	private String negativeButtonText;
	private OnClickListener negativeButtonClickListener;

	public CustomAlertDialog(Context context, int dialogLayoutId) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(dialogLayoutId, null);
		// The translucent, title-less theme plus MATCH_PARENT params make the inflated layout fill
		// the whole window.
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.context = context;
		// Runs from the constructor, before the subclass's own field initializers and constructor
		// body. An implementation should only look up views and assign the four protected fields,
		// which bindContent dereferences.
		setLayoutResourceIds();
	}

	public abstract void setLayoutResourceIds();

	public CustomAlertDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	public CustomAlertDialog setMessage(int messageId) {
		this.message = (String) context.getText(messageId);
		return this;
	}

	@Override
	public void setTitle(int titleId) {
		this.title = (String) context.getText(titleId);
	}

	public CustomAlertDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public CustomAlertDialog setPositiveButton(int buttonTextId, OnClickListener listener) {
		this.positiveButtonText = (String) context.getText(buttonTextId);
		this.positiveButtonClickListener = listener;
		return this;
	}

	public CustomAlertDialog setPositiveButton(String buttonText, OnClickListener listener) {
		this.positiveButtonText = buttonText;
		this.positiveButtonClickListener = listener;
		return this;
	}

	public CustomAlertDialog setNegativeButton(int buttonTextId, OnClickListener listener) {
		this.negativeButtonText = (String) context.getText(buttonTextId);
		this.negativeButtonClickListener = listener;
		return this;
	}

	public CustomAlertDialog setNegativeButton(String buttonText, OnClickListener listener) {
		this.negativeButtonText = buttonText;
		this.negativeButtonClickListener = listener;
		return this;
	}
	
	@Override
	public void show() {
		bindContent();
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	private void bindContent() {
		// A null or empty title leaves whatever text the layout already holds.
		if (title != null && title.length() > 0) {
			mTitleTextView.setText(title);
		}

		if (positiveButtonText != null) {
			mOkButton.setText(positiveButtonText);
			mOkButton.setVisibility(View.VISIBLE);
			// With text but no listener the button shows yet does nothing. Neither button closes
			// the dialog itself; a listener has to call dismiss.
			if (positiveButtonClickListener != null) {
				mOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						positiveButtonClickListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		} else {
			mOkButton.setVisibility(View.GONE);
		}	
		
		if (negativeButtonText != null) {
			mCancelButton.setText(negativeButtonText);
			mCancelButton.setVisibility(View.VISIBLE);
			if (negativeButtonClickListener != null) {
				mCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						negativeButtonClickListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		} else {
			mCancelButton.setVisibility(View.GONE);
		}

		if (message != null) {
			mMessageTextView.setText(message);
		}		
	}
}
