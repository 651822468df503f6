/*
 * Shows one image per url or per drawable id, and moves the selection forward on a timer. When
 * both arrays are given, the urls are used. start() stores the sources and dot settings, sets
 * AdAdapter, builds one dot per image and starts the timer. The next runnable advances one
 * position and then calls schedule() again, so it keeps repeating until schedule stops posting.
 * Window attach and detach restart and stop that loop, and onItemSelected moves the focused dot
 * along with the selection.
 */
package com.dalrarel.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Banner gallery: one image per url (loaded by ImageLoader) or per drawable id, moving on to the
 * next image every switchTime ms while attached to a window. Optional dots mark the current image.
 */
public class MyAdGallery extends Gallery implements AdapterView.OnItemSelectedListener {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String[] urls;
	private int[] ids;
	private int switchTime;
	private LinearLayout ovalLayout;
	private int focusedId, normalId;
	private boolean started = false;

	private final Runnable next = new Runnable() {
		public void run() {
			// Wraps at the end: with 3 images, position 2 goes to (2 + 1) % 3 = 0. With 0 or 1
			// image nothing moves, but the runnable still reschedules itself.
			int count = getCount();
			if (count > 1) {
				setSelection((getSelectedItemPosition() + 1) % count, true);
			}
			schedule();
		}
	};

	public MyAdGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start(Context context, String[] mris, int[] ids, int switchTime, LinearLayout ovalLayout, int focusedId, int normalId) {
		this.urls = mris;
		this.ids = ids;
		this.switchTime = switchTime;
		this.ovalLayout = ovalLayout;
		this.focusedId = focusedId;
		this.normalId = normalId;
		setAdapter(new AdAdapter(context));
		if (ovalLayout != null) {
			ovalLayout.removeAllViews();
			for (int i = 0; i < size(); i++) {
				ImageView dot = new ImageView(context);
				// The first dot starts focused to match position 0, which is the position selected
				// after setAdapter.
				dot.setImageResource(i == 0 ? focusedId : normalId);
				dot.setPadding(4, 0, 4, 0);
				ovalLayout.addView(dot);
			}
		}
		setOnItemSelectedListener(this);
		started = true;
		schedule();
	}

	private int size() {
		// When urls is set, the ids array is ignored.
		if (urls != null) return urls.length;
		return ids == null ? 0 : ids.length;
	}

	private void schedule() {
		// Removing before posting keeps at most one pending run of next, even when start() and
		// onAttachedToWindow both call schedule().
		handler.removeCallbacks(next);
		// The window token is null until the view is attached; onAttachedToWindow calls schedule()
		// again, and that call starts the timer.
		if (started && switchTime > 0 && getWindowToken() != null) {
			handler.postDelayed(next, switchTime);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(next);
		super.onDetachedFromWindow();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (ovalLayout == null) return;
		for (int i = 0; i < ovalLayout.getChildCount(); i++) {
			((ImageView) ovalLayout.getChildAt(i)).setImageResource(i == position ? focusedId : normalId);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	private class AdAdapter extends BaseAdapter {
		private final Context context;

		AdAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return size();
		}

		public Object getItem(int position) {
			// Returns the url string, or the drawable id boxed as an Integer.
			return urls != null ? urls[position] : Integer.valueOf(ids[position]);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call, sized to fill its Gallery cell.
			ImageView img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			if (urls != null) {
				// If ImageLoader has not been initialised, the view is left blank and no exception
				// is thrown.
				if (ImageLoader.getInstance().isInited()) {
					ImageLoader.getInstance().displayImage(urls[position], img);
				}
			} else {
				img.setImageResource(ids[position]);
			}
			return img;
		}
	}
}
