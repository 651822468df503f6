/*
 * Adapts a JSONArray of objects to list rows, each showing the object's "content" string in an
 * item11 layout. refresh swaps in a new array and redraws the list.
 */
package com.dalrarel.dasi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrarel.dasi.student.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YuyueAdapter extends BaseAdapter{
	
	private Context context;
	private JSONArray data;
	private TextView guoqi;
	private TextView name;
	private TextView time;
	private TextView ms;
	private ImageView img;
	private boolean	mBusy = false;
	
	public YuyueAdapter(Context context,JSONArray data){
		this.context = context ;
		this.data = data;
	}
	
	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}
	
	public int getCount(){
		// A null array counts as an empty list.
		return data == null ? 0 : data.length();
	}
	
	public Object getItem(int position){
		Object item = null;
		try {
			// On a bad index or JSON error the stack trace is printed and null is returned.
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
		// A null array clears the data without notifying the list, so the old rows stay on screen
		// until something else redraws it.
		if (data != null) {
			notifyDataSetChanged();
		}
	}
	
	
	public View getView(int position , View convertView ,ViewGroup parent){
		if(convertView == null){
			// Rows are recycled, so a new view is inflated only when the list has none to reuse.
			convertView = LayoutInflater.from(context).inflate(R.layout.item11,null);
		}
		name = (TextView)convertView.findViewById(R.id.nn);
		try {
			JSONObject obj  = (JSONObject)data.get(position);
			name.setText(obj.getString("content"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView ;
	}
}
