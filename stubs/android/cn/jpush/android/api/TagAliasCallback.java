package cn.jpush.android.api;
// SKELETON: to be written
import java.util.Set;
public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
