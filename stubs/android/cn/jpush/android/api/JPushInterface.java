package cn.jpush.android.api;
// SKELETON: to be written
import android.content.Context;
public class JPushInterface {
	public static void setDebugMode(boolean debug) { }
	public static void init(Context context) { }
	public static void setAlias(Context context, String alias, TagAliasCallback callback) { }
}
