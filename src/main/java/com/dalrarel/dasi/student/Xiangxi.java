/*
 * Shows another user's profile, the favourite state between that user and the signed-in user, and
 * a paged list of comments, all keyed by the "id" intent extra. Each request runs on its own
 * thread through HttpUtil, stores its reply in a field (sdata, shoucang, data, more or result) and
 * then posts a message code to the handler. The handler runs on the main thread, reads that field
 * and updates the views. The codes are 0 for a comment page, 1 for an appended page, 2 for the
 * profile, 3 for the initial favourite state and 4 for a toggle reply. The progress dialog is
 * shown before the profile, first comment page and toggle requests, and is dismissed in cases 0, 2
 * and 4.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.pinglunitemAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two listener interfaces are met by onRefresh, which reloads page 0, and loadMore, which
 * fetches the next page and appends it.
 */
public class Xiangxi extends Activity implements SwipeRefreshLayout.OnRefreshListener,LoadMoreListView.OnLoadMore {
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	TextView dizhitv;
	TextView xuexiaotv;
	TextView nickname;
	TextView yuetv;
	TextView phonetv;
	TextView sex;
	TextView level;
	private LinearLayout hongxin;
	TextView kouhaotv;
	private LinearLayout mGallery;
	private Button bianji;
	private Button gengduo;
	private pinglunitemAdapter adapter;
	JSONArray sdata;
	JSONArray data;
	JSONArray more;
	private ImageLoader mImageLoader;
	/**
	 * Four image URLs taken from the profile reply, in the order sfzha, sfzhb, studenta, studentb;
	 * initView shows them in the gallery.
	 */
	private String[] mImgIds;
	private CustomProgressDialog progDialog;
	private ListView userlist;
	ImageView avatar;
	ImageView sheding;
	/**
	 * The signed-in user's id from the "login" preferences, or an empty string when "currentuser"
	 * was never stored.
	 */
	String uid="";
	private SwipeRefreshLayout swip;
	ImageView fanhuibt;
	/**
	 * Zero-based comment page number sent as "page"; more() raises it and onRefresh resets it to
	 * 0.
	 */
	private int page =0;
	String result;
	/** The reply of the initial favourite query (getshoucang); result holds the toggle's reply. */
	String shoucang;
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiangxi);
		// SysApplication2 keeps a list of open activities, and this one is added to it.
		SysApplication2.getInstance().addActivity(this);
		fanhuibt= (ImageView)findViewById(R.id.fanhui);
		fanhuibt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});
		mInflater = LayoutInflater.from(this);
		nickname=(TextView)findViewById(R.id.nickname);
		xuexiaotv=(TextView)findViewById(R.id.xuexiaotv);
		dizhitv=(TextView)findViewById(R.id.dizhitv);
		level=(TextView)findViewById(R.id.level);
		hongxin=(LinearLayout)findViewById(R.id.hongxin);
		yuetv=(TextView)findViewById(R.id.yuetv);
		phonetv=(TextView)findViewById(R.id.phonetv);
		kouhaotv=(TextView)findViewById(R.id.kouhaotv);
		sex=(TextView)findViewById(R.id.sex);
		avatar=(ImageView)findViewById(R.id.avatar);
		sheding=(ImageView)findViewById(R.id.sheding);
		// This dialog stays up until handler case 2 or case 0 dismisses it, whichever runs first.
		showProgressDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				// The profile query and the favourite query run in parallel, so cases 2 and 3 may
				// reach the handler in either order.
				map.put("id", getIntent().getStringExtra("id"));
				sdata = HttpUtil.doPost(getApplicationContext(),
						"getUserInfo", map);
				handler.sendEmptyMessage(2);
			}
		}).start();
		SharedPreferences sp2 = getSharedPreferences("login", MODE_PRIVATE);
		// uid is read here on the main thread before the favourite thread starts, so that thread
		// always sees the stored value.
		uid = sp2.getString("currentuser", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("xid",uid );
				map.put("jid", getIntent().getStringExtra("id"));
				shoucang = HttpUtil.doSubmit(getApplicationContext(),
						"getshoucang", map);
				handler.sendEmptyMessage(3);
			}
		}).start();
		userlist = (ListView) findViewById(R.id.listView1);
		userlist.setOnItemClickListener(new MyListener());
		sheding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String isShou;
				// The current icon is compared with a35, which is the favourited icon set in cases
				// 3 and 4. If it matches, the request asks the server to remove the favourite
				// ("false"); any other icon, such as a36, asks to add it ("true").
				if (sheding.getDrawable().getCurrent().getConstantState()
						.equals(getResources().getDrawable(R.drawable.a35).getConstantState())) {
					// 已收藏，需要取消收藏
					isShou = "false";
				} else {
					// 未收藏,需要收藏
					isShou = "true";
				}
			showProgressDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("jid", getIntent().getStringExtra("id"));
					map.put("xid", uid);
					map.put("isShou",isShou );
					result = HttpUtil.doSubmit(getApplicationContext(),
							"setshoucang", map);
					handler.sendEmptyMessage(4);
				}
			}).start();
			}
		});
		
		// getList runs before gengduo is assigned, but its reply is handled on the main thread
		// only after onCreate returns, so gengduo is set by then.
		getList(); 
		bianji=(Button)findViewById(R.id.bianji);
		bianji.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Xiangxi.this,SelectPicPopupWindow.class);
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.putExtra("kemu", getIntent().getStringExtra("kemu"));
				startActivity(intent);
				
				
			}
		});
		gengduo=(Button)findViewById(R.id.gengduo);
		gengduo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Xiangxi.this,Gengduo.class);
				intent.putExtra("id", getIntent().getStringExtra("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right,
						R.anim.slide_left);
				
			}
		});
	}

	/**
	 * Loads the comment page numbered by page behind the progress dialog; the reply replaces data
	 * and the adapter in handler case 0.
	 */
	public void getList() {
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("pid", getIntent().getStringExtra("id"));
				map.put("kemu", getIntent().getStringExtra("kemu"));
				map.put("page", String.valueOf(page));
				data = HttpUtil.doPost(getApplicationContext(),
						"getCommentInfo", map);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Sends the same request as getList but shows no dialog; case 0 still rebuilds the list from
	 * the new data.
	 */
	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("pid", getIntent().getStringExtra("id"));
				map.put("kemu", getIntent().getStringExtra("kemu"));
				map.put("page", String.valueOf(page));
				data = HttpUtil.doPost(getApplicationContext(),
						"getCommentInfo", map);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * page is raised on the calling thread before the worker starts, so the request carries the
	 * new number. It is not lowered when the reply is null, so the next call asks for the page
	 * after that one.
	 */
	public void more() {
		page++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("pid", getIntent().getStringExtra("id"));
				map.put("kemu", getIntent().getStringExtra("kemu"));
				map.put("page", String.valueOf(page));
				more = HttpUtil.doPost(getApplicationContext(),
						"getCommentInfo", map);
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A new adapter is built from the whole array on each page load, and the list
				// height is recomputed to fit every row.
				if (data != null) {
					adapter = new pinglunitemAdapter(getApplicationContext(),data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
                    setListViewHeightBasedOnChildren(userlist);
					// The "more" button appears only when the page holds more than 8 comments, for
					// example 9 or more. It is hidden only when the reply is null.
					if(data.length()>8){
						gengduo.setVisibility(View.VISIBLE);
					}
				} else {
					gengduo.setVisibility(View.GONE);
					userlist.setVisibility(View.GONE);
				}
				if (progDialog != null) {
					progDialog.dismiss();
				}
				break;
			case 1:
				if (more != null) {
					try {
						 
						// Each new comment is appended into data itself, so data keeps the full
						// list that MyListener indexes by position. For example, 10 existing items
						// plus 5 new ones give positions 0 to 14.
						for(int i = 0;i<more.length();i++){
							data.put(more.get(i));
						}
						adapter.more(data);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Xiangxi.this, "已经到底了~",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				if (sdata != null) {
					try {
						// Only the first object of the reply is read; a JSONException from any
						// missing key stops filling the rest of the views.
						JSONObject obj = (JSONObject) sdata.get(0);
						nickname.setText(obj.getString("username"));
						xuexiaotv.setText(obj.getString("address")); 
						dizhitv.setText(obj.getString("educational"));
						phonetv.setText(obj.getString("interests"));
						mImageLoader = ImageLoader.getInstance();
						options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_stub) // resource or drawable
						.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
						.showImageOnFail(R.drawable.ic_error) // resource or drawable
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
						mImageLoader.displayImage(obj.getString("avatar"), avatar,options);
						kouhaotv.setText(obj.getString("signature"));
						level.setText(obj.getString("calls"));
						// Old hearts are cleared first so that repeated profile loads do not pile
						// up icons.
						hongxin.removeAllViews();
						// "calls" values LV1 to LV7 add 1 to 7 copies of the a34 icon, one per
						// level; any other value adds none.
						if(obj.getString("calls").equals("LV1")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
						}else if(obj.getString("calls").equals("LV2")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(Xiangxi.this);
							iV2.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV2);
						}else if(obj.getString("calls").equals("LV3")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(Xiangxi.this);
							iV2.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(Xiangxi.this);
							iV3.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV3);
						}else if(obj.getString("calls").equals("LV4")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(Xiangxi.this);
							iV2.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(Xiangxi.this);
							iV3.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(Xiangxi.this);
							iV4.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV4);
						}else if(obj.getString("calls").equals("LV5")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(Xiangxi.this);
							iV2.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(Xiangxi.this);
							iV3.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(Xiangxi.this);
							iV4.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV4);
							ImageView iV5 = new ImageView(Xiangxi.this);
							iV5.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV5);
						}else if(obj.getString("calls").equals("LV6")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(Xiangxi.this);
							iV2.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(Xiangxi.this);
							iV3.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(Xiangxi.this);
							iV4.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV4);
							ImageView iV5 = new ImageView(Xiangxi.this);
							iV5.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV5);
							ImageView iV6 = new ImageView(Xiangxi.this);
							iV6.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV6);
						}else if(obj.getString("calls").equals("LV7")){
							ImageView iV = new ImageView(Xiangxi.this);
							iV.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(Xiangxi.this);
							iV2.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(Xiangxi.this);
							iV3.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(Xiangxi.this);
							iV4.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV4);
							ImageView iV5 = new ImageView(Xiangxi.this);
							iV5.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV5);
							ImageView iV6 = new ImageView(Xiangxi.this);
							iV6.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV6);
							ImageView iV7 = new ImageView(Xiangxi.this);
							iV7.setBackgroundResource(R.drawable.a34);	
							hongxin.addView(iV7);
						}
						// Any value other than "男", including an empty one, shows "女".
						if(obj.getString("sex").equals("男")){
							sex.setText("男");
						}else{
							sex.setText("女");
						}
						mImgIds = new String[] {
								obj.getString("sfzha"),
								obj.getString("sfzhb"),
								obj.getString("studenta"),
								obj.getString("studentb")};
						// initView runs only after mImgIds is filled, because it reads that array.
						initView();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    } else {
						// A null sdata means HttpUtil returned nothing, and the user is asked to
						// check the network.
						Toast.makeText(Xiangxi.this, "请检查网络是否通畅!",
								Toast.LENGTH_SHORT).show();
					}
			    break;
			case 3:
				// Only the exact string "true" counts as favourited; anything else, a failed
				// request too, shows a36.
				if("true".equals(shoucang)){
					// Case 3 does not dismiss the dialog, since this request was started without
					// showing one.
					sheding.setImageDrawable(getResources().getDrawable(R.drawable.a35));
				}else{
					sheding.setImageDrawable(getResources().getDrawable(R.drawable.a36));
				}
				break;
			case 4:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// The toast reflects the server reply, not the value of isShou that was sent.
				if (result == null) {
					Toast.makeText(Xiangxi.this, "请检查网络是否通畅!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("true")) {
					
					Toast.makeText(getApplicationContext(), "收藏成功",
							Toast.LENGTH_SHORT).show();
					sheding.setImageDrawable(getResources().getDrawable(R.drawable.a35));
				} else {
					Toast.makeText(getApplicationContext(), "取消收藏成功",
							Toast.LENGTH_SHORT).show();
					sheding.setImageDrawable(getResources().getDrawable(R.drawable.a36));
				}
			break;
			default:
				break;
			}
		}
	};
	public class MyListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// position indexes data, which holds the same items as the adapter after appends.
				// The tapped comment's "id" opens a new instance of this activity for that user.
				JSONObject obj = (JSONObject) data.get(position);
				Intent intent = new Intent(Xiangxi.this, Xiangxi.class);
				intent.putExtra("id", obj.getString("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right,
						R.anim.slide_left);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sums each row's measured height, starting from 30, and adds one divider between each pair of
	 * rows. For example, 3 rows of 100 px with a 2 px divider give 30 + 300 + 2 × 2 = 334. With no
	 * rows the divider term is negative, so a 2 px divider gives 28.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }
	    int totalHeight = 30;
	    for (int i = 0; i < listAdapter.getCount(); i++) {//listAdapter.getCount()返回数据项的数目
	        View listItem = listAdapter.getView(i, null, listView);
	        // measure(0, 0) passes an UNSPECIFIED spec for both dimensions, so each row reports
	        // its natural size.
	        listItem.measure(0, 0);  //计算子项View的宽高
	        totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight
	            + (listView.getDividerHeight() * (listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符的高度
	    // params.height设置ListView完全显示需要的高度
	    listView.setLayoutParams(params);
	}
	public int dip2px(Context context, int dipValue) {
		// Scales by screen density and adds 0.5 before the int cast truncates, which rounds to the
		// nearest pixel. For example, 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + .5f);
	}

	@Override
	public void loadMore() {
		more();
	}

	@Override
	public void onRefresh() {
		// page is reset before refresh() starts its thread, so the reload asks for page 0 and case
		// 0 replaces the whole list.
		page=0;
		refresh();
		if(swip.isShown()){
			swip.setRefreshing(false);
		}
	}
	/**
	 * Adds one gallery item per URL in mImgIds. The gallery is not cleared first, so each call
	 * appends four more images.
	 */
	private void initView()
	{
		mGallery = (LinearLayout) findViewById(R.id.id_gallery);
		for (int i = 0; i < mImgIds.length; i++)
		{
			// Passing false for attachToRoot means the parent's layout params are used without
			// attaching; addView below does the attaching.
			View view = mInflater.inflate(R.layout.gallery_item, mGallery, false);
			ImageView img = (ImageView) view.findViewById(R.id.xitem_image);
			mImageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub) // resource or drawable
			.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
			.showImageOnFail(R.drawable.ic_error) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			mImageLoader.displayImage(mImgIds[i], img,options);
			mGallery.addView(view);
		}
	}
	/**
	 * One dialog instance is created lazily and reused by every request. It cannot be cancelled,
	 * so it stays until a handler case dismisses it.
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
		overridePendingTransition(R.anim.slide_right2,
				R.anim.slide_left2);
	} 
}
