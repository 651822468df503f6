/*
 * Supplies a list with one row per JSONObject in a JSONArray, inflating R.layout.item2 when no
 * recycled row is given. Each row gets an avatar from the shared ImageLoader, username, time and
 * liuyan text, and a star rating taken from level. refresh and more swap in a new array and make
 * the list redraw; substr is a standalone truncation helper.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrarel.dasi.student.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pinglunitemAdapter extends BaseAdapter{
    private Context context;
    
    private JSONArray data;
    /**
     * These hold the views of the row bound last; getView reassigns every one of them on each
     * call.
     */
    private TextView nickname;
    private TextView school;
    private TextView riqi;
    private ImageView avatar;
    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    LinearLayout dontaiTable;
    private RatingBar rb;
    public pinglunitemAdapter(Context c, JSONArray d) {
      context = c;
      data = d;
      mImageLoader = ImageLoader.getInstance();
      // Shared by every row. The else branch in getView uses its empty-URL image to clear a
      // recycled avatar.
      options = new DisplayImageOptions.Builder() 
              .showImageOnLoading(R.drawable.ic_stub)      
              .showImageForEmptyUri(R.drawable.ic_empty) 
              .showImageOnFail(R.drawable.ic_error)       
              .cacheInMemory(true)                         
              .cacheOnDisc(true)                           
              .considerExifParams(true)                   
              .bitmapConfig(Bitmap.Config.RGB_565)         
              .build();  
    }

    @Override
    public int getCount() {
      // A null array counts as empty, so the list shows no rows.
      return data == null ? 0 : data.length();
    }

    @Override
    public Object getItem(int position) {
      Object obj = null;
      try {
        // An index past the end or a JSON null entry throws here; the exception is logged and null
        // is returned.
        obj = data.get(position);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return obj;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
    
    public void refresh(JSONArray json) {
      // A null json replaces the data without notifying; getCount then returns 0.
      data = json;
      if (data != null) {
        this.notifyDataSetChanged();
      }
    }
    
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // 重用问题
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        convertView = inflater.inflate(R.layout.item2, null);
        
      }
      
      // 获取控件
      avatar = (ImageView) convertView.findViewById(R.id.avatar);
      riqi = (TextView) convertView.findViewById(R.id.yuyue);
      nickname = (TextView) convertView.findViewById(R.id.nn);
      school = (TextView) convertView.findViewById(R.id.n2);
      // The RatingBar sits under the id R.id.nickname in item2, while the username text goes to
      // R.id.nn.
      rb=(RatingBar) convertView.findViewById(R.id.nickname);

      // 数据绑定
      try {
    	  
        // A missing key makes getString throw JSONException, which ends binding there; the views
        // after it keep the reused row's old content.
        JSONObject obj = (JSONObject) data.get(position);
        
        if (data !=null && !obj.getString("avatar").equals("")) {
        	
            String imgs = obj.getString("avatar");
            
              if(!imgs.equals("")){
                  String url= imgs;

                mImageLoader.displayImage(url, avatar, options);
              }
          
              } else {
                // url爲空：显示ic_empty，不留上一行的图片
                mImageLoader.displayImage("", avatar, options);
              }
       
        nickname.setText(obj.getString("username"));
        riqi.setText(obj.getString("time"));
        school.setText(obj.getString("liuyan"));


        // level must hold decimal integer text, so "4" becomes 4.0 stars. Text that is not an
        // integer throws NumberFormatException, which the JSONException catch below does not take.
        rb.setRating(Integer.parseInt(obj.getString("level").toString()));
        
        

      } catch (JSONException e) {
        e.printStackTrace();
      }
      
      return convertView;
    }
    
    public void more(JSONArray json) {
      // Replaces rather than appends, so json must already hold every row. It notifies even when
      // json is null.
      data = json;
      this.notifyDataSetChanged();
    }
    
    /**
     * If str has more than e characters, this returns the part from s to e plus "...", so
     * ("abcdef", 0, 3) gives "abc..."; with exactly e it returns that part alone. Shorter strings
     * come back unchanged.
     */
    public String substr(String str, int s, int e) {
      if (str.length() >= e) {
        // s must lie between 0 and e or substring throws.
        String subsrt = str.substring(s, e);
        if (str.length() > e) {
          str = subsrt + "...";
        } else {
          str = subsrt;
        }
      }
      return str;
    }
    
  }
