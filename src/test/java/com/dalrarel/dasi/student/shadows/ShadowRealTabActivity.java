package com.dalrarel.dasi.student.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-side support, not app code. Robolectric's ShadowTabActivity answers getTabHost() with a TabHost of its
 * own that is not in the content view; this one answers from the real TabActivity (the TabHost found in the
 * layout as android:id/tabhost and set up with the activity's LocalActivityManager).
 */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowTabActivity {
	@RealObject
	private TabActivity realTab;

	@Implementation
	@Override
	protected TabHost getTabHost() {
		return reflector(TabActivityReflector.class, realTab).getTabHost();
	}

	@Implementation
	@Override
	protected TabWidget getTabWidget() {
		return reflector(TabActivityReflector.class, realTab).getTabWidget();
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}
}
