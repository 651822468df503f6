/*
 * Lets the user replace the phone number passed in the launching intent's "phone" extra, in two
 * server steps that run on background threads. The first is an "sms" request for a code, and the
 * second is a "setPhone" request with the new number and the code. Each worker stores its reply in
 * data or data2 and posts a message whose what value picks a branch in handler, which runs on the
 * main thread and updates the UI. A one-second Timer task drives a 60-second cooldown on the code
 * button, using the send time saved under "smstime" in the "sms" preferences file, which is
 * written only after the server answers "true".
 */
package com.dalrarel.dasi.student;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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

public class rephoneActivity extends Activity {
    private CustomProgressDialog progDialog;
    private TextView getcode;
    Button btn;
    /**
     * data holds the reply to the code request and data2 the reply to the number change; each is
     * written by a worker thread just before it posts message 0 or 2, and is read only inside
     * handler.
     */
    private String data, data2;
    private Timer timer;
    private TextView phonetext, editcode;
    private EditText editphone;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 0 ends the code request, 1 is a timer tick, and 2 ends the number change.
            switch (msg.what) {
                case 0:
                    if (progDialog != null) {
                        progDialog.dismiss();
                    }
                    if (data != null) {
                        // Only a "true" reply records the send time, so a refused request does not
                        // start the 60-second cooldown; null means doSubmit gave no reply and gets
                        // the network message instead.
                        if (data.equals("true")) {
                            // 写入发送验证码的时间
                            SharedPreferences preferences = getSharedPreferences("sms", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            long time = System.currentTimeMillis();
                            editor.putLong("smstime", time);
                            editor.commit();

                        } else {
                            Toast.makeText(rephoneActivity.this, "请稍候重试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(rephoneActivity.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case 1:
                    SharedPreferences preferences = getSharedPreferences("sms", MODE_PRIVATE);
                    long smstime = preferences.getLong("smstime", 0);
                    // Both timestamps are cut to whole seconds before subtracting; e.g. smstime
                    // 100500 ms and now 130200 ms give 130 - 100 = 30, so the label shows 30
                    // seconds left. With no stored time the default 0 makes result far above 60,
                    // which restores the green button.
                    long result = System.currentTimeMillis() / 1000 - smstime / 1000;
                    if (result < 60) {
                        getcode.setText(60 - result + "秒后再试一次");
                        getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybtn));
                    } else {
                        getcode.setText("获取验证码");
                        getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenbtn));

                    }
                    break;

                case 2:
                    if (progDialog != null) {
                        progDialog.dismiss();
                    }

                    if (data2 != null) {
                        if (data2.equals("true")) {
                            Toast.makeText(rephoneActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // On "true" the typed number is written straight into
                            // personalCenter.phonetv before closing; "code" means the server
                            // rejected the code, and any other reply or no reply falls through to
                            // the same message.
                            personalCenter.phonetv.setText(editphone.getText().toString());
                            finish();
                            overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
                        } else if (data2.equals("code")) {
                            Toast.makeText(rephoneActivity.this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(rephoneActivity.this, "该号码已存在!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(rephoneActivity.this, "该号码已存在!", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }

    };

    /**
     * Posts message 1 from the Timer's own thread, so the label is only ever changed on the main
     * thread inside handler.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            Message message = new Message();

            message.what = 1;
            handler.sendMessage(message);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rephone);

        getcode = (TextView) findViewById(R.id.getcode);

        btn = (Button) findViewById(R.id.btn);
        editcode = (TextView) findViewById(R.id.code);

        editphone = (EditText) findViewById(R.id.editphone);

        phonetext = (TextView) findViewById(R.id.phonetext);
        phonetext.setText(getIntent().getStringExtra("phone"));

        timer = new Timer();

        // 读取上次发送验证码的时间
        SharedPreferences preferences = getSharedPreferences("sms", MODE_PRIVATE);
        long smstime = preferences.getLong("smstime", 0);
        long result = System.currentTimeMillis() / 1000 - smstime / 1000;
        // Restores the countdown when the screen reopens inside the cooldown; otherwise the
        // layout's own label and background stay.
        if (result < 60) {
            getcode.setText(60 - result + "秒后再试一次");
            getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybtn));
        }

        getcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 读取上次发送验证码的时间
                SharedPreferences preferences = getSharedPreferences("sms", MODE_PRIVATE);
                long smstime = preferences.getLong("smstime", 0);
                long result = System.currentTimeMillis() / 1000 - smstime / 1000;

                // A new code is requested only once 60 whole seconds have passed since the last
                // confirmed send; earlier taps show a retry message and keep the gray background.
                if (result >= 60) {

                    showProgressDialog();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> keyValue = new HashMap<String, String>();
                            // The code is requested for the number from the "phone" extra, not for
                            // the one typed in editphone.
                            keyValue.put("phone", getIntent().getStringExtra("phone"));
                            keyValue.put("type", "rephone");
                            data = HttpUtil.doSubmit(getApplicationContext(), "sms", keyValue);
                            handler.sendEmptyMessage(0);
                        }
                    }).start();
                } else {
                    Toast.makeText(rephoneActivity.this, "请稍候重试", Toast.LENGTH_SHORT).show();
                    getcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybtn));
                }
            }

        });
        // The first tick comes after one second, then one every second until onDestroy cancels the
        // timer.
        timer.schedule(task, 1000, 1000);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: a non-empty code, then a number accepted by
                // StringUtil.isMobileNO; only then does the request start.
                if (editcode.getText().length() > 0) {
                    final String phonenumber = editphone.getText().toString();
                    if (StringUtil.isMobileNO(phonenumber)) {
                       showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The user id comes from "currentuser" in the "login" preferences
                                // and is sent as an empty string when none is saved.
                                SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
                                String currentuser = preferences.getString("currentuser", "");
                                Map<String, String> keyValue = new HashMap<String, String>();
                                keyValue.put("id", currentuser);
                                keyValue.put("phone", phonenumber);
                                keyValue.put("code", editcode.getText().toString());
                                data2 = HttpUtil.doSubmit(getApplicationContext(), "setPhone",
                                        keyValue);
                                handler.sendEmptyMessage(2);
                            }
                        }).start();
                    } else {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(rephoneActivity.this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                }
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the task from posting more ticks to handler after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    public void goback(View v) {
        finish();
        overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);

    }

    /**
     * The back key is consumed here so that it closes the screen with the same slide animation as
     * goback.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One dialog is created lazily and reused by both requests; handler dismisses it when either
     * reply arrives.
     */
    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = CustomProgressDialog.createDialog(this);

        progDialog.setCancelable(false);
        progDialog.show();

    }

}
