/*
 * Collects feedback text and submits it for the user id stored under "currentuser" in the "login"
 * preferences. The submit button checks that the text is non-empty, shows a progress dialog and
 * posts id and content to "Opinion" on a background thread. The string reply is stored in data,
 * and message 0 hands control back to the main-thread handler, which dismisses the dialog and
 * reacts to the result.
 */
package com.dalrarel.dasi.student;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

//反馈意见
public class OpinionActivity extends Activity {
	private Button btn;
	private EditText content;
	ImageView huijia;
	private String data;
	private CustomProgressDialog progDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opinion);
        huijia=(ImageView)findViewById(R.id.huijia);
  		huijia.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				// Opens TabHostMain as a new screen before finishing this one, whereas the back
  				// key only finishes.
  				startActivity(new Intent(getApplication(),TabHostMain.class));
  				finish();
  				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
  			}
  		});
        btn=(Button)findViewById(R.id.tijiao);
        content=(EditText)findViewById(R.id.content);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read on the main thread so the worker uses only this copy; whitespace-only text
				// still counts as non-empty.
				final String str=content.getText().toString();
				if(content.length()>0){
					//提交数据
					showProgressDialog();
					new Thread(new Runnable() {
						@Override
						public void run() {
							SharedPreferences sp = getSharedPreferences("login", Activity.MODE_PRIVATE);
							// An empty id is sent when no user is stored.
							String currentuser = sp.getString("currentuser", "");
							Map<String,String> map=new HashMap<String,String>();
							map.put("id", currentuser);
							map.put("content", str);
							data=HttpUtil.doSubmit(getApplicationContext(), "Opinion",map);
					    	handler.sendEmptyMessage(0);
						}
					}).start();
				}else{
					Toast.makeText(OpinionActivity.this,"请输入您要反馈的内容",Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}

	private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch(msg.what){
    		// Thanks and finish only when the server accepted it ("true"); otherwise the text
    		// stays for another try.
    		case 0:
    			if(progDialog!=null){
    				progDialog.dismiss();
    			}
    			if("true".equals(data)){
    				Toast.makeText(OpinionActivity.this,"感谢您的反馈",Toast.LENGTH_SHORT).show();
    				finish();
    			}else{
    				Toast.makeText(OpinionActivity.this,"反馈提交失败,请检查网络是否通畅!",Toast.LENGTH_SHORT).show();
    			}
    			break;
    		}
    	}
    };
	/** 返回事件 */
	public void goback(View view) {
			finish();
			overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
	@Override
	public void onBackPressed() {
		finish();
        overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
	/** 进度加载 */
	private void showProgressDialog() {
		// Created once and reused; it is not cancelable, so only message 0 closes it.
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}
}
