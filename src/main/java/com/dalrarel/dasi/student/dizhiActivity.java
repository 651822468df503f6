/*
 * Lists the current user's saved addresses in a swipe-menu list and lets the user pick one as
 * their address or swipe one away. getList reads the user id from the "login" preferences and
 * posts it to "getDizhi" on a worker thread. It then stores the array in data and signals
 * myHandler, which on the main thread builds the adapter, the delete menu and the row click
 * listener. A row tap sends that row's "content" to "setUserInfo"; handler reports the outcome in
 * result. A swipe delete sends the row's id to "Deldizhi", drops the row locally through Remove,
 * and handler redraws or reloads according to delresult. Worker threads write data, result and
 * delresult only before posting the message whose handler reads them.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.dasi.adapter.YuyueAdapter;
import com.dalrarel.swipemenulistview.SwipeMenu;
import com.dalrarel.swipemenulistview.SwipeMenuCreator;
import com.dalrarel.swipemenulistview.SwipeMenuItem;
import com.dalrarel.swipemenulistview.SwipeMenuListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址列表
 */
public class dizhiActivity extends Activity{

	 ImageView fanhuibt;
	 private YuyueAdapter adapter;
	 private SwipeMenuListView list;//listview控件
	 TextView shiyong,kumutv,kouhaotv,xuexiaotv,dizhitv,yuetv,phonetv,jine;
	 /**
	  * data is replaced on every load and is read by list position in both click handlers, so row
	  * positions must match its indexes.
	  */
	 JSONArray data,sdata,more;//data是地址数据
	
	 /**
	  * Built once by showProgressDialog and reused; each handler dismisses it when its request
	  * answers.
	  */
	 private CustomProgressDialog progDialog;
	 private SwipeRefreshLayout swip;
	 
