/*
 * Shows a paged, searchable list of users for the class name passed in the intent extra
 * "classname", and opens Xiangxi for a tapped row with a chosen subject. Each network call runs on
 * a new background thread, stores its JSONArray in a field, then posts a message whose what code
 * (0 full list, 1 next page, 2 search menu types) tells the main-thread handler which field to
 * read. Col, Val and page are shared request state: the search popup and pull-to-refresh reset
 * page to 0 before reloading, while scrolling to the end increments it and appends the result. The
 * search menu only has entries once the getType reply has been handled.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.useritemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MingxiaoList extends ActivityGroup implements SwipeRefreshLayout.OnRefreshListener,LoadMoreListView.OnLoadMore,useritemAdapter.Callback{
	private useritemAdapter adapter;
	/**
	 * 当前加载数据
	 */
	JSONArray data;
	/**
	 * 加载更多数据
	 */
	JSONArray more;
	/**
	 * 刷新
	 */
	private SwipeRefreshLayout swip;
	/**
	 * 数据显示布局
	 */
	private LoadMoreListView userlist;
	/**
	 * 无数据
	 */
	private TextView none;
	private ImageView fanhuibt;
	private TextView titleName;
	/**
	 * Column and value sent as col/val with every getUserInfo3 request; they stay empty until a
	 * search menu item sets Col to "search" and Val to that item's name.
	 */
	String Col="";
	String Val="";
	/**
	 * 第几页
	 */
	private int page=0;
	RelativeLayout none03;
	private CustomProgressDialog progDialog;
	LinearLayout search_div;
	EditText searchinfo;
	/**
	 * Raw getType reply; message 2 turns some of its entries into search menu items, and null
	 * there means the request failed.
	 */
	JSONArray sdata;
	private ImageView search;
	private PopupWindow pop;
	  private ListView menulist;
	  private View layout;
	  public ViewGroup tabcontent;
	  //所有菜单项
      private List<Map<String,String>> list=new ArrayList<Map<String,String>>();
	  //弹出菜单长宽
      int popWidth=200;
      /**
       * The popup is popHeight times the item count tall, so three items give 330 px and an empty
       * menu gives 0.
       */
      int popHeight=110;
      /**
       * Title bar; showPOP places the popup against its bottom edge.
       */
      RelativeLayout title;
      
      @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
  		 super.onCreate(savedInstanceState);
  		setContentView(R.layout.mingxiaolist);
  		fanhuibt=(ImageView)findViewById(R.id.fanhuibt);
  		fanhuibt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
		        overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
  		title=(RelativeLayout)findViewById(R.id.title);
  		
  		none03=(RelativeLayout)findViewById(R.id.none03);
  	    none03.setBackgroundColor(0x99000000);
  	    
  		// The single progress dialog is shared with getList, which shows it again right after, so
  		// whichever reply (message 0 or 2) arrives first dismisses it.
  		showProgressDialog();
        new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler reads sdata only after this message is posted, once the assignment
				// is done.
				sdata=HttpUtil.doPost(getApplicationContext(), "getType");
				handler.sendEmptyMessage(2);
			}
		}).start();
        
        searchinfo=(EditText)findViewById(R.id.searchinfo);
  		search_div=(LinearLayout)findViewById(R.id.search_div);
  		search=(ImageView)findViewById(R.id.search);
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
  		// The same extra is sent as classname with each list request.
  		titleName.setText(this.getIntent().getStringExtra("classname"));
  		
  		MyListener listener = new MyListener();
  		userlist.setOnItemClickListener(listener);
  		// First load: page 0 with empty col/val.
  		getList();
    }
    
    @SuppressLint("InflateParams")
  	public void showPOP(int k) {
	      //加载弹出菜单视图
	      layout= getLayoutInflater().inflate(R.layout.menu_layout,null);
	      //获取里面的listview，并填充数据
	      menulist=(ListView)layout.findViewById(R.id.menulist);
	      menulist.setBackgroundColor(0x90000000);
	      SimpleAdapter listAdapter=new SimpleAdapter(MingxiaoList.this,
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
		  //控制pop出现的位置

          int x=0,y=0;
		  //pop出现在标题栏下方、屏幕右侧
		  int[] location=new int[2];
		  // Puts the popup's right edge at the screen's right edge just below the title: on a 1080
		  // px wide display x is 880, and y is the title's top on screen plus its height.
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
  				// ACTION_OUTSIDE reaches this listener because the popup is outside-touchable;
  				// consuming it closes the menu.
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
  		    	// A menu choice starts a new search from the first page and replaces the list
  		    	// through message 0.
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
    			// position indexes the data array the adapter displays, so rows from appended
    			// pages map to the right objects.
    			obj = (JSONObject)data.get(position);
        		final String ids=obj.getString("id");
        		JSONArray jsonArray=obj.getJSONArray("tongji");
        		// Any count other than one, including zero, asks the user to pick a subject;
        		// exactly one opens the detail screen directly.
        		if(jsonArray.length()!=1){
        			AlertDialog.Builder builder = new AlertDialog.Builder(MingxiaoList.this);
        			// Reset so a choice left from an earlier dialog is not reused.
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
                        	// Records the tapped choice; the OK button reads it.
                        	kemu=kemus[which].toString();
                        }
                    });
        			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No tap on a choice means the preselected first item, index 0, is
							// used; a row without subjects opens with none.
							if(kemu == null && kemus.length > 0){
								kemu=kemus[0].toString();
							}
		        			Intent intent=new Intent(MingxiaoList.this,Xiangxi.class);
		        			intent.putExtra("id",ids);
		        			intent.putExtra("kemu",kemu);
		        			startActivity(intent);
		        			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);	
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
        			Intent intent=new Intent(MingxiaoList.this,Xiangxi.class);
        			intent.putExtra("id",ids);
        			intent.putExtra("kemu",kemu);
        			startActivity(intent);
        			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        		}
    		} catch (JSONException e) {
				// A malformed row is only logged and nothing opens.
				e.printStackTrace();
			}
		}
    }   
  //获取列表数据
	public void getList(){
		// Unlike refresh, this shows the non-cancelable progress dialog until message 0 arrives.
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> map=new HashMap<String,String>();
				map.put("col", Col);
				map.put("val", Val);
				map.put("classname", getIntent().getStringExtra("classname"));
				map.put("page", String.valueOf(page));
				// Replaces data wholesale; a null reply makes message 0 show the empty view.
				data=HttpUtil.doPost(getApplicationContext(), "getUserInfo3", map);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	//刷新数据
	public void refresh(){
		// Same request as getList, but no progress dialog is shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> map=new HashMap<String,String>();
				map.put("col", Col);
				map.put("val", Val);
				map.put("classname", getIntent().getStringExtra("classname"));
				map.put("page", String.valueOf(page));
				data=HttpUtil.doPost(getApplicationContext(), "getUserInfo3", map);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
    @SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		JSONObject obj;
    		switch(msg.what){
    		case 0://刷新，重新加载数据
    			if(data!=null){
    				// A new adapter is built on every reload, so previously appended pages are
    				// dropped and the list restarts from this reply.
    				adapter=new useritemAdapter(MingxiaoList.this.getApplicationContext(), data,MingxiaoList.this);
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
						for(int i=0;i<more.length();i++){
		    			// Pages are appended in order into the same data array, e.g. 10 rows plus
		    			// a 10-row page give 20, and the adapter is handed the grown array.
		    			data.put(more.get(i));
		    		}
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}else if(more==null){//没有数据
    				Toast.makeText(MingxiaoList.this,"已经到底了~",Toast.LENGTH_SHORT).show();//没有数据提示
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
    				// Only entries whose parentid is "50" become menu items, each labelled with
    				// its classname.
    				if(obj.getString("parentid").equals("50")){
    					menuMap.put("menuItemName",obj.getString("classname"));
    					// list is never cleared, so entries accumulate if message 2 is handled
    					// more than once.
    					list.add(menuMap);
    				}
    			}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			}else{
    				Toast.makeText(MingxiaoList.this,"请检查网络是否通畅!",Toast.LENGTH_SHORT).show();//网络异常提示
    			}
    			break;
    		}
    	}
    };
    /**
     * Subject for the tapped row; set by the choice dialog or the single-subject branch and passed
     * to Xiangxi as "kemu".
     */
    public String kemu;
	/**
	 * 返回科目数据
	 */
	public String getXuzStr() {
		return kemu;
	}
	public void setXuzStr(String kemu) {
		this.kemu = kemu;
	}
	
	/**
	 * 适应scrollView listview
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
		    if (listAdapter == null) {
		        return;
		    }
		    // Starts from 30 px of extra space, then adds each row's unconstrained measured height
		    // and one divider between each pair: three 100 px rows with 2 px dividers give 30 +
		    // 300 + 4 = 334.
		    int totalHeight = 30;
		    for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
		        View listItem = listAdapter.getView(i, null, listView);
		        listItem.measure(0, 0);  //计算子项View 的宽高
		        totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
		    }
		
		    ViewGroup.LayoutParams params = listView.getLayoutParams();
		    params.height = totalHeight+(listView.getDividerHeight() * (listAdapter.getCount() - 1));
		    listView.setLayoutParams(params);
	}

	@Override
	public void loadMore() {
		more();
	}
	//加载更多数据
	public void more(){
		// page is incremented on the main thread before the request, so after the first page (0)
		// this asks for page 1.
		page=page+1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> map=new HashMap<String,String>();
				map.put("col", Col);
				map.put("val", Val);
				map.put("classname", getIntent().getStringExtra("classname"));
				map.put("page", String.valueOf(page));
				// The reply goes to more, not data; message 1 merges it in and treats null as the
				// end of the list.
				more=HttpUtil.doPost(getApplicationContext(), "getUserInfo3",map);
		    	handler.sendEmptyMessage(1);
			}
		}).start();
	}
	@Override
	public void onRefresh() {
		// Refresh restarts at page 0, so the next load-more asks for page 1 again.
		page=0;
		refresh();
		// The spinner is stopped straight away rather than when the reply arrives.
		if(swip.isShown()){
			swip.setRefreshing(false);//停止刷新
		}
	}
	private void showProgressDialog() {
		// Created once and reused, so repeated calls show the same non-cancelable dialog.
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
	@Override
	public void click(View v) {
		
	}
}
