package com.dalrarel.common.util;
// SKELETON: to be written
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.LinearLayout;
public class MyAdGallery extends Gallery {
	public MyAdGallery(Context context, AttributeSet attrs) { super(context, attrs); }
	public void start(Context context, String[] mris, int[] ids, int switchTime, LinearLayout ovalLayout, int focusedId, int normalId) { }
}
