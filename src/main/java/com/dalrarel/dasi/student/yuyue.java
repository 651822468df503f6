package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.useritemAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tutor list of the city shown on the home screen. It pages results from "getUserInfo2" for the
 * class name in the "classname" extra (also the title). A search text handed over in searchtxt,
 * or a subject picked from the filter popup, narrows the list. Pull-to-refresh reloads from
 * page 0 and scrolling to the end appends the next page.
 */
public class yuyue extends Activity implements SwipeRefreshLayout.OnRefreshListener,LoadMoreListView.OnLoadMore{
	/**
	 * Search text set by the home screen before it opens this screen. It is read once in onCreate
	 * and then cleared, so a later opening without a search lists everything.
	 */
	public static String searchtxt = "";
	private useritemAdapter2 adapter;
	/**
	 * 当前加载数据
	 */
	JSONArray data;
	/**
	 * 加载更多数据
	 */
	JSONArray more;
	JSONArray sdata;
	private SwipeRefreshLayout swip;
	private LoadMoreListView userlist;
	private TextView none;
	private ImageView fanhuibt;
	private TextView titleName;
	private TextView search;
	String Col="";
	String Val="";
	/**
	 * 第几页
	 */
	private int page=0;
	private CustomProgressDialog progDialog;
	private PopupWindow pop;
	private ListView menulist;
	private View layout;
	//所有菜单项
	private List<Map<String,String>> list=new ArrayList<Map<String,String>>();
	//弹出菜单长宽
	int popWidth=200;
	int popHeight=110;
	RelativeLayout title;
	/**
	 * Subject chosen for the clicked row, passed to Xiangxi as "kemu".
	 */
	public String kemu;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewlist);
		// Registered so that submitting or paying an order closes this screen too.
		SysApplication2.getInstance().addActivity(this);
		// A search from the home screen becomes the first filter; the static is cleared at once.
		if(!searchtxt.equals("")){
			Col="search";
			Val=searchtxt;
			searchtxt="";
		}
		fanhuibt=(ImageView)findViewById(R.id.fanhuibt);
		fanhuibt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		title=(RelativeLayout)findViewById(R.id.title);
		// The menu source loads on its own thread and message 2 fills list.
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sdata=HttpUtil.doPost(getApplicationContext(), "getType");
				handler.sendEmptyMessage(2);
			}
		}).start();
		search=(TextView)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPOP(1);
			}
		});
		userlist=(LoadMoreListView)findViewById(R.id.listView1);
		userlist.setLoadMoreListen(this);
		swip=(SwipeRefreshLayout)findViewById(R.id.swip_index);
		swip.setOnRefreshListener(this);
		swip.setColorSchemeResources(
			android.R.color.holo_blue_light,
			android.R.color.holo_red_light,
			android.R.color.holo_orange_light,
			android.R.color.holo_green_light
			);
		none=(TextView)findViewById(R.id.none);
		titleName=(TextView)findViewById(R.id.titleName);
		titleName.setText(this.getIntent().getStringExtra("classname"));

		MyListener listener = new MyListener();
		userlist.setOnItemClickListener(listener);
		getList();
	}

	@SuppressLint("InflateParams")
	public void showPOP(int k) {
		//加载弹出菜单视图
		layout= getLayoutInflater().inflate(R.layout.menu_layout,null);
		//获取里面的listview，并填充数据
		menulist=(ListView)layout.findViewById(R.id.menulist);
		menulist.setBackgroundColor(0x90000000);
		SimpleAdapter listAdapter=new SimpleAdapter(yuyue.this,
				list,R.layout.menu_item,new String[]{"menuItemName"},
				new int[]{R.id.menuitem});
		menulist.setAdapter(listAdapter);

		//实例化popupWindow，并绑定布局，高度随菜单项数量变化
		pop = new PopupWindow(layout, popWidth,popHeight*list.size());
		//设置透明背景
		ColorDrawable cd=new ColorDrawable(0x00000000);
		pop.setBackgroundDrawable(cd);
		pop.update();
		pop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		//点击外部popupwindow消失
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		//pop出现在标题栏下方、屏幕右侧
		int x=0,y=0;
		int[] location=new int[2];
		title.getLocationOnScreen(location);
		y+=location[1]+title.getHeight();
		Display display = getWindowManager().getDefaultDisplay();
		x=display.getWidth()-popWidth;
		pop.showAtLocation(layout, Gravity.NO_GRAVITY, x, y);
		//点击PopupWindow外部区域时关闭
		pop.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
				{
					pop.dismiss();
					return true;
				}
				return false;
			}
		});
		menulist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Choosing a menu item filters by its name, from the first page.
				Col="search";
				Val=list.get(position).get("menuItemName").toString();
				page=0;
				getList();
				pop.dismiss();
			}
		});
	}

	public class MyListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			JSONObject obj;
			try {
				obj = (JSONObject)data.get(position);
				final String ids=obj.getString("id");
				JSONArray jsonArray=obj.getJSONArray("tongji");
				// When the row has more than one "kemu" entry, the user picks one from a dialog.
				// Otherwise it opens directly.
				if(jsonArray.length()!=1){
					AlertDialog.Builder builder = new AlertDialog.Builder(yuyue.this);
					// Cleared so a choice from an earlier dialog is not carried into this one.
					kemu=null;
					final String kemus[]=new String[jsonArray.length()];
					for(int i=0;i<jsonArray.length();i++){
						obj = (JSONObject)jsonArray.get(i);
						//用于存放科目信息
						kemus[i]=obj.getString("kemu").toString();
					}
					builder.setSingleChoiceItems(kemus, 0,new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							kemu=kemus[which].toString();
						}
					});
					builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No tap on a choice means the preselected first item is used; a row
							// without subjects opens with none.
							if(kemu == null && kemus.length > 0){
								kemu=kemus[0].toString();
							}
							openXiangxi(ids);
						}
					});
					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					});
					builder.show();
				} else {
					obj = (JSONObject)jsonArray.get(0);
					kemu=obj.getString("kemu");
					openXiangxi(ids);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Opens the tutor's detail screen for the chosen subject. */
	private void openXiangxi(String ids){
		Intent intent=new Intent(yuyue.this,Xiangxi.class);
		intent.putExtra("id",ids);
		intent.putExtra("kemu",kemu);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}

	/**
	 * The request of every load: the filter, the home screen's city, the class name and the page.
	 */
	private Map<String,String> params(){
		Map<String,String> map=new HashMap<String,String>();
		map.put("col", Col);
		map.put("val", Val);
		map.put("area", DefaultWindow.LocationResult.getText().toString());
		map.put("page", String.valueOf(page));
		map.put("classname", getIntent().getStringExtra("classname"));
		return map;
	}

	//获取列表数据
	public void getList(){
		showProgressDialog();
		load(0);
	}
	//刷新数据
	public void refresh(){
		load(0);
	}
	//加载更多数据
	public void more(){
		page=page+1;
		load(1);
	}

	/** Loads the current page on a worker thread; message what 0 replaces the list, 1 appends. */
	private void load(final int what){
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONArray rows=HttpUtil.doPost(getApplicationContext(), "getUserInfo2", params());
				if(what==0){
					data=rows;
				}else{
					more=rows;
				}
				handler.sendEmptyMessage(what);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject obj;
			// 0 replaces the whole list, 1 appends a page, 2 builds the popup menu from sdata.
			switch(msg.what){
			case 0://刷新，重新加载数据
				if(data!=null){
					adapter=new useritemAdapter2(yuyue.this.getApplicationContext(), data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
					none.setVisibility(View.GONE);
				}else{
					userlist.setVisibility(View.GONE);
					none.setVisibility(View.VISIBLE);
				}
				if(progDialog!=null){
					progDialog.dismiss();
				}
				break;
			case 1://更多，加载数据
				userlist.onLoadComplete();
				// A page that arrives after a reload found nothing is dropped.
				if(more!=null && data!=null){//还有数据
					try {
						// New rows are appended to data so that row clicks index the combined list.
						for(int i=0;i<more.length();i++){
							data.put(more.get(i));
						}
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(more==null){//没有数据
					Toast.makeText(yuyue.this,"已经到底了~",Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if(progDialog!=null){
					progDialog.dismiss();
				}
				if(sdata!=null){
					try {
						for(int i=0;i<sdata.length();i++){
							HashMap<String ,String> menuMap=new HashMap<String ,String>();
							obj = (JSONObject)sdata.get(i);
							// Only the subjects (children of "parentid" 50) become menu items.
							if(obj.getString("parentid").equals("50")){
								menuMap.put("menuItemName",obj.getString("classname"));
								list.add(menuMap);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(yuyue.this,"请检查网络是否通畅!",Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void loadMore() {
		more();
	}
	@Override
	public void onRefresh() {
		// The refresh restarts from page 0. The spinner stops at once, not when the data arrives.
		page=0;
		refresh();
		if(swip.isShown()){
			swip.setRefreshing(false);
		}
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
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
}
