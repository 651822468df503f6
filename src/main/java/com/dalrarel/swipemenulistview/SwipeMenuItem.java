package com.dalrarel.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a SwipeMenu: a background, a width in pixels and an icon. */
public class SwipeMenuItem {
	private Drawable background;
	private int width;
	private int icon;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setIcon(int resId) {
		this.icon = resId;
	}

	/** The icon's resource id, 0 when none. */
	public int getIcon() {
		return icon;
	}
}
