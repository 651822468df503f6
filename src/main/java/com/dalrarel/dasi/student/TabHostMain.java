package com.dalrarel.dasi.student;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Main screen after login: three intent tabs, 0 首页 (DefaultWindow), 1 个人中心 (personalCenter)
 * and 2 订单 (dingdan). The running host is kept in a static field so that other screens can
 * switch its tab through selectcurrent().
 */
@SuppressWarnings("deprecation")
public class TabHostMain extends TabActivity {
	private static TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhostmain);
		tabHost = getTabHost();

		addTab("0", "首页", R.drawable.aa1, new Intent(this, DefaultWindow.class));
		addTab("1", "个人中心", R.drawable.bb1, new Intent(this, personalCenter.class));
		addTab("2", "订单", R.drawable.cc1, new Intent(this, dingdan.class));
		tabHost.setCurrentTab(0);
	}

	/**
	 * Each tab's indicator is the tabwidget layout: an icon over a label.
	 */
	private void addTab(String tag, String label, int icon, Intent intent) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		ImageView img = (ImageView) view.findViewById(R.id.icon);
		img.setImageResource(icon);
		TextView text = (TextView) view.findViewById(R.id.title);
		text.setText(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(view).setContent(intent));
	}

	/**
	 * Switches the running host to the tab at index (0 首页, 1 个人中心, 2 订单). Does nothing
	 * before the host has been created.
	 */
	public static void selectcurrent(int index) {
		if (tabHost != null) {
			tabHost.setCurrentTab(index);
		}
	}
}
