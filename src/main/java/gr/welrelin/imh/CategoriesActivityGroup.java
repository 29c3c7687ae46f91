/*
 * Hosts CategoriesActivity inside this activity group: it starts the activity through the local
 * activity manager under its simple class name and uses that activity's decor view as this group's
 * content.
 */
package gr.welrelin.imh;

import android.content.Intent;
import android.os.Bundle;

public class CategoriesActivityGroup extends MyActivityGroup {
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(
				this.getLocalActivityManager()
				.startActivity(CategoriesActivity.class.getSimpleName(), 
						new Intent(this,CategoriesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))        
						.getDecorView()
						);
	}
}
