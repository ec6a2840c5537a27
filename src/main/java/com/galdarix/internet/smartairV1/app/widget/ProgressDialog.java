package com.galdarix.internet.smartairV1.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

/**
 * The app's wait dialog: a spinner and a message (layout custom_view_progress_dialog, style
 * loading_dialog). Not android.app.ProgressDialog.
 */
public class ProgressDialog extends Dialog {

	/**
	 * Called when the user cancels the dialog with the back key.
	 */
	public interface OnCancelListener {
		void onCancel();
	}

	private TextView mMessage;

	public ProgressDialog(Context context) {
		super(context, R.style.loading_dialog);
		setContentView(R.layout.custom_view_progress_dialog);
		mMessage = (TextView) findViewById(R.id.tv_msg);
		mMessage.setText(R.string.default_loading);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * @param cancelable whether the back key cancels the dialog
	 * @param listener called on cancel; may be null
	 */
	public ProgressDialog(Context context, boolean cancelable, final OnCancelListener listener) {
		this(context);
		setCancelable(cancelable);
		if (listener != null) {
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			});
		}
	}

	public void setMessage(int resId) {
		mMessage.setText(resId);
	}

	public void setMessage(String msg) {
		mMessage.setText(msg);
	}

	/**
	 * The back key no longer closes the dialog; it stays until dismiss().
	 */
	public void setCancelNoAction() {
		setCancelable(false);
	}
}
