/*
 * Runs the login screen: a banner carousel, username and password sign-in, and links to password
 * recovery and registration. onCreate starts one thread for the "getBanner" request (reply in
 * sdata, message 2), and the login button starts another for "Login" (reply in data, message 0).
 * Handler handles both on the main thread, and also message 9, which ends the double-back-to-exit
 * window. A successful login stores the returned string as "currentuser" in the "login"
 * preferences, which other screens read as the user id.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.MyAdGallery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class loginActivity extends Activity {
	TextView forget;
	TextView zhuce;
	Button lgButton;
	private EditText username;
	private EditText password;
	private String data;
	private CustomProgressDialog progDialog;
	JSONArray sdata;
	// 对下面的banner设置
	private MyAdGallery gallery;
	private LinearLayout ovalLayout;
	/**
	 * Filled with the telephony device id in onCreate and sent as "udid" with each login request;
	 * being static, it stays set for the whole process.
	 */
	public static String UDID = "";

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
				// The reply is either a status or the user id: "2" is a wrong password, "3" an
				// unknown user, "4" a session still open elsewhere. Any other non-null string is
				// taken as the id of the signed-in user.
				if (data != null) {
					if (data.equals("2")) {
						Toast.makeText(loginActivity.this.getApplicationContext(), "密码错误!", Toast.LENGTH_SHORT)
								.show();
					} else if (data.equals("3")) {
						Toast.makeText(loginActivity.this.getApplicationContext(), "用户不存在!", Toast.LENGTH_SHORT)
								.show();
					} else if (data.equals("4")) {
						Toast.makeText(loginActivity.this.getApplicationContext(), "账号已在别处登录或上次没有正常退出登录",
								Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
						Editor editor = preferences.edit();
						editor.putString("currentuser", data);
						editor.commit();
						Intent intent = new Intent(getApplication(),TabHostMain.class);
						// 启动
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
					}
				} else {
					Toast.makeText(loginActivity.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// Collects each element's "picurl" in array order and hands the list to the
				// carousel with the focused and normal dot drawables. A null reply falls back to a
				// fixed background image.
				if (sdata != null) {
					String[] imgarr;
					try {
						imgarr = new String[sdata.length()];
						for (int i = 0; i < sdata.length(); i++) {
							JSONObject json = (JSONObject) sdata.get(i);
							imgarr[i] = json.getString("picurl");
						}
						gallery.start(loginActivity.this, imgarr, null, 3000, ovalLayout,R.drawable.dot_focused,R.drawable.dot_normal );
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					 gallery.setBackgroundResource(R.drawable.a103);
				}
				break;
			case 9:
				isExit = false;
				break;

			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.pwd);
		gallery = (MyAdGallery) findViewById(R.id.adgallery);
		// The dialog opened here is closed by message 2 when the banner request returns, whether
		// or not it succeeded.
		showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> inParams = new HashMap<String, String>();
				inParams.put("flag", "1");
				sdata = HttpUtil.doPost(getApplicationContext(), "getBanner", inParams);
				handler.sendEmptyMessage(2); // 发送一个 message。
			}
		}).start();
		TelephonyManager TelephonyMgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE); 
		UDID  =TelephonyMgr.getDeviceId(); 
		lgButton = (Button) findViewById(R.id.loginbt);
		lgButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (username.getText().toString().equals("")) {
					Toast.makeText(loginActivity.this.getApplicationContext(),
							"请输入用户名或手机号", Toast.LENGTH_SHORT).show();
					username.setFocusable(true);
					username.requestFocus();
					return;
				}
				// A password shorter than 6 characters is rejected locally, the same minimum the
				// reset screen enforces.
				if (password.getText().toString().length() < 6) {
					Toast.makeText(loginActivity.this.getApplicationContext(),
							"请输入正确的密码", Toast.LENGTH_SHORT).show();
					password.setFocusable(true);
					password.requestFocus();
					return;
				}
				showProgressDialog();
				new Thread(new Runnable() {
					public void run() {
						Map<String, String> inParams = new HashMap<String, String>();
						inParams.put("username", username.getText().toString());
						inParams.put("password", password.getText().toString());
						inParams.put("level", "1");
						inParams.put("udid", UDID);
						data = HttpUtil.doSubmit(getApplicationContext(),
								"Login", inParams);
						handler.sendEmptyMessage(0); // 发送一个 message。
					}
				}).start();
			}
		});
		forget = (TextView) findViewById(R.id.forget);
		forget.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), com.dalrarel.dasi.student.forgetActivity.class);
				// 启动
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});
		zhuce = (TextView) findViewById(R.id.zhuce);
		zhuce.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), com.dalrarel.dasi.student.registerActivity.class);
				// 启动
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);

			}
		});
	}

	private void showProgressDialog() {

		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);

		progDialog.setCancelable(false);
		progDialog.show();
	}

	/**
	 * Static flag for the exit confirmation: true from the first back press until message 9
	 * arrives 2000 ms later.
	 */
	private static boolean isExit = false;

	/**
	 * Every back key press goes to exit and is reported as handled, so the default back behaviour
	 * never runs; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			handled = true;
		} else {
			// 调用父类默认处理事件
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void exit() {
		// The first press sets the flag, shows a prompt and schedules its reset. A second press
		// within 2 s finishes the screen and ends the process.
		if (!isExit) {
			isExit = true; // 准备退出，设置为真
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
					.show();
			handler.sendEmptyMessageDelayed(9, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
}
