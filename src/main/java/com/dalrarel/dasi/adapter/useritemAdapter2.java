/*
 * Supplies a list with one row per JSONObject in a JSONArray, inflating R.layout.item8 when no
 * recycled row is given. Each row shows an avatar from the shared ImageLoader, username,
 * educational, a weiyue count, and a table built from the tongji array that is rebuilt on every
 * bind. refresh and more swap in a new array and make the list redraw; substr is a standalone
 * truncation helper.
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

public class useritemAdapter2 extends BaseAdapter{
    private Context context;
    
    private JSONArray data;
    private TextView num;
    /**
     * getView reassigns all of these on every call; they point at the row bound last.
     */
    private TextView nickname;
    private TextView numtime;
    private TextView school;
    private TextView kemu;
    private TextView riqi;
    private TextView shijian;
    private TextView jine;
    private TextView level;
    private TextView weiyue;
    private ImageView avatar;
    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    LinearLayout dontaiTable;
    LinearLayout title;
    public useritemAdapter2(Context c, JSONArray d) {
      context = c;
      data = d;
      mImageLoader = ImageLoader.getInstance();
      // Shared by every row. The else branch in getView relies on its empty-URL image to clear a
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
        // A view is only inflated when the list has none to recycle. Otherwise an old row is
        // rebound, so every view below must be reset here.
        convertView = inflater.inflate(R.layout.item8, null);
        
      }
      
      // 获取控件
      avatar = (ImageView) convertView.findViewById(R.id.avatar);
      num = (TextView) convertView.findViewById(R.id.num);
      nickname = (TextView) convertView.findViewById(R.id.nickname);
      numtime = (TextView) convertView.findViewById(R.id.numtime);
      school = (TextView) convertView.findViewById(R.id.school);
      kemu = (TextView) convertView.findViewById(R.id.kemu);
      riqi= (TextView) convertView.findViewById(R.id.riqi);
      shijian = (TextView) convertView.findViewById(R.id.shijian);
      jine= (TextView) convertView.findViewById(R.id.jine);
      level= (TextView) convertView.findViewById(R.id.level);
      weiyue= (TextView) convertView.findViewById(R.id.weiyue);
      dontaiTable=(LinearLayout) convertView.findViewById(R.id.dontaiTable);
      title=(LinearLayout) convertView.findViewById(R.id.title);

      
      // 数据绑定
      try {
        // A missing key makes getString throw JSONException, which ends binding there. Later views
        // keep the reused row's old content, including its old table.
        JSONObject obj = (JSONObject) data.get(position);
        
        if (data !=null && !obj.getString("avatar").equals("")) {
          
          String imgs = obj.getString("avatar");
            if(!imgs.equals("")){
                String url= imgs;

              mImageLoader.displayImage(url, avatar, options);
            }
           
            } else {
              // url爲空：显示ic_empty，不留上一行的图片（也取消它未完成的加载）
              mImageLoader.displayImage("", avatar, options);
            }
       
        nickname.setText(obj.getString("username"));
        
        school.setText(obj.getString("educational"));
        // Unlike useritemAdapter, the count is always shown; for example, "0" gives "0 次".
        weiyue.setText(obj.getString("weiyue")+" 次");
        JSONArray jsonArray=obj.getJSONArray("tongji");
        // A recycled row still holds the table of the position it showed before. Without this
        // clear, the table rows would pile up.
        dontaiTable.removeAllViews();
        // Each tongji entry adds a row and a 1-pixel divider, so three entries give dontaiTable
        // six children.
        for(int i=0;i<jsonArray.length();i++){
           JSONObject obj2=(JSONObject) jsonArray.get(i);
           // Each table row takes the full width and the same height as the title layout's params.
           ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,title.getLayoutParams().height);
           LinearLayout ll=new LinearLayout(context);
           ll.setBackgroundColor(Color.WHITE);
           ll.setLayoutParams(params);
           ll.setGravity(Gravity.CENTER_VERTICAL);
           ll.setOrientation(LinearLayout.HORIZONTAL);
           
           TextView text=new TextView(this.context);
           text.setText(obj2.getString("kemu").toString());
           text.setTextColor(Color.argb(255, 20, 118, 188));
           text.setGravity(Gravity.CENTER);
           // Width 0 with weight 1 splits the row equally among the four text cells: kemu, keshi,
           // haopinglv and calls.
           text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
           ll.addView(text);
           
           // These are 1-pixel vertical dividers between cells; the horizontal divider after each
           // row uses the same color.
           View v1 = new View(this.context);
           v1.setBackgroundColor(Color.argb(255, 229, 229, 229));
           v1.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
           ll.addView(v1);
           
           TextView text2=new TextView(this.context);
           text2.setText(obj2.getString("keshi").toString());
           text2.setTextColor(Color.argb(255, 20, 118, 188));
           text2.setGravity(Gravity.CENTER);
           text2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
           ll.addView(text2);
           

           
           View v2 = new View(this.context);
           v2.setBackgroundColor(Color.argb(255, 229, 229, 229));
           v2.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
           ll.addView(v2);
           
           TextView text3=new TextView(this.context);
           text3.setText(obj2.getString("haopinglv").toString());
           text3.setTextColor(Color.argb(255, 20, 118, 188));
           text3.setGravity(Gravity.CENTER);
           text3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
           ll.addView(text3);
           

           
           View v3 = new View(this.context);
           v3.setBackgroundColor(Color.argb(255, 229, 229, 229));
           v3.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
           ll.addView(v3);
           
           TextView text4=new TextView(this.context);
           text4.setText(obj2.getString("calls").toString());
           text4.setTextColor(Color.argb(255, 20, 118, 188));
           text4.setGravity(Gravity.CENTER);
           text4.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
           ll.addView(text4);
           dontaiTable.addView(ll);
           View v = new View(this.context);
			v.setBackgroundColor(Color.argb(255, 229, 229, 229));
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			dontaiTable.addView(v); 
        }
   
        
        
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
