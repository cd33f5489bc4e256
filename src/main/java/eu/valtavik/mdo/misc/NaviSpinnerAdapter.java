/*
 * Feeds a navigation spinner with one flat list built from three sources, in this order: the fixed
 * root strings from resources, then the current location, then the given items. With n root
 * strings, positions 0 to n-1 are roots, position n is the location, and n+1 onward map to list
 * index position-n-1. getItem and getView both follow this layout.
 */
package eu.valtavik.mdo.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;

import java.util.List;

public class NaviSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    Context context_m;
    Location location_m;
    List<Item> list_m;

    public final String[] rootItems_m;

    public NaviSpinnerAdapter(Context context, Location location, List<Item> list) {
        context_m = context;
        location_m = location;
        list_m = list;
        rootItems_m = context_m.getResources().getStringArray(R.array.navi_root_items);
    }

    @Override
    public int getCount() {
        // The +1 is the location row. For example, 2 root strings and 3 items give 6 rows, and
        // position 3 maps to list index 0.
        return list_m.size() + rootItems_m.length + 1;
    }

    @Override
    public Object getItem(int position) {
        if(position > rootItems_m.length) {
            return list_m.get(position - rootItems_m.length - 1);
        } else if(position == rootItems_m.length) {
            return location_m;
        } else {
            return rootItems_m[position];
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context_m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView is reused as is; only a missing one is inflated.
            convertView = inflater.inflate(R.layout.navi_spinner_item, null);
        }

        TextView text = (TextView) convertView.findViewById(R.id.navi_spinner_heading);

        if(position < rootItems_m.length) {
            text.setText(rootItems_m[position]);
        } else if(position == rootItems_m.length) {
            // The location row shows its site name, while item rows show the item's name.
            text.setText(location_m.getSiteName());
        } else {
            text.setText(list_m.get(position - rootItems_m.length -1).getName());
        }

        return convertView;
    }
}
