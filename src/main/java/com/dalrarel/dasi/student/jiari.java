/*
 * Fetches the holiday packages with no parameters and builds one map per row holding its
 * "classname", shown through a SimpleAdapter. A tap stores that name in the static taocanType
 * before opening the tutor list. The booking popup reads that field when it sends an order. The
 * screen also registers with SysApplication2 so a later step can close it along with the others.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holiday packages ("getTaocan"). A tapped package is remembered in taocanType, which the order
 * made later sends along, and opens the tutor list for that package.
 */
public class jiari extends Activity {
	/** The package picked last; the home screen clears it before opening this screen. */
	public static String taocanType = "";
	private ImageView fanhuibt;
	private ListView listView;
	JSONArray data;
	/**
	 * One map per package, in the same order as data. Click positions index this list.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private CustomProgressDialog progDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiari);
		// Registered so that submitting or paying an order closes this screen too.
		SysApplication2.getInstance().addActivity(this);
		fanhuibt = (ImageView) findViewById(R.id.fanhuibt);
		fanhuibt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Written before yuyue starts, so the order made later in this flow sees the
				// package just picked.
				taocanType = list.get(position).get("classname");
				Intent intent = new Intent(jiari.this, yuyue.class);
				// The same name is also passed as an extra to the tutor list.
				intent.putExtra("classname", taocanType);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the doPost overload that takes no parameter map.
				data = HttpUtil.doPost(getApplicationContext(), "getTaocan");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				if (data != null) {
					try {
						// A row without "classname" throws and ends the loop early: if the third
						// row fails, only the first two are listed.
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = (JSONObject) data.get(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("classname", obj.getString("classname"));
							list.add(map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The adapter is set after the loop, so a partial list is still shown after an
					// exception.
					listView.setAdapter(new SimpleAdapter(jiari.this, list, R.layout.list_item,
							new String[] { "classname" }, new int[] { R.id.textView1 }));
				} else {
					// A null reply is reported as a network problem, and the list stays empty.
					Toast.makeText(jiari.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * One dialog is created lazily and reused.
	 */
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
}
