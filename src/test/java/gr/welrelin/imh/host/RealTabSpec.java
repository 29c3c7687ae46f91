package gr.welrelin.imh.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Pass-through shadow for the real TabHost.TabSpec. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
