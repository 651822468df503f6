/*
 * Binds a JSONArray of order objects to item7 rows: an avatar loaded asynchronously by Universal
 * Image Loader, the user name, id, order time, education and a status badge chosen from
 * "orderstute" and "ispinglun". refresh and more both replace the whole array; more always
 * notifies, refresh only for a non-null array. The view fields are shared and reassigned on every
 * getView call, so they point only at the row bound last.
 */
package com.dalrarel.dasi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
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

public class dingdan2itemAdapter extends BaseAdapter{
	
	private Context context;
	private JSONArray data;
	private TextView nickname;
	private TextView num;
	private TextView numtime;
	private TextView school;
	private ImageView avatar;
	private ImageView yuyue;
	private TextView type;
	private ImageLoader mImageLoader;
    private DisplayImageOptions options;
	
	LinearLayout dontaiTable; 
	
	public dingdan2itemAdapter(Context context,JSONArray data){
		this.context = context ;
		this.data = data;
		
		// The loader is the process-wide singleton; the options decode in RGB_565, which uses two
		// bytes per pixel, and cache in memory and on disk.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item7,null);
		}
		avatar = (ImageView)convertView.findViewById(R.id.avatar);
		yuyue = (ImageView)convertView.findViewById(R.id.yuyue);
		num = (TextView)convertView.findViewById(R.id.num);
		nickname = (TextView)convertView.findViewById(R.id.nickname);
		//时间信息
		numtime = (TextView)convertView.findViewById(R.id.numtime);
		school = (TextView)convertView.findViewById(R.id.school);
		type = (TextView)convertView.findViewById(R.id.type);
		try {
			JSONObject obj  = (JSONObject)data.get(position);
			if(data != null){
				// A non-empty URL starts an asynchronous load into the recycled ImageView,
				// replacing the image of the row it showed before.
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
			num.setText(obj.getString("id"));
			numtime.setText(obj.getString("ordertime"));
			school.setText(obj.getString("educational"));
			// Status badge: 1→c6, 0 and 8→c1, 2 and 10→c7, 3→c2 when "ispinglun" is "0" and c3
			// otherwise, 4→c4, 9→c5. Any other value leaves the badge the recycled view already
			// had.
			if(obj.getString("orderstute").equals("1")){
				yuyue.setImageResource(R.drawable.c6);
			}else if(obj.getString("orderstute").equals("8")){
				yuyue.setImageResource(R.drawable.c1);
			}else if(obj.getString("orderstute").equals("3")){
				if(obj.getString("ispinglun").equals("0")){
					yuyue.setImageResource(R.drawable.c2);
				}else{
					yuyue.setImageResource(R.drawable.c3);
				}
			}else if(obj.getString("orderstute").equals("4")){
				yuyue.setImageResource(R.drawable.c4);
			}else if(obj.getString("orderstute").equals("0")){
				yuyue.setImageResource(R.drawable.c1);
			}else if(obj.getString("orderstute").equals("2")){
				yuyue.setImageResource(R.drawable.c7);
			}else if(obj.getString("orderstute").equals("9")){
				yuyue.setImageResource(R.drawable.c5);
			}else if(obj.getString("orderstute").equals("10")){
				yuyue.setImageResource(R.drawable.c7);
			}
			// The label is cleared for every other dstype, so a recycled row does not keep the
			// holiday text.
			if(obj.getString("dstype").equals("1")){
				type.setText("假日订单");
			}else{
				type.setText("");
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
