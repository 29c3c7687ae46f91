/*
 * Reorders rows in two steps. The long-click listener records the start position and the row view,
 * then greys that row. onTouchEvent waits for the end of that gesture, restores the row, reports
 * from and to to the DropListener when they differ, and clears the drag state.
 */
package gr.welrelin.imh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered: a long press picks a row up and lifting the finger over
 * another row drops it there. Taps and scrolling stay the ListView's own.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Must be set through setMyCtx before the first long press, because the listener reads its
	 * resources.
	 */
	private Context myCtx;
	private DropListener dropListener;
	private View dragView;
	/**
	 * INVALID_POSITION means no drag is in progress.
	 */
	private int dragFrom = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragFrom = position;
				dragView = view;
				// Marks the row being carried
				view.setBackgroundColor(myCtx.getResources().getColor(android.R.color.darker_gray));
				return true;
			}
		});
	}

	public void setMyCtx(Context ctx) {
		myCtx = ctx;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (dragFrom != INVALID_POSITION
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			// The target is the row under the finger on release; lifting over no row gives
			// INVALID_POSITION and no drop.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Runs on cancel too, so the grey mark is removed however the gesture ends.
			dragView.setBackgroundDrawable(null);
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != dragFrom
					&& dropListener != null)
				dropListener.drop(dragFrom, to);
			dragFrom = INVALID_POSITION;
		}
		// After a long press the ListView neither scrolls nor clicks for the rest of the gesture.
		return super.onTouchEvent(ev);
	}
}
