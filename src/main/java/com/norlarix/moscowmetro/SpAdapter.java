/*
 * Colours and styles each row of a SimpleAdapter list of line names, and wires the row's toggle or
 * checkbox to the app's line filter state. getView first lets SimpleAdapter fill the line, fnam
 * and tnam texts from the row map. It then picks a background colour by exact line or bus name,
 * and chooses heading or body text style by position and by which texts are empty. The shared
 * Global.SpAdapterCallingActivity decides whether position 0 is a heading and which filter control
 * is shown. Click listeners write the new ON or OFF state back into the row's onofftext view,
 * Global line lists and exclusion lists.
 */
package com.norlarix.moscowmetro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

// class for list view adapter
public class SpAdapter extends SimpleAdapter {
	// Field to store text colour in xml
	ColorStateList textCols;
	/**
	 * Kept to look up colour and string resources on every bind and inside the click listeners.
	 */
	private Context myContext;

	/**
	 * Passes the rows and the key-to-view mapping straight to SimpleAdapter, which fills the
	 * mapped views; only the context is kept here.
	 */
	public SpAdapter(Context context, List<HashMap<String, String>> items,
			int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		this.myContext = context;
	}

	// Main method to adjust the list view object
	public View getView(int position, View convertView, ViewGroup parent) {
		// SimpleAdapter reuses convertView when one is given and sets each mapped view's text from
		// this row. Because views are recycled, every colour or style set below must be reset or
		// overwritten for rows that don't need it.
		View v = super.getView(position, convertView, parent);
		// The layout given to this adapter must contain all six of these ids, as the views are
		// used below without null checks.
		TextView textView1 = (TextView) v.findViewById(R.id.line);
		TextView textView2 = (TextView) v.findViewById(R.id.fnam);
		TextView textView3 = (TextView) v.findViewById(R.id.tnam);
		TextView onofftext = (TextView) v.findViewById(R.id.onofftext);
		ToggleButton OnOff = (ToggleButton) v.findViewById(R.id.onoff);
		CheckBox onOff2 = (CheckBox) v.findViewById(R.id.checkBox);
		// Store text colour to field
		if (textCols == null) {
			// Captured once, from the first view bound, before any colour is changed, so the
			// layout's own colour list can be restored on heading rows later.
			textCols = textView1.getTextColors();
		}
		// Cleared first because a recycled view may still carry a previous row's line colour or
		// the back colour.
		textView1.setBackgroundColor(Color.TRANSPARENT);
		if (position > 0) { // Not heading
			textView1.setTextColor(myContext.getResources().getColor(
					R.color.white));
		} else {
			textView1.setTextColor(textCols); // Reset all text color, in case
												// system wide setup changed
		}
		textView2.setBackgroundColor(Color.TRANSPARENT);
		textView3.setBackgroundColor(Color.TRANSPARENT);
		// Determine colours for list
		String t1str = textView1.getText().toString();
		String t2str = textView2.getText().toString();
		String t3str = textView3.getText().toString();
		// Each test compares the exact displayed text, English or Russian, against one line name.
		// All names are distinct, so at most one of these branches sets the background. Any other
		// text, such as a station name, keeps the transparent background.
		if (t1str.equals("Sokolnicheskaya") || t1str.equals("Сокольническая")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c1));
		}
		if (t1str.equals("Zamoskvoretskaya") || t1str.equals("Замоскворецкая")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c2));
		}
		if (t1str.equals("Arbatsko-Pokrovskaya")
				|| t1str.equals("Арбатско-Покровская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c3));
		}
		if (t1str.equals("Filyovskaya") || t1str.equals("Филёвская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c4));
		}
		if (t1str.equals("Koltsevaya (circle)")
				|| t1str.equals("Кольцевая")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c5));
		}
		if (t1str.equals("Kaluzhsko-Rizhskaya") || t1str.equals("Калужско-Рижская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c6));
		}
		if (t1str.equals("Tagansko-Krasnopresnenskaya")
				|| t1str.equals("Таганско-Краснопресненская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c7));
		}
		// Two line names share colour c8 here.
		if (t1str.equals("Kalininskaya") || t1str.equals("Калининская")
				|| t1str.equals("Solntsevskaya") || t1str.equals("Солнцевская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c8));
		}
		if (t1str.equals("Serpukhovsko-Timiryazevskaya")
				|| t1str.equals("Серпуховско-Тимирязевская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c9));
		}
		if (t1str.equals("Lyublinsko-Dmitrovskaya")
				|| t1str.equals("Люблинско-Дмитровская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c10));
		}
		if (t1str.equals("Bolshaya Koltsevaya (Big Circle)")
				|| t1str.equals("Большая кольцевая")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c11));
		}
		if (t1str.equals("Butovskaya") || t1str.equals("Бутовская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c12));
		}
		if (t1str.equals("Monorail") || t1str.equals("Монорельс")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c13));
		}
		if (t1str.equals("Moscow Central Circle")
				|| t1str.equals("Московское центральное кольцо")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c14));
		}
		if (t1str.equals("Nekrasovskaya") || t1str.equals("Некрасовская")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.c15));
		}
		// Airport express names share one colour; the escaped literals are compared as they stand,
		// so the displayed text must match them code point for code point.
		if (t1str.equals("Aeroexpress Sheremetyevo")
				|| t1str.equals("\u0410\u044d\u0440\u043e\u044d\u043a\u0441\u043f\u0440\u0435\u0441\u0441 \u0428\u0435\u0440\u0435\u043c\u0435\u0301\u0442\u044c\u0435\u0432\u043e")
				|| t1str.equals("Aeroexpress Domodedovo")
				|| t1str.equals("\u0410\u044d\u0440\u043e\u044d\u043a\u0441\u043f\u0440\u0435\u0441\u0441 \u0414\u043e\u043c\u043e\u0434\u0435\u0301\u0434\u043e\u0432\u043e")
				|| t1str.equals("Aeroexpress Vnukovo")
				|| t1str.equals("Аэроэкспресс Внуково")) {
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.ca));
		}
		// Bus numbers
		if (t1str.equals("Bus 851") || t1str.equals("автобус 851")
				|| t1str.equals("Bus 817") || t1str.equals("автобус 817")
				|| t1str.equals("Bus 308") || t1str.equals("автобус 308")
				|| t1str.equals("Bus 611") || t1str.equals("автобус 611")
				|| t1str.equals("Bus 911") || t1str.equals("автобус 911")
				|| t1str.equals("Bus 32") || t1str.equals("автобус 32")
				|| t1str.equals("Bus 441") || t1str.equals("автобус 441")
				|| t1str.equals("Bus 899") || t1str.equals("автобус 899")) {
			// Every listed bus shares colour cb; a bus number not in this list stays transparent.
			textView1.setBackgroundColor(myContext.getResources().getColor(
					R.color.cb));
		}
		// Heading row, unless the list is a filter list
		if ((position == 0)
				&& !(Global.SpAdapterCallingActivity.equals("FilterLines") || Global.SpAdapterCallingActivity
						.equals("InPlaceFilterLines"))) {
			// A text appearance can replace the text colour, so the cached colour is set again
			// right after it.
			textView1.setTextAppearance(myContext,
					android.R.style.TextAppearance_Medium);
			textView1.setTextColor(textCols);
		} else {
			// Rows are classed by which texts are empty, and the last matching test wins. Example:
			// texts "Kalininskaya", a via note, and "" pass both the second and third tests, so
			// the row ends medium and white.
			if (t1str.equals("") && !t2str.equals("")) {
				// Going to and fro
				textView1.setBackgroundColor(myContext.getResources().getColor(
						R.color.back));
				textView2.setBackgroundColor(myContext.getResources().getColor(
						R.color.back));
				textView3.setBackgroundColor(myContext.getResources().getColor(
						R.color.back));
				textView1.setTextAppearance(myContext,
						android.R.style.TextAppearance_Medium);
			}
			if (!t1str.equals("") && !t2str.equals("")) {
				// Line description
				textView1.setTextAppearance(myContext,
						android.R.style.TextAppearance_Small);
				textView1.setTextColor(myContext.getResources().getColor(
						R.color.white));
			}
			if (!t1str.equals("") && t3str.equals("")) {
				textView1.setTextAppearance(myContext,
						android.R.style.TextAppearance_Medium);
				textView1.setTextColor(myContext.getResources().getColor(
						R.color.white));
			}
		}
		// onofftext holds the row's stored filter state; any value other than "OFF", including
		// empty, shows as checked.
		String onoff = onofftext.getText().toString();
		// Choose toggle or checkbox box depending on class context

		if (Global.SpAdapterCallingActivity.equals("FilterLines")) {
			OnOff.setVisibility(View.VISIBLE);
			onOff2.setVisibility(View.GONE);
			if (onoff.equals("OFF")) {
				// On a recycled view the previous listener is still attached at this point, so
				// setChecked can fire it. That listener reads this row's texts and finds the state
				// already stored, so it writes nothing.
				OnOff.setChecked(false);
			} else {
				OnOff.setChecked(true);
			}
		}
		if (Global.SpAdapterCallingActivity.equals("InPlaceFilterLines")) {
			OnOff.setVisibility(View.GONE);
			onOff2.setVisibility(View.VISIBLE);
			if (onoff.equals("OFF")) {
				onOff2.setChecked(false);
			} else {
				onOff2.setChecked(true);
			}
		}
		// Handle toggle clicks for filters
		OnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Scratch values for one listener, overwritten on each callback; a new listener
			// replaces this one each time the view is bound.
			String currentonoff = "", wasonoff = "";

			public void onCheckedChanged(CompoundButton button, boolean state) {
				if (button.isChecked()) {
					currentonoff = "ON";
				} else {
					currentonoff = "OFF";
				}
				// The row is found through the button's parent view, not a captured position, so
				// fnam and onofftext must sit inside that parent. This keeps the listener right
				// after the view is recycled.
				View vpar = (View) button.getParent();
				TextView textView2 = (TextView) vpar.findViewById(R.id.fnam);
				String from = textView2.getText().toString();

				textView2 = (TextView) vpar.findViewById(R.id.onofftext);
				wasonoff = textView2.getText().toString();

				// Acts only when the new state differs from the state stored in the row's
				// onofftext, and then stores the new state there.
				if (!currentonoff.equals(wasonoff)) { // If change occur in O-X
													// status
					textView2.setText(currentonoff);
					// Every lineinclusion row whose "line" equals the fnam text is updated; the
					// loop does not stop at the first match. The changed flag marks the row as
					// edited.
					if (Global.lineinclusion != null
							&& Global.lineinclusion.size() > 0) { // New global
																	// line list
						int ln = Global.lineinclusion.size();
						int k = 0;
						for (k = 0; k < ln; k++) {
							HashMap<String, String> row = Global.lineinclusion.get(k);
							if (row.get("line").equals(from)) {
								// New off line status
								row.put("include", currentonoff);
								row.put("changed", "Y");
								// Populate excluded list
								if (currentonoff.equals("OFF")
										&& !Global.linesExcluded
												.contains(from)) {
									// The contains guard keeps linesExcluded free of duplicates,
									// so turning the same line off twice adds it once.
									Global.linesExcluded.add(from);
								}
								if (currentonoff.equals("ON")
										&& Global.linesExcluded.contains(from)) {
									Global.linesExcluded.remove(from);
								}
							}
						}
					}
					// Shown at most once while toastFilterOnce is empty. filterToast2 is a format
					// string whose placeholder receives the filterSave text.
					if (Global.toggleToast.equals("ON")) {
						if (Global.toastFilterOnce.equals("")) {
							Toast
									.makeText(
											myContext,
											myContext
													.getResources()
													.getString(
															R.string.filterToast1)
													+ String
															.format(myContext
																	.getResources()
																	.getString(
																			R.string.filterToast2),
																	myContext
																			.getResources()
																			.getString(
																					R.string.filterSave)),
											Toast.LENGTH_SHORT).show();
							Global.toastFilterOnce = "done";
						}
					}
				}
			}
		});

		// Handle checkbox clicks for filters
		onOff2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			String currentonoff = "", wasonoff = "";

			// Same flow as the toggle listener, but it writes Global.linefiltration and
			// Global.routesLinesExcl and shows no toast, so the two filter screens keep separate
			// state.
			public void onCheckedChanged(CompoundButton button, boolean state) {
				if (button.isChecked()) {
					currentonoff = "ON";
				} else {
					currentonoff = "OFF";
				}
				View vpar = (View) button.getParent();
				TextView textView2 = (TextView) vpar.findViewById(R.id.fnam);
				String from = textView2.getText().toString();

				textView2 = (TextView) vpar.findViewById(R.id.onofftext);
				wasonoff = textView2.getText().toString();

				if (!currentonoff.equals(wasonoff)) { // If change occur in O-X
													// status
					textView2.setText(currentonoff);
					if (Global.linefiltration != null
							&& Global.linefiltration.size() > 0) { // New global
																	// line list
						int ln = Global.linefiltration.size();
						int k = 0;
						for (k = 0; k < ln; k++) {
							HashMap<String, String> row = Global.linefiltration.get(k);
							if (row.get("line").equals(from)) {
								// New off line status
								row.put("include", currentonoff);
								row.put("changed", "Y");
								// Populate excluded list
								if (currentonoff.equals("OFF")
										&& !Global.routesLinesExcl
												.contains(from)) {
									Global.routesLinesExcl.add(from);
								}
								if (currentonoff.equals("ON")
										&& Global.routesLinesExcl.contains(from)) {
									Global.routesLinesExcl.remove(from);
								}
							}
						}
					}
				}
			}
		});
		// New listeners are attached on every call, so the returned view reports changes for the
		// row it currently shows.
		return v;
	}
}
