package com.dalrarel.swipemenulistview;
// SKELETON: to be written
import android.content.Context;
import android.graphics.drawable.Drawable;
public class SwipeMenuItem {
	public SwipeMenuItem(Context context) { }
	public void setBackground(Drawable background) { }
	public void setWidth(int width) { }
	public void setIcon(int resId) { }
}
