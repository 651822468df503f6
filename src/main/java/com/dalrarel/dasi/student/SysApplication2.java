package com.dalrarel.dasi.student;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/** Keeps the screens of one booking flow so that they can all be closed together. */
public class SysApplication2 {
	private final List<Activity> activities = new LinkedList<Activity>();
	private static SysApplication2 instance;

	public static synchronized SysApplication2 getInstance() {
		if (instance == null) {
			instance = new SysApplication2();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Finishes every registered activity; the process goes on. */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
