/*
 * Merges several ArticleListAdapter sections into one list, each preceded by a header row with its
 * title. Sections keep insertion order in a LinkedHashMap, with their titles in a parallel
 * ArrayAdapter. Every lookup walks the sections, subtracting each one's count plus one, until the
 * position falls inside one. With sections of 3 and 2 articles, positions 0 and 4 are headers, 1
 * to 3 hold the first section's articles and 5 and 6 the second's.
 */
package gr.welrelin.imh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FrontPageListAdapter extends BaseAdapter {

    /**
     * Header rows use view type 0; section row types are shifted to start at 1.
     */
    public final static int TYPE_SECTION_HEADER = 0;
   
    /**
     * Keyed by section title; map order and header order both follow the addSection calls.
     */
    public final Map<String, ArticleListAdapter> sections = new LinkedHashMap<String, ArticleListAdapter>();
    public final ArrayAdapter<String> headers;
   
    public FrontPageListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.list_section_header, R.id.list_header_title);
    }
       
    public void addSection(String section, ArticleListAdapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }
    
    /**
     * Returns null for a position past the last section.
     */
    public ArticleListAdapter getSectionAdapter(int position) {
        for(Object section : this.sections.keySet()) {
            ArticleListAdapter adapter = sections.get(section);
             
            int size = adapter.getCount() + 1;
   
            // check if position falls inside this section
            if(position < size) return adapter;
   
            // otherwise jump into next section
            position -= size;
        }
        
        return null;
    }
    
    /**
     * The header gives -1 and the first article 0; past the end, it returns what is left of
     * position.
     */
    public int getRelativePosition(int position) {
   
        for(Object section : this.sections.keySet()) {
            ArticleListAdapter adapter = sections.get(section);
             
            int size = adapter.getCount() + 1;
   
            // check if position falls inside this section
            if(position < size) return --position;
   
            // otherwise jump into next section
            position -= size;
        }
        return position;
    }
   
    /**
     * Headers return their title string and other rows return the section adapter's item, and
     * onListItemClick casts the result accordingly.
     */
    @Override
    public Object getItem(int position) {
        for(Object section : this.sections.keySet()) {
            ArticleListAdapter adapter = sections.get(section);
             
            int size = adapter.getCount() + 1;
   
            // check if position falls inside this section
            if(position == 0) return section;
            if(position < size) return adapter.getItem(--position);
   
            // otherwise jump into next section
            position -= size;
        }
        
        return null;
    }
   
    @Override
    public int getCount() {
       
        int total = 0;
   
        for(ArticleListAdapter adapter : this.sections.values())
            total += adapter.getCount() + 1;

        return total;
    }
   
    /**
     * One type for headers plus every section's own types, since each section gets a separate
     * range.
     */
    @Override
    public int getViewTypeCount() {

        int total = 1; // TYPE_SECTION_HEADER
   
        for(ArticleListAdapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
   
        return total;
    }
   
    /**
     * Each section's types are offset by the counts before it: with two sections of two types
     * each, the first uses 1 and 2 and the second 3 and 4; -1 means past the end.
     */
    @Override
    public int getItemViewType(int position) {
   
        int type = 1;
        for(Object section : this.sections.keySet()) {
            ArticleListAdapter adapter = sections.get(section);
             
            int size = adapter.getCount() + 1;
   
            // check if position falls inside this section
            if(position == 0) return TYPE_SECTION_HEADER;
            if(position < size) return type + adapter.getItemViewType(--position);
   
            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        
        return -1;
    }
   
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
   
    /**
     * areAllItemsEnabled always returns true, so headers are clickable too, which the header click
     * in FrontPageActivity needs.
     */
    @Override
    public boolean isEnabled(int position) {
        if (areAllItemsEnabled()) return true;
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }
   
    /**
     * sectionnum counts sections passed, so headers draws the title at the matching index.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
   
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            ArticleListAdapter adapter = sections.get(section);
             
            int size = adapter.getCount() + 1;
   
            // check if position falls inside this section
            if(position == 0) return headers.getView(sectionnum, convertView, parent);
            if(position < size) return adapter.getView(--position, convertView, parent);
   
            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        
        return null;
    }
   
    /**
     * The id is just the list position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
   
}
