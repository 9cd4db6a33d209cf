/*
 * An ArrayAdapter of strings whose filter never narrows the list, so the drop-down always offers
 * every item. setData replaces all items. The filter just reports the current item count and
 * refreshes the view, so typed text changes nothing that is shown.
 */
package de.priredor.zoomhelper;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * Drop-down list of an AutoCompleteTextView: whatever the user types, it offers all the given names.
 */
public class AutoSuggestAdapter extends ArrayAdapter<String> {

    public AutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setData(List<String> list) {
        clear();
        addAll(list);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Filter passes this count to the AutoCompleteTextView after publishResults, and a
                // count of zero closes the drop-down. values stays unset because publishResults
                // never reads it.
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
