/*
 * Shows one order's details and its user's per-subject table, and lets the user submit the order.
 * Each network call runs on its own worker thread through HttpUtil, stores its answer in a field
 * (sdata, data, more or result), and then posts a message code to the shared handler. The handler
 * reads that field on the main thread and updates the views: code 3 fills the order fields, 0 the
 * profile and table, 1 appends a page, and 2 reports the submit. The "num" and "id" extras of the
 * launching Intent must be present, because every request takes its key from them.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.dalrarel.dasi.adapter.dingdanxiangxiAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActivityGroup host for the order detail screen; it is closed by the back arrow, the back key or
 * a successful submit.
 */
public class DingdanXiangxi extends ActivityGroup {
	
	private ImageView fanhuibt,avatar;
	/** 装载自定义tab内容的布局 **/
	public ViewGroup tabcontent;
	private DisplayImageOptions options;
	/** ImageLoader实例对象 **/
	private ImageLoader mImageLoader;
	/**
	 * data holds the profile list from getUserInfo5 or getUserInfo2, and sdata holds the order
	 * list from getDingdanInfo; a null value means the request gave nothing back.
	 */
	JSONArray data,sdata;
	private TextView nickname,dbianhao,school,xiadanriqi,yuyueriqi,yuyueshijian,jine;
	private TextView none, level;
	private LoadMoreListView userlist;
	private SwipeRefreshLayout swip;
	private dingdanxiangxiAdapter adapter;
	private CustomProgressDialog progDialog = null;
	LinearLayout dontaiTable, title, search_div;
	EditText searchinfo;
	private ImageView search;
	/**
	 * Holds the latest page fetched by more(); case 1 appends it to data instead of replacing
	 * data.
	 */
	JSONArray more;
	public String kemu;
	/**
	 * Filter column and value sent by refresh() and more(); both start empty.
	 */
	String Col = "", Val = "";
	/**
	 * Page index for getUserInfo2; onRefresh sets it to 0 and more() increments it.
	 */
	private int page = 0;
	Button btn_take_photo;
	/**
	 * Raw reply of setTijiao; the submit counts as successful only when this equals "true".
	 */
	String result="";
	/**
	 * 将Activity添加至SysApplication管理继承SysApplication
	 */
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dingdanxiangxi);
		// Registers with the same singleton whose exit() is called after a successful submit.
		SysApplication2.getInstance().addActivity(this); // 在Activity开启的时候就添加至List当中
		
		fanhuibt = (ImageView) findViewById(R.id.fanhuibt);
		fanhuibt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DingdanXiangxi.this.finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		
		avatar = (ImageView) findViewById(R.id.avatar);
		dbianhao = (TextView) findViewById(R.id.dbianhao);
		nickname = (TextView) findViewById(R.id.nickname);
		xiadanriqi = (TextView) findViewById(R.id.xiadanriqi);
		school = (TextView) findViewById(R.id.school);
		yuyueriqi = (TextView) findViewById(R.id.yuyueriqi);
		yuyueshijian = (TextView) findViewById(R.id.yuyueshijian);
		jine = (TextView) findViewById(R.id.jine);
		level = (TextView) findViewById(R.id.level);
		dontaiTable = (LinearLayout) findViewById(R.id.dontaiTable);
		title = (LinearLayout) findViewById(R.id.title);

		btn_take_photo = (Button) findViewById(R.id.btn_take_photo);
		// Submitting sends the order number from the "num" extra and reports back with message 2.
		btn_take_photo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						// 创建一个用于传递参数的Map
						Map<String, String> map = new HashMap<String, String>();
						// 调用HttpUtil的doSubmit()方法提交请求
						map.put("num", DingdanXiangxi.this.getIntent().getStringExtra("num"));
						map.put("device", "0");
						// Written on the worker thread and read in handler case 2 only after the
						// message is posted, so the handler sees the new value.
						result = HttpUtil.doSubmit(getApplicationContext(),
								"setTijiao", map);
						// 向Handler发送一个消息
						handler.sendEmptyMessage(2);
					}
				}).start(); // 开启线程
			}

		});
		
		// 创建并启动子线程加载数据
		new Thread(new Runnable() {
			// Order info request; it runs at the same time as getList(), so messages 3 and 0 can
			// arrive in either order, and each case writes only its own views.
			public void run() {
				// 创建一个用于传递参数的Map
				Map<String, String> map = new HashMap<String, String>();
				map.put("num", DingdanXiangxi.this.getIntent().getStringExtra("num"));  
				// 调用HttpUtil的doPost()方法提交请求
				sdata = HttpUtil.doPost(getApplicationContext(),
						"getDingdanInfo", map);
				// 向Handler发送一个消息
				handler.sendEmptyMessage(3);
			}
		}).start(); // 开启线程
		
		// Shows the progress dialog, which only handler case 0 dismisses.
		getList();
	}
	
	/**
	 * Loads the profile for the "id" extra sent as pid; its reply goes to message 0, the same code
	 * refresh() uses, so both paths redraw the same views.
	 */
	public void getList() {
		// 显示等待对话框
		showProgressDialog();
		// 创建并启动子线程加载数据
		new Thread(new Runnable() {
			public void run() {
				// 创建一个用于传递参数的Map
				Map<String, String> map = new HashMap<String, String>();
				// 调用HttpUtil的doPost()方法提交请求
				map.put("pid", DingdanXiangxi.this.getIntent().getStringExtra("id"));
				data = HttpUtil.doPost(getApplicationContext(),
						"getUserInfo5", map);
				// 向Handler发送一个消息
				handler.sendEmptyMessage(0);
			}
		}).start(); // 开启线程
	}

	/**
	 * Re-queries getUserInfo2 with the current filter and page and replaces data; unlike getList
	 * it shows no dialog, and case 0 only dismisses one if it exists.
	 */
	public void refresh() {
		// 创建并启动子线程加载数据
		new Thread(new Runnable() {
			public void run() {
				// 创建一个用于传递参数的Map
				Map<String, String> map = new HashMap<String, String>();
				// 调用HttpUtil的doPost()方法提交请求
				map.put("col", Col);
				map.put("val", Val);
				// The area parameter is the current text of DefaultWindow.LocationResult, read
				// from this worker thread.
				map.put("area", DefaultWindow.LocationResult.getText().toString());
				map.put("page", String.valueOf(page));
				data = HttpUtil.doPost(getApplicationContext(),
						"getUserInfo2", map);
				// 向Handler发送一个消息
				handler.sendEmptyMessage(0);
			}
		}).start(); // 开启线程
	}
	
	public void more() {
		// Incremented on the calling thread before the request starts, so the request asks for the
		// next page: after onRefresh sets 0, the first more() asks for page 1.
		page++;
		// 创建并启动子线程加载数据
		new Thread(new Runnable() {
			public void run() {
				// 创建一个用于传递参数的Map
				Map<String, String> map = new HashMap<String, String>();
				// 调用HttpUtil的doPost()方法提交请求
				map.put("col", Col);
				map.put("val", Val);
				map.put("area", DefaultWindow.LocationResult.getText().toString());
				map.put("page", String.valueOf(page));
				more = HttpUtil.doPost(getApplicationContext(),
						"getUserInfo2", map);
				// 向Handler发送一个消息
				handler.sendEmptyMessage(1);
			}
		}).start(); // 开启线程
	}
	
	/**
	 * Returns the subject last chosen in MyListener, or null after a reset.
	 */
	public String getXuzStr() {
		return kemu;
	}

	public void setXuzStr(String kemu) {
		this.kemu = kemu;
	}
	
	/**
	 * 动态设置ListView的高度
	 * 
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		// Starts at 30 pixels, so the result is always 30 more than the items and dividers need.
		int totalHeight = 30;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both axes, so each item reports its natural
			// height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of items: 3 items of 100 with a divider of 2 give 30
		// + 300 + 2 × 2 = 334.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 自定义动作类，处理ListView点击时的动作
	 */
	public class MyListener implements AdapterView.OnItemClickListener {
		// 同样，处理List item的点击事件
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position indexes data, which may include pages appended by case 1; the size of the
			// row's "tongji" array decides whether a subject picker is shown.
			try {
				// 获取对应position的JSONOject对象
				JSONObject obj = (JSONObject) data.get(position);
				// 获取该JSONOject对象中key值为id对应的数据
				final String ids = obj.getString("id");
				JSONArray jsonArray = obj.getJSONArray("tongji");
				// Any count other than exactly one, including zero, goes through the choice
				// dialog; a single subject opens Xiangxi directly.
				if (jsonArray.length() != 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DingdanXiangxi.this);// 创建Builder
					// Cleared so a subject chosen for an earlier row cannot carry over into this
					// one.
					kemu = null;
					//定义数据
					final String kemus[] = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj2 = (JSONObject) jsonArray.get(i);
						kemus[i]=obj2.getString("kemu").toString();
					}
					DialogInterface.OnClickListener listener_kemu = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Records only the tapped choice; the dialog stays open until OK or
							// Cancel.
							kemu = kemus[which].toString();
						}
					};
					// Item 0 is preselected, but the listener only fires on a tap. An untouched
					// choice leaves kemu null, and the OK button then falls back to kemus[0], which
					// matches what the user saw checked (an entry without subjects keeps null).
					builder.setSingleChoiceItems(kemus, 0, listener_kemu);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (kemu == null && kemus.length > 0) {
										kemu = kemus[0].toString();
									}
									Intent intent = new Intent(DingdanXiangxi.this,
											Xiangxi.class);
									// 在Intent对象当中添加一个键值对
									intent.putExtra("id", ids);
									intent.putExtra("kemu", kemu);
									startActivity(intent);
									// 设置左移动画
									overridePendingTransition(
											R.anim.slide_right, R.anim.slide_left);
								}
							});
					// Cancel does nothing, so no screen is started and kemu keeps whatever was
					// tapped.
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show(); // 显示
				} else {
					// With one subject there is nothing to choose, so its name is sent straight to
					// Xiangxi with the id.
					JSONObject obj2 = (JSONObject) jsonArray.get(0);
					kemu = obj2.getString("kemu");
					Intent intent = new Intent(DingdanXiangxi.this, Xiangxi.class);
					// 在Intent对象当中添加一个键值对
					intent.putExtra("id", ids);
					intent.putExtra("kemu", kemu);
					startActivity(intent);
					// 设置左移动画
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A failed load skips drawing, but the dialog is still dismissed below, so the
				// screen never stays blocked.
				if (data != null) {
					// 创建ImageLoader对象
					DingdanXiangxi.this.mImageLoader = ImageLoader
							.getInstance();
					// 图片的显示参数
					DingdanXiangxi.this.options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.ic_stub) // 加载中显示的图片
							.showImageForEmptyUri(R.drawable.ic_empty) // 图片地址为空时显示的图片
							.showImageOnFail(R.drawable.ic_error) // 下载失败显示的图片
							.cacheInMemory(true) // 是否缓存图片到内存中
							.cacheOnDisc(true) // 是否缓存图片到本地
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片格式
							.build(); // 创建图片显示参数
					try {
						// 获取第一个JSONObject对象
						JSONObject obj = (JSONObject) data.get(0);
						// 显示的图片地址
						// 并显示该图片到头像中
						if (data != null) {
							if (data != null) {
								// An empty avatar string skips loading, so the avatar view keeps
								// its current image.
								if (!obj.getString("avatar").equals("")) {
									String imgs = obj.getString("avatar");
									String url = "";
									if (!imgs.equals("")) {
										url = imgs;
										// 使用ImageLoader加载图片,参数分别为图片地址，显示的ImageView,图片参数
										DingdanXiangxi.this.mImageLoader
												.displayImage(url, avatar,
														DingdanXiangxi.this.options);
									}
								}
							}

							nickname.setText(obj.getString("username"));
							school.setText(obj.getString("educational"));
							JSONArray jsonArray = obj.getJSONArray("tongji");
							// Clearing first lets a later message 0 rebuild the table instead of
							// adding rows twice.
							dontaiTable.removeAllViews(); // 清空多余
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj2 = (JSONObject) jsonArray
										.get(i);
								// Each row takes its height from the header row named title, so
								// data rows line up with the header.
								ActionBar.LayoutParams params = new ActionBar.LayoutParams(
										ActionBar.LayoutParams.FILL_PARENT, title
												.getLayoutParams().height);
								LinearLayout ll = new LinearLayout(
										DingdanXiangxi.this);
								ll.setBackgroundColor(Color.WHITE);
								ll.setGravity(Gravity.CENTER_VERTICAL);
								ll.setLayoutParams(params);
								ll.setOrientation(LinearLayout.HORIZONTAL);

								TextView text = new TextView(DingdanXiangxi.this);
								text.setText(obj2.getString("kemu").toString());
								text.setTextColor(Color.argb(255, 20, 118, 188));
								text.setPadding(0, 10, 0, 10);
								text.setGravity(Gravity.CENTER);
								// Width 0 with weight 1 on all four text cells splits the row into
								// four equal columns, and the 1-pixel views between them act as
								// column dividers.
								text.setLayoutParams(new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
								ll.addView(text);

								View view = new View(DingdanXiangxi.this);
								view.setBackgroundColor(Color.argb(255, 229,
										229, 229));
								view.setLayoutParams(new LinearLayout.LayoutParams(
										1, LinearLayout.LayoutParams.FILL_PARENT));
								ll.addView(view);

								TextView text2 = new TextView(
										DingdanXiangxi.this);
								text2.setText(obj2.getString("keshi").toString());
								text2.setTextColor(Color.argb(255, 20, 118, 188));
								text2.setGravity(Gravity.CENTER);
								text2.setLayoutParams(new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
								ll.addView(text2);

								View view2 = new View(DingdanXiangxi.this);
								view2.setBackgroundColor(Color.argb(255, 229,
										229, 229));
								view2.setLayoutParams(new LinearLayout.LayoutParams(
										1, LinearLayout.LayoutParams.FILL_PARENT));
								ll.addView(view2);

								TextView text3 = new TextView(
										DingdanXiangxi.this);
								text3.setText(obj2.getString("haopinglv")
										.toString());
								text3.setTextColor(Color.argb(255, 20, 118, 188));
								text3.setGravity(Gravity.CENTER);
								text3.setLayoutParams(new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
								ll.addView(text3);

								View view3 = new View(DingdanXiangxi.this);
								view3.setBackgroundColor(Color.argb(255, 229,
										229, 229));
								view3.setLayoutParams(new LinearLayout.LayoutParams(
										1, LinearLayout.LayoutParams.FILL_PARENT));
								ll.addView(view3);

								TextView text4 = new TextView(
										DingdanXiangxi.this);
								text4.setText(obj2.getString("calls").toString());
								text4.setTextColor(Color.argb(255, 20, 118, 188));
								text4.setGravity(Gravity.CENTER);
								text4.setLayoutParams(new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
								ll.addView(text4);

								dontaiTable.addView(ll);
								// A 1-pixel line after every row separates it from the next.
								View lineView = new View(DingdanXiangxi.this);
								lineView.setBackgroundColor(Color.argb(255,
										229, 229, 229));
								lineView.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT, 1));
								dontaiTable.addView(lineView);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (progDialog != null) {
					progDialog.dismiss(); // 关闭等待对话框
				}
				break;

			case 1:
				// Called before the null check, so the load-more footer resets whether or not a
				// page arrived.
				userlist.onLoadComplete();
				if (more != null) {
					try {
						for (int i = 0; i < more.length(); i++) {
							// Appends into data, so item positions in MyListener keep matching the
							// combined list.
							data.put(more.get(i));
						}
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null page is taken as the end of the list.
					Toast.makeText(DingdanXiangxi.this, "已经到底了~",
							Toast.LENGTH_SHORT).show();
				}
				break;
				
				case 2:
					// Any other reply, including an empty one, counts as a failure and only shows
					// a toast.
					if (result.equals("true")) {
						Toast.makeText(DingdanXiangxi.this, "订单提交成功", Toast.LENGTH_SHORT)
								.show();
						DingdanXiangxi.this.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
						// After exit() it selects tab index 2 on TabHostMain and sets dingdan.flag
						// to "0".
						SysApplication2.getInstance().exit(); // 结束程序
						TabHostMain.selectcurrent(2);
						dingdan.flag = "0";
					} else {
						Toast.makeText(DingdanXiangxi.this, "订单提交失败", Toast.LENGTH_SHORT)
								.show();
					}
					break;
					
					case 3:
				// 加载失败时没有订单数据
				if (sdata == null) {
					break;
				}
				try {
					// 获取第一个JSONObject对象
					JSONObject obj = (JSONObject) sdata.get(0);
					dbianhao.setText(obj.getString("num"));
					xiadanriqi.setText(obj.getString("ordertime"));
					yuyueriqi.setText(obj.getString("yuetime"));
					// Start and end times are joined with a dash: "08:00" and "10:00" give
					// "08:00-10:00".
					yuyueshijian.setText(obj.getString("begintime")+"-"+obj.getString("endtime"));
					jine.setText(obj.getString("jine"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	/*refresh*/
	public void onRefresh() {
		// Resets paging so the refreshed list starts again at page 0.
		page = 0;
		refresh();
		// The spinner is stopped right away, not when message 0 arrives.
		if (swip.isShown()) {
			swip.setRefreshing(false);

		}
	}
	
	/*more*/
	public void loadMore() {
		// load more data here!
		more();
	}
	
	/**
	 * Created once and then reused; it is not cancelable, so only handler case 0 closes it.
	 */
	private void showProgressDialog() {
		if (progDialog == null) {
			progDialog = CustomProgressDialog.createDialog(this);
		}
		progDialog.setCancelable(false);
		progDialog.show();

	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Uses the same exit animation as the back arrow.
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}

}
