/*
 * Builds a dialog with the CustomProgressDialog theme, the progressdialog_style layout as its
 * content and a centred window; createDialog is the factory, while the constructor only applies a
 * theme.
 */
package com.dalrarel.common.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.dalrarel.dasi.student.R;

/** The spinning "loading" dialog shown while a request runs. */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progressdialog_style);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}
}
