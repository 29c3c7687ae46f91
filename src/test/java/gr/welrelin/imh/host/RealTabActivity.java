package gr.welrelin.imh.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Pass-through shadow: lets the real TabActivity host its tab activities. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
