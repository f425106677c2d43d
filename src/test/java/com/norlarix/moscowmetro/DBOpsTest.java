/*
 * Tests DBOps against the shipped database by calling it in the order Main does: create and open
 * the database, read settings and line inclusion, list the picker stations, then select both
 * stations, make the route tables and search. Inputs go in through Global and results come back
 * through Global or the returned rows, so every test starts from reset values. Each helper opens
 * its own DBOps and closes it after use.
 */
package com.norlarix.moscowmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// DBOps on the shipped database moscow1
@RunWith(RobolectricTestRunner.class)
public class DBOpsTest {

	@Before
	public void freshState() {
		// Runs before every test, since earlier tests leave changed settings, sort order and limit
		// in Global.
		resetGlobal();
	}

	// Global's state outlives a test; a new start of the app would begin with these values
	public static void resetGlobal() {
		Global.toggleVibration = Global.toggleToast = "ON";
		Global.langset = Global.toggleEnhStationSearch = "";
		Global.tooltip = 0;
		Global.linesAll.clear();
		Global.linesExcluded.clear();
		Global.language = "en";
		Global.sortByStops = "Y";
		Global.sortByChanges = "N";
		Global.limit = 20;
		Global.spinner = Global.toastFilterOnce = "";
		Global.stationMap = null;
		Global.linenames = null;
	}

	// As the app starts: the database in place and open, settings, lines and the picker's stations read
	private DBOps start() throws Exception {
		DBOps db = new DBOps(RuntimeEnvironment.getApplication());
		db.createDataBase();
		db.openDataBase();
		db.getUserSettings();
		db.fetchLineInclusion();
		Global.lineDetailsCallingActivity = "MainSpinnerTouch";
		// A fresh list, as in Main.lineDetails, so the rows are not added to those of an earlier
		// test.
		Global.stnlineslist = new ArrayList<HashMap<String, String>>();
		db.lineDetails();
		return db;
	}

	// The routes between two stations, a route a line: its legs "line: from - to", then changes and stops
	private List<String> search(String from, String to) throws Exception {
		DBOps db = start();
		Global.spinner = "S";
		Global.sname = from;
		db.spinnerStationSelect();
		Global.spinner = "D";
		Global.dname = to;
		db.spinnerStationSelect();
		db.createEmptyRoutetables();
		ArrayList<HashMap<String, String>> rows = db.searchRoutes();
		db.close();
		List<String> routes = new ArrayList<String>();
		String route = "";
		// Row 0 is the heading; a leg row has its line code in 6, a route's last row has Changes
		// in 2 and Stops in 3, and other rows are skipped. Legs gather in route until that last
		// row closes it, e.g. Sokolnicheskaya: Lubyanka - Okhotny Ryad; Changes: 0, Stops: 1.
		for (HashMap<String, String> row : rows.subList(1, rows.size())) {
			if (!row.get("6").equals("")) {
				route += row.get("1") + ": " + row.get("2") + " - " + row.get("3") + "; ";
			} else if (row.get("2").startsWith("Changes")) {
				routes.add(route + row.get("2") + ", " + row.get("3"));
				route = "";
			}
		}
		return routes;
	}

	@Test
	public void firstStartCopiesTheAssetLaterStartsKeepItWithTheSettingsAndANewVersionReplacesIt() throws Exception {
		DBOps db = start();
		// The shipped database has 8 lines.
		assertEquals(8, db.fetchLines().size());
		Global.toggleVibration = "OFF";
		Global.toggleToast = "OFF";
		Global.langset = "ru";
		Global.tooltip = 3;
		Global.toggleEnhStationSearch = "Y";
		db.saveUserSettings();
		db.close();
		// Clears the settings in memory, so the next start can only find them in the database.
		resetGlobal();

		start().close();
		assertEquals(Arrays.asList("OFF", "OFF", "ru", "Y"), Arrays.asList(Global.toggleVibration,
				Global.toggleToast, Global.langset, Global.toggleEnhStationSearch));
		assertEquals(3, Global.tooltip);

		// DB_VERSION is raised to 2 by reflection, so the next start sees a newer version and
		// copies the asset again; finally puts 1 back for the other tests.
		Field version = DBOps.class.getDeclaredField("DB_VERSION");
		version.setAccessible(true);
		version.setInt(null, 2);
		try {
			// Had the saved settings survived, this would read OFF again after start.
			Global.toggleVibration = "ON";
			db = start();
			assertEquals("ON", Global.toggleVibration);
			assertEquals(8, db.fetchLines().size());
			db.close();
		} finally {
			version.setInt(null, 1);
		}
	}

	@Test
	public void searchRoutesFindsDirectOneChangeAndTwoChangeRoutes() throws Exception {
		assertEquals(Arrays.asList("Sokolnicheskaya: Lubyanka - Okhotny Ryad; Changes: 0, Stops: 1"),
				search("Lubyanka", "Okhotny Ryad"));
		assertEquals("Kaluzhsko-Rizhskaya: Sukharevskaya - Kitay-Gorod; "
				+ "Tagansko-Krasnopresnenskaya: Kitay-Gorod - Pushkinskaya; Changes: 1, Stops: 3",
				search("Sukharevskaya", "Pushkinskaya").get(0));
		// Sokolnicheskaya and Tagansko-Krasnopresnenskaya meet only through a third line; the
		// change at Chistye Prudy goes on from Turgenevskaya
		assertEquals("Sokolnicheskaya: Lubyanka - Chistye Prudy; Kaluzhsko-Rizhskaya: Turgenevskaya - Kitay-Gorod; "
				+ "Tagansko-Krasnopresnenskaya: Kitay-Gorod - Pushkinskaya; Changes: 2, Stops: 3",
				search("Lubyanka", "Pushkinskaya").get(0));
	}

