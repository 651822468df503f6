/*
 * Shows an HTML text page fetched from the server in a WebView. onCreate shows a progress dialog
 * and starts a thread that posts the "getMes" request with id "34", stores the returned JSONArray
 * in data and signals handler. Handler then dismisses the dialog and renders the "content" string
 * of the first array element. Two image buttons leave the screen: one just finishes, the other
 * opens TabHostMain first.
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

public class guanyuActivity extends Activity {
	private JSONArray data;
	private CustomProgressDialog progDialog;
	private WebView webView1WV;
	ImageView fanhui;
	ImageView huijia;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progDialog != null) {
				progDialog.dismiss();
			}
			// A null array means the request failed and gives the network toast. An empty array or
			// an element without "content" throws JSONException, which is only printed, so the
			// page stays blank.
			if (data != null) {
				try {
					JSONObject json=(JSONObject)data.get(0);
					webView1WV.getSettings().setDefaultTextEncodingName("utf-8");
					// A null base URL and an explicit utf-8 encoding let the server's HTML string
					// be rendered directly as the page.
					webView1WV.loadDataWithBaseURL(null, json.getString("content"), "text/html", "utf-8", null);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(guanyuActivity.this, "请检查网络是否通畅!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guanyu);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		
		fanhui.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);

			}
		});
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
	     webView1WV = (WebView) findViewById(R.id.wv);
		showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> inParams = new HashMap<String, String>();
				inParams.put("id","34");
				data = HttpUtil.doPost(getApplicationContext(), "getMes",
						inParams);
				handler.sendEmptyMessage(0); // 发送一个 message。
			}
		}).start();
	}
	private void showProgressDialog() {

		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
	
		progDialog.setCancelable(false);
		progDialog.show();
	}

	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}

}
