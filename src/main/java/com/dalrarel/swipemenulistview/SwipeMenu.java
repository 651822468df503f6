package com.dalrarel.swipemenulistview;
// SKELETON: to be written
public class SwipeMenu {
	public void addMenuItem(SwipeMenuItem item) { }
}
