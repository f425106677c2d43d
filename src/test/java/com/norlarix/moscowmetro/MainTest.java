/*
 * Drives Main under Robolectric the way a user does: rows are found by the values under a key in
 * the adapter, tapped through the list's click listeners, and buttons are found by their shown
 * text. Every read of the list first idles the loopers, so filters and new adapters have settled.
 * The tall screen in the configuration lets getChildAt reach every row a test needs, and Global is
 * reset before each activity is built.
 */
package com.norlarix.moscowmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Each job of the app, as a user does it from the launcher Main, on a screen where every line shows
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainTest {
	Main main;
	ListView list;

	@Before
	public void startMain() {
		// Reset before the build, since onCreate reads Global and earlier tests leave it changed.
		DBOpsTest.resetGlobal();
		main = Robolectric.buildActivity(Main.class).setup().get();
		list = (ListView) main.findViewById(R.id.list);
	}

	private static void idle() {
		// The adapter's filter hands its results over through another looper, so all loopers are
		// idled, then the main one that shows them.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The values under key of the rows that the list shows
	@SuppressWarnings("unchecked")
	private List<String> shown(String key) {
		idle();
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			values.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get(key));
		}
		return values;
	}

	private void tap(String key, String value) {
		int position = shown(key).indexOf(value);
		list.performItemClick(null, position, position);
		idle();
	}

	private void longTap(String name) {
		int position = shown("name").indexOf(name);
		// Calls the listener directly with no view, which Main's handler does not read.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private void press(int word) {
		ArrayList<View> buttons = new ArrayList<View>();
		// Matches the button's text in the current language; the first match is clicked.
		main.getWindow().getDecorView().findViewsWithText(buttons, main.getString(word), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		idle();
	}

	private void route(String from, String to) {
		tap("name", from);
		tap("name", to);
	}

	@Test
	@Config(qualifiers = "+ru")
	public void theStartCopiesTheDatabaseAndNamesStationsInTheDevicesLanguage() {
		assertEquals("ru", Global.language);
		assertEquals("Ботанический сад", shown("name").get(0));
	}

	@Test
	public void typedTextFiltersTheStations() {
		((EditText) main.findViewById(R.id.search)).setText("KIT");
		assertEquals(Arrays.asList("Kitay-Gorod"), shown("name"));
	}

	@Test
	public void theFirstTapChoosesTheSourceAndTheNextTheDestination() {
		tap("name", "Sukharevskaya");
		assertEquals("From Sukharevskaya", main.getTitle().toString());
		assertEquals(Arrays.asList("g1"), Global.sline);
		tap("name", "Pushkinskaya");
		assertEquals("Sukharevskaya -> Pushkinskaya", main.getTitle().toString());
		assertEquals(Arrays.asList("h1"), Global.dline);
	}

	@Test
	public void routesAreShownAndEachSearchHasItsOwnConnection() {
		route("Lubyanka", "Okhotny Ryad");
		// Back to the station list; the second search must then run on fresh route tables.
		main.onBackPressed();
		route("Sukharevskaya", "Pushkinskaya");
		// Row 0 is the heading, row 1 empty, then the two legs and the summary row with Stops in
		// 3.
		assertEquals(Arrays.asList("Line", "", "Kaluzhsko-Rizhskaya", "Tagansko-Krasnopresnenskaya", ""),
				shown("1").subList(0, 5));
		assertEquals(Arrays.asList("To", "", "Kitay-Gorod", "Pushkinskaya", "Stops: 3"), shown("3").subList(0, 5));
	}

	@Test
	public void aLegShowsItsStationsInTravelOrder() {
		route("Okhotny Ryad", "Lubyanka");
		// Taps the leg row by its line name in 1; the stations come out from Okhotny Ryad to
		// Lubyanka, the way travelled.
		tap("1", "Sokolnicheskaya");
		assertEquals(Arrays.asList("Sokolnicheskaya (Park Kultury -> Bulvar Rokossovskogo)", "Okhotny Ryad",
				"Lubyanka", ""), shown("name"));
	}

	@Test
	public void routesOnAnUntickedLineAreLeftOut() {
		route("Lubyanka", "Pushkinskaya");
		press(R.string.filter);
		assertEquals(Arrays.asList("Sokolnicheskaya", "Koltsevaya (circle)", "Tagansko-Krasnopresnenskaya",
				"Kaluzhsko-Rizhskaya", "Bolshaya Koltsevaya (Big Circle)"), shown("linename"));
		// Row 3 is Kaluzhsko-Rizhskaya, g1; its box unticks the line.
		CompoundButton box = (CompoundButton) list.getChildAt(3).findViewById(R.id.checkBox);
		box.performClick();
		assertEquals(Arrays.asList("g1"), Global.routesLinesExcl);
		// ticked again in the same row
		box.performClick();
		assertTrue(Global.routesLinesExcl.isEmpty());
		// A third click unticks it again, so g1 stays out when the routes are shown.
		box.performClick();
		press(R.string.routes);
		// More than one route, so the loop below checks something.
		assertTrue(shown("rL").size() > 1);
		for (String lines : shown("rL")) {
			assertTrue(!lines.contains("g1"));
		}
	}

	@Test
	public void aLineSwitchedOnAndSavedJoinsThePickers() {
		assertTrue(!shown("name").contains("Timiryazevskaya"));
		press(R.string.lines);
		assertEquals("o1", shown("line").get(5));
		// Row 5 is the Monorail, o1, shipped off; the first click switches it on.
		CompoundButton toggle = (CompoundButton) list.getChildAt(5).findViewById(R.id.onoff);
		toggle.performClick();
		assertEquals("Line filter changed. Press Save to keep it.", ShadowToast.getTextOfLatestToast());
		// switched off and on again in the same row
		toggle.performClick();
		assertTrue(Global.linesExcluded.contains("o1"));
		// A third click leaves it on for the save.
		toggle.performClick();
		press(R.string.filterSave);
		assertTrue(shown("name").contains("Timiryazevskaya"));
		// and the next start reads it back
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("ON", Global.lineinclusion.get(5).get("include"));
	}

	@Test
	public void aLineShowsAllItsStationsWithThoseNotYetOpenGreyed() {
		press(R.string.lines);
		tap("line", "r1");
		assertEquals(Arrays.asList("Rublyovo-Arkhangelskaya (Delovoy Tsentr -> Rublyovo-Arkhangelskoye)",
				"Delovoy Tsentr", "Rublyovo-Arkhangelskoye", ""), shown("name"));
		// Row 2, after the heading and Delovoy Tsentr, is the station not yet open, drawn light
		// grey.
		assertEquals(Color.LTGRAY, ((TextView) list.getChildAt(2).findViewById(R.id.nam)).getCurrentTextColor());
	}

	@Test
	public void nearbyMakesTheNearestStationTheSource() {
		press(R.string.nearby);
		// Without the permission the first press only asks for it.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		press(R.string.nearby);
		// Granted, but no provider has a last known location yet.
		assertEquals("No location known", ShadowToast.getTextOfLatestToast());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(55.7569);
		here.setLongitude(37.6318);
		// Near Kitay-Gorod, as in DBOpsTest, on the provider Main asks first.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		press(R.string.nearby);
		// The title shows Kitay-Gorod picked as source.
		assertEquals("From Kitay-Gorod", main.getTitle().toString());
	}

	@Test
	public void aLongTapShowsTheStationsDetailsAndMap() {
		longTap("Chistye Prudy");
		Intent started = shadowOf(main).getNextStartedActivity();
		StationDetails details = Robolectric.buildActivity(StationDetails.class, started).setup().get();
		assertEquals("Station Chistye Prudy", details.getTitle().toString());
		list = (ListView) details.findViewById(R.id.listStationDetails);
		assertEquals(Arrays.asList("Lines through Chistye Prudy", "Sokolnicheskaya", "Kaluzhsko-Rizhskaya"), shown("1"));
		// The heading row has no 2, hence null; the Sokolnicheskaya row has an empty 2.
		assertEquals(Arrays.asList(null, "", "via Turgenevskaya"), shown("2"));

		Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:55.7650,37.6384"));
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "maps";
		maps.activityInfo.name = "Maps";
		// Registers an activity for the geo intent, so googMap has somewhere to send it; the tap
		// also vibrates for 100 ms.
		shadowOf(details.getPackageManager()).addResolveInfoForIntent(map, maps);
		details.googMap(null);
		assertEquals(map.getData(), shadowOf(details).getNextStartedActivity().getData());
		assertEquals(100, shadowOf((Vibrator) details.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// With no active network googMap only shows a toast and starts nothing.
		shadowOf((ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		details.googMap(null);
		assertEquals("Internet OFF, Map cannot be shown", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void aStationNotYetOpenSaysSo() {
		press(R.string.lines);
		tap("line", "r1");
		// Long tap on the station of r1 that is not open.
		longTap("Rublyovo-Arkhangelskoye");
		Robolectric.buildActivity(StationDetails.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals("This station is not open yet", ShadowToast.getTextOfLatestToast());
	}
}
