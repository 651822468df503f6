/*
 * Builds and shows a new province and city dialog on each call to show, and the province wheel
 * drives the city wheel by reloading the city array for the chosen province. provinces and cities
 * hold the strings behind the current wheels, and the 确定 handler reads each picker's value as an
 * index into them. CITY_ARRAYS must line up with R.array.province_item by index.
 */
package com.summerxia.dateselector.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.dalrarel.dasi.student.R;

/**
 * Province and city chooser: two pickers (provinces from R.array.province_item, the chosen
 * province's cities from its *_province_item array) with 确定 / 取消.
 * 确定 reports ("省 市", city, province).
 */
public class LocationSelectorDialogBuilder {

	// the city array of each entry of province_item, in the same order
	private static final int[] CITY_ARRAYS = {
			R.array.beijin_province_item,
			R.array.tianjin_province_item,
			R.array.heibei_province_item,
			R.array.shanxi1_province_item,
			R.array.neimenggu_province_item,
			R.array.liaoning_province_item,
			R.array.jilin_province_item,
			R.array.heilongjiang_province_item,
			R.array.shanghai_province_item,
			R.array.jiangsu_province_item,
			R.array.zhejiang_province_item,
			R.array.anhui_province_item,
			R.array.fujian_province_item,
			R.array.jiangxi_province_item,
			R.array.shandong_province_item,
			R.array.henan_province_item,
			R.array.hubei_province_item,
			R.array.hunan_province_item,
			R.array.guangdong_province_item,
			R.array.guangxi_province_item,
			R.array.hainan_province_item,
			R.array.chongqing_province_item,
			R.array.sichuan_province_item,
			R.array.guizhou_province_item,
			R.array.yunnan_province_item,
			R.array.xizang_province_item,
			R.array.shanxi2_province_item,
			R.array.gansu_province_item,
			R.array.qinghai_province_item,
			R.array.ningxia_province_item,
			R.array.xinjiang_province_item,
			R.array.taiwan_province_item,
			R.array.hongkong_province_item,
			R.array.aomen_province_item };

	private final Context context;
	private OnSaveLocationLister onSaveLocationLister;
	private NumberPicker provincePicker, cityPicker;
	private String[] provinces;
	/**
	 * Names in the city wheel, replaced on every province change; the 确定 handler indexes it with
	 * the city wheel's value.
	 */
	private String[] cities;

	private LocationSelectorDialogBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Each call gives a new builder, so nothing is shared between dialogs.
	 */
	public static LocationSelectorDialogBuilder getInstance_2(Context context) {
		return new LocationSelectorDialogBuilder(context);
	}

	public void setOnSaveLocationLister(OnSaveLocationLister lister) {
		this.onSaveLocationLister = lister;
	}

	/**
	 * The views and pickers are set up afresh on each call, and the pickers must exist before
	 * fillCities can touch them. Blocking descendant focus keeps the pickers' text fields from
	 * taking focus, so values change only by scrolling.
	 */
	public void show() {
		View view = LayoutInflater.from(context).inflate(R.layout.province_city_selector_layout, null);
		provinces = context.getResources().getStringArray(R.array.province_item);
		provincePicker = (NumberPicker) view.findViewById(R.id.wv_province);
		cityPicker = (NumberPicker) view.findViewById(R.id.wv_city);
		provincePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		cityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		provincePicker.setMinValue(0);
		provincePicker.setMaxValue(provinces.length - 1);
		provincePicker.setDisplayedValues(provinces);
		// With wrapping off, the wheel stops at the first and the last province.
		provincePicker.setWrapSelectorWheel(false);
		provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fillCities(newVal);
			}
		});
		// The first province's cities fill the city wheel before the dialog appears, to match the
		// province wheel's starting value of 0.
		fillCities(0);

		new AlertDialog.Builder(context)
				.setTitle("选择省市")
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Values are indexes from 0, e.g. province 2 and city 5 read provinces[2]
						// and cities[5], and the location joins them with one space.
						String province = provinces[provincePicker.getValue()];
						String city = cities[cityPicker.getValue()];
						if (onSaveLocationLister != null) {
							onSaveLocationLister.onSaveLocation(province + " " + city, city, province);
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * provinceIndex indexes CITY_ARRAYS, so province_item must have no more entries than it, and
	 * the city wheel returns to its first city on each change.
	 */
	private void fillCities(int provinceIndex) {
		cities = context.getResources().getStringArray(CITY_ARRAYS[provinceIndex]);
		// the old names must go before the range shrinks
		cityPicker.setDisplayedValues(null);
		cityPicker.setMinValue(0);
		cityPicker.setMaxValue(cities.length - 1);
		// The names are set only once the range is 0..length-1, so their count equals maxValue -
		// minValue + 1, e.g. 16 names for 0..15.
		cityPicker.setDisplayedValues(cities);
		cityPicker.setValue(0);
		cityPicker.setWrapSelectorWheel(false);
	}

	public interface OnSaveLocationLister {
		void onSaveLocation(String location, String city, String province);
	}
}
