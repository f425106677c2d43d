/*
 * Runs the app's single screen: one ListView whose rows and tap handling switch with the view
 * field, fed by DBOps through the shared state in Global. onCreate puts the database in place,
 * reads the settings, the language and the line inclusion, then lists the stations; two taps on
 * that list pick source and destination and run the route search. Every step opens its own DBOps
 * and closes it, so a method sets its inputs in Global before the call and reads the results from
 * Global or the return value afterwards. Back returns to the station list from any other view.
 */
package com.norlarix.moscowmetro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

// Launcher: one list that shows the stations, the routes found, a route leg's stations, the
// route filter, the lines or one line's stations
public class Main extends AppCompatActivity {
	// properties
	ListView lv;
	EditText search;
	/**
	 * Names what the list shows: stations, routes, lines, filter, or the caller name Main or
	 * RouteList for one line's stations; taps and back are chosen by it.
	 */
	String view = "";
	/**
	 * Kept apart from Global.stnlineslist, which lineDetails replaces with a new list on every
	 * call, so back can show the pickers again without a query.
	 */
	ArrayList<HashMap<String, String>> stationRows;
	/**
	 * All routes of the last search; showRoutes filters a copy, so ticking a line again brings its
	 * routes back.
	 */
	ArrayList<HashMap<String, String>> routes = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		lv = (ListView) findViewById(R.id.list);
		search = (EditText) findViewById(R.id.search);
		// The asset is copied on the first start
		DBOps db = new DBOps(this);
		try {
			db.createDataBase();
		} catch (IOException ioe) {
			// A failed copy ends the start with an Error rather than going on without the
			// database.
			throw new Error("Unable to create database");
		}
		db.close();
		db = openDataBase();
		db.getUserSettings();
		// A saved language wins over the device's
		if (Global.langset.equals("")) {
			Global.language = Locale.getDefault().getLanguage();
		} else {
			Global.language = Global.langset;
		}
		// Must run before any tap: chooseStation and showLines read Global.lineinclusion.
		db.fetchLineInclusion();
		db.close();
		loadStations();

		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Only the station list is filtered; filterStations casts the adapter to
				// SpLineAdapter, which the routes, lines and filter views do not use.
				if (view.equals("stations")) {
					filterStations();
				}
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> row = (HashMap<String, String>) parent.getAdapter().getItem(position);
				if (view.equals("stations")) {
					if (row.get("stn") != null) {
						chooseStation(row.get("name"));
					}
				} else if (view.equals("routes")) {
					// A leg row carries its line code
					if (!row.get("6").equals("")) {
						showLeg(row);
					}
				} else if (view.equals("lines")) {
					// lineDetails reads Global.line, so it is set first; with the caller Main the
					// whole line is listed.
					Global.line = row.get("line");
					showLineDetails("Main");
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressWarnings("unchecked")
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> row = (HashMap<String, String>) parent.getAdapter().getItem(position);
				// Only station rows have a stn; headings and routes have none
				if (row.get("stn") == null) {
					return false;
				}
				// StationDetails reads both values from Global, so they are set before it starts.
				Global.stationMap = row;
				Global.station = row.get("name");
				startActivity(new Intent(Main.this, StationDetails.class));
				return true;
			}
		});
	}

	/**
	 * A failed open is only printed; the caller still gets the DBOps and goes on with it.
	 */
	private DBOps openDataBase() {
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		return db;
	}

	// Stations of the included lines, for choosing source and destination
	private void loadStations() {
		lineDetails("MainSpinnerTouch");
		// Holds the list just built; the next lineDetails call builds a new one and leaves this
		// one as it is.
		stationRows = Global.stnlineslist;
		showStations();
	}

	private void showStations() {
		view = "stations";
		showStationList(stationRows);
		// Applies the text still in the search box, so the station list comes back filtered as the
		// user left it.
		filterStations();
	}

	private void filterStations() {
		((SpLineAdapter) lv.getAdapter()).getFilter().filter(search.getText().toString());
	}

	// The first tap chooses the source, the next the destination, and then the routes are searched
	private void chooseStation(String name) {
		DBOps db = openDataBase();
		// Empty at start and D after a search, so the next tap after a finished search picks a new
		// source.
		if (!Global.spinner.equals("S")) {
			Global.spinner = "S";
			Global.sname = name;
			// Reads Global.spinner to know which end it fills, such as Global.sline for the
			// source.
			db.spinnerStationSelect();
			setTitle(getResources().getString(R.string.sRfrom) + " " + name);
		} else {
			Global.spinner = "D";
			Global.dname = name;
			db.spinnerStationSelect();
			// Runs before searchRoutes on the same connection, which the route tables live in.
			db.createEmptyRoutetables();
			routes = db.searchRoutes();
			setTitle(Global.sname + " -> " + Global.dname);
			// Every line of the routes starts ticked in the route filter
			for (String line : Global.routesLines) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("line", line);
				// If no inclusion row matches the code, the filter row gets no linename.
				for (HashMap<String, String> inclusion : Global.lineinclusion) {
					if (inclusion.get("line").equals(line)) {
						row.put("linename", inclusion.get("linename"));
					}
				}
				row.put("include", "ON");
				row.put("changed", "");
				Global.linefiltration.add(row);
			}
			// showRoutes never reads its View, so null is enough.
			showRoutes(null);
		}
		// Temporary tables live once per connection, so each search has its own
		db.close();
	}

	// Routes that use an unticked line of the route filter are left out
	public void showRoutes(View clickedButton) {
		ArrayList<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> row : routes) {
			boolean excluded = false;
			for (String line : Global.routesLinesExcl) {
				// Codes are compared whole: rL g1,h1 splits to g1 and h1, so an excluded g1 hides
				// the route while g10 would not.
				if (Arrays.asList(row.get("rL").split(",")).contains(line)) {
					excluded = true;
				}
			}
			if (!excluded) {
				shown.add(row);
			}
		}
		view = "routes";
		Global.SpAdapterCallingActivity = "Main";
		// Columns 1, 2 and 3 of a route row fill the line, from and to views.
		lv.setAdapter(new SpAdapter(this, shown, R.layout.liststndet, new String[] { "1", "2", "3" },
				new int[] { R.id.line, R.id.fnam, R.id.tnam }));
	}

	// The query needs the lower position first; ascdesc keeps the direction of travel
	private void showLeg(HashMap<String, String> row) {
		// For from 6 and to 1: stnrf 1, stnrt 6 and ascdesc DESC, so the stations come out from 6
		// down to 1.
		int from = Integer.parseInt(row.get("4"));
		int to = Integer.parseInt(row.get("5"));
		Global.line = row.get("6");
		Global.stnrf = Integer.toString(Math.min(from, to));
		Global.stnrt = Integer.toString(Math.max(from, to));
		if (from < to) {
			Global.ascdesc = "ASC";
		} else {
			Global.ascdesc = "DESC";
		}
		showLineDetails("RouteList");
	}

	private void showLineDetails(String callingActivity) {
		lineDetails(callingActivity);
		// Neither Main nor RouteList is stations, so back from one line returns to the pickers.
		view = callingActivity;
		showStationList(Global.stnlineslist);
	}

	// lineDetails adds to Global.stnlineslist, so each call starts it afresh
	private void lineDetails(String callingActivity) {
		Global.stnlineslist = new ArrayList<HashMap<String, String>>();
		// lineDetails decides by this name which stations to list.
		Global.lineDetailsCallingActivity = callingActivity;
		DBOps db = openDataBase();
		db.lineDetails();
		db.close();
	}

	private void showStationList(ArrayList<HashMap<String, String>> rows) {
		lv.setAdapter(new SpLineAdapter(this, rows, R.layout.listrowd,
				new String[] { "name" }, new int[] { R.id.nam }));
	}

	public void showFilter(View clickedButton) {
		// The filter rows toggle Global.routesLinesExcl; showRoutes applies those changes when the
		// routes are shown again.
		view = "filter";
		Global.SpAdapterCallingActivity = "InPlaceFilterLines";
		showLineList(Global.linefiltration);
	}

	public void showLines(View clickedButton) {
		view = "lines";
		Global.SpAdapterCallingActivity = "FilterLines";
		showLineList(Global.lineinclusion);
	}

	private void showLineList(ArrayList<HashMap<String, String>> lines) {
		// The toggle and check box handlers match fnam with the row's line code
		lv.setAdapter(new SpAdapter(this, lines, R.layout.liststndet,
				new String[] { "linename", "line", "branch", "include" },
				new int[] { R.id.line, R.id.fnam, R.id.tnam, R.id.onofftext }));
	}

	// Keeps the lines switched on and off; excluded lines leave the pickers
	public void save(View clickedButton) {
		DBOps db = openDataBase();
		// Writes back the rows marked changed, then the settings; loadStations then rebuilds the
		// pickers from the new inclusion.
		db.updateLineInclusion();
		db.saveUserSettings();
		db.close();
		loadStations();
	}

	public void nearby(View clickedButton) {
		// Without the permission it only asks; onRequestPermissionsResult calls nearby again once
		// it is granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Network first, then GPS; with neither known a toast says so and nothing changes.
		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location == null) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.noLocation),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Global.lastKnownLat = location.getLatitude();
		Global.lastKnownLon = location.getLongitude();
		DBOps db = openDataBase();
		db.searchStationNearby();
		db.close();
		// The nearest station becomes the source
		Global.spinner = "";
		chooseStation(Global.nearbystation);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first entry, fine location, is checked; an empty result, as when the request is
		// cancelled, does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			nearby(null);
		}
	}

	@Override
	public void onBackPressed() {
		// Only from the station list does back leave the activity.
		if (view.equals("stations")) {
			super.onBackPressed();
		} else {
			showStations();
		}
	}
}
