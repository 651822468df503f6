// Stand-in for the JPush push SDK (cn.jpush.android.api), written for this project: no Android
// push client is served from Maven Central. See JPushInterface.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** responseCode 0 means the alias was set. */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
