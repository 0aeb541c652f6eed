/*
 * Builds a themed Dialog from the ml_dialog layout. The Builder collects a title, a message,
 * button texts and listeners; the int overloads resolve string resources through the context at
 * once. create inflates the layout, fills or hides each view, and sets it as the dialog's content.
 * Each button listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, as Android's
 * own dialog listeners do. A click never dismisses the dialog here, so a listener must do that
 * itself.
 */
package hu.privavio.android.ubmgla.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hu.privavio.android.ubmgla.R;

/**
 * Dialog in the app's look (layout ml_dialog, style Dialog), built with GLDialog.Builder.
 */
public class GLDialog extends Dialog {

	/**
	 * The theme is passed straight to Dialog; the Builder always uses R.style.Dialog.
	 */
	public GLDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context mContext;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.mContext = context;
		}

		public Builder setTitle(int title) {
			// The resource is read right away, so a later change of locale does not alter text
			// that has already been set.
			this.title = mContext.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = mContext.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = mContext.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = mContext.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Fills ml_dialog as GLListDialog does: an empty title and a button without text are hidden.
		 */
		public GLDialog create(boolean isCancelable) {
			// Declared final so the anonymous click listeners below can pass this same dialog to
			// the caller's listener.
			final GLDialog dialog = new GLDialog(mContext, R.style.Dialog);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the XML's root layout parameters are ignored.
			View layout = inflater.inflate(R.layout.ml_dialog, null);

			// An empty title is hidden just like a null one; the message below has no such check.
			if (title != null && title.length() > 0) {
				((TextView) layout.findViewById(R.id.title)).setText(title);
			} else {
				((TextView) layout.findViewById(R.id.title)).setVisibility(View.GONE);
			}

			// A button with text but no listener is shown and does nothing when clicked.
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}

			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}

			// With a null message, the layout's own message text stays.
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			}

			dialog.setContentView(layout);
			// Cancelable decides whether the back key and cancel close the dialog.
			dialog.setCancelable(isCancelable);
			return dialog;
		}
	}
}
