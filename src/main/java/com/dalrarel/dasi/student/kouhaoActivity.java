/*
 * Lets the signed-in user set a slogan text, stored as the "signature" column of their user
 * record. The submit button copies the text into signature. A background thread then posts
 * "setUserInfo" with the user id from the "login" preferences, leaves the reply in data and
 * signals handler. On "true" the screen closes and the static personalCenter.dizhitv label is
 * given the new text, so the profile screen shows it without reloading.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class kouhaoActivity extends Activity {
	private Button btn;
	private EditText content;
	private CustomProgressDialog progDialog;
	String signature;
	private String data;
	ImageView huijia;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progDialog != null) {
				progDialog.dismiss();
			}
			if (data != null) {
				// Any non-null reply other than "true" counts as failure; null is reported as a
				// network problem.
				if(data.equals("true")){
					Toast.makeText(kouhaoActivity.this, "辅导口号设置成功!",
							Toast.LENGTH_SHORT).show();
					finish();
					personalCenter.dizhitv.setText(signature);
				}else{
					Toast.makeText(kouhaoActivity.this, "辅导口号设置失败!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(kouhaoActivity.this, "请检查网络是否通畅!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kouhao);
		huijia = (ImageView) findViewById(R.id.huijia);
		
		huijia.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),TabHostMain.class);
				// 启动
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);

			}
		});
		btn=(Button) findViewById(R.id.tijiao);
		content=(EditText) findViewById(R.id.content);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reading the text on the main thread before the request starts keeps the value
				// sent and the value shown on success the same.
				signature=content.getText().toString();
				if(content.length()>0){
					showProgressDialog();
					new Thread(new Runnable() {
						public void run() {
							// This is the id saved by loginActivity after a successful login; an
							// empty string is sent if none is stored.
							String currentuser = (getSharedPreferences(
									"login", MODE_PRIVATE)).getString("currentuser", "");
							Map<String, String> inParams = new HashMap<String, String>();
							inParams.put("id",currentuser);
							inParams.put("cloumn","signature");
							inParams.put("value",signature);
							data = HttpUtil.doSubmit(getApplicationContext(), "setUserInfo",
									inParams);
							handler.sendEmptyMessage(0); // 发送一个 message。
						}
					}).start();
				}else{
					Toast.makeText(kouhaoActivity.this, "请输入辅导口号",
							Toast.LENGTH_SHORT).show();
				}
			}			
		});
	}

	public void goback(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
	private void showProgressDialog() {

		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
	
		progDialog.setCancelable(false);
		progDialog.show();
	}

}
