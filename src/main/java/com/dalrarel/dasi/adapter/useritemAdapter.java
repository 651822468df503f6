/*
 * Supplies a list with one row per JSONObject in a JSONArray. Each row shows an avatar, username,
 * educational, juli, an optional weiyue count, and a table built from the tongji array. Instead of
 * recycling convertView, getView keeps one inflated R.layout.item view per position in lmap and
 * rebinds it on each call; refresh and more clear that map when new data arrives. Taps on the
 * avatar and on the mutil image carry the row position as their tag and are passed to the Callback
 * given to the constructor.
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class useritemAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Receives every tap on a row's avatar or mutil image; the tapped view's tag is the row
     * position.
     */
    private Callback mCallback;
    @SuppressLint("UseSparseArrays")
    HashMap<Integer,View> lmap =new HashMap<Integer, View>();
    private JSONArray data;
    private TextView num;
    /**
     * These hold the views of the row bound last; getView reassigns them on every call.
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
    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    LinearLayout dontaiTable;
    LinearLayout title;
    /**
     * callback must not be null, because every click is passed straight to it.
     */
    public useritemAdapter(Context c, JSONArray d,Callback callback) {
      context = c;
      data = d;
      
      mCallback=callback;
      mImageLoader = ImageLoader.getInstance();
      // Shared by every row. The empty-URL image is never requested here, because getView skips
      // the load when avatar is empty.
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
      data = json;
      // The map is cleared before the null check, so rows built from the old data are dropped even
      // when json is null and no notify follows.
      lmap.clear();
      if (data != null) {
        this.notifyDataSetChanged();
      }
    }
    @Override
    public int getItemViewType(int position) {
        // getView never reads the view type; its rows come from lmap by position.
        if (position == 0||position==1) {
            return 0;//前两行
        }else{
            return 1;//其余行

        }
    }
    

    @Override
    public int getViewTypeCount() {
      // Must match the two values getItemViewType returns, 0 and 1.
      return 2;
    }
    
    
    @SuppressLint({ "NewApi", "ViewHolder" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // 重用问题
    	ViewHolder holder;
      // A position gets its own row the first time it is shown and the same row on every later
      // call until refresh or more sets the data. All values below are bound again each time.
      if(lmap.get(position)==null){
    	   holder =new ViewHolder();
    	   // Whatever convertView the list passed in is ignored; the new row belongs to this
    	   // position alone.
    	   convertView= LayoutInflater.from(this.context).inflate(R.layout.item, null);
		     holder.mutil=(ImageView) convertView.findViewById(R.id.mutil);
			 holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
		     
		     convertView.setTag(holder);
		     lmap.put(position, convertView);
      }
      else{
    	  convertView=lmap.get(position);
    	  holder=(ViewHolder) convertView.getTag();
    	  
      }

      
      // 获取控件
     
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
        // A missing key makes getString throw JSONException, which stops binding there. On a first
        // call this also skips the click listeners set at the end.
        JSONObject obj = (JSONObject) data.get(position);
        
        if (data !=null && !obj.getString("avatar").equals("")) {
          
          String imgs = obj.getString("avatar");
            if(!imgs.equals("")){
                String url= imgs;

              // When avatar is empty, no load is started, so the image stays as the layout or an
              // earlier binding of this same position left it.
              mImageLoader.displayImage(url, holder.avatar, options);
            }
           
            }
       
        nickname.setText(obj.getString("username"));
        
        school.setText(obj.getString("educational"));
        // A weiyue of "0" hides the level view. Any other value shows it; for example, "3" gives
        // the text 违约：3 次.
        if(obj.getString("weiyue").equals("0")){
        	level.setVisibility(View.GONE);
        }
        else{
        	level.setVisibility(View.VISIBLE);
        	level.setText("违约："+obj.getString("weiyue")+" 次");
        }
        // The view named weiyue shows the juli value; the weiyue count goes to level above.
        weiyue.setText(obj.getString("juli"));
        JSONArray jsonArray=obj.getJSONArray("tongji");
        // The cached row for this position already holds the table from its last binding. Clearing
        // it first stops each call from appending another copy.
        dontaiTable.removeAllViews();
        // Each tongji entry adds two children, a horizontal row and a 1-pixel divider, so two
        // entries give dontaiTable four children.
        for(int i=0;i<jsonArray.length();i++){
           JSONObject obj2=(JSONObject) jsonArray.get(i);
           // Each table row takes the full width and the height set on the title layout's params.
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
           // Width 0 with weight 1 makes the four text cells share the row width equally, with
           // 1-pixel dividers between them.
           text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
           ll.addView(text);
           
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
        
        // The position tag lets the Callback tell which row the tapped view belongs to. The
        // adapter itself is the listener and forwards each tap through onClick.
        holder.mutil.setOnClickListener(this);//事件的监听设置
        holder.mutil.setTag(position);
        holder.avatar.setOnClickListener(this);
        holder.avatar.setTag(position);
        
      } catch (JSONException e) {
        e.printStackTrace();
      }
      
      return convertView;
    }
    
    public void more(JSONArray json) {
      // Replaces rather than appends, so json must already hold every row. The cached rows are
      // dropped, and the list is notified even for null.
      data = json;
      lmap.clear();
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
    /**
     * Stored as each row's tag, so a cached row hands back its two clickable images without
     * another lookup.
     */
    public class ViewHolder {
		public ImageView avatar;
		public ImageView mutil;
		
	}

	/**
	 * Implemented by the list's owner to react to taps; click gets the tapped ImageView, whose tag
	 * is an Integer position.
	 */
	public interface Callback{
		public void click(View v);
	}

	@Override
	public void onClick(View v) {
		  // The listeners set in getView route here, so the tapped image reaches the Callback
		  // unchanged.
		  mCallback.click(v);	
	}
    
  }
