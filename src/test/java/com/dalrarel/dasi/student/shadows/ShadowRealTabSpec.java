package com.dalrarel.dasi.student.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Test-side support, not app code. An empty shadow for TabHost.TabSpec, so the real TabSpec (indicator and
 * content strategies) runs instead of Robolectric's recording one.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
