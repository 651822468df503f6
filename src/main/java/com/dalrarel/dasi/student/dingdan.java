/*
 * Hosts five child activities inside one screen and switches them with five text tabs along the
 * bar. A tab click first resets every tab to its plain icon and colour through setImg. It then
 * starts the matching child through the local activity manager, puts that child's window view into
 * tabcontent, highlights the clicked tab and stores its index in the static flag. onResume reads
 * flag to show the last chosen tab again. The back key needs two presses within two seconds. The
 * first press sets isExit and posts message 9, which clears it. A second press inside that window
 * finishes and ends the process.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class dingdan extends ActivityGroup implements View.OnClickListener{
	/**
	 * Container (sliding_body) that holds one child's decor view at a time; showDefaultTab empties
	 * it before each add.
	 */
	public ViewGroup tabcontent;
	public TextView type1;
	public TextView type2;
	public TextView type3;
	public TextView type4;
	public TextView type5;
	/**
	 * Selected tab index as a string, "0" to "4", matching the number passed to showDefaultTab;
	 * being static, it outlives this instance, so onResume can restore the tab after the group is
	 * recreated.
	 */
	public static String flag = "0";
	private ImageView fanhuibt;
	   /**
	    * True only during the two seconds after a first back press; message 9 from handler sets it
	    * false again.
	    */
	   private static boolean isExit = false;
	    
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dingdan2);
		fanhuibt=(ImageView) findViewById(R.id.fanhuibt);
		// The back image closes this group with the reverse slide animation.
		fanhuibt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dingdan.this.finish();
				dingdan.this.overridePendingTransition(R.anim.slide_right2,R.anim.slide_left2);
			}
		});
		type1=(TextView) findViewById(R.id.type1);
		type2=(TextView) findViewById(R.id.type2);
		type5=(TextView) findViewById(R.id.type5);
		type3=(TextView) findViewById(R.id.type3);
		type4=(TextView) findViewById(R.id.type4);
		
		type1.setOnClickListener(this);
		type2.setOnClickListener(this);
		type5.setOnClickListener(this);
		type3.setOnClickListener(this);
		type4.setOnClickListener(this);
		tabcontent = (ViewGroup) findViewById(R.id.sliding_body);
		
		// Shows Activity2 (index 1) first. onResume runs after this and replaces it with the tab
		// of flag.
		showDefaultTab(1);
	}

	@Override
	public void onClick(View v) {
		// All five tabs are reset first, so after the switch below only the clicked tab carries
		// the highlighted icon and colour.
		setImg();
		switch(v.getId())
		{
		// Tabs map to indexes in view order type1..type5 → 0..4, so type5 opens Activity5 and
		// stores "4".
		case R.id.type1:
			showDefaultTab(0);
			Drawable drawable1 = getResources().getDrawable(R.drawable.a44);
			// setCompoundDrawables draws a drawable at the bounds it already has, so the bounds
			// must be set to the minimum size first or the icon has no area to draw in.
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			type1.setCompoundDrawables(null, drawable1, null, null);
			type1.setTextColor(getResources().getColor(R.color.indextitle3));
			flag = "0";
			break;
		case R.id.type2:
			showDefaultTab(1);
			Drawable drawable2 = getResources().getDrawable(R.drawable.a46);
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
					drawable2.getMinimumHeight());
			type2.setCompoundDrawables(null, drawable2, null, null);
			type2.setTextColor(getResources().getColor(R.color.indextitle3));
			flag = "1";
			break;
		case R.id.type3:
			showDefaultTab(2);
			Drawable drawable3 = getResources().getDrawable(R.drawable.a50);
			drawable3.setBounds(0, 0, drawable3.getMinimumWidth(),
					drawable3.getMinimumHeight());
			type3.setCompoundDrawables(null, drawable3, null, null);
			type3.setTextColor(getResources().getColor(R.color.indextitle3));
			flag = "2";
			break;
		case R.id.type4:
			showDefaultTab(3);
			Drawable drawable4 = getResources().getDrawable(R.drawable.a52);
			drawable4.setBounds(0, 0, drawable4.getMinimumWidth(),
					drawable4.getMinimumHeight());
			type4.setCompoundDrawables(null, drawable4, null, null);
			type4.setTextColor(getResources().getColor(R.color.indextitle3));
			flag = "3";
			break;
		case R.id.type5:
			showDefaultTab(4);
			Drawable drawable5 = getResources().getDrawable(R.drawable.a48);
			drawable5.setBounds(0, 0, drawable5.getMinimumWidth(),
					drawable5.getMinimumHeight());
			type5.setCompoundDrawables(null, drawable5, null, null);
			type5.setTextColor(getResources().getColor(R.color.indextitle3));
			flag = "4";
			break;
		}
	}

	/**
	 * 重置所有图片
	 */
	@SuppressLint("ResourceAsColor")
	public void setImg() {
		// Plain (unselected) icons; each needs bounds before setCompoundDrawables for the same
		// reason as in onClick.
		Drawable drawable1 = getResources().getDrawable(R.drawable.a45);
		Drawable drawable2 = getResources().getDrawable(R.drawable.a47);
		Drawable drawable3 = getResources().getDrawable(R.drawable.a51);
		Drawable drawable4 = getResources().getDrawable(R.drawable.a53);
		Drawable drawable5 = getResources().getDrawable(R.drawable.a49);
		
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
				drawable1.getMinimumHeight());
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
				drawable2.getMinimumHeight());
		drawable3.setBounds(0, 0, drawable3.getMinimumWidth(),
				drawable3.getMinimumHeight());
		drawable4.setBounds(0, 0, drawable4.getMinimumWidth(),
				drawable4.getMinimumHeight());
		drawable5.setBounds(0, 0, drawable5.getMinimumWidth(),
				drawable5.getMinimumHeight());
		
		type1.setCompoundDrawables(null, drawable1, null, null);
		type2.setCompoundDrawables(null, drawable2, null, null);
		type3.setCompoundDrawables(null, drawable3, null, null);
		type4.setCompoundDrawables(null, drawable4, null, null);
		type5.setCompoundDrawables(null, drawable5, null, null);
		
		type1.setTextColor(getResources().getColor(R.color.indextitle));
		type2.setTextColor(getResources().getColor(R.color.indextitle));
		type3.setTextColor(getResources().getColor(R.color.indextitle));
		type4.setTextColor(getResources().getColor(R.color.indextitle));
		type5.setTextColor(getResources().getColor(R.color.indextitle));
		
	}
	
	
	/**
	 * 根据Tab编号跳转到指定Activity
	 * 
	 * @param id
	 *            所要跳转的Activity的Tab编号
	 */
	public void showDefaultTab(int id) {
		// Only ids 0 to 4 are handled; any other id leaves v null when it reaches addView.
		View v = null;
		switch (id) {
		case 0:
			Intent i = new Intent(this, Activity1.class);
			// The class name is the id under which the local activity manager keeps the embedded
			// activity, and the returned window's decor view becomes the tab body.
			v = getLocalActivityManager().startActivity(
					Activity1.class.getName(), i).getDecorView();
			break;
		case 1:
			Intent i1 = new Intent(this, Activity2.class);

			v = getLocalActivityManager().startActivity(
					Activity2.class.getName(), i1).getDecorView();
			break;
		case 2:
			Intent i2 = new Intent(this, Activity3.class);
			v = getLocalActivityManager().startActivity(
					Activity3.class.getName(), i2).getDecorView();
			break;
		case 3:
			Intent i3 = new Intent(this, Activity4.class);
			v = getLocalActivityManager().startActivity(
					Activity4.class.getName(), i3).getDecorView();
			break;
		case 4:
			Intent i4 = new Intent(this, Activity5.class);
			v = getLocalActivityManager().startActivity(
					Activity5.class.getName(), i4).getDecorView();
			break;
		}
		// Clearing first keeps a single child shown and detaches a decor view already placed here,
		// since re-adding a view that still has a parent throws.
		tabcontent.removeAllViews();
		tabcontent.addView(v);
	}
	
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean ret = true;
	        // Back is consumed here (ret stays true), so the default finish does not run; exit()
	        // decides.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            exit();
	        } else {
	            ret = super.onKeyDown(keyCode,event);
	        }
	        return ret;
	    }
	   
	    @SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Posted by exit() with a 2000 ms delay to close the double-press window.
				case 9:
					isExit = false;
					break;
				default:
					break;
				}
			}

		};
		
		@Override
		protected void onResume() {
			// The tab of flag is reselected here; "0" (and any other value) selects the first tab.
			if(flag.equals("4")){
				showDefaultTab(4);		
				onClick(type5);
			}else if(flag.equals("2")){
				showDefaultTab(2);		
				onClick(type3);
			}else if(flag.equals("1")){
				showDefaultTab(1);		
				onClick(type2);
			}else if(flag.equals("3")){
				showDefaultTab(3);
				onClick(type4);
			}else{
				showDefaultTab(0);
				onClick(type1);
			}
		
			super.onResume();
		}

	    private void exit() {
	        // Example: a press at 0 ms shows the toast and schedules reset at 2000 ms; a press at
	        // 1500 ms finishes and exits, while one at 2500 ms starts the window over.
	        if (!isExit) {
	            isExit = true;
	            Toast.makeText(getApplicationContext(), "再按一次退出程序",
	                    Toast.LENGTH_SHORT).show();
	            handler.sendEmptyMessageDelayed(9, 2000);
	        } else {
	            finish();
	            // Stops the whole process after finish, not just this activity.
	            System.exit(0);
	        }
	    }


}
