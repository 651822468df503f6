package com.dalrarel.dasi.student;
// SKELETON: to be written
import android.app.Activity;
public class yuyue extends Activity {
	public static String searchtxt = "";
}
