/*
 * Shows each Location as a single text row holding its site name, using the
 * site_search_result_item layout. A recycled view is reused when one is given.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.valtavik.mdo.R;

import java.util.List;

public class LocationMiniListAdapter  extends ArrayAdapter<Location>
{
    private Context context_m;
    private List<Location> list_m;

    public LocationMiniListAdapter(Context context, int resource,
            List<Location> objects)
    {
        super(context, resource, objects);
        context_m = context;
        list_m    = objects;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context_m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.site_search_result_item, null);
        }
        
        // Only the text is overwritten on a recycled view, which is safe here because the row
        // shows nothing else.
        final TextView textView = (TextView)v.findViewById(R.id.text1);
        final Location loc      = list_m.get(position);
        textView.setText(loc.getSiteName());
        
        return v;
    }

}