	@Test
	public void aCircleLegCountsTheShortWayRound() throws Exception {
		// Positions 1 and 6 of 7: one stop past the end of the numbering and one more
		assertEquals("Koltsevaya (circle): Park Kultury - Krasnopresnenskaya; Changes: 0, Stops: 2",
				search("Park Kultury", "Krasnopresnenskaya").get(0));
		// The second route, not the first, is the one over the Big Circle.
		assertEquals("Kaluzhsko-Rizhskaya: Botanichesky Sad - Rizhskaya; "
				+ "Bolshaya Koltsevaya (Big Circle): Rizhskaya - Delovoy Tsentr; Changes: 1, Stops: 2",
				search("Botanichesky Sad", "Delovoy Tsentr").get(1));
	}

	@Test
	public void searchRoutesLeavesOutExcludedLinesAndTheLineUnderConstruction() throws Exception {
		// Both stations lie on the Monorail only, which is shipped excluded
		assertTrue(search("Timiryazevskaya", "Ulitsa Sergeya Eyzenshteyna").isEmpty());
		// After start, the shipped exclusion holds only o1.
		assertEquals(Arrays.asList("o1"), Global.linesExcluded);
		assertTrue(search("Delovoy Tsentr", "Rublyovo-Arkhangelskoye").isEmpty());
		// Its only line is the one under construction
		assertEquals(new HashSet<String>(Arrays.asList("r1")), new HashSet<String>(Global.dline));
	}

	@Test
	public void routesAreOrderedByStopsOrByChangesUpToTheLimit() throws Exception {
		List<String> routes = search("Lubyanka", "Tekstilshchiki");
		// Sorted by stops, 4 stops with 2 changes comes before 5 stops with 1 change.
		assertTrue(routes.get(0).endsWith("Changes: 2, Stops: 4"));
		assertTrue(routes.get(2).endsWith("Changes: 1, Stops: 5"));
		Global.sortByStops = "N";
		Global.sortByChanges = "Y";
		// Sorted by changes with a limit of 1, only the one-change route remains.
		Global.limit = 1;
		assertEquals(Arrays.asList("Sokolnicheskaya: Lubyanka - Sokolniki; "
				+ "Bolshaya Koltsevaya (Big Circle): Sokolniki - Tekstilshchiki; Changes: 1, Stops: 5"),
				search("Lubyanka", "Tekstilshchiki"));
	}

	@Test
	public void aRouteLegOnACircleIsListedInTravelOrderPastTheEndOfTheNumbering() throws Exception {
		DBOps db = start();
		Global.stnlineslist = new ArrayList<HashMap<String, String>>();
		Global.lineDetailsCallingActivity = "RouteList";
		// Positions 1 to 6 of circle line e1, ascending: the short way runs 1, then the last
		// position 7, then 6, so three stations follow the heading and an empty row ends the list.
		Global.line = "e1";
		Global.stnrf = "1";
		Global.stnrt = "6";
		Global.ascdesc = "ASC";
		db.lineDetails();
		db.close();
		List<String> names = new ArrayList<String>();
		for (HashMap<String, String> row : Global.stnlineslist) {
			names.add(row.get("name"));
		}
		assertEquals(Arrays.asList("Koltsevaya (circle) (Park Kultury -> Kiyevskaya)", "Park Kultury",
				"Kiyevskaya", "Krasnopresnenskaya", ""), names);
	}

	@Test
	public void searchStationNearbyPicksTheNearestOpenStation() throws Exception {
		// About 60 m from Kitay-Gorod
		Global.lastKnownLat = 55.7569;
		Global.lastKnownLon = 37.6318;
		DBOps db = start();
		db.searchStationNearby();
		db.close();
		assertEquals("Kitay-Gorod", Global.nearbystation);
		// At Rublyovo-Arkhangelskoye, which is not open yet
		Global.lastKnownLat = 55.78;
		Global.lastKnownLon = 37.30;
		db = start();
		db.searchStationNearby();
		db.close();
		assertEquals("Delovoy Tsentr", Global.nearbystation);
	}

	@Test
	public void aChangedLineInclusionIsWrittenBackAndReadOnTheNextStart() throws Exception {
		DBOps db = start();
		for (HashMap<String, String> line : Global.lineinclusion) {
			if (line.get("line").equals("o1")) {
				// changed Y marks the row for updateLineInclusion to write.
				line.put("include", "ON");
				line.put("changed", "Y");
			}
		}
		db.updateLineInclusion();
		db.close();
		// search starts again, reading lineinclusion and linesExcluded from the database, so this
		// route proves the write was kept.
		assertEquals(Arrays.asList("Monorail: Timiryazevskaya - Ulitsa Sergeya Eyzenshteyna; Changes: 0, Stops: 1"),
				search("Timiryazevskaya", "Ulitsa Sergeya Eyzenshteyna"));
		// Row 5 of the inclusion is o1.
		assertEquals("ON", Global.lineinclusion.get(5).get("include"));
		assertFalse(Global.linesExcluded.contains("o1"));
	}
}
