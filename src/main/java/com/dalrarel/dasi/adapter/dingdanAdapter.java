/*
 * Binds a JSONArray of time-slot objects to item5 rows, showing "begintime" and "endtime" side by
 * side. Count, item lookup and refresh treat a null array the same way as the other adapters in
 * this package.
 */
package com.dalrarel.dasi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrarel.dasi.student.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dingdanAdapter extends BaseAdapter{
	
	private Context context;
	private JSONArray data;
	private TextView n1;
	private TextView n2;
	
	LinearLayout dontaiTable; 
	
	public dingdanAdapter(Context context,JSONArray data){
		this.context = context ;
		this.data = data;
		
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
		// Unlike more, refresh skips notifyDataSetChanged when the array is null.
		if (data != null) {
			notifyDataSetChanged();
		}
	}
	
	@SuppressLint("NewApi")
	public View getView(int position , View convertView ,ViewGroup parent){
		if(convertView == null){
			// A layout is inflated only for a fresh row; a recycled view is reused and its two
			// texts are overwritten.
			convertView = LayoutInflater.from(context).inflate(R.layout.item5,null);
		}
		n1 = (TextView)convertView.findViewById(R.id.n1);
		n2 = (TextView)convertView.findViewById(R.id.n2);
		
		try {
			JSONObject obj  = (JSONObject)data.get(position);
			n1.setText(obj.getString("begintime"));
			n2.setText(obj.getString("endtime"));
			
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
