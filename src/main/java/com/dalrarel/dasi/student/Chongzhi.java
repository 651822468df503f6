package com.dalrarel.dasi.student;
// SKELETON: to be written
import android.app.Activity;
public class Chongzhi extends Activity {
}
