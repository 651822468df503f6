/*
 * Callback that fills in the SwipeMenu it is given when invoked.
 */
package com.dalrarel.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
