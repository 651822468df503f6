package com.dalrarel.common.util;
// SKELETON: to be written
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
public class LoadMoreListView extends ListView {
	public LoadMoreListView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setLoadMoreListen(OnLoadMore onLoadMore) { }
	public void onLoadComplete() { }
	public interface OnLoadMore { void loadMore(); }
}
