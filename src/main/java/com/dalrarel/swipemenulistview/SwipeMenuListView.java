/*
 * Only one row's menu is open at a time, and it is tracked by adapter position in openPosition
 * rather than by a view, because rows are recycled. MenuAdapter wraps every caller view in a
 * SwipeRow that keeps its menu past its right edge, so showing a menu only scrolls the row by up
 * to the menu's width. dispatchTouchEvent sees each gesture before the ListView does and uses
 * flags reset on ACTION_DOWN to decide whether events go on to super or are consumed. getView
 * restores each row's scroll from openPosition, and a new adapter or a data change resets it to
 * -1.
 */
package com.dalrarel.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows hide a menu (built by a SwipeMenuCreator, one SwipeMenu per row) to
 * their right. Swiping a row to the left by at least half the menu's width shows its menu; a tap
 * on a menu item closes the menu and reports (row position, that row's menu, item index).
 * A touch anywhere else while a menu is shown only closes it. Plain taps on a row still reach
 * the OnItemClickListener.
 */
public class SwipeMenuListView extends ListView {

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	/**
	 * Distance in pixels a finger must move before a touch counts as a drag, read once from the
	 * device's ViewConfiguration.
	 */
	private final int touchSlop;

	/**
	 * Touch point at ACTION_DOWN in list coordinates; every move measures its distance from here.
	 */
	private float downX, downY;
	/**
	 * Row under the finger at ACTION_DOWN, or null when the touch did not land on a SwipeRow.
	 */
	private SwipeRow touchRow;
	/**
	 * decided means the gesture has been classified; swiping means it is a leftward drag moving
	 * touchRow; swallow means the down only closed a menu, so the rest of the gesture is consumed.
	 */
	private boolean decided, swiping, swallow;
	// adapter position of the row whose menu is shown, -1 when none
	private int openPosition = -1;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Rows already on screen are redrawn, but getView builds a menu only for a row that has none,
	 * so a recycled row that already holds a menu keeps it.
	 */
	public void setMenuCreator(SwipeMenuCreator creator) {
		this.menuCreator = creator;
		if (getChildCount() > 0) {
			invalidateViews();
		}
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A menu shown for the old data is forgotten; the ListView holds the wrapper, not the
		// caller's adapter, and null stays null.
		openPosition = -1;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/**
	 * Only visible children are searched, so a row scrolled off screen gives null, and -1 matches
	 * nothing because positions start at 0.
	 */
	private SwipeRow findRow(int adapterPosition) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeRow && ((SwipeRow) child).position == adapterPosition) {
				return (SwipeRow) child;
			}
		}
		return null;
	}

	/**
	 * The open row is scrolled back only if it is on screen; openPosition is cleared either way,
	 * and a row that comes back into view is reset by getView.
	 */
	private void closeMenu() {
		SwipeRow row = findRow(openPosition);
		if (row != null) {
			row.setOffset(0);
		}
		openPosition = -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		// Each gesture starts with every flag cleared. pointToPosition gives an adapter position,
		// so subtracting the first visible position gives the child index, e.g. position 12 with
		// 10 first visible is child 2.
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			decided = false;
			swiping = false;
			swallow = false;
			int pos = pointToPosition((int) x, (int) y);
			View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
			touchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
			// While a menu is shown, a down inside that row's menu area passes through so the
			// item's click listener fires, e.g. a row whose right edge is 1080 with a 240 px menu
			// accepts x from 840; any other down closes the menu and consumes the whole gesture,
			// so neither a row click nor a scroll follows.
			if (openPosition != -1) {
				SwipeRow open = findRow(openPosition);
				if (open != null && open == touchRow && x >= open.getRight() - open.menuWidth()) {
					// a tap on the shown menu: let the item view take it
					decided = true;
					break;
				}
				closeMenu();
				swallow = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The rest of a swallowed gesture never reaches the ListView.
			if (swallow) {
				return true;
			}
			// The direction is fixed once the finger leaves the slop square: only a leftward drag
			// more horizontal than vertical, on a row with a menu, becomes a swipe, and anything
			// else stays with the ListView. With a slop of 16, dx -20 and dy 5 swipes, while dx
			// -20 and dy 25 scrolls.
			float dx = x - downX, dy = y - downY;
			if (!decided && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
				decided = true;
				if (dx < 0 && Math.abs(dx) > Math.abs(dy) && touchRow != null && touchRow.menuWidth() > 0) {
					swiping = true;
					if (getParent() != null) {
						// Keeps an enclosing scroll container from taking the drag away from the
						// list.
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// the list forgets the press, so no item click follows
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (swiping) {
				// downX - x is how far left the finger has gone; setOffset clamps it to
				// 0..menuWidth, e.g. a 300 px drag over a 240 px menu stops at 240.
				touchRow.setOffset((int) (downX - x));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The up that ends a swallowed gesture clears the flag and is consumed like the rest.
			if (swallow) {
				swallow = false;
				return true;
			}
			if (swiping) {
				swiping = false;
				// The menu snaps open only on a real ACTION_UP past half its width, e.g. at 120 px
				// or more for a 240 px menu, and a cancel always snaps it shut. openPosition is -1
				// when a swipe starts, because a down with a menu open either closed it or was a
				// tap on that menu, so at most one menu is ever open.
				boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
						&& downX - x >= touchRow.menuWidth() / 2f;
				touchRow.setOffset(open ? touchRow.menuWidth() : 0);
				openPosition = open ? touchRow.position : -1;
				return true;
			}
			break;
		}
		// Events not consumed above reach the ListView as usual, which gives scrolling and item
		// clicks.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The row's position and menu are copied first, so the listener gets them even though
	 * closeMenu scrolls the row back and clears openPosition before the listener runs.
	 */
	private void onMenuItemTap(SwipeRow row, int index) {
		int position = row.position;
		SwipeMenu menu = row.menu;
		closeMenu();
		if (onMenuItemClickListener != null) {
			onMenuItemClickListener.onMenuItemClick(position, menu, index);
		}
	}

	/**
	 * index is the item's order of addition in the SwipeMenu, counting from 0.
	 */
	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/** Wraps the caller's adapter: each row is the caller's view with the menu beside it. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		/**
		 * The observer only clears openPosition on a change or an invalidation, because after
		 * either one the same position may hold another item.
		 */
		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					openPosition = -1;
				}

				@Override
				public void onInvalidated() {
					openPosition = -1;
				}
			});
		}

		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		/**
		 * A recycled SwipeRow hands its old content to the caller's adapter as convertView, and
		 * setContent swaps views only when the adapter returns a different one. The menu is built
		 * once per SwipeRow and kept through recycling, and the scroll is set from openPosition so
		 * a recycled row never shows a stale open menu.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row;
			if (convertView instanceof SwipeRow) {
				row = (SwipeRow) convertView;
				row.setContent(adapter.getView(position, row.content, parent));
			} else {
				row = new SwipeRow(getContext());
				row.setContent(adapter.getView(position, null, parent));
			}
			if (row.menu == null && menuCreator != null) {
				SwipeMenu menu = new SwipeMenu(getContext());
				menuCreator.create(menu);
				row.setMenu(menu);
			}
			row.position = position;
			row.setOffset(position == openPosition ? row.menuWidth() : 0);
			return row;
		}

		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		/**
		 * Observers registered by the ListView go straight to the caller's adapter, so
		 * notifyDataSetChanged there refreshes the list.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		public int getCount() {
			return adapter.getCount();
		}

		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}

	/** A row: the content at full width, the menu laid out just past its right edge. */
	private class SwipeRow extends ViewGroup {
		/**
		 * position is the adapter position this view shows now; getView sets it on every bind, and
		 * the touch code and findRow read it.
		 */
		View content;
		SwipeMenu menu;
		LinearLayout menuView;
		int position;

		SwipeRow(Context context) {
			super(context);
		}

		/**
		 * The content is kept at child index 0, so the menu that setMenu adds comes after it.
		 */
		void setContent(View view) {
			if (view == content) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			content = view;
			addView(view, 0);
		}

		/**
		 * Each item becomes an ImageView as wide as the item and as tall as the row, and its click
		 * calls onMenuItemTap with the item's index. Items are made not focusable so they do not
		 * take focus from the list row.
		 */
		void setMenu(SwipeMenu swipeMenu) {
			menu = swipeMenu;
			menuView = new LinearLayout(getContext());
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			int i = 0;
			for (SwipeMenuItem item : swipeMenu.getMenuItems()) {
				final int index = i++;
				ImageView itemView = new ImageView(getContext());
				itemView.setScaleType(ImageView.ScaleType.CENTER);
				if (item.getBackground() != null) {
					itemView.setBackground(item.getBackground());
				}
				if (item.getIcon() != 0) {
					itemView.setImageResource(item.getIcon());
				}
				itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onMenuItemTap(SwipeRow.this, index);
					}
				});
				itemView.setFocusable(false);
				menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
			addView(menuView);
		}

		/**
		 * Sum of the item widths, e.g. items of 120 and 180 give 300; 0 without a menu, which
		 * keeps that row from being swiped.
		 */
		int menuWidth() {
			if (menu == null) {
				return 0;
			}
			int w = 0;
			for (SwipeMenuItem item : menu.getMenuItems()) {
				w += item.getWidth();
			}
			return w;
		}

		/**
		 * Scrolling the row left by offset shows that much of the menu, because the menu is laid
		 * out just beyond the row's width.
		 */
		void setOffset(int offset) {
			scrollTo(Math.max(0, Math.min(offset, menuWidth())), 0);
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		/**
		 * The content is measured at the row's width with its own height setting, and the row
		 * takes the content's height. The menu is measured to exactly menuWidth by that height, so
		 * it never adds width to the row.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			LayoutParams lp = content.getLayoutParams();
			int h = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
			content.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT),
					getChildMeasureSpec(heightMeasureSpec, 0, h));
			int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
			int height = content.getMeasuredHeight();
			if (menuView != null) {
				menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, height);
		}

		/**
		 * The menu starts at x = w, out of view at scroll 0, e.g. a 1080 px row with a 300 px menu
		 * places it at 1080..1380, and a scroll of 300 shows all of it.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l, h = b - t;
			content.layout(0, 0, w, h);
			if (menuView != null) {
				menuView.layout(w, 0, w + menuView.getMeasuredWidth(), h);
			}
		}
	}
}
