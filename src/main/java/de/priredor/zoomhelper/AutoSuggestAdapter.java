package de.priredor.zoomhelper;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Drop-down list of an AutoCompleteTextView: ArrayAdapter's filter offers the names that start
 * with what was typed.
 */
public class AutoSuggestAdapter extends ArrayAdapter<String> {

    public AutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setData(List<String> list) {
        clear();
        addAll(list);
    }
}
