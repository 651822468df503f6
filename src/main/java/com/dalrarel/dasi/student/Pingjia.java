/*
 * Submits a star rating and written review for one order. On a click, onCreate's handler checks
 * the snapshot of state and the text, then a worker thread posts the order, tutor, user, level and
 * text to "setPinglun" and keeps the answer in result. It then sends message 0, and the
 * main-thread handler reads result to either close the screen or show a failure toast.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Review of a finished order: extras "id" (the tutor) and "num" (the order). The opener sets
 * state to "ok" before starting this screen; any other value means the order cannot be reviewed.
 */
public class Pingjia extends Activity {
	/**
	 * Must be set before this activity starts, because onCreate copies it only once.
	 */
	public static String state = "";
	ImageView fanhui;
	RatingBar ratingBar;
	EditText content;
	Button tijiao;
	String result, uid, flag;
	private CustomProgressDialog progDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingjia);
		// Read once on start, so a later change by another screen does not affect this one.
		flag = state;
		fanhui = (ImageView) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		content = (EditText) findViewById(R.id.content);
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		// With no stored user, an empty uid is sent as it is.
		uid = sp.getString("currentuser", "");
		tijiao = (Button) findViewById(R.id.tijiao);
		tijiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!flag.equals("ok")) {
					Toast.makeText(Pingjia.this, "该订单不能评价", Toast.LENGTH_SHORT).show();
					return;
				}
				final String str = content.getText().toString();
				// Only an empty field is refused; text of only spaces passes and is submitted.
				if (str.length() > 0) {
					// The cast truncates half stars, so 3.5 stars is sent as "3".
					final String level = String.valueOf((int) ratingBar.getRating());
					// The dialog cannot be cancelled, so the button cannot be pressed again until
					// the handler dismisses it.
					showProgressDialog();
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("num", getIntent().getStringExtra("num"));
							map.put("pid", getIntent().getStringExtra("id"));
							map.put("uid", uid);
							map.put("level", level);
							map.put("liuyan", str);
							// result is assigned before the message is sent, so the handler always
							// reads this request's answer.
							result = HttpUtil.doSubmit(getApplicationContext(), "setPinglun", map);
							handler.sendEmptyMessage(0);
						}
					}).start();
				} else {
					Toast.makeText(Pingjia.this, "请输入评价内容", Toast.LENGTH_SHORT).show();
				}
			}
		});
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
				// Only the exact answer "true" counts as success; null (no answer) is a failure.
				if (result != null && result.equals("true")) {
					Toast.makeText(getApplicationContext(), "评价成功", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
				} else {
					Toast.makeText(Pingjia.this, "评价失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private void showProgressDialog() {
		// One dialog is created on first use and then reused for later submits.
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
