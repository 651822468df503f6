/*
 * Saves a typed or auto-filled address for the logged-in user. Tapping the home icon copies the
 * location fields into the input. Tapping submit trims the text and shows a progress dialog, then
 * a worker thread posts it and stores the reply in data. The handler reads that reply on the main
 * thread, and only after the worker's message, to decide what to show.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加地址：the "title" extra is the page title; the address is sent with "setDizhi" (uid,
 * content) and the screen closes on success, so dizhiActivity reloads its list on resume.
 */
@SuppressLint("HandlerLeak")
public class Dizhi extends Activity {
	private Button btn;
	private EditText content;
	private TextView title;
	/**
	 * Reply from "setDizhi". It is written by the worker thread and read by the handler after
	 * message 0. Null is reported as a network problem.
	 */
	private String data;
	/**
	 * Captured on the main thread before the worker starts, so the worker sends exactly the text
	 * that passed the length check.
	 */
	String dizhi;
	private CustomProgressDialog progDialog;
	ImageView huijia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dizhi);
		title = (TextView) findViewById(R.id.title);
		// The title extra is optional. Without it the layout's own title text stays.
		if (getIntent().getStringExtra("title") != null) {
			title.setText(getIntent().getStringExtra("title"));
		}
		content = (EditText) findViewById(R.id.edt_dizhi);
		huijia = (ImageView) findViewById(R.id.huijia);
		huijia.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Fills the input from the last location kept by LocationApplication (empty
				// strings before the first fix).
				String add = LocationApplication.city + LocationApplication.dist
						+ LocationApplication.info;
				content.setText(add);
			}
		});
		btn = (Button) findViewById(R.id.tijiao);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty: "   " has length 0 and gets
				// the prompt instead of a request.
				dizhi = content.getText().toString().trim();
				if (dizhi.length() > 0) {
					// The dialog is not cancelable, so submit cannot be tapped again until the
					// handler dismisses it.
					showProgressDialog();
					new Thread(new Runnable() {
						@Override
						public void run() {
							SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
							String id = preferences.getString("currentuser", "");
							Map<String, String> params = new HashMap<String, String>();
							params.put("uid", id);
							params.put("content", dizhi);
							data = HttpUtil.doSubmit(getApplicationContext(), "setDizhi", params);
							// The worker cannot touch views, so it only signals and leaves all UI
							// work to the handler.
							handler.sendEmptyMessage(0);
						}
					}).start();
				} else {
					Toast.makeText(Dizhi.this, "请输入地址", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void goback(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right2,
				R.anim.slide_left2);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right2,
				R.anim.slide_left2);
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the main thread and
	 * may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progDialog != null) {
				progDialog.dismiss();
			}
			if (data != null) {
				// Only the exact reply "true" closes the screen. Any other reply, such as "false",
				// keeps it open with the text still in place for another try.
				if (data.equals("true")) {
					Toast.makeText(Dizhi.this, "地址添加成功!", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_right2,
							R.anim.slide_left2);
				} else {
					Toast.makeText(Dizhi.this, "地址添加失败!", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(Dizhi.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * One dialog is created lazily and reused for every submit.
	 */
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}
}
