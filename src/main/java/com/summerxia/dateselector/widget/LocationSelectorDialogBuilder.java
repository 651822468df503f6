package com.summerxia.dateselector.widget;
// SKELETON: to be written
import android.content.Context;
public class LocationSelectorDialogBuilder {
	public static LocationSelectorDialogBuilder getInstance_2(Context context) { return new LocationSelectorDialogBuilder(); }
	public void setOnSaveLocationLister(OnSaveLocationLister lister) { }
	public void show() { }
	public interface OnSaveLocationLister { void onSaveLocation(String provinceCode, String cityCode, String proviceCodeString); }
}
