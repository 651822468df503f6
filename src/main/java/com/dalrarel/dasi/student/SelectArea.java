/*
 * Picks a city from one of three sources: the located city, the hot-city views, or the full list
 * read from a raw resource. Every choice goes through select, which writes the city into the home
 * screen's city text when it exists and then closes with a slide-down animation. The city file is
 * read synchronously in onCreate, before the adapter is built over the cities list.
 */
package com.dalrarel.dasi.student;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市：the located city, the hot cities and every city of raw/china_city_name. A tap puts the
 * city into the home screen's city text (DefaultWindow.LocationResult) and closes this screen.
 */
public class SelectArea extends Activity {
	ImageView fanhui;
	TextView gpsid;
	private ListView citylist;
	/**
	 * Filled once by readCities before the adapter is attached. List positions index this list
	 * directly.
	 */
	private List<String> cities = new ArrayList<String>();
	/** 热门城市 */
	private static final int[] HOT = { R.id.cycs01, R.id.cycs02, R.id.cycs03,
			R.id.cycs04, R.id.cycs05, R.id.cycs06, R.id.cycs07, R.id.cycs08,
			R.id.cycs09 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectarea);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		// 定位城市: empty until the location service has a fix.
		gpsid = (TextView) findViewById(R.id.gpsid);
		// The located city is checked once at creation. If there is no fix yet, "定位中" stays on
		// screen with no click handler, even if a fix arrives later.
		if (LocationApplication.city.equals("")) {
			gpsid.setText("定位中");
		} else {
			gpsid.setText(LocationApplication.city);
			gpsid.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					select(LocationApplication.city);
				}
			});
		}
		for (int i = 0; i < HOT.length; i++) {
			// Each listener holds its own final view and reads that view's label from the layout
			// when tapped.
			final TextView hot = (TextView) findViewById(HOT[i]);
			hot.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					select(hot.getText().toString());
				}
			});
		}
		citylist = (ListView) findViewById(R.id.city_list);
		// The read must finish before setAdapter, since the adapter is built over this list.
		readCities();
		citylist.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cities));
		citylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				select(cities.get(position));
			}
		});
	}

	/** One city per line, UTF-8. */
	private void readCities() {
		InputStream in = getResources().openRawResource(R.raw.china_city_name);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and blank ones skipped, so "  X  " is listed as "X" and an
				// empty line adds nothing.
				line = line.trim();
				if (line.length() > 0) {
					cities.add(line);
				}
			}
		} catch (IOException e) {
			// On a read error, the cities read before it stay in the list.
			e.printStackTrace();
		} finally {
			try {
				// Closing the raw stream in finally releases the resource on both success and
				// error.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void select(String city) {
		// When the home screen's text view is not set, the choice is dropped and the screen only
		// closes.
		if (DefaultWindow.LocationResult != null) {
			DefaultWindow.LocationResult.setText(city);
		}
		back();
	}

	private void back() {
		finish();
		// No enter animation; this screen slides out downward.
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

	@Override
	public void onBackPressed() {
		back();
	}
}
