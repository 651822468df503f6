/*
 * The button handler checks the typed amount on the main thread and then hands the request to a
 * worker thread. The worker stores the answer in result before it messages handler. The handler
 * closes the progress dialog and sorts the answer into three cases: null, "paid", and anything
 * else. Only "paid" closes the screen. choose() keeps method and the three check images in step,
 * and the uid sent with the request is read from the "login" preferences in onCreate.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值：amount and method (支付宝/银联/微信) go to the payment service at chongzhiURL, whose
 * answer is reported. The balance only changes when the payment service says so.
 */
@SuppressLint("HandlerLeak")
public class Chongzhi extends Activity {
	String result;
	String id;
	EditText jineet;
	LinearLayout zhifubao, yinlian, weixin;
	ImageView img1, img2, img3;
	Button tixianBt;
	ImageView fanhui;
	/** 选中的支付方式 */
	String method = "支付宝";
	private CustomProgressDialog progDialog;

	/**
	 * msg.what is never checked, so every message is treated as a finished payment request.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progDialog != null) {
				progDialog.dismiss();
			}
			// null comes from HttpUtil.post after a network error or a status other than 200.
			if (result == null) {
				Toast.makeText(Chongzhi.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
			} else if (result.equals("paid")) {
				Toast.makeText(Chongzhi.this, "充值成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			} else {
				// "unpaid" is shown as 未支付, and any other answer is shown as it arrived; for
				// example, "timeout" gives "充值未完成：timeout".
				Toast.makeText(Chongzhi.this, "充值未完成：" + (result.equals("unpaid") ? "未支付" : result),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhi);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		jineet = (EditText) findViewById(R.id.jineet);
		zhifubao = (LinearLayout) findViewById(R.id.zhifubao);
		yinlian = (LinearLayout) findViewById(R.id.yinlian);
		weixin = (LinearLayout) findViewById(R.id.weixin);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		zhifubao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose("支付宝");
			}
		});
		yinlian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose("银联");
			}
		});
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose("微信");
			}
		});
		// Applies the default so the screen opens with 支付宝 checked.
		choose(method);

		SharedPreferences pre = getSharedPreferences("login", MODE_PRIVATE);
		// An empty string when no user is stored; it is still sent as uid.
		id = pre.getString("currentuser", "");

		tixianBt = (Button) findViewById(R.id.tixianBt);
		tixianBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String jine = jineet.getText().toString().trim();
				// The amount is trimmed before any check, so input made only of spaces counts as
				// empty.
				if (jine.length() == 0) {
					Toast.makeText(Chongzhi.this, "充值金额不可为空", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Text that is not a number throws NumberFormatException and is rejected
					// below. Values such as "0" and "-5" are rejected here, while "0.01" passes.
					// The typed text is what gets sent, not the parsed float.
					if (Float.valueOf(jine) <= 0) {
						Toast.makeText(Chongzhi.this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (NumberFormatException e) {
					Toast.makeText(Chongzhi.this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
					return;
				}
				// Copies the choice at tap time, so choosing another method while the request runs
				// does not change what is sent.
				final String way = method;
				showProgressDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// result is written before the message is sent, so the handler reads this
						// answer.
						result = pay(jine, way);
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
	}

	/** Marks one method as chosen; only one is chosen at a time. */
	private void choose(String way) {
		method = way;
		// A name other than the three known ones leaves all three images unchecked while method
		// still takes the new name.
		img1.setImageResource(way.equals("支付宝") ? R.drawable.check_true : R.drawable.check_false);
		img2.setImageResource(way.equals("银联") ? R.drawable.check_true : R.drawable.check_false);
		img3.setImageResource(way.equals("微信") ? R.drawable.check_true : R.drawable.check_false);
	}

	/** Sends uid/amount/method to the payment service; its answer, null on failure. Runs on a worker thread. */
	private String pay(String amount, String way) {
		Map<String, String> params = new HashMap<String, String>();
		// Sent as the form fields uid, amount and method.
		params.put("uid", id);
		params.put("amount", amount);
		params.put("method", way);
		return HttpUtil.post(getString(R.string.chongzhiURL), params);
	}

	private void showProgressDialog() {
		// Built once and reused for every request.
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
