/*
 * Binds a JSONArray of items with "picurl" and "title" to item4 rows: the picture loads
 * asynchronously into the row's ImageView, and the title sits on a half-transparent black
 * background. Data replacement, item lookup and substr work the same way as in the other adapters
 * of this package.
 */
package com.dalrarel.dasi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class kewaiitemAdapter extends BaseAdapter{
	
	private Context context;
	private JSONArray data;
	private TextView nickname;
	private ImageView avatar;
	private ImageLoader mImageLoader;
    private DisplayImageOptions options;
	
	LinearLayout dontaiTable; 
	
	public kewaiitemAdapter(Context context,JSONArray data){
		this.context = context ;
		this.data = data;
		// The loader is the shared singleton; the options cache RGB_565 bitmaps in memory and on
		// disk, so scrolling back to a row reuses the image already loaded.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item4,null);
		}
		avatar = (ImageView)convertView.findViewById(R.id.avatar);
		nickname = (TextView)convertView.findViewById(R.id.nn);
		// Alpha 128 of 255 gives about half opacity; it is set on every bind, so new and recycled
		// rows look the same.
		nickname.setBackgroundColor(Color.argb(128,0,0,0));
		try {
			JSONObject obj  = (JSONObject)data.get(position);
			if(data != null){
				// A missing "picurl" throws and skips the title as well, so a recycled row keeps
				// its old title.
				if(!obj.getString("picurl").equals("")){
					String imgs=obj.getString("picurl");
					if(!imgs.equals("")){
						String url=imgs;
						mImageLoader.displayImage(url,avatar,options);
					}	
					
				}else{
					mImageLoader.displayImage("",avatar,options);	//url爲空：显示ic_empty，不留上一行的图片
				}	
			}
			nickname.setText(obj.getString("title"));
			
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
