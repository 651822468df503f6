/*
 * Builds the student home screen: it starts Baidu location updates into a label, loads banner
 * images and a notice text on background threads, and wires image buttons to other screens. Each
 * worker thread stores its result in a field and then sends a message code to the handler, which
 * dismisses the shared progress dialog and fills the views on the main thread. Location updates
 * start in onCreate and onRestart and stop in onStop. A first back press opens a two-second window
 * in which a second press closes the activity and ends the process.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.MyAdGallery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultWindow extends Activity {
	public LocationClient mLocationClient;
	/**
	 * Static, and also stored on the application object in onCreate, so code outside this activity
	 * can reach the same label.
	 */
	public static TextView LocationResult;
	private CustomProgressDialog progDialog = null;
	private JSONArray data;
	TextView dingdan,yijiedan; 
	private LocationMode tempMode = LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	private int span=10000;
	private MyAdGallery gallery;
	private LinearLayout ovalLayout;
	TextView imgtitle,gonggao;
	JSONArray sdata;
	ImageView search,yuyue_2,jiaris,mingxiao,kewai;
	EditText username;
	/**
	 * Set to "0" when the reservation button opens yuyue and to "1" when the holiday button opens
	 * jiari.
	 */
	public static String dsType="0";
	String gonggaoData;
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there; worker
	 * threads only set fields and send a code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            switch (msg.what) 
            {
            	case 0: //设置数据信息
                	
                	if(progDialog != null)
        			{
        				progDialog.dismiss();
        			}
                	
                	// A null result shows a toast asking the user to check the network instead of
                	// touching the counters.
                	if(data != null){
                		try {
							// Only the first element is read; a missing "weijie" or "yijie" key
							// throws, the trace is printed, and the counters keep their old text.
							JSONObject obj = (JSONObject) data.get(0);
							dingdan.setText(obj.getString("weijie"));
							yijiedan.setText(obj.getString("yijie"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
                	}else{
                		Toast.makeText(DefaultWindow.this, "请检查网络是否通畅!" ,Toast.LENGTH_SHORT).show();
                	}
                    break;
                	
            	case 1: //设置公告数据信息
                    if(progDialog != null)
        			{
        				progDialog.dismiss();
        			}
                    // A null notice leaves the title text unchanged.
                    if(gonggaoData != null){
                    	imgtitle.setText(gonggaoData);
                    }
                    break;
            	case 2: //设置Gallery数据
            		if(progDialog != null)
        			{
        				progDialog.dismiss();
        			}
            		if(sdata != null){
            			try{
            				// One URL per banner entry, so a 3-entry array fills imgarr[0..2]; one
            				// entry without "picurl" throws and skips the whole gallery start.
            				String[] imgarr=new String[sdata.length()];
            				for(int i=0;i<sdata.length();i++){
            					JSONObject obj = (JSONObject) sdata.get(i);
            					imgarr[i]=obj.getString("picurl");
            				}
            				gallery.start(DefaultWindow.this, imgarr, null, 3000, ovalLayout, R.drawable.dot_focused, R.drawable.dot_normal);
            			}catch(JSONException e) {
    						e.printStackTrace();
    					}
            		}else{
            			// Fallback image when the banner request returned null.
            			gallery.setBackgroundResource(R.drawable.a103);
            		}
            		break;
            	// Sent 2000 ms after the first back press, which closes the double-press exit
            	// window.
            	case 9:
            		isExit = false;
                	break;
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.defaultwindow);
		
		// The client belongs to the application object; InitLocation must set its options before
		// start is called.
		mLocationClient = ((LocationApplication)getApplication()).mLocationClient;
		LocationResult = (TextView)findViewById(R.id.dingwei);
		((LocationApplication)getApplication()).mLocationResult=LocationResult;
    	
    	InitLocation();
    	mLocationClient.start();
    	
    	LocationResult.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the label still reads "定位中".
				if(!LocationResult.getText().toString().equals("定位中")){
					Intent intent =new Intent();
					intent.setClass(DefaultWindow.this, SelectArea.class);
					startActivity(intent);
					// The transition is set on the parent activity, so this screen expects to be
					// hosted inside one.
					getParent().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				}
			}
		});
    	
    	gallery=(MyAdGallery)findViewById(R.id.adgallery);
    	// Dismissed by handler code 2 once the banner request returns.
    	showProgressDialog();
    	new Thread(new Runnable() {
    		public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("flag", "2");
				sdata = HttpUtil.doPost(getApplicationContext(), "getBanner",map);
				handler.sendEmptyMessage(2);
			}
    	}).start();
    	
    	imgtitle=(TextView)findViewById(R.id.imgtitle);
		// As an ARGB color, Integer.MIN_VALUE is 0x80000000, a half-transparent black behind the
		// title.
		imgtitle.setBackgroundColor(Integer.MIN_VALUE);
		
		username=(EditText)findViewById(R.id.username);
		
		search=(ImageView)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty search box does nothing; the text reaches yuyue through its static
				// searchtxt field, not the intent.
				if(!username.getText().toString().equals("")){
					yuyue.searchtxt=username.getText().toString();
					Intent intent =new Intent();
					intent.setClass(DefaultWindow.this, yuyue.class);
					intent.putExtra("classname", "预约家教");
					startActivity(intent);
					getParent().overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				}
			}
		});
		
		// The notice is fetched only when a user id was saved.
		SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE); 
		// Null when no user was saved, which skips the notice request.
		final String id = settings.getString("currentuser", null);  
		/**公告 **/
		if(id != null){
			// Reuses the one dialog also shown for the banners, so whichever response arrives
			// first dismisses it for both.
			showProgressDialog();
			new Thread(new Runnable(){
	    		public void run() {
	    			
	    			final TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	    			// The device id is kept in loginActivity.UDID and sent as "udid" along with
	    			// the user id.
	    			loginActivity.UDID=TelephonyMgr.getDeviceId();
	    			
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", id);
					map.put("udid", loginActivity.UDID);
					gonggaoData = HttpUtil.doSubmit(getApplicationContext(), "getTutorCount",map);
					handler.sendEmptyMessage(1);
				}
	    	}).start();
		}
		
		yuyue_2=(ImageView)findViewById(R.id.yuyue);
		yuyue_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!LocationResult.getText().toString().equals("定位中")){
					Intent intent =new Intent();
					intent.setClass(DefaultWindow.this, yuyue.class);
					intent.putExtra("classname", "预约家教");
					startActivity(intent);
					dsType="0";
					getParent().overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				}
			}
		});
		
		jiaris=(ImageView)findViewById(R.id.jiari);
		jiaris.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Unlike the reservation button, this one opens its screen without waiting for a
				// location.
				jiari.taocanType="";
				Intent intent =new Intent();
				intent.setClass(DefaultWindow.this, jiari.class);
				startActivity(intent);
				dsType="1";
				getParent().overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});	
		
		mingxiao=(ImageView)findViewById(R.id.mingxiao);
		mingxiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(DefaultWindow.this, Mingxiao.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});
		
		kewai=(ImageView)findViewById(R.id.kewai);
		kewai.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(DefaultWindow.this, KewaiList.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});
		
	}	
	/**************************获取当前位置函数*********************************/
    private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//设置返回的坐标类型
		option.setScanSpan(span);//设置发起定位请求的间隔时间为10000ms
		// Asks for address details to be included with each location result.
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resumes the updates that onStop halted.
		mLocationClient.start();
	}

	@Override
	protected void onStop() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onStop();
	}
	
	/**************** progressbar *****************/
	private void showProgressDialog(){
        // Created once and reused, so repeated calls show the same dialog.
        if (progDialog == null)
        	progDialog = CustomProgressDialog.createDialog(this);
        progDialog.setCancelable(false);
        progDialog.show();
    }
	
	/******************** 监听返回按钮 *******************/
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed here, so it never closes the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/************* 退出程序 *************/
	private static boolean isExit= false;
	
	private void exit() 
	{
		// First press: the flag is set and a reset is scheduled; a second press within 2000 ms
		// finds it true and exits.
		if (!isExit) 
		{
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(9, 2000);
		} 
		else 
		{
			finish();
			// Ends the whole process after finishing the activity, not just this screen.
			System.exit(0);
		}
	}
	
}
