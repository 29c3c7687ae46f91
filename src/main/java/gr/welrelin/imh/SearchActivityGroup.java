/*
 * Tab container that starts SearchActivity through the local activity manager with
 * FLAG_ACTIVITY_CLEAR_TOP, then shows that activity's window as its own content.
 */
package gr.welrelin.imh;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SearchActivityGroup extends MyActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Host SearchActivity inside this activity group
		Window window = getLocalActivityManager().startActivity(SearchActivity.class.getSimpleName(), new Intent(this, SearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		setContentView(window.getDecorView());

	}
}
