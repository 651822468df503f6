/*
 * Binds a JSONArray of teacher objects to item6 rows: an asynchronously loaded avatar, the user
 * name and education, then a table built in code from the object's "tongji" array. Each table
 * entry becomes a horizontal row of four equal cells (kemu, keshi, haopinglv and a fixed "LV1")
 * separated by thin grey dividers, with a horizontal divider under each row. Every generated row
 * takes the height of the layout's title strip. Data replacement works as in the other adapters
 * here: more always notifies, and refresh notifies only for non-null data.
 */
package com.dalrarel.dasi.adapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrarel.dasi.student.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dingdanxiangxiAdapter extends BaseAdapter{
	
	private Context context;
	private JSONArray data;
	private TextView nickname;
	private TextView num;
	private TextView numtime;
	private TextView school;
	private TextView kemu;
	private TextView riqi;
	private TextView shijian;
	private TextView jine;
	private TextView level;
	private ImageView avatar;
	private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    LinearLayout title; 
	LinearLayout dontaiTable; 
	
	public dingdanxiangxiAdapter(Context context,JSONArray data){
		this.context = context ;
		this.data = data;
		// The loader is the shared singleton; the options cache RGB_565 bitmaps, which use two
		// bytes per pixel, in memory and on disk.
		mImageLoader = ImageLoader.getInstance();
    	options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)			//默认图片
		.showImageForEmptyUri(R.drawable.ic_empty)  	// url爲空
		.showImageOnFail(R.drawable.ic_error)			//加载失败
		.cacheInMemory(true) 							//缓存
		.cacheOnDisc(true)					 			
		.considerExifParams(true)						
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	public int getCount(){
		return data == null ? 0 : data.length();
	}
	
	public Object getItem(int position){
		Object item = null;
		try {
			item =  data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public long getItemId(int position){
		return position;
	}
	
	public void refresh(JSONArray data){
		this.data = data;
		if (data != null) {
			notifyDataSetChanged();
		}
	}
	
	
	@SuppressLint("NewApi")
	public View getView(int position , View convertView ,ViewGroup parent){
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item6,null);
		}
		avatar = (ImageView)convertView.findViewById(R.id.avatar);
		num = (TextView)convertView.findViewById(R.id.num);
		nickname = (TextView)convertView.findViewById(R.id.nickname);
		//时间信息
		numtime = (TextView)convertView.findViewById(R.id.numtime);
		school = (TextView)convertView.findViewById(R.id.school);
		kemu= (TextView)convertView.findViewById(R.id.kemu);
		riqi= (TextView)convertView.findViewById(R.id.riqi);
		shijian= (TextView)convertView.findViewById(R.id.shijian);
		jine= (TextView)convertView.findViewById(R.id.jine);
		level= (TextView)convertView.findViewById(R.id.level);
		// Both containers are looked up on every bind because the view may have served another row
		// before.
		dontaiTable = (LinearLayout)convertView.findViewById(R.id.dontaiTable);
		title = (LinearLayout)convertView.findViewById(R.id.title);
		try {
			JSONObject obj  = (JSONObject)data.get(position);
			if(data != null){
				if(!obj.getString("avatar").equals("")){
					String imgs=obj.getString("avatar");
					if(!imgs.equals("")){
						String url=imgs;
						mImageLoader.displayImage(url,avatar,options);
					}
				}else{
					mImageLoader.displayImage("",avatar,options);	//url爲空：显示ic_empty，不留上一行的图片
				}
			}
			nickname.setText(obj.getString("username"));
			school.setText(obj.getString("educational"));
			// If "tongji" is missing or is not an array, getJSONArray throws before the table is
			// cleared, so the container keeps whatever rows it already held.
			JSONArray jsonArray = obj.getJSONArray("tongji");
			// A recycled view still holds the rows generated for its previous item; without this
			// clear, each bind would append another full table.
			dontaiTable.removeAllViews();
			for(int i = 0 ; i < jsonArray.length() ;i++){
				JSONObject obj2 = (JSONObject)jsonArray.get(i);
				// Row height comes from the title strip's layout params, so a fixed height set
				// there applies to every generated row.
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, title.getLayoutParams().height);  
				LinearLayout ll = new LinearLayout(context);
				ll.setBackgroundColor(Color.WHITE);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.setLayoutParams(params);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView text = new TextView(context);
				text.setText(obj2.getString("kemu").toString());
				text.setTextColor(Color.argb(255, 20 , 118 ,188));  
				text.setGravity(Gravity.CENTER);
				
				// Width 0 with weight 1 makes the four cells share the row equally, whatever the
				// length of their text.
				LinearLayout.LayoutParams  params_text = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);   
				text.setLayoutParams(params_text);
				ll.addView(text);
				
				View view5=new View(context);
				view5.setBackgroundColor(Color.argb(255, 229 , 229 ,229));  
				// A one-pixel-wide divider stretched to the row's full height; the same pattern
				// separates each pair of cells.
				view5.setLayoutParams(new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.FILL_PARENT));
				ll.addView(view5);
					
				TextView text2 = new TextView(context);
				text2.setText(obj2.getString("keshi").toString());
				text2.setTextColor(Color.argb(255, 20 , 118 ,188));  
				text2.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams  params_text2 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);   
				text2.setLayoutParams(params_text2);
				ll.addView(text2);
				
				View view1=new View(context);
				view1.setBackgroundColor(Color.argb(255, 229, 229 ,229));  
				view1.setLayoutParams(new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.FILL_PARENT));
				ll.addView(view1);
				
				TextView text34 = new TextView(context);
				text34.setText(obj2.getString("haopinglv").toString());
				text34.setTextColor(Color.argb(255, 20 , 118 ,188));  
				
				text34.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams  params_text34 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);   
				text34.setLayoutParams(params_text34);
				ll.addView(text34);
				
				View view2=new View(context);
				view2.setBackgroundColor(Color.argb(255, 229, 229 ,229));  
				view2.setLayoutParams(new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.FILL_PARENT));
				ll.addView(view2);
				
				TextView text4 = new TextView(context);
				// The fourth cell always reads "LV1" and is not taken from the entry.
				text4.setText("LV1");
				text4.setTextColor(Color.argb(255, 20 , 118 ,188));  
				text4.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams  params_text4 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);   
				text4.setLayoutParams(params_text4);
				ll.addView(text4);
				
				
				dontaiTable.addView(ll);
				
				//添加水平
				View view=new View(context);
				view.setBackgroundColor(Color.argb(255, 229, 229, 229));  
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,1));
				dontaiTable.addView(view);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView ;
	}
	//加载更多
	public void more(JSONArray data){
		this.data = data;
		notifyDataSetChanged();
	}
	//标题字符
	public String substr(String str ,int s ,int e){
		if(str.length() >=e ){
			String subsrt = str.substring(s, e);
			if(str.length() >e ){
				str = subsrt + "...";
			}else{
				str = subsrt;
			}
		}
		return str ;
	}
}
