/*
 * Shows a paged list of schools from "getSchoolInfo", with a search box, pull-to-refresh and
 * load-more at the bottom. The fields `page` and `Val` are shared by all three request methods:
 * `getList` and `refresh` fetch the current page into `data` and post message 0, while `more`
 * moves to the next page, fetches it into `more` and posts message 1. `handler` runs on the main
 * thread and either rebuilds the list from `data` or appends the new rows to it. Tapping a row
 * opens `yuyue` with that school's "classname" and closes this screen.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.mingxiaoitemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Mingxiao extends Activity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMore{
	private mingxiaoitemAdapter adapter;
	/**
	 * `data` holds every row loaded since the last reload, and `more` holds only the latest extra
	 * page; each is written by a worker thread before its message is posted.
	 */
	JSONArray data, more, sdata;
	ImageView fanhuibt;
	private LoadMoreListView userlist;
	private SwipeRefreshLayout swip;
	private CustomProgressDialog progDialog;
	TextView nickname, level, yuetv,dizhitv,xuexiaotv,phonetv,kouhaotv,kumutv;
	ImageView avatar,search;
	LinearLayout search_div;
	EditText searchinfo;
	/**
	 * Zero-based page number sent with each request; a search or a refresh sets it back to 0.
	 */
	private int page = 0;
	/**
	 * Search term sent as "val" with every request; it changes only when a search runs, so hiding
	 * the box does not clear it.
	 */
	String Val = "";
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mingxiao);
		fanhuibt = (ImageView) findViewById(R.id.fanhui);
		fanhuibt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});
		searchinfo = (EditText) findViewById(R.id.searchinfo);
		search_div = (LinearLayout) findViewById(R.id.search_div);
		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The first tap opens the box. With the box open, an empty field closes it, while
				// any text starts a new search from page 0.
				if(search_div.getVisibility() == View.GONE){
					search_div.setVisibility(View.VISIBLE);
				}else{
					if(searchinfo.getText().toString().equals("")){
						search_div.setVisibility(View.GONE);
					}else{
						Val = searchinfo.getText().toString();
						page = 0;
						getList();
					}
				}
				
			}
		});
		userlist = (LoadMoreListView) findViewById(R.id.listView1);
		userlist.setLoadMoreListen(this);
		swip = (SwipeRefreshLayout) findViewById(R.id.swip_index); // 下拉刷新
		swip.setOnRefreshListener(this);
		swip.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		MyListener listener= new MyListener();
		userlist.setOnItemClickListener(listener);
		getList();
	}
	
	/**
	 * Same request as `refresh`, but with the progress dialog, which handler case 0 dismisses.
	 */
	public void getList() {
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("val", Val);
				data = HttpUtil.doPost(getApplicationContext(),
						"getSchoolInfo", params);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	/**
	 * Used by pull-to-refresh; it shows no dialog, and its reply replaces `data` through message
	 * 0.
	 */
	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("val", Val);
				data = HttpUtil.doPost(getApplicationContext(),
						"getSchoolInfo", params);
				handler.sendEmptyMessage(0);

			}
		}).start();
	}
	public void more() {
		// `page` is raised before the request and never lowered, so after a null reply the next
		// load-more asks for the following page.
		page += 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("val", Val);
				more = HttpUtil.doPost(getApplicationContext(),
						"getSchoolInfo", params);
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (data != null) {
					// A new adapter is built around `data` each time, so the list shows only the
					// rows from the latest reload.
					adapter = new mingxiaoitemAdapter(getApplicationContext(), data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
				}else{
					// A null reply hides the list entirely until a later reload succeeds.
					userlist.setVisibility(View.GONE);
				}
				if(progDialog != null){
					progDialog.dismiss();
		        }
				
				break;
			// New rows are appended to data, so item positions keep indexing across all loaded
			// pages. A null reply means no more rows; a page that arrives after a reload found
			// nothing is dropped.
			case 1:
				// Called first, so the list leaves its loading state whatever the reply was.
				userlist.onLoadComplete();
				if (more != null && data != null) {
					try {
						for (int i = 0; i < more.length(); i++) {
							data.put(more.get(i));
						}
						// The whole merged array is passed, not just the new rows.
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (more == null) {
					Toast.makeText(Mingxiao.this, "已经到底了~", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	/**
	 * Sets the ListView height to show every row without scrolling. It measures each row and adds
	 * 30 plus one divider between each pair of rows. Example: 3 rows of 100px with a 2px divider
	 * give 30 + 300 + 2×2 = 334.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// With zero rows, the divider term is negative, so the height comes out as 30 minus one
		// divider height.
		int totalHeight = 30;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	public int dip2px(Context context, int dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 7dp at density 1.5 gives 10.5
		// + 0.5 = 11.
		return (int) (dipValue * scale + 0.5f);
	}

	@Override
	public void loadMore() {
		more();
	}

	@Override
	public void onRefresh() {
		// Resets paging so the refresh reply replaces `data` with page 0.
		page = 0;
		refresh();
		// The spinner is stopped right away rather than when the reply arrives; the list updates
		// later through message 0.
		if (swip.isShown())
			swip.setRefreshing(false);
	}
	
	
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();

	}
	
	@Override
	public void onBackPressed() {
		finish();
        overridePendingTransition(R.anim.slide_right2,
                R.anim.slide_left2);
	}
	/**
	 * `position` indexes `data` directly, which works because case 1 appends new pages to `data`.
	 * The tapped school's "classname" is passed to `yuyue`, and this screen is closed with the
	 * forward slide.
	 */
	public class MyListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				JSONObject obj =  (JSONObject) data.get(position);
				Intent in = new Intent(Mingxiao.this,yuyue.class);
				in.putExtra("classname", obj.getString("classname"));
				startActivity(in);
				finish();
				overridePendingTransition(R.anim.slide_right,
				                R.anim.slide_left);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	 
}
