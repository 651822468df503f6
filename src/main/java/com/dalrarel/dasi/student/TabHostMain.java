package com.dalrarel.dasi.student;
// SKELETON: to be written
import android.app.TabActivity;
public class TabHostMain extends TabActivity {
	public static void selectcurrent(int index) { }
}
