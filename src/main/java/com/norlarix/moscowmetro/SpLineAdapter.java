/*
 * Shows line rows in its own layout, with a name and eighteen lettered columns, and narrows them
 * by a name search. The constructor stores the list as both the full and the shown list. getCount,
 * getItem and getView read only the shown list, while the Filter builds a subset from the full
 * list and swaps it in, then notifies the list to redraw. Rows whose "live" value is N show their
 * name in light grey.
 */
package com.norlarix.moscowmetro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// class for list view adapter
public class SpLineAdapter extends SimpleAdapter implements Filterable {
	// Field to store text colour in xml
	ColorStateList textCols;
	private Context myContext;
	private LayoutInflater mInflater;
	/**
	 * Full data set; filtering reads it but never changes it, so an empty search can bring back
	 * every row.
	 */
	private ArrayList<HashMap<String, String>> OriginalList;
	/**
	 * Rows currently shown. It starts as the same list object as OriginalList and is replaced, not
	 * edited, by publishResults.
	 */
	private ArrayList<HashMap<String, String>> FilteredList;

	public SpLineAdapter(Context context, ArrayList<HashMap<String, String>> items,
			int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		this.myContext = context;
		OriginalList = items;
		FilteredList = items;
		// Needed because getView inflates and binds its own layout instead of using
		// SimpleAdapter's binding.
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return FilteredList.size();
	}

	public Object getItem(int position) {
		return FilteredList.get(position);
	}

	/**
	 * Ids are positions in the filtered list, so they change when the filter changes.
	 */
	public long getItemId(int position) {
		// Id is the same as position
		return position;
	}

	// Main method to adjust the list view object
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TextView textViewx = null;
		TextView textView0 = null;
		TextView textView1 = null;
		TextView textView2 = null;
		TextView textView3 = null;
		TextView textView4 = null;
		TextView textView5 = null;
		TextView textView6 = null;
		TextView textView7 = null;
		TextView textView8 = null;
		TextView textView9 = null;
		TextView textView10 = null;
		TextView textView11 = null;
		TextView textView12 = null;
		TextView textView13 = null;
		TextView textView14 = null;
		TextView textView15 = null;
		TextView textView16 = null;
		TextView textView17 = null;

		if (v == null) {
			// Inflated without a parent only when there is no view to reuse. A recycled view keeps
			// its old texts until the assignments below overwrite them.
			v = mInflater.inflate(R.layout.listrowd, null);
		}

		textViewx = (TextView) v.findViewById(R.id.nam);
		textView0 = (TextView) v.findViewById(R.id.a);
		textView1 = (TextView) v.findViewById(R.id.b);
		textView2 = (TextView) v.findViewById(R.id.c);
		textView3 = (TextView) v.findViewById(R.id.d);
		textView4 = (TextView) v.findViewById(R.id.e);
		textView5 = (TextView) v.findViewById(R.id.g);
		textView6 = (TextView) v.findViewById(R.id.h);
		textView7 = (TextView) v.findViewById(R.id.i);
		textView8 = (TextView) v.findViewById(R.id.j);
		textView9 = (TextView) v.findViewById(R.id.k);
		textView10 = (TextView) v.findViewById(R.id.l);
		textView11 = (TextView) v.findViewById(R.id.m);
		textView12 = (TextView) v.findViewById(R.id.n);
		textView13 = (TextView) v.findViewById(R.id.o);
		// Column F binds to id f even though it is read after O. Only the key-to-id pairs matter,
		// not their order.
		textView14 = (TextView) v.findViewById(R.id.f);
		textView15 = (TextView) v.findViewById(R.id.p);
		textView16 = (TextView) v.findViewById(R.id.q);
		textView17 = (TextView) v.findViewById(R.id.r);

		// Store text colour to field
		if (textCols == null) {
			textCols = textViewx.getTextColors();
		}

		// Get data from list
		HashMap<String, String> row = FilteredList.get(position);
		// A key missing from the row gives null, which setText shows as empty text.
		textViewx.setText(row.get("name"));
		textView0.setText(row.get("A"));
		textView1.setText(row.get("B"));
		textView2.setText(row.get("C"));
		textView3.setText(row.get("D"));
		textView4.setText(row.get("E"));
		textView5.setText(row.get("G"));
		textView6.setText(row.get("H"));
		textView7.setText(row.get("I"));
		textView8.setText(row.get("J"));
		textView9.setText(row.get("K"));
		textView10.setText(row.get("L"));
		textView11.setText(row.get("M"));
		textView12.setText(row.get("N"));
		textView13.setText(row.get("O"));
		textView14.setText(row.get("F"));
		textView15.setText(row.get("P"));
		textView16.setText(row.get("Q"));
		textView17.setText(row.get("R"));
		// Without this reset a recycled view could keep the grey set for a non-live row.
		textViewx.setTextColor(textCols); // Reset all text color, in case
											// system wide setup changed

		String live = row.get("live");
		// Grey is set only for exactly "N"; a missing or other value keeps the reset colour.
		if (live != null) {
			if (live.equals("N")) {
				textViewx.setTextColor(Color.LTGRAY);
			}
		}
		return v;

	}

	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread. The list is swapped and the list view notified together,
				// so getCount and getView see the new size.
				FilteredList = (ArrayList<HashMap<String, String>>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on a worker thread; it only reads OriginalList and builds a new list, never
				// editing the shown one.
				FilterResults Results = new FilterResults();
				ArrayList<HashMap<String, String>> FilteredArrList = new ArrayList<HashMap<String, String>>();
				if (constraint == null || constraint.length() == 0) {
					Results.values = OriginalList;
					Results.count = OriginalList.size();
				} else {
					int ln = OriginalList.size();
					int k = 0;
					for (k = 0; k < ln; k++) {
						// Example: constraint "ARB" and name "Arbatskaya" both lower-case so that
						// "arb" is found, so the row is kept; an empty constraint skips this loop
						// and returns the full list.
						HashMap<String, String> datNAMES = OriginalList.get(k);
						// Substring test on the lower-cased name and constraint.
						if (datNAMES.get("name").toLowerCase()
								.contains(constraint.toString().toLowerCase())) {
							FilteredArrList.add(datNAMES);
						}
					}
					Results.values = FilteredArrList;
					Results.count = FilteredArrList.size();
				}
				return Results;
			}
		};
		return filter;
	}

}
