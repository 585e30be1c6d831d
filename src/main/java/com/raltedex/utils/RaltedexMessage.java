/*
 * Shows a modal, indeterminate, non-cancelable progress dialog with the given message, returning
 * it so the caller can dismiss it.
 */
package com.raltedex.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class RaltedexMessage {
	private Context context;

	public RaltedexMessage(Context context) {
		this.context = context;
	}

	public Dialog showLoading(String text) {
		return ProgressDialog.show(context, null, text, true, false);
	}
}
