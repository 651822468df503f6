package com.dalrarel.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalrarel.dasi.student.R;

/**
 * A ListView that asks for the next page when the user scrolls to its end.
 * The footer (load_more_footer) sits after the last row and shows "加载中…" while a page is loading;
 * it is not clickable, so item positions keep matching the caller's data.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private View footer;
	private OnLoadMore onLoadMore;
	private OnScrollListener outerListener;
	private int scrollState = SCROLL_STATE_IDLE;
	// true from the loadMore() call until onLoadComplete()
	private boolean isLoading = false;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		addFooterView(footer, null, false);
		showFooter(false);
		super.setOnScrollListener(this);
	}

	public void setLoadMoreListen(OnLoadMore onLoadMore) {
		this.onLoadMore = onLoadMore;
	}

	/** Called by the page when the requested page has arrived (or failed). */
	public void onLoadComplete() {
		isLoading = false;
		showFooter(false);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		outerListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
		if (state != SCROLL_STATE_IDLE) {
			checkEnd();
		}
		if (outerListener != null) {
			outerListener.onScrollStateChanged(view, state);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll made by the user counts, not the first layout of a short list.
		if (scrollState != SCROLL_STATE_IDLE) {
			checkEnd();
		}
		if (outerListener != null) {
			outerListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/** Fires loadMore once when the last row is on screen. */
	private void checkEnd() {
		int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		if (isLoading || onLoadMore == null || rows <= 0 || getChildCount() == 0) {
			return;
		}
		if (getLastVisiblePosition() >= getHeaderViewsCount() + rows - 1) {
			isLoading = true;
			showFooter(true);
			onLoadMore.loadMore();
		}
	}

	private void showFooter(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		footer.findViewById(R.id.load_more_progressBar).setVisibility(visibility);
		footer.findViewById(R.id.no_more_textView).setVisibility(visibility);
	}

	public interface OnLoadMore {
		void loadMore();
	}
}
