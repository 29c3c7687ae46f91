/*
 * Builds one list row per Feed from the shared list. Link entries show only their logo, and all
 * other entries show only their title.
 */
package gr.welrelin.imh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that builds categories rows
 */
public class CategoriesAdapter extends ArrayAdapter<Feed> {

	/** Android current context */
	private Context context;
	
	/** List of categories */
	private List<Feed> categories;

	/**
	 * Constructor for CategoriesAdapter
	 * @param ctx	Current activity's context
	 * @param vals 	List of categories
	 */
	public CategoriesAdapter(Context ctx, List<Feed> vals)
	{
		//call parent's constructor
		super(ctx, R.layout.categories_row, vals);

		//set attributes
		this.context = ctx;
		this.categories = vals;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//get layout
		if (convertView == null) {
            // A row is inflated only when no recycled view is passed in; attachToRoot is false
            // because the list attaches the row itself.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.categories_row, parent, false);
        }
	
		// fill it
		Feed currFeed = getItem(position);
		if (currFeed != null) {
            TextView text = (TextView)convertView.findViewById(R.id.categoryText);
            ImageView image = (ImageView) convertView.findViewById(R.id.categoryImage);

			// Both visibilities are set every time because a recycled row may come from the other
			// kind of entry.
			if (currFeed.isLink) {
				text.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				Drawable imgRes = currFeed.logo;
				if (imgRes != null)
                    image.setImageDrawable(imgRes);
			} else {
				image.setVisibility(View.GONE);
				text.setVisibility(View.VISIBLE);
				String feedText = currFeed.title;
				if (feedText != null)
					text.setText(feedText);
			}
		}

        //return row
        return convertView;
    }
}
