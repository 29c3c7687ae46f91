package gr.welrelin.imh.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Pass-through shadow: the real TabHost switches tabs and starts their activities. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
