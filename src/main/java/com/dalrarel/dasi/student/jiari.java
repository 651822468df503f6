package com.dalrarel.dasi.student;
// SKELETON: to be written
import android.app.Activity;
public class jiari extends Activity {
	public static String taocanType = "";
}
