/*
 * Runs the password reset screen: the user asks for an SMS code for a phone number, then sends
 * that code with a new password. Each request runs on its own thread, stores the server reply in a
 * field (data for the SMS request, result for the reset) and posts a message to handler, which
 * reads that field on the main thread. The time of the last successful SMS is kept in the "sms"
 * preferences under "smstime". The code button, handler message 1 and onCreate all compare it with
 * the clock to enforce a 60-second wait. A Timer started in onCreate posts message 1 every second
 * to redraw the countdown, and onDestroy cancels it.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class forgetActivity  extends Activity {
	private TextView name;
	private TextView getcode;
	private Button btn;
	private String data;
	private CustomProgressDialog progDialog;
	private EditText editcode;
	private String result;
	private EditText phone;
	private EditText password;
	private Timer timer;
	/**
	 * Makes the field non-editable by hiding its cursor and removing both kinds of focus; a plain
	 * TextView is left untouched because the check only acts on EditText instances.
	 */
	public static void setEditTextReadOnly(TextView editText) {
		if (editText instanceof EditText) {
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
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
				// A null reply is shown as a network problem; any non-null reply other than "true"
				// is shown as an unknown phone number.
				if (data != null) {
			if(data.equals("true")){
							//最后一次发短信的时间点
                            SharedPreferences preferences = getSharedPreferences("sms",
                                    MODE_PRIVATE);
                            Editor  editor = preferences.edit();
                            // The send time is recorded only after the server says "true", so a
                            // failed request does not start the 60-second wait.
                            editor.putLong("smstime", System.currentTimeMillis());
                            editor.commit();
                            // Locking the phone field keeps the number that received the code as
                            // the one later sent with it in the reset request.
                            setEditTextReadOnly(phone);
			  
			}else{
				Toast.makeText(forgetActivity.this, "该手机号不存在",Toast.LENGTH_SHORT).show();
			}
				} else {
					Toast.makeText(forgetActivity.this, "请检查网络是否通畅!",
							Toast.LENGTH_SHORT).show();
				}
		           break;
			case 1:
				SharedPreferences preferences = getSharedPreferences("sms",
                        MODE_PRIVATE);
                long smstime = preferences.getLong("smstime", 0);
                // Whole seconds since the last SMS. For example, a stored 100500 ms and a current
                // 125900 ms give 125 - 100 = 25, so the label shows 35 seconds left. With no
                // stored time the default 0 makes the difference large and the green button is
                // restored.
                long time=(System.currentTimeMillis()/1000-smstime/1000);
                if(time<60)
                {
                    getcode.setText((60-time)+"秒后再试一次");
                    getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybtn));
                    
                }
                else
                {
                    getcode.setText("获取验证码");
                    getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenbtn));
                }
				break;
			case 2:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// Only "true" and "code" have their own outcomes; a null reply or any other string
				// gives the unknown number toast.
				if (result != null) {
				if(result.equals("true")){
					Toast.makeText(forgetActivity.this, "密码已重置,请重新登陆!",Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(forgetActivity.this, com.dalrarel.dasi.student.loginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
					finish();
				}else if(result.equals("code")){
					Toast.makeText(forgetActivity.this, "请输入正确的验证码",Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(forgetActivity.this, "该手机号不存在",Toast.LENGTH_SHORT).show();
				}
					} else {
						Toast.makeText(forgetActivity.this, "该手机号不存在",Toast.LENGTH_SHORT).show();
					}
				break;
			}
		}
		};
		/**
		 * Fires on the Timer's background thread, so it only posts message 1 and leaves the view
		 * updates to handler.
		 */
		TimerTask task = new TimerTask() {  
		    public void run() {  
		        Message message = new Message();       
		        message.what = 1;       
		        handler.sendMessage(message);       
		    }  
		};
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.forget);
			name=(TextView) findViewById(R.id.name);
			// Any "extra" string in the starting intent sets the title to change password;
			// otherwise the title reads recover password.
			if(this.getIntent().getStringExtra("extra")!=null){
			
				name.setText("修改密码");
			}else{
				name.setText("找回密码");
			}
			
			getcode=(TextView) findViewById(R.id.getcode);
			btn=(Button) findViewById(R.id.btn);
			editcode=(EditText) findViewById(R.id.code);
			phone=(EditText) findViewById(R.id.phone);
			password=(EditText) findViewById(R.id.password);
	    	//计时器
	        timer = new Timer();
	        SharedPreferences preferences = getSharedPreferences("sms",
                    MODE_PRIVATE);
	        long smstime = preferences.getLong("smstime", 0);
	        long time=(System.currentTimeMillis()/1000-smstime/1000);
		       // Shows the remaining wait at once, instead of waiting for the first timer tick a
		       // second later.
		       if(time<60){
		    	   getcode.setText((60-time)+"秒后再试一次");
		    	   getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybtn));
                    
		       }
		       getcode.setOnClickListener(new OnClickListener() {
			        public void onClick(View v) {
			        // The phone format is checked first; the wait check then repeats the 60-second
			        // rule, so taps during the countdown send nothing.
			        if(StringUtil.isMobileNO(phone.getText().toString())){
			        	SharedPreferences preferences = getSharedPreferences("sms",MODE_PRIVATE);
			            long smstime = preferences.getLong("smstime", 0);
			        	if(System.currentTimeMillis()/1000-smstime/1000>=60){
			        	showProgressDialog();
			        new Thread(new Runnable() {
							public void run() {
								Map<String, String> inParams = new HashMap<String, String>();
								inParams.put("phone", phone.getText().toString());
								inParams.put("type", "forget");
								data = HttpUtil.doSubmit(getApplicationContext(),
										"sms", inParams);
								handler.sendEmptyMessage(0); // 发送一个
								// message。
							}
						}).start();
			        }else{
			        	Toast.makeText(forgetActivity.this, "请稍候重试",Toast.LENGTH_SHORT).show();
			        	getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybtn));
			        }
			        }else{
			        	Toast.makeText(forgetActivity.this, "请输入正确的手机号码",Toast.LENGTH_SHORT).show();
			        }
			        	
			        }
			    });
		       // First run after 1000 ms, then every 1000 ms until onDestroy cancels the timer.
		       timer .schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次
		       
		       btn.setOnClickListener(new OnClickListener() {
			        public void onClick(View v) {

			        	// The code only has to be non-empty here; whether it is correct is decided
			        	// by the server reply "code".
			        	if(editcode.getText().length()>0){
			        		  if(password.getText().toString().length()>=6){
			        			  showProgressDialog();
					        new Thread(new Runnable() {
									public void run() {
										Map<String, String> inParams = new HashMap<String, String>();
										inParams.put("phone", phone.getText().toString());
										inParams.put("code", editcode.getText().toString());
										inParams.put("newpass", password.getText().toString());
										result = HttpUtil.doSubmit(getApplicationContext(),
												"forget", inParams);
										handler.sendEmptyMessage(2); // 发送一个
										// message。
									}
								}).start();
			        		  }else{
			        			  Toast.makeText(forgetActivity.this, "密码不小于6位",Toast.LENGTH_SHORT).show();
			        		  }
			        	}else{
			        		Toast.makeText(forgetActivity.this, "请输入正确的验证码",Toast.LENGTH_SHORT).show();
			        	}
			        }
			    });
		}
		
		
		
		private void showProgressDialog() {

			if (progDialog == null)
				progDialog = CustomProgressDialog.createDialog(this);
		
			progDialog.setCancelable(false);
			progDialog.show();
		}
		@Override
		protected void onDestroy() {
			// Cancelling stops the per-second task so it no longer posts messages once the screen
			// is gone.
			timer.cancel();
			super.onDestroy();
		}
		public void goback(View v){
			this.finish();
			overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
		}
		@Override
		public void onBackPressed() {
			this.finish();
			overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
		}
}
