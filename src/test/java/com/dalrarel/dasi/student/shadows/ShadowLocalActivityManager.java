package com.dalrarel.dasi.student.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side support, not app code. At SDK 35 the real LocalActivityManager cannot launch embedded activities under
 * Robolectric (ActivityThread.startActivityNow fails), so its constructor never runs and every public method is
 * answered here, following the framework's state machine (RESTORED, INITIALIZING, CREATED, STARTED, RESUMED,
 * DESTROYED) with one record per id.
 *
 * Each child is built with {@code Robolectric.buildActivity(cls, intent)} and embedded the way the framework does
 * it: its parent is set (ShadowActivity's answer to getParent() and the real field Activity.mParent, which drives
 * isChild(), finish() and starting activities through the parent), its mEmbeddedID is the record's id, and its
 * window's container is the parent's window. Then create, start, postCreate; resume when the group is resumed. The
 * same id with an equal intent gives the same instance back (resumed again). startActivity answers the child's
 * window, whose decor view the caller puts into its own view tree; the child is never set up as a window of its
 * own (no setup()/visible()).
 */
@SuppressWarnings("deprecation")
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	static final int RESTORED = 0;
	static final int INITIALIZING = 1;
	static final int CREATED = 2;
	static final int STARTED = 3;
	static final int RESUMED = 4;
	static final int DESTROYED = 5;

	/** One embedded activity, like the framework's LocalActivityRecord. */
	static final class Record {
		final String id;
		Intent intent;
		ActivityInfo activityInfo;
		ActivityController<? extends Activity> controller;
		Activity activity;
		Window window;
		Bundle instanceState;
		int curState = RESTORED;

		Record(String id, Intent intent) {
			this.id = id;
			this.intent = intent;
		}
	}

	private Activity parent;
	private boolean singleMode;
	private Record resumed;
	private final Map<String, Record> activities = new LinkedHashMap<>();
	private final List<Record> activityArray = new ArrayList<>();
	private boolean finishing;
	private int curState = INITIALIZING;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
		this.singleMode = singleMode;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		if (curState == INITIALIZING) {
			throw new IllegalStateException("Activities can't be added until the containing group has been created.");
		}
		boolean adding = false;
		boolean sameIntent = false;
		ActivityInfo aInfo = null;
		Record r = activities.get(id);
		if (r == null) {
			r = new Record(id, intent);
			adding = true;
		} else if (r.intent != null) {
			sameIntent = r.intent.filterEquals(intent);
			if (sameIntent) {
				aInfo = r.activityInfo;
			}
		}
		if (aInfo == null) {
			aInfo = resolveActivityInfo(intent);
		}
		if (singleMode) {
			Record old = resumed;
			if (old != null && old != r && curState == RESUMED) {
				moveToState(old, STARTED);
			}
		}
		if (adding) {
			activities.put(id, r);
			activityArray.add(r);
		} else if (r.activity != null && r.intent != null && sameComponent(r.intent, intent)) {
			if (aInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				r.controller.newIntent(intent);
				r.intent = intent;
				moveToState(r, curState);
				becomeCurrent(r);
				return r.window;
			}
			if (sameIntent && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				// Showing the same thing: the activity is just resumed and stays as it is.
				r.intent = intent;
				moveToState(r, curState);
				becomeCurrent(r);
				return r.window;
			}
		}
		if (!adding && r.activity != null) {
			// Another activity, or a different intent for a standard one: what is there goes.
			performDestroy(r, true);
		}
		r.intent = intent;
		r.curState = INITIALIZING;
		r.activityInfo = aInfo;
		moveToState(r, curState);
		becomeCurrent(r);
		return r.window;
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		Record r = activities.get(id);
		Window win = null;
		if (r != null) {
			win = performDestroy(r, finish);
			if (finish) {
				activities.remove(id);
				activityArray.remove(r);
			}
		}
		syncGroup();
		return win;
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return resumed != null ? resumed.activity : null;
	}

	@Implementation
	protected String getCurrentId() {
		return resumed != null ? resumed.id : null;
	}

	@Implementation
	protected Activity getActivity(String id) {
		Record r = activities.get(id);
		return r != null ? r.activity : null;
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		if (state != null) {
			for (String id : state.keySet()) {
				Bundle astate = state.getBundle(id);
				Record r = activities.get(id);
				if (r != null) {
					r.instanceState = astate;
				} else {
					r = new Record(id, null);
					r.instanceState = astate;
					activities.put(id, r);
					activityArray.add(r);
				}
			}
		}
		curState = CREATED;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		Bundle state = null;
		for (Record r : activityArray) {
			if (state == null) {
				state = new Bundle();
			}
			if ((r.instanceState != null || r.curState == RESUMED) && r.activity != null) {
				Bundle childState = new Bundle();
				r.controller.saveInstanceState(childState);
				r.instanceState = childState;
			}
			if (r.instanceState != null) {
				state.putBundle(r.id, r.instanceState);
			}
		}
		return state;
	}

	@Implementation
	protected void dispatchResume() {
		curState = RESUMED;
		if (singleMode) {
			if (resumed != null) {
				moveToState(resumed, RESUMED);
			}
		} else {
			for (Record r : new ArrayList<>(activityArray)) {
				moveToState(r, RESUMED);
			}
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (finishing) {
			this.finishing = true;
		}
		curState = STARTED;
		if (singleMode) {
			if (resumed != null) {
				moveToState(resumed, STARTED);
			}
		} else {
			for (Record r : new ArrayList<>(activityArray)) {
				if (r.curState == RESUMED) {
					moveToState(r, STARTED);
				}
			}
		}
	}

	@Implementation
	protected void dispatchStop() {
		curState = CREATED;
		for (Record r : new ArrayList<>(activityArray)) {
			moveToState(r, CREATED);
		}
	}

	@Implementation
	protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
		HashMap<String, Object> instanceMap = null;
		for (Record r : activityArray) {
			if (r.activity != null) {
				Object instance = r.activity.onRetainNonConfigurationInstance();
				if (instance != null) {
					if (instanceMap == null) {
						instanceMap = new HashMap<>();
					}
					instanceMap.put(r.id, instance);
				}
			}
		}
		return instanceMap;
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (Record r : new ArrayList<>(activityArray)) {
			performDestroy(r, finishing);
		}
		activities.clear();
		activityArray.clear();
		syncGroup();
	}

	// ------------------------------------------------------------------------------------------------

	private void becomeCurrent(Record r) {
		if (singleMode) {
			resumed = r;
		}
		syncGroup();
	}

	/** Robolectric's ShadowActivityGroup answers ActivityGroup.getCurrentActivity() from a field of its own. */
	private void syncGroup() {
		if (parent instanceof ActivityGroup) {
			Object shadow = Shadow.extract(parent);
			if (shadow instanceof ShadowActivityGroup) {
				((ShadowActivityGroup) shadow).setCurrentActivity(getCurrentActivity());
			}
		}
	}

	private void moveToState(Record r, int desiredState) {
		if (r.curState == RESTORED || r.curState == DESTROYED) {
			return;
		}
		if (r.curState == INITIALIZING) {
			launch(r);
			if (r.activity == null || r.activity.isFinishing()) {
				return;
			}
			if (desiredState == RESUMED) {
				r.controller.resume();
				r.curState = RESUMED;
			}
			return;
		}
		switch (r.curState) {
		case CREATED:
			if (desiredState == STARTED) {
				r.controller.restart();
				r.curState = STARTED;
			}
			if (desiredState == RESUMED) {
				r.controller.restart();
				r.controller.resume();
				r.curState = RESUMED;
			}
			return;
		case STARTED:
			if (desiredState == RESUMED) {
				r.controller.resume();
				r.curState = RESUMED;
			}
			if (desiredState == CREATED) {
				r.controller.stop();
				r.curState = CREATED;
			}
			return;
		case RESUMED:
			if (desiredState == STARTED) {
				r.controller.pause();
				r.curState = STARTED;
			}
			if (desiredState == CREATED) {
				r.controller.pause();
				r.controller.stop();
				r.curState = CREATED;
			}
			return;
		default:
			return;
		}
	}

	/** Builds, embeds, creates and starts the record's activity (state STARTED), as startActivityNow would. */
	private void launch(Record r) {
		Class<? extends Activity> cls = activityClass(r.intent);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, r.intent);
		Activity child = controller.get();
		// Robolectric attaches with no parent: embed the child before onCreate runs.
		Shadows.shadowOf(child).setParent(parent);
		ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
		ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", r.id);
		child.getWindow().setContainer(parent.getWindow());
		r.controller = controller;
		r.activity = child;
		r.window = child.getWindow();
		Bundle state = r.instanceState;
		r.instanceState = null;
		controller.create(state);
		r.curState = CREATED;
		if (child.isFinishing()) {
			return;
		}
		controller.start();
		if (state != null) {
			controller.restoreInstanceState(state);
		}
		controller.postCreate(state);
		r.curState = STARTED;
	}

	private Window performDestroy(Record r, boolean finish) {
		Window win = r.window;
		if (r.activity != null) {
			if (r.curState == RESUMED) {
				r.controller.pause();
			}
			if (r.curState == RESUMED || r.curState == STARTED) {
				r.controller.stop();
			}
			if (finish) {
				ReflectionHelpers.setField(Activity.class, r.activity, "mFinished", true);
			}
			r.controller.destroy();
		}
		r.controller = null;
		r.activity = null;
		r.window = null;
		if (finish) {
			r.instanceState = null;
		}
		r.curState = DESTROYED;
		return win;
	}

	private ActivityInfo resolveActivityInfo(Intent intent) {
		ComponentName component = component(intent);
		ActivityInfo info = null;
		try {
			info = parent.getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Not in the manifest (Robolectric can still build it): a standard activity.
		}
		if (info == null) {
			info = new ActivityInfo();
			info.packageName = component.getPackageName();
			info.name = component.getClassName();
			info.launchMode = ActivityInfo.LAUNCH_MULTIPLE;
		}
		return info;
	}

	private ComponentName component(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(parent.getPackageManager());
		}
		if (component == null) {
			throw new IllegalArgumentException("No activity found for " + intent);
		}
		return component;
	}

	private boolean sameComponent(Intent a, Intent b) {
		return component(a).equals(component(b));
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		String name = component(intent).getClassName();
		try {
			return (Class<? extends Activity>) Class.forName(name, false, parent.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Activity class not found: " + name, e);
		}
	}
}
