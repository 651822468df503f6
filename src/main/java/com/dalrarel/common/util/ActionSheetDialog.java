package com.dalrarel.common.util;
// SKELETON: to be written
import android.content.Context;
public class ActionSheetDialog {
	public ActionSheetDialog(Context context) { }
	public ActionSheetDialog builder() { return this; }
	public ActionSheetDialog setTitle(String title) { return this; }
	public ActionSheetDialog setCancelable(boolean cancel) { return this; }
	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) { return this; }
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) { return this; }
	public void show() { }
	public interface OnSheetItemClickListener { void onClick(int which); }
	public enum SheetItemColor { Blue, Red }
}
