/*
 * Forwards key presses to the hosted child activity and switches which child is shown. It restarts
 * a child through the LocalActivityManager and uses the child's window decor view as this group's
 * content. Both switching methods record the shown child's id, which onKeyDown falls back on.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Hosts child activities; activityId holds the id of the child last shown.
 */
public class MyActivityGroup extends ActivityGroup{
	private String activityId;
	private LocalActivityManager lam = getLocalActivityManager();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The manager's current activity gets the key first; the stored id is used only when there
		// is no current one.
		if (lam!= null) {
			Activity activity = lam.getCurrentActivity();

			if (activity != null)
				return activity.onKeyDown(keyCode, msg);
		}


		if (lam != null && activityId != null) {
			Activity activity = lam.getActivity(activityId);
			if (activity != null)
				return activity.onKeyDown(keyCode, msg);
		}
		
		return super.onKeyDown(keyCode, msg);
	}
	

	
	public void goBackToView(String id) {
		// id must name a child started before, since its stored intent is reused to bring it back.
		Activity a = lam.getActivity(id);
		Intent intent = a.getIntent();
		// Every child except SearchActivity is reordered to the front, reusing its existing
		// instance.
		if (!id.equals("SearchActivity"))
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Window w = lam.startActivity(id, intent);
		View v = w.getDecorView();
		activityId = id;
		this.setContentView(v);
	}

	public void setContentViewActivity(View v, String id) {
		this.setContentView(v);
		activityId = id;
	}
}
