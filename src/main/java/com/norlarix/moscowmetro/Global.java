/*
 * Holds the app's mutable state as public static fields with no locking, so every screen, adapter
 * and DBOps call reads and writes the same values for the life of the process. Main puts inputs
 * here, such as the chosen station names or a leg's positions, calls a DBOps method and reads back
 * the lists it fills. Because the values outlive an activity and a test, DBOpsTest.resetGlobal
 * puts the settings back before each test.
 */
package com.norlarix.moscowmetro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// State shared by the screens, the adapters and DBOps
public class Global {
	// Settings, saved by DBOps.saveUserSettings
	public static String toggleVibration = "ON";
	public static String toggleToast = "ON";
	/**
	 * Empty when no language was saved; Main then takes the device's language instead.
	 */
	public static String langset = "";
	public static int tooltip = 0;
	public static String toggleEnhStationSearch = "";
	public static String language = "en";
	public static int log = 0;

	// Route search: sortByStops or sortByChanges must be "Y", limit caps the routes shown
	public static String sortByStops = "Y";
	public static String sortByChanges = "N";
	public static int limit = 20;
	public static String counter = "";

	// Source ("S") and destination ("D") station chosen in the picker
	public static String spinner = "";
	public static String sname = "";
	public static String sstn = "";
	public static List<String> sline = new ArrayList<String>();
	public static String slat = "";
	public static String slon = "";
	public static String szone = "";
	public static String sx = "";
	public static String sy = "";
	public static String dname = "";
	public static String dstn = "";
	public static List<String> dline = new ArrayList<String>();
	public static String dlat = "";
	public static String dlon = "";
	public static String dzone = "";
	public static String dx = "";
	public static String dy = "";

	// Lines
	public static List<String> linesAll = new ArrayList<String>();
	public static List<String> linesExcluded = new ArrayList<String>();
	public static HashMap<String, String> shortnameMap = new HashMap<String, String>();
	/**
	 * Rows with the keys line, linename, include and changed; null until DBOps.fetchLineInclusion
	 * runs, and Main reads it on the second station tap.
	 */
	public static ArrayList<HashMap<String, String>> lineinclusion;
	public static ArrayList<HashMap<String, String>> linenames;
	public static List<String> routesLines = new ArrayList<String>();
	/**
	 * Line codes unticked in the route filter; Main.showRoutes hides any route whose
	 * comma-separated rL holds one of them.
	 */
	public static List<String> routesLinesExcl = new ArrayList<String>();
	public static ArrayList<HashMap<String, String>> linefiltration = new ArrayList<HashMap<String, String>>();

	// Line and station lists built by DBOps.lineDetails
	public static String lineDetailsCallingActivity = "";
	public static String line = "";
	public static String linenam = "";
	public static String stnrf = "";
	public static String stnrt = "";
	public static String ascdesc = "ASC";
	public static HashMap<String, String> linemap = new HashMap<String, String>();
	public static ArrayList<HashMap<String, String>> stnlineslist = new ArrayList<HashMap<String, String>>();
	public static List<String> stations = new ArrayList<String>();
	public static ArrayList<HashMap<String, String>> vialist = new ArrayList<HashMap<String, String>>();

	// Nearest station to the last known location
	public static double lastKnownLat = 0;
	public static double lastKnownLon = 0;
	public static String nearbystation = "";

	// Station shown by StationDetails
	public static HashMap<String, String> stationMap;
	public static String station = "";

	public static String SpAdapterCallingActivity = "";
	public static String toastFilterOnce = "";

	// Network data, as in the asset moscow1: the circle lines with the number of positions round
	// each, and the lines under construction
	public static List<String> circlelines = new ArrayList<String>(Arrays.asList("e1", "m1", "f1"));
	public static int circleL5count = 7;
	public static int circleL11count = 5;
	public static int circleL14count = 4;
	public static List<String> underconsLines = new ArrayList<String>(Arrays.asList("r1"));
}
