/*
 * Shows the lines that serve the station in Global.stationMap, each with an optional via note, and
 * opens the station's location in a map app. onStart rebuilds the list on every start. It reuses
 * Global.linenames, or loads lines from the database when that cache is empty. It keeps lines
 * whose code has a non-empty entry in the station map and hands the rows to SpAdapter with a
 * heading at position 0. googMap builds a geo URI from the station's coordinates.
 */
package com.norlarix.moscowmetro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StationDetails extends AppCompatActivity {
	// properties
	DBOps db = new DBOps(this);
	Vibrator Vib;
	NetworkInfo ni;
	ConnectivityManager cm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_details);
		Vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Global.stationMap == null) {
			// Something went wrong quit
			finish();
			return;
		}
		// Layout title with station name
		setTitle(String.format(getResources().getString(R.string.SDTitle), Global.station));
		// Read data from global variable or load from db
		ArrayList<HashMap<String, String>> linenames = new ArrayList<HashMap<String, String>>();
		if (Global.linenames == null || Global.linenames.size()<=0) {
			// A failed open is only printed; fetchLines still runs, and the cache is filled only
			// when it returns a list.
			try {
				db.openDataBase();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			linenames = db.fetchLines();
			db.close();
			if (linenames != null) {
				Global.linenames = linenames;
			}
		} else {
			linenames = Global.linenames;
		}
		// Create list view object
		HashMap<String, String> lineEntry; // Data to display in row
		HashMap<String, String> row = new HashMap<String, String>(); // Row to be added to listview
		// Set up list and populate with lines
		ArrayList<HashMap<String, String>> NAMES = new ArrayList<HashMap<String, String>>();
		// Set up station name and "lines" heading
		// Added first because SpAdapter styles position 0 as the heading.
		row.put("1", String.format(getResources().getString(R.string.SDLines), Global.station)); // Heading
		NAMES.add(row);
		// Populate with lines
		if (linenames != null) {
			int ln = linenames.size();
			int k = 0;
			for (k = 0; k < ln; k++) { // All linenames from db
				lineEntry = linenames.get(k);
				String field = lineEntry.get("lincode");
				String line = lineEntry.get("name");
				// Locale.UK keeps lower-casing the same whatever the device language; the lowered
				// code is then searched for each via entry's line value.
				String lineField = field.toLowerCase(Locale.UK);

				int cv = Global.vialist.size();
				int j = 0;
				String stname = Global.stationMap.get("stn");
				String stvianame = "";
				String viain = "";
				// The first vialist entry for this station whose line value is contained in the
				// lowered line code sets the note; with no match the note stays empty.
				for (j = 0; j < cv; j++) {
					HashMap<String, String> vialist = Global.vialist.get(j);
					String viastname = vialist.get("stn");
					String vialine = vialist.get("line");
					if (viastname.equals(stname) && lineField.contains(vialine)) {
						viain = vialist.get("vianame");
						stvianame = "via " + viain;
						break;
					}
				}

				// The station map is keyed by line code; a non-empty value means the station lies
				// on that line.
				String position = Global.stationMap.get(field);
				if (position != null && !position.equals("")) { // Station is on this line
					row = new HashMap<String, String>();
					row.put("1", line); // Line name
					row.put("2", stvianame);
					// The third column stays empty, so SpAdapter styles every line row medium and
					// white.
					row.put("3", "");
					NAMES.add(row);
				}
			}
		}
		// Populate list with station lines
		ListView lv = (ListView) findViewById(R.id.listStationDetails);
		// Set before the adapter because SpAdapter reads it on each getView; this value makes
		// position 0 the heading.
		Global.SpAdapterCallingActivity = "StationDetails";
		lv.setAdapter(new SpAdapter(StationDetails.this, NAMES,
				R.layout.liststndet, new String[] { "1", "2", "3" },
				new int[] { R.id.line, R.id.fnam, R.id.tnam }));

		if (Global.stationMap.get("live").equals("N")) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.underconsS), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler named in a layout.
	 */
	public void googMap(View clickedButton) {
		// Call map application
		String lat = Global.stationMap.get("lat");
		String lon = Global.stationMap.get("lon");
		if (lat != null) {
			if (lon != null) {
				// Example: lat 55.75 and lon 37.62 give "geo:55.75,37.62". If either value is
				// missing, nothing happens.
				String q = "geo:" + lat + "," + lon;
				// Any active network counts; null means not connected, and the toast is shown
				// instead.
				ni = cm.getActiveNetworkInfo();

				if (ni != null) {
					// Vibration
					if (Global.toggleVibration.equals("ON")) {
						Vib.vibrate(100);
					}
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse(q));
					// Started only if some app can handle the geo URI, so a device without one
					// gets no map and no error.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				} else { // Not connected
					Toast.makeText(getBaseContext(),
									"Internet OFF, Map cannot be shown",
									Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
}
