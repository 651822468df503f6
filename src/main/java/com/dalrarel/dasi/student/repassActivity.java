/*
 * Changes the logged-in user's password. The button checks that the old password is filled in and
 * that the two new entries match. A worker thread then sends the user id from the "login"
 * preferences, with the old and new passwords, to the "repass" action. The reply goes into data,
 * and an empty message tells the handler to close the progress dialog and report the outcome on
 * the main thread.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DialerKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class repassActivity extends Activity {
	private TextView btn;
	private EditText oldpass, password, repass;
	private String data;
	private CustomProgressDialog progDialog;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// dismiss progressDialog
			if (progDialog != null) {
				progDialog.dismiss();
			}

			// null means no reply arrived. "true" means success and closes the screen, and any
			// other reply is reported as a wrong old password.
			if (data != null) {
				if (data.equals("true")) {
					Toast.makeText(repassActivity.this, "修改成功!",
							Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_right2,
							R.anim.slide_left2);
				} else {
					Toast.makeText(repassActivity.this, "原密码错误",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(repassActivity.this, "请检查网络是否通畅!",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.repass);
		btn = (TextView) findViewById(R.id.btn);
		oldpass = (EditText) findViewById(R.id.oldpass);
		password = (EditText) findViewById(R.id.password);
		repass = (EditText) findViewById(R.id.repass);
		// 设置密码输入框的按键监听
		oldpass.setKeyListener(DialerKeyListener.getInstance());
		password.setKeyListener(DialerKeyListener.getInstance());
		repass.setKeyListener(DialerKeyListener.getInstance());
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String oldpassstr = oldpass.getText().toString();
				final String passwordstr = password.getText().toString();
				final String repassstr = repass.getText().toString();
				// Only the old password and the new one are checked for being non-empty; an empty
				// repeat fails the match check instead.
				if (oldpassstr.length() <= 0) {
					Toast.makeText(repassActivity.this, "请输入原密码",
							Toast.LENGTH_SHORT).show();
				} else if (passwordstr.length() <= 0) {
					Toast.makeText(repassActivity.this, "请输入新密码",
							Toast.LENGTH_SHORT).show();
				} else if (!passwordstr.equals(repassstr)) {
					Toast.makeText(repassActivity.this, "两次密码输入不一致",
							Toast.LENGTH_SHORT).show();
				} else {
					// 显示进度条
					showProgressDialog();
					// 用于重置密码
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 读取当前登陆用户ID
							SharedPreferences share = getSharedPreferences(
									"login", Context.MODE_PRIVATE);
							// Sends an empty id if nobody is stored as the current user.
							String currentuser = share.getString(
									"currentuser", "");
							Map<String, String> param = new HashMap<String, String>();
							param.put("id", currentuser);
							param.put("oldpass", oldpassstr);
							param.put("newpass", passwordstr);
							data = HttpUtil.doSubmit(getApplicationContext(),
									"repass", param);
							handler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});

	}

	/**
	 * Takes a View argument so a layout onClick attribute can call it; it closes the screen with
	 * the same animation as the back key.
	 */
	public void goback(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right2,R.anim.slide_left2);
	}

	/**
	 * 显示进度条对话框
	 */
	private void showProgressDialog() {
		// Creates the dialog once and reuses it. It cannot be cancelled, so it stays up until the
		// handler dismisses it.
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}
}
