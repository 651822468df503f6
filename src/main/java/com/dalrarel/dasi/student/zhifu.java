/*
 * Shows the amount and the rounded money value passed in the launching intent, then on a button
 * tap sends a "setGoodsQueren" request from a background thread. The worker thread stores the
 * server reply in the shared result field and sends message 0 to the handler. On the main thread,
 * the handler dismisses the progress dialog and, for a "true" reply, closes the registered
 * activities and selects tab 2.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class zhifu extends Activity {
	ImageView fanhui;
	TextView srt,sfs;
	EditText jineet;
	private CustomProgressDialog progDialog;
	String result,uid;
	Button tixianBt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhifu);
		SysApplication2.getInstance().addActivity(this);
		fanhui=(ImageView) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		Bundle bundle = getIntent().getExtras();
		 final String zhifu1 = bundle.getString("zhifu");
		 String money = bundle.getString("money");
		 srt=(TextView) findViewById(R.id.srt);
		 srt.setText(zhifu1);
		 sfs=(TextView) findViewById(R.id.sfs);
		 // Parses the money extra as a double and rounds it to the nearest whole number, so "12.5"
		 // becomes 13; a null or non-numeric extra throws here.
		 String roundedMoney = String.valueOf(Math.round(Double.valueOf(money)));
		 sfs.setText(roundedMoney);
			SharedPreferences sharedPreferences=getSharedPreferences("login",MODE_PRIVATE);
			// Falls back to an empty string when no user is stored, and that empty uid is still
			// sent with the request.
			uid=sharedPreferences.getString("currentuser", "");
			tixianBt=(Button) findViewById(R.id.tixianBt);
			tixianBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showProgressDialog();
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("jine", zhifu1);
							params.put("uid", uid);
							// Unlike the other extras, num is read from the intent only when the
							// tap happens.
							params.put("num", getIntent().getStringExtra("num"));
							// This call blocks, so it runs on the worker thread; the handler reads
							// result only after message 0 arrives.
							result = HttpUtil.doSubmit(getApplicationContext(), "setGoodsQueren",params);
							handler.sendEmptyMessage(0);
						}
					}).start();
					
				}
			});
			
	}
	 private void showProgressDialog() {
	        // Created on the first tap and reused on later taps.
	        if (progDialog == null)
	            progDialog = CustomProgressDialog.createDialog(zhifu.this);
	        progDialog.setCancelable(false);
	        progDialog.show();

	    }
	    @SuppressLint("HandlerLeak")
	    private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what) {
	                case 0:
	                    if (progDialog != null)
	                        progDialog.dismiss();
	                    // A null result shows no message, and any reply other than exactly "true"
	                    // counts as a failure.
	                    if (result!=null) {
	                        if (result.equals("true")) {
	                    		Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT)
								.show();
	                    		overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	                    		// Closes the activities registered with SysApplication2, including
	                    		// this one, which registered itself in onCreate.
	                    		SysApplication2.getInstance().exit();
	                    		TabHostMain.selectcurrent(2);
	                       }
	                        else{
								Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT)
								.show();
							}
	                    }
	              break;
	            }
	        }
	    };
	    @Override
		public void onBackPressed() {
		    finish();
			overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
		}
}
