/*
 * Adapter that shows Quote rows with the platform two-line item layout: the first line carries the
 * name with amount and unit price, the second the description.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.valtavik.mdo.R;

import java.util.List;

public class QuoteListAdapter extends ArrayAdapter<Quote> {
	private Context context_m;
	private List<Quote> list_m;

	static class ViewHolder {
		TextView name_m;
		TextView description_m;
	}

	public QuoteListAdapter(Context context, int resource, List<Quote> objects) {
		super(context, resource, objects);
		context_m = context;
		list_m = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is built on each call and stored as the tag at the end; the recycled view's
		// old tag is never read.
		final ViewHolder holder = new ViewHolder();
		final Quote quote = list_m.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context_m
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layout = android.R.layout.simple_list_item_2;
			convertView = inflater.inflate(layout, parent, false);
		}

		// Create the view's
		if (quote != null) {
			holder.name_m = (TextView) convertView
					.findViewById(android.R.id.text1);
			holder.description_m = (TextView) convertView
					.findViewById(android.R.id.text2);

			holder.name_m.setTextColor(context_m.getResources().getColor(
					R.color.black));
			holder.description_m.setTextColor(context_m.getResources().getColor(
					R.color.black));

			// A zero price shows the name alone in bold; otherwise amount and price are appended,
			// for example name Pipe, amount 2.0 and price 15.5 give Pipe 2.0 x 15.5.
			if (quote.price_m != 0) {
				holder.name_m.setText(quote.getName() + " " + quote.amount_m
						+ " x " + quote.price_m);
			} else {
				holder.name_m.setText(quote.getName());
				holder.name_m.setTypeface(null, Typeface.BOLD);
			}

			holder.description_m.setText(quote.getDescription());
		}

		convertView.setTag(holder);

		return convertView;
	}
}
