/*
 * Hosts the front page tab by starting FrontPageActivity in its local activity manager and showing
 * that activity's window as its own content.
 */
package gr.welrelin.imh;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class FrontPageActivityGroup extends MyActivityGroup {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this tab is created, launch its first Activity.
        final Intent intent = new Intent(this, FrontPageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The class's simple name is the child's id.
        final Window window = getLocalActivityManager().startActivity(FrontPageActivity.class.getSimpleName(), intent);

        setContentView(window.getDecorView());
    }
}
