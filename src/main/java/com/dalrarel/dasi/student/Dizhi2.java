/*
 * Lets the user type a school name, or fill the field from the last location fix, and sends it to
 * the server as the "educational" column of the current user. The submit click starts a worker
 * thread that makes the blocking `HttpUtil.doSubmit` call and stores the reply in `data`. It then
 * posts message 0 to `handler`, which runs on the main thread, dismisses the progress dialog and
 * shows the result. Only a "true" reply closes the screen.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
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

@SuppressLint("HandlerLeak")
public class Dizhi2 extends Activity {
    private Button btn;
    private EditText content;
    /**
     * Raw server reply, written by the worker thread before message 0 is sent and read by
     * `handler`; null is treated as a network failure.
     */
    private String data;
    String school;
    private CustomProgressDialog progDialog;
    ImageView huijia;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dizhi2);
        huijia = (ImageView) findViewById(R.id.huijia);
        huijia.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Builds the address from the static fields `LocationApplication` fills on each
                // fix; before any fix all three are empty, so the field is cleared.
                String add = LocationApplication.city + LocationApplication.dist
                        + LocationApplication.info;
                content.setText(add);
            }
        });
        btn = (Button) findViewById(R.id.tijiao);
        content = (EditText) findViewById(R.id.content);
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                school = content.getText().toString();
                // An empty field shows a toast and sends nothing, so no request or progress dialog
                // starts.
                if(content.length()>0){
                	showProgressDialog();
                	new Thread(new Runnable(){
                		@Override
                		public void run(){
                			// The user id comes from the "login" preferences under "currentuser";
                			// if it is missing, an empty id is sent.
                			SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
                			String id = preferences.getString("currentuser", "");
                			Map<String, String> params = new HashMap<String, String>();
                			params.put("id", id);
                			params.put("cloumn", "educational");
                			params.put("value", school);
                			// The network call blocks, so it runs off the main thread; the reply
                			// goes through the `data` field, not the message.
                			data = HttpUtil.doSubmit(getApplicationContext(), "setUserInfo", params);
                			// `handler` is created during construction on the main thread, so
                			// `handleMessage` runs there, where toasts and `finish` are allowed.
                			handler.sendEmptyMessage(0);
                		}
                	}).start();
                }else {
                	Toast.makeText(Dizhi2.this, "请输入所在学校", Toast.LENGTH_SHORT).show();
                }
                
            }
        });
    }
    
    public void goback(View v){
    	finish();
        // This slide pair is used for every exit from this screen, matching `onBackPressed` and
        // the success path.
        overridePendingTransition(R.anim.slide_right2,
                R.anim.slide_left2);
    }
	
	@Override
	public void onBackPressed() {
		finish();
        overridePendingTransition(R.anim.slide_right2,
                R.anim.slide_left2);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(progDialog != null){
				progDialog.dismiss();
			}
			if (data != null) {
				// The reply must equal "true" exactly to count as success; any other non-null text
				// shows the failure toast and keeps the screen open.
				if (data.equals("true")) {
						Toast.makeText(Dizhi2.this, "学校修改成功!", Toast.LENGTH_SHORT).show();
						finish();
						overridePendingTransition(R.anim.slide_right2,
				                R.anim.slide_left2);
				}else{
					Toast.makeText(Dizhi2.this, "学校修改失败!", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(Dizhi2.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * The dialog is created once and reused on later submits; it is not cancelable, so the user
	 * waits until `handler` dismisses it.
	 */
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();

	}
}
