/*
 * Shadow of every Activity whose getParent reads the framework's mParent field directly, instead
 * of returning the shadow's own answer.
 */
package gr.welrelin.imh.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** A tab's activity, started by the real LocalActivityManager, gets its real parent (the tabs screen). */
@Implements(Activity.class)
public class RealParentActivity extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
        // realActivity is the shadowed instance, and its mParent field is read reflectively.
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
