/*
 * Shows a full-width dialog pinned to the bottom edge, built from the toast_view_actionsheet
 * layout, and turns the collected items into rows only when shown. builder() assigns the views and
 * the Dialog, and setTitle, setCancelable, setCanceledOnTouchOutside and show all use those
 * fields, so builder() has to run before any of them. Items wait in sheetItemList until
 * setSheetItems rebuilds the content area from that list. Items added after show() appear only on
 * the next call to show().
 */
package com.dalrarel.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrarel.dasi.student.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices sliding up from the bottom of the screen, with a 取消 row under it.
 * Build with builder(), add rows with addSheetItem, then show(). A tapped row closes the sheet
 * and reports its number, counting from 1.
 */
public class ActionSheetDialog {
	private final Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_cancel;
	private LinearLayout lLayout_content;
	private ScrollView sLayout_content;
	private final List<SheetItem> sheetItemList = new ArrayList<SheetItem>();
	private final DisplayMetrics metrics;

	public ActionSheetDialog(Context context) {
		this.context = context;
		this.metrics = context.getResources().getDisplayMetrics();
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view_actionsheet, null);
		// A minimum width of the screen width in pixels makes the sheet span the screen even if
		// the layout's own width would wrap its content.
		view.setMinimumWidth(metrics.widthPixels);
		sLayout_content = (ScrollView) view.findViewById(R.id.sLayout_content);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// LEFT|BOTTOM gravity with x and y set to 0 puts the window in the bottom-left corner with
		// no offset, so the full-width view runs along the bottom edge.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		txt_title.setVisibility(View.VISIBLE);
		txt_title.setText(title);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	public void show() {
		setSheetItems();
		dialog.show();
	}

	private void setSheetItems() {
		// Clearing first lets show() run more than once without adding a second copy of every row.
		lLayout_content.removeAllViews();
		int size = sheetItemList.size();
		// Many rows scroll inside half the screen height.
		if (size >= 7) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayout_content.getLayoutParams();
			params.height = metrics.heightPixels / 2;
			sLayout_content.setLayoutParams(params);
		}
		// Converts 45 dp to pixels for the current density, so at a density of 2.0 each row is 90
		// px high.
		int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics);
		// The loop counts from 1 so that index is already the 1-based number given to the
		// listener. The item itself is read at i - 1.
		for (int i = 1; i <= size; i++) {
			final int index = i;
			final SheetItem item = sheetItemList.get(i - 1);
			TextView textView = new TextView(context);
			textView.setText(item.name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(Color.WHITE);
			// Any color other than Red uses actionsheet_blue, and that includes the Blue that
			// SheetItem puts in place of a null color.
			textView.setTextColor(context.getResources().getColor(
					item.color == SheetItemColor.Red ? R.color.red : R.color.actionsheet_blue));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
			// Every row gets a 1 px gap above it, except the first row when no title is visible.
			if (i > 1 || txt_title.getVisibility() == View.VISIBLE) {
				lp.topMargin = 1;
			}
			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The sheet closes on every tap, so a row added with a null listener just
					// closes it.
					dialog.dismiss();
					if (item.listener != null) {
						item.listener.onClick(index);
					}
				}
			});
			lLayout_content.addView(textView, lp);
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		final String name;
		final SheetItemColor color;
		final OnSheetItemClickListener listener;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
			this.name = name;
			// A null color becomes Blue, so the color test in setSheetItems never sees null.
			this.color = color == null ? SheetItemColor.Blue : color;
			this.listener = listener;
		}
	}

	public enum SheetItemColor {
		Blue, Red
	}
}