	    private LayoutInflater mInflater;
	    private LinearLayout mGallery;
	    private String[] mImgIds;
	    private ImageLoader mImageLoader;
	    private DisplayImageOptions options;
		RelativeLayout gochongzhi;
		TextView nickname,level;
		private Button gengduo;
	 @SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.dizhiactivity);
	        
	        //标题栏
	        fanhuibt=(ImageView) findViewById(R.id.fanhui);
			//返回
			fanhuibt.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dizhiActivity.this.finish();
					dizhiActivity.this.overridePendingTransition(R.anim.slide_right2,R.anim.slide_left2);
				}
			});
			list=(SwipeMenuListView) findViewById(R.id.listView);
			list.setOnScrollListener(mScrollListener);
			shiyong=(TextView) findViewById(R.id.shiyong);
			shiyong.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Bundle bd=new Bundle();
					// The title extra is the only data given to Dizhi for a new address.
					bd.putString("title", "添加地址");
					Intent it=new Intent();
					it.setClass(dizhiActivity.this.getApplication(), Dizhi.class);
					it.putExtras(bd);
					startActivity(it);
					dizhiActivity.this.overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
				}
			});
     
		//加载数据
			getList();
	    }
	 
	 /**
	  * Reloads on every return, so an address added in Dizhi appears; with the call in onCreate, a
	  * fresh start loads twice.
	  */
	 @Override
	    protected void onResume() {
		 getList();
		 super.onResume();
		}
	 /**
		 * 函数名：getList 
		 * 功能：查询出地址
		 */
	 
	    public void getList()
	    {
	    	showProgressDialog();
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					page=0;
					SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
					// null when no user is stored; it is put into the map as is.
					String id = sharedPreferences.getString("currentuser", null);
					Map<String, String> postparams = new HashMap<String, String>();
					postparams.put("uid",id);
					// Runs on the worker thread; data is set before message 0 so myHandler sees
					// the new array.
					data=HttpUtil.doPost(dizhiActivity.this.getApplicationContext(), "getDizhi", postparams);
					myHandler.sendEmptyMessage(0);
					

				}
			}).start();
	    }
	   
	    
	    /**
		 * 根据id删除某个地址条目
		 */
		private void delete(final String ids) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					Map<String, String> postparams = new HashMap<String, String>();
					postparams.put("id", ids);
					// doSubmit blocks this worker thread; delresult is written before message 1 is
					// sent.
					delresult = HttpUtil.doSubmit(dizhiActivity.this.getApplicationContext(), "Deldizhi", postparams);
					handler.sendEmptyMessage(1);
				}
			}).start();
				
			
		}
		
		/**
		 * Message 0 is the result of setting the address: the exact string "true" closes the page,
		 * anything else shows a failure toast. Message 1 is the delete result (delresult).
		 */
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Dismissed whatever the answer, so the dialog never stays up after a reply.
					if(progDialog!=null)progDialog.dismiss();
					if ("true".equals(result)) {
						Toast.makeText(dizhiActivity.this, "住址设置成功!", Toast.LENGTH_SHORT).show();
						dizhiActivity.this.finish();
						dizhiActivity.this.overridePendingTransition(R.anim.slide_right2,R.anim.slide_left2);
						// The break after finish keeps the failure toast below from also showing.
						break;
					}
					Toast.makeText(dizhiActivity.this, "住址设置失败!", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// The row was already removed locally in onMenuItemClick, so success only
					// needs a redraw.
					if ("true".equals(delresult)) {	
					adapter.notifyDataSetChanged();
					} else {
						// The row was removed locally: reload to show the server's list again.
						getList();
					}
					break;
				default:
					break;
				}
			}
		};
		
		
		/**
		 * Starts empty, so a check made before any request reads as failure. The set-address
		 * request's reply; the delete request's goes to delresult.
		 */
		String result="",delresult="";
		/**
		 * Message 0 follows each getList: it builds a new adapter over the new data and wires the
		 * menu and listeners again each time.
		 */
		@SuppressLint("HandlerLeak")
		Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					  adapter = new YuyueAdapter(dizhiActivity.this, data);
				     list.setAdapter(adapter);
				     // One grey delete item, 90 dp wide, per row; being the only item, its index
				     // is 0, the case handled below.
				     SwipeMenuCreator creator = new SwipeMenuCreator() {

							@Override
							public void create(SwipeMenu menu) {
								// create "delete" item
								SwipeMenuItem deleteItem = new SwipeMenuItem(
										getApplicationContext());
								// set item background
								deleteItem.setBackground(new ColorDrawable(Color.rgb(
										0xDD, 0xDD, 0xDD)));
								// set item width
								deleteItem.setWidth(dp2px(90));
								// set a icon
								deleteItem.setIcon(R.drawable.ic_delete);
								// add to menu
								menu.addMenuItem(deleteItem);
							}
						};
						// set creator
						list.setMenuCreator(creator);
						list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
							
							@Override
							public void onMenuItemClick(int position, SwipeMenu menu, int index) {
								try {
									// position indexes data directly because the adapter was built
									// from that same array; the delete request leaves before the
									// local removal.
									JSONObject obj=(JSONObject)data.get(position);
									delete(obj.getString("id"));
								} catch (JSONException e1) {
									e1.printStackTrace();
									// No delete was sent, so the row stays.
									return;
								}
								switch (index) {
								case 0:
									try {
										// The row goes away at once; if the server later answers
										// anything but "true", handler reloads the list.
										Remove(position);
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								
								}
							}
						});
				     MyListener listener = new MyListener();
				     list.setOnItemClickListener(listener);				     
				     if(progDialog!=null)progDialog.dismiss();
				// Case 0 has no break, so after building the list it also runs this notify.
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
			  }
				
			};
			
			/**
			 * Removes one element from data by reaching the private "values" list of
			 * org.json.JSONArray through reflection. Negative or too-large positions do nothing.
			 * Example: with three rows, position 1 removes the middle one and the last row moves
			 * to index 1. A missing field throws, and the caller catches it.
			 */
			public void Remove(int positon  ) throws Exception 
			{    
			    if(positon >= 0) 
			    {      
			        Field valuesField = JSONArray.class.getDeclaredField("values");        
			        valuesField.setAccessible(true);        
			        @SuppressWarnings("unchecked")
					List<Object> values = (List<Object>)valuesField.get(data);        
			        if(positon < values.size())        
			        {          
			            values.remove(positon);        
			        }      
			    }    
			}
			
			/**
			 * Converts using screen density: 90 dp at density 3.0 gives 270 px, and the cast
			 * truncates any fraction.
			 */
			private int dp2px(int dp) {
				return (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
								.getDisplayMetrics());
			}
		 
			private void showProgressDialog() {
				// Only creation is guarded; setCancelable and show run on every call, so the
				// dialog cannot be dismissed by the user while a request runs.
				if (progDialog == null)
					progDialog = CustomProgressDialog
							.createDialog(dizhiActivity.this);
					progDialog.setCancelable(false);
					progDialog.show();
			}
			
			
			@Override
			public void onBackPressed(){
				
				dizhiActivity.this.finish();
				dizhiActivity.this.overridePendingTransition(R.anim.slide_right2,R.anim.slide_left2);
			}
			//点击事件：设为住址
			public class MyListener implements AdapterView.OnItemClickListener{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					try {
						// content is read on the main thread before the worker starts; a row
						// without "content" throws here, so no dialog or request follows.
						JSONObject obj=(JSONObject)data.get(position);
						final String content=obj.getString("content");
						showProgressDialog();	
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
								// Defaults to "" here, unlike the null default in getList.
								String currentuser = sharedPreferences.getString("currentuser", "");
								Map<String, String> postparams = new HashMap<String, String>();
								postparams.put("id",currentuser);
								// The keys "id", "cloumn" and "value" are sent exactly as written;
								// the column name is "address".
								postparams.put("cloumn", "address");
								postparams.put("value", content);
								result = HttpUtil.doSubmit(dizhiActivity.this.getApplicationContext(), "setUserInfo", postparams);
								handler.sendEmptyMessage(0);
								
							}
						}).start();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			private int page=0;
			    /**
			     * Passes true to setFlagBusy when scrolling stops and false during touch scroll or
			     * fling.
			     */
			    AbsListView.OnScrollListener mScrollListener=new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							adapter.setFlagBusy(true);
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							adapter.setFlagBusy(false);
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							adapter.setFlagBusy(false);
							break;
						default:
							break;
						}
						// Redraws after every state change so visible rows are bound again with
						// the new flag.
						adapter.notifyDataSetChanged();
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						
						
					}
				};

}
