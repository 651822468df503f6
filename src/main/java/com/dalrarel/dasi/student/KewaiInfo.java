/*
 * Shows the details of one record, picked by the "id" extra of the launching intent, as HTML in a
 * WebView. `onCreate` shows a progress dialog and starts a thread that posts the id to
 * "getActivityInfo" and stores the parsed array in `data`. The thread then posts message 0 to
 * `handler`, which runs on the main thread, dismisses the dialog and renders the reply. The back
 * arrow closes the screen, and the home icon opens `TabHostMain` before closing it.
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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class KewaiInfo extends Activity{
	/**
	 * Reply array written by the worker thread before message 0 is posted; null leads to the
	 * network toast.
	 */
	private JSONArray data;
	ImageView fanhui;
	ImageView huijia;
	private WebView webView1WV;
	private CustomProgressDialog progDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kewaiinfo);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});
		huijia = (ImageView) findViewById(R.id.huijia);
		huijia.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// `TabHostMain` is started before `finish`, so the user lands there and not on
				// whatever screen launched this one.
				startActivity(new Intent(getApplication(), TabHostMain.class));
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});
		webView1WV = (WebView) findViewById(R.id.wv);
		showProgressDialog();
		new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// `getStringExtra` gives null when the launching intent has no "id" extra.
				params.put("id", getIntent().getStringExtra("id"));
				data = HttpUtil.doPost(getApplicationContext(),
						"getActivityInfo", params);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(progDialog != null){
				progDialog.dismiss();
			}
			if(data != null){
				try {
					// Only the first element is read. An empty array makes `get(0)` throw
					// `JSONException`, which is caught and printed, so the WebView stays blank.
					JSONObject obj = (JSONObject) data.get(0);
					webView1WV.getSettings().setDefaultTextEncodingName("utf-8");
					// The record's "content" field is loaded as UTF-8 HTML with no base URL; the
					// default encoding set above keeps the two settings the same.
					webView1WV.loadDataWithBaseURL(null,obj.getString("content"), "text/html", "utf-8", null);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
			}else{
				Toast.makeText(KewaiInfo.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Created once and reused; non-cancelable, so it stays up until `handler` dismisses it.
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
        overridePendingTransition(R.anim.slide_right2,
                R.anim.slide_left2);
	}
	
}
