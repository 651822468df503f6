/*
 * Books a time slot with a tutor in two requests. onCreate fetches the free slots and message 0
 * fills the list. Tapping a slot reads its three time fields and sends a booking with the user,
 * tutor, subject, booking type and package, and message 1 handles the reply. Both requests run on
 * worker threads and share one progress dialog. A successful reply opens the order screen and
 * closes this popup.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.dasi.adapter.dingdanAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup listing the free time slots of a tutor (extra "id") for a subject (extra "kemu"). A
 * tapped slot becomes a draft order, which DingdanXiangxi then shows for submitting.
 */
public class SelectPicPopupWindow extends Activity {
	private ListView listView;
	private Button quxiao;
	private dingdanAdapter adapter;
	/**
	 * Slot rows in list order; a tap reads data by its position.
	 */
	JSONArray data;
	/**
	 * result is the "setDingdan" reply. uid is the logged-in user read from the "login"
	 * preferences.
	 */
	String result, uid;
	private CustomProgressDialog progDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		uid = sp.getString("currentuser", "");
		quxiao = (Button) findViewById(R.id.quxiao);
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the popup without a slide animation.
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new MyListener());
		// Shown before the slot request starts; message 0 dismisses it.
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", getIntent().getStringExtra("id"));
				map.put("kemu", getIntent().getStringExtra("kemu"));
				data = HttpUtil.doPost(getApplicationContext(), "getShijian", map);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	public class MyListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// All three fields are read on the main thread before the booking starts. A
				// missing field throws JSONException, so no dialog is shown and no request is
				// sent.
				final JSONObject obj = (JSONObject) data.get(position);
				final String yuetime = obj.getString("yuetime");
				final String begintime = obj.getString("begintime");
				final String endtime = obj.getString("endtime");
				// The dialog blocks another tap while the booking request runs.
				showProgressDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", uid);
						map.put("pid", getIntent().getStringExtra("id"));
						map.put("kemu", getIntent().getStringExtra("kemu"));
						map.put("yuetime", yuetime);
						map.put("begintime", begintime);
						map.put("endtime", endtime);
						// "0" for an ordinary booking, "1" when it came through the holiday packages.
						map.put("dstype", DefaultWindow.dsType);
						// jiari.taocanType is static, so this sends whichever package was picked
						// last.
						map.put("taocan", jiari.taocanType);
						result = HttpUtil.doSubmit(getApplicationContext(), "setDingdan", map);
						// Message 1 keeps the booking reply apart from the slot list, which uses
						// message 0.
						handler.sendEmptyMessage(1);
					}
				}).start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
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
					adapter = new dingdanAdapter(getApplicationContext(), data);
					listView.setAdapter(adapter);
				} else {
					// With no slots the list stays empty, and the popup stays open with only
					// cancel available.
					Toast.makeText(SelectPicPopupWindow.this, "暂无可预约的时间", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// The answer is the new order's id; "false" or no answer means no order was made.
				if (result != null && !result.equals("") && !result.equals("false")) {
					Intent intent = new Intent(SelectPicPopupWindow.this, DingdanXiangxi.class);
					// num carries the new order's id. id passes the tutor on to the order screen.
					intent.putExtra("num", result);
					intent.putExtra("id", getIntent().getStringExtra("id"));
					startActivity(intent);
					// Finishing here means that going back from the order screen does not return
					// to this popup.
					finish();
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				} else {
					Toast.makeText(SelectPicPopupWindow.this, "预约失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}
}
