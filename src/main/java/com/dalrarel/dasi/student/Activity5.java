/*
 * Shows the signed-in user's orders from the getDingdan request with flag 2 as a paged list with
 * pull-to-refresh and load-more. Requests run on plain background threads that store their result
 * in the data or more field and then post a message, and the handler applies it on the main
 * thread. Message 0 replaces the whole list, and message 1 appends a page. The page counter is
 * shared: getList and pull-to-refresh reset it to 0, and load-more increments it before
 * requesting.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.dingdan2itemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SwipeRefreshLayout calls onRefresh and LoadMoreListView calls loadMore through the listeners
 * registered in onCreate.
 */
public class Activity5 extends Activity implements SwipeRefreshLayout.OnRefreshListener,LoadMoreListView.OnLoadMore{
	/**
	 * Zero-based page index sent as the page parameter; it is written on the main thread and read
	 * by the worker threads.
	 */
	private int page = 0;
	/**
	 * Last page fetched by more(), held until message 1 merges it into data.
	 */
	private JSONArray more;
	private LoadMoreListView userlist;
	private dingdan2itemAdapter adapter;
	/**
	 * Rows currently shown: replaced by each reload, extended in place by load-more, and indexed
	 * by list position on item clicks.
	 */
	private JSONArray data;
	private CustomProgressDialog progDialog = null;
	private TextView none;

	private SwipeRefreshLayout swip;
	/** 退出相关 */
	private static boolean isExit = false;
	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Result of a full reload: a fresh adapter drops rows from earlier pages, and a null
			// result shows the empty-state text instead of the list.
			case 0:
				if(data != null){
					adapter = new dingdan2itemAdapter(
							getApplicationContext(), data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
					none.setVisibility(View.GONE);
				}else{
					userlist.setVisibility(View.GONE);
					none.setVisibility(View.VISIBLE);
				}
				if(progDialog != null){
					progDialog.dismiss();
				}

			    break;
            case 1: 		 
	
			    // The list's loading state is ended whether or not a page arrived.
			    userlist.onLoadComplete();  
			    // A null page from the server is treated as the end of the list. A page that
			    // arrives after a reload found nothing is dropped.
			    if(more != null && data != null){
			    	try {
						for(int i=0;i<more.length();i++){  
						  data.put(more.get(i));  
					    }
						// The adapter gets the same array that now holds old and new rows, e.g. 10
						// rows plus a 10-row page leaves 20.
						adapter.more(data);  
					} catch (JSONException e) {
						e.printStackTrace();
					}  
			    }else if(more == null){
			    	Toast.makeText(Activity5.this, "已经到底了~", Toast.LENGTH_SHORT).show();
			    }
			    	  
			    break;
			// Posted by exit() two seconds after the first back press, closing the double-press
			// window.
			case 9:
				isExit = false;
				break;
			default:
				break;
			}
		};
	};
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page5);
		userlist = (LoadMoreListView) findViewById(R.id.listView1);
		userlist.setLoadMoreListen(this);
		swip = (SwipeRefreshLayout) findViewById(R.id.swip_index);
	    swip.setOnRefreshListener(this);
		swip.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

		none = (TextView) findViewById(R.id.none);
		MyListener listener = new MyListener();
		userlist.setOnItemClickListener(listener);
		getList();
	}
	public void getList(){
		showProgressDialog();
		// Reset before the thread starts so the first page is requested and later load-more calls
		// continue from page 1.
		page = 0;
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE); // 获取登录状态
				uid = settings.getString("currentuser", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("flag", "2");
				params.put("page", String.valueOf(page));
                // The request blocks only this worker thread, and its result reaches the UI
                // through the data field and message 0.
                data = HttpUtil.doPost(getApplicationContext(), "getDingdan",
						params);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	@Override
	protected void onResume() {
		// Runs after onCreate too, so each return to this screen reloads from page 0.
		getList();
		super.onResume();
	}
	/**
	 * Same request as getList but without the progress dialog and without resetting page, so the
	 * caller sets page first, as onRefresh does.
	 */
	public void refresh() {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE); // 获取登录状态
				uid = settings.getString("currentuser", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("flag", "2");
				params.put("page", String.valueOf(page));
                data = HttpUtil.doPost(getApplicationContext(), "getDingdan",
						params);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	public void more() {
		// Advanced before the request and kept even if the page comes back empty, so after a load
		// at page 0 the first load-more asks for page 1.
		page++;
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE); // 获取登录状态
				uid = settings.getString("currentuser", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("flag", "2");
				params.put("page", String.valueOf(page));
                more = HttpUtil.doPost(getApplicationContext(), "getDingdan",
						params);				
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * @category 自适应Listview的高度
	 */

	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A spec of 0 is UNSPECIFIED, so each row reports its natural height.
			listItem.measure(0, 0); // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Three rows 60px tall with a 2px divider give 180 + 2 * 2 = 184.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 加载提示进度条
	 */
	private void showProgressDialog() {
		// The dialog is created once against the parent activity and reused for every reload;
		// message 0 dismisses it.
		if (progDialog == null){
			progDialog = CustomProgressDialog.createDialog(getParent());
		}
		progDialog.setCancelable(false);
		progDialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSol = false;
		// Back is always consumed here, so the default handling never runs and exit() decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			isSol = true;
		} else {
			isSol = super.onKeyDown(keyCode, event);
		}
		return isSol;
	}
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// 2秒后发送handler消息，重置退出标志
			handler.sendEmptyMessageDelayed(9, 2000);
		} else {
			// A second press inside the two-second window finishes the activity and ends the
			// process.
			finish();
			System.exit(0);
		}
	}
	@Override
	public void loadMore() {
		more();
	}
	public class MyListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			try {
				// 获取对应位置的订单数据
				JSONObject obj = (JSONObject) data.get(position);
				Intent intent = new Intent(Activity5.this, Pingjia.class);
				// Pingjia receives the order's pid as id and the order's own id as num.
				intent.putExtra("id", obj.getString("pid"));
				Pingjia.state = "ok";
				intent.putExtra("num", obj.getString("id"));
				startActivity(intent);
				// The slide animation is applied on the grandparent activity, which expects this
				// screen to be hosted two levels deep.
				getParent().getParent().overridePendingTransition(
						R.anim.slide_right, R.anim.slide_left);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * @category 下拉刷新监听
	 */
	@Override
	public void onRefresh() {
		page = 0;
		refresh();
		// The spinner is hidden right after the request thread starts; the rows update later when
		// message 0 arrives.
		if(swip.isShown()){
			swip.setRefreshing(false);
		}
		
	}
}
