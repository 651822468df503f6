package com.dalrarel.dasi.student.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test-side support, not app code. Replaces Robolectric's ShadowTabHost (which only records tab specs and never
 * launches intent tabs) with a shadow that shadows nothing, so the real TabHost runs: intent tabs are started
 * through the LocalActivityManager (see {@link ShadowLocalActivityManager}) and their windows shown in tabcontent.
 * Consequence: {@code shadowOf(tabHost)} no longer works; use the real API (getCurrentTab, getCurrentView,
 * getTabWidget().getChildTabViewAt(i).performClick()).
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
