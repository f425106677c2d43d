/*
 * Ships a prebuilt SQLite database in the app assets, copies it into the app's database directory,
 * and then answers the app's metro queries from it. Most inputs and results pass through static
 * fields of Global rather than through parameters. createDataBase must run first so the file
 * exists, and openDataBase then sets the DB field that the query methods use. A route search runs
 * in a fixed order: createEmptyRoutetables makes the temporary routelist and routelistdet tables,
 * spinnerStationSelect fills the source and destination fields, and searchRoutes has directRoute
 * and indirectRoute insert candidate routes before it reads them back sorted and limited. Stations
 * carry one column per line code holding their position number on that line, and stop counts are
 * differences of those numbers, with a wrap-around correction on the circle lines.
 */
package com.norlarix.moscowmetro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SQLiteOpenHelper to reuse its version check. onCreate does nothing and onUpgrade
 * replaces the file with the asset copy, so schema and content come entirely from the asset. The
 * query methods do not use the helper's own connection but the separate DB handle opened by
 * openDataBase, and close shuts both.
 */
public class DBOps extends SQLiteOpenHelper {
    /**
     * The starting value is replaced by getDatabasePath(DB_NAME) in checkDataBase, copyDataBase
     * and openDataBase before each use, so the resolved path, not this literal, is what gets
     * opened and written.
     */
    private static String DB_PATH = "/data/data/com.norlarix.moscowmetro/databases/";

    /**
     * Used both as the asset file name read by copyDataBase and as the database name under the
     * app's databases directory, so the asset and the installed file must share this name.
     */
    private static String DB_NAME = "moscow1";
    /**
     * Read-write connection set by openDataBase. The query methods dereference it directly, so
     * calling any of them before openDataBase throws a NullPointerException. Temporary tables
     * created through it last until it is closed.
     */
    private SQLiteDatabase DB;
    private final Context myContext;

    //DB version; when it is increased onUpgrade copies the database again
    private static int DB_VERSION = 1;

    /*  
     * Constructor  
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.  
     * @param context  
     */
    public DBOps(Context context) {

        // Registers DB_NAME and DB_VERSION with the helper. No file is touched until
        // createDataBase or a getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
        this.myContext = context;
    }  

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     * This method is called whenever there is a change in DB Version No.
     * It copies the new version of Database to the databases source folder
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.i(this.getClass().getSimpleName(), "Inside OnUpgrade");
        // Deleting before copying means the copy writes into a fresh file. Rows that
        // saveUserSettings and updateLineInclusion wrote into the old file are lost and replaced
        // by the asset's content.
        myContext.deleteDatabase(DB_NAME);
        Log.i(this.getClass().getSimpleName(), "Existing Database Deleted");
        try {
            Log.i(DBOps.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
            Log.i(this.getClass().getSimpleName(), "Copy Database Method called from onUpgrade");
            // An IOException from the copy becomes an Error, which is unchecked. The failure
            // therefore leaves through getWritableDatabase to the caller of createDataBase instead
            // of being caught as an IOException.
            copyDataBase();
        } catch (IOException e) {throw new Error("Error copying database"); }
    }

    /*here Internal class onCreate and database create are from super SQLiteOpenHelper Class 
     * These are abstract methods of Super Class and hence needs to be overridden.
     * it is called when the databse is created. 
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db){}

    /**  
     *  Creates an empty database on the system and rewrites it with the database from the assets.  
     **/
    public void createDataBase() throws IOException{

        //If database not exists copy it from the assets  
        Log.i(this.getClass().getSimpleName(), "Check if DB already exists");
        // The result picks between two branches. An existing file only needs the version check,
        // while a missing one must first be created and then overwritten with the asset.
        boolean mDataBaseExist = checkDataBase();
        if(mDataBaseExist) {
            Log.i(this.getClass().getSimpleName(), "DB Already exists");
            Log.i(this.getClass().getSimpleName(), "Get Writable Database called to check if DBVERSION has increased and if DB needs copying");
            //by calling this method and if DB version is lower than your 
            //current version, onUpgrade is called 
            this.getWritableDatabase();

        } else  
        { 
            Log.i(this.getClass().getSimpleName(), "DB Does not Exist, to be created");
            //by calling this method an empty database will be created into the default system path  
            //of your application so we are gonna be able to overwrite that database with our database.  
            Log.i(this.getClass().getSimpleName(), "Get Writable Database being called to create empty DB file");
            // getWritableDatabase creates an empty database file at the default path, running the
            // empty onCreate. close then releases the helper's handle, so no helper connection is
            // open on the file while copyDataBase overwrites it through a FileOutputStream.
            this.getWritableDatabase();
            this.close();
            try{ 
                Log.i(this.getClass().getSimpleName(), "Copy Database being called from createDB");
                //creating file by passing inputstream  

                copyDataBase();  
            } catch (IOException e) {   throw new Error("Error copying database"); 
            }
        }
    }

    /**
     * Reports whether a database file can be opened read-only at the resolved path. An
     * SQLiteException from a missing or unopenable file is swallowed and yields false. The probe
     * connection is closed straight away, and as a side effect DB_PATH is set to the resolved
     * path.
     */
    private boolean checkDataBase(){
        //To check if the databse exist in databases source folder
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        SQLiteDatabase db1 = null;

        try{  
            String myPath = DB_PATH;  
            db1 = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);  

        }catch(SQLiteException e){  
            //database does't exist yet.  
        }  

        if(db1 != null){  
            db1.close();  
        }  

        // db1 stays null only when openDatabase threw, so this is true exactly when the open
        // succeeded.
        return db1 != null;  


    }  

    /* 
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. 
     * This is done by transfering bytestream.	  
     **/    
    private void copyDataBase() throws IOException{

        // Reads the asset named DB_NAME and writes it byte for byte over the file at the database
        // path. Whatever was in that file before is replaced completely.
        Log.i(this.getClass().getSimpleName(), "Inside copyDatabase");
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);  

        // Path to the just created empty db  
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        //Open the empty db as the output stream  
        OutputStream myOutput = new FileOutputStream(DB_PATH);  

        //transfer bytes from the inputfile to the outputfile  
        byte[] buffer = new byte[1024];  
        int length;  
        // read returns -1 at end of stream, which ends the loop. A positive count is written as it
        // is, so a final short read of, say, 300 bytes writes only those 300 bytes and not the
        // whole 1024-byte buffer.
        while ((length = myInput.read(buffer))>0){  
            myOutput.write(buffer, 0, length);  
        }  

        //Close the streams  
        myOutput.flush();  
        myOutput.close();  
        myInput.close();
        Log.i(this.getClass().getSimpleName(), "Copy Database completed");
    }  

    /**
     * Opens a separate read-write connection on the copied file and stores it in DB. It must
     * follow createDataBase, because opening without OPEN_CREATE fails when the file is absent.
     */
    public void openDataBase() throws SQLException{  
        //Open the database  
        Log.i(this.getClass().getSimpleName(), "Inside openDatabse DB being opened");
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        DB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        Log.i(this.getClass().getSimpleName(), "DB opened");
    }  

    /**
     * Closes the DB connection first, which also drops every temporary table created through it,
     * then lets the helper close its own connection. DB keeps its reference afterwards, so the
     * query methods need openDataBase again before further use.
     */
    @Override
    public synchronized void close() {  
        Log.i(this.getClass().getSimpleName(), "Inside close, DB being closed");
        if(DB != null)  
            DB.close();  
        super.close();
        Log.i(this.getClass().getSimpleName(), "Database Closed");
    }

    /**
     * Turns the station picked in the source or destination spinner into its station code,
     * coordinates, zone, map x/y and the lines it serves. It writes them into the s* or d* Global
     * fields, chosen by Global.spinner being S or D. With any other spinner value the query runs
     * with an empty name and nothing is stored. When no station matches, empty strings and an
     * empty line list are stored, which leaves searchRoutes with no lines for that side.
     */
    public void spinnerStationSelect(){
        List<String> stnlinelist = new ArrayList<String>();
        String stn = "";
        String name = "";
        String lat = "";
        String lon = "";
        String zone = "";
        String x = "";
        String y = "";
        String line;
        // The same S/D test is repeated after the query, so the side that supplied the name is
        // also the side that receives the results.
        if (Global.spinner.equals("S")){
            name = Global.sname;
        }
        if (Global.spinner.equals("D")){
            name = Global.dname;
        }
        // Matching on either name or nameru accepts spinner text in either language. Only the
        // first matching row is read.
        String query = "SELECT * FROM stations where name = ? OR nameru = ?";
        Cursor c = DB.rawQuery(query, new String[] {String.valueOf(name), String.valueOf(name)});
        if (c != null ){
            if(c.moveToFirst()) {   
                stn = c.getString(c.getColumnIndex("stn"));
                lat = c.getString(c.getColumnIndex("latitude"));
                lon = c.getString(c.getColumnIndex("longitude"));
                zone = c.getString(c.getColumnIndex("zone"));
                x = c.getString(c.getColumnIndex("x"));
                y = c.getString(c.getColumnIndex("y"));
                // Each line code in Global.linesAll is also a column of stations, and a non-empty
                // value there means the station is on that line. Excluded lines are dropped here,
                // so routes never start or end on them. Example: a row with values under codes X
                // and Y, with Y in linesExcluded, gives the list [X].
                int countlinesAll = Global.linesAll.size();
                for (int i=0; i < countlinesAll; i++){
                    line = Global.linesAll.get(i);
                    if (!c.getString(c.getColumnIndex(line)).equals("") && !Global.linesExcluded.contains(line)){
                        stnlinelist.add(line);
                    }
                }
            } 
            c.close();
        }   
        if (Global.spinner.equals("S")){
            Global.sstn = stn;
            Global.sline = stnlinelist;
            Global.slat = lat;
            Global.slon = lon;
            Global.szone = zone;
            Global.sx = x;
            Global.sy = y;
        }
        if (Global.spinner.equals("D")){
            Global.dstn = stn;
            Global.dline = stnlinelist;
            Global.dlat = lat;
            Global.dlon = lon;
            Global.dzone = zone;
            Global.dx = x;
            Global.dy = y;
        }
    }

    /**
     * Result rows of searchRoutes. They are held as fields but rebuilt at the start of each call.
     */
    HashMap<String, String> map;
    ArrayList<HashMap<String, String>> mylist2;

    /**
     * Builds the display rows for the selected source and destination. It first fills the
     * temporary routelist and routelistdet tables: directRoute runs for each line both stations
     * share, and indirectRoute for each pair of different lines. It then reads back up to
     * Global.limit routes in the chosen sort order. It needs createEmptyRoutetables and
     * spinnerStationSelect for both sides to have run on this connection, and Global.vialist to be
     * filled, as lineDetails does.
     */
    public ArrayList<HashMap<String, String>> searchRoutes(){

        mylist2= new ArrayList<HashMap<String,String>>();
        map = new HashMap<String, String>();
        List<String> sLine = new ArrayList<String>();
        List<String> dLine = new ArrayList<String>();
        int sLineSize = 0;
        int dLineSize = 0;
        // These Global lists are reset on each search. routesLines is then filled by
        // updateRouteListDet with each distinct line used by any inserted route.
        Global.routesLines = new ArrayList<String>();
        Global.routesLinesExcl = new ArrayList<String>();
        Global.linefiltration = new ArrayList<HashMap<String, String>>();
        // A side whose line list is null keeps an empty list and a size of 0, so the pairing loops
        // below do nothing for it.
        if (Global.sline != null) {
            sLine = Global.sline;
            sLineSize = sLine.size();
        }
        if (Global.dline != null) {
            dLine = Global.dline;
            dLineSize = dLine.size();
        }
        // Turns the list's toString output into an SQL IN list by text replacement. [x1, y2]
        // becomes ('x1, y2'), then ('x1',' y2'), then ('x1','y2') once the spaces are removed. An
        // empty list gives (''), so NOT IN then removes only rows with an empty code.
        String ExclList = Global.linesExcluded.toString();      	
        String ExclList2 = "";
        if (ExclList != null && !ExclList.equals("")){
            ExclList2 = ExclList.replace("[", "('");
            ExclList2 = ExclList2.replace("]", "')");
            ExclList2 = ExclList2.replace(",", "','");
            ExclList2 = ExclList2.replace(" ", ""); 
        }
        else ExclList2 = "(' ')";
        // The source and destination line lists are converted the same way, so they can restrict
        // the temporary connection tables below.
        String sLineList = sLine.toString();
        String sLineList2 = "";
        if (sLineList != null && !sLineList.equals("")){
            sLineList2 = sLineList.replace("[", "('");
            sLineList2 = sLineList2.replace("]", "')");
            sLineList2 = sLineList2.replace(",", "','");
            sLineList2 = sLineList2.replace(" ", ""); 
        }
        else sLineList2 = "(' ')";
        // fconnections holds the transfer stations from any source line onto another line, and
        // tconnections those onto any destination line, both without excluded lines. indirectRoute
        // joins the two for two-change routes. Because these are CREATE TEMPORARY without IF NOT
        // EXISTS, they need a connection on which they do not exist yet, such as one freshly
        // opened.
        DB.execSQL("CREATE TEMPORARY TABLE fconnections AS SELECT * FROM connections WHERE fline in " + sLineList2 + " AND fline NOT IN " + ExclList2 + " AND tline NOT IN " + ExclList2);
        String dLineList = dLine.toString();
        String dLineList2 = "";
        if (dLineList != null && !dLineList.equals("")){
            dLineList2 = dLineList.replace("[", "('");
            dLineList2 = dLineList2.replace("]", "')");
            dLineList2 = dLineList2.replace(",", "','");
            dLineList2 = dLineList2.replace(" ", ""); 
        }
        else 
            dLineList2 = "(' ')";
        DB.execSQL("CREATE TEMPORARY TABLE tconnections AS SELECT * FROM connections WHERE tline in " + dLineList2 + " AND fline NOT IN " + ExclList2 + " AND tline NOT IN " + ExclList2);
        // First pass: each line present in both lists is handed to directRoute. directRoute reads
        // the line from the dirline field, not from a parameter.
        dirline = "";
        for (int i=0; i < sLineSize; i++) {
            String a = sLine.get(i);
            if (a != null && !a.equals("")){
                for (int j=0; j < dLineSize; j++) {
                    String b = dLine.get(j);
                    if (b != null  && !b.equals("")){
                        if (a.equals(b)){
                            dirline = sLine.get(i);
                            if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "line: " + dirline);
                            directRoute();
                        }
                    }
                }
            }
        }
        // Second pass: each ordered pair of different lines, source line first, is handed to
        // indirectRoute through the fline and tline fields. For lists [A, B] and [B, C], the pairs
        // A-B, A-C and B-C go to indirectRoute, and B alone went to directRoute in the first pass.
        for (int i=0; i < sLineSize; i++) {
            String a = sLine.get(i);
            if (a != null && !a.equals("")){
                for (int j=0; j < dLineSize; j++) {
                    String b = dLine.get(j);
                    if (b != null  && !b.equals("")){
                        fline = "";
                        tline = "";
                        if (!a.equals(b)){
                            fline = sLine.get(i);
                            tline = dLine.get(j);
                            if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Fline: " + fline + " Tline: " + tline);

                            indirectRoute();

                        }
                    }
                }
            }
        }
        ///////////////////////////////////
        //Route List Header
        ///////////////////////////////////
        counter = 0;
        // Column header row. Keys 1 to 3 hold the localized line, from and to captions, and rL is
        // empty because the row belongs to no route.
        map  = new HashMap<String, String>();
        map.put("1", this.myContext.getResources().getString(R.string.sRline));
        map.put("2", this.myContext.getResources().getString(R.string.sRfrom));
        map.put("3", this.myContext.getResources().getString(R.string.sRto));
        map.put("4", "");
        map.put("5", "");
        map.put("6", "");
        map.put("rL", "");
        mylist2.add(map);

        String queryreadroutelist = "";
        // With both flags set to Y, the second assignment wins, so changes-first ordering takes
        // precedence. The CASTs are needed because the route tables are untyped and
        // updateRouteListHeader stores stops and changes as quoted text, in which '10' would sort
        // before '9'.
        if (Global.sortByStops.equals("Y")){
            queryreadroutelist = "SELECT * FROM routelist ORDER BY CAST(stops AS INTEGER), CAST(changes AS INTEGER) LIMIT " + Global.limit;
        }
        if (Global.sortByChanges.equals("Y")){
            queryreadroutelist = "SELECT * FROM routelist ORDER BY CAST(changes AS INTEGER), CAST(stops AS INTEGER) LIMIT " + Global.limit;
        }
        String crnr = "";
        String cngs = "";
        String stps = "";
        String rtln = "";
        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Start read Routes from Temp table");
        Cursor croute = DB.rawQuery(queryreadroutelist, null);
        if (croute != null ){
            // Each routelist row becomes four kinds of rows: a numbered header, one row per leg
            // from routelistdet, a footer with changes and stops, and a blank separator.
            while(croute.moveToNext()) { 
                counter++;
                crnr = croute.getString(croute.getColumnIndex("counter"));
                cngs = croute.getString(croute.getColumnIndex("changes"));
                stps = croute.getString(croute.getColumnIndex("stops"));
                rtln = croute.getString(croute.getColumnIndex("routeLines"));
                ///////////////////////////////////
                //Route List Header
                ///////////////////////////////////
                map  = new HashMap<String, String>();
                map.put("1", "");
                // The header shows the display number counter, not the insertion key crnr, so the
                // shown routes are numbered 1, 2, 3 in sorted order.
                map.put("2", String.format(this.myContext.getResources().getString(R.string.sRCounter), counter));
                map.put("3", "");
                map.put("4", "");
                map.put("5", "");
                map.put("6", "");
                map.put("rL", rtln);
                mylist2.add(map);
                // Legs are matched by crnr, the insertion key stored in the summary row, because
                // that is the value updateRouteListDet stored with each leg.
                Cursor cleg = DB.rawQuery("SELECT * FROM routelistdet WHERE counter = '" + crnr + "'", null);
                String linnam = "";
                String sname = "";
                String dname = "";
                String sstnr = "";
                String dstnr = "";
                String line = "";
                if (cleg != null ){
                    while(cleg.moveToNext()) {
                        linnam = cleg.getString(cleg.getColumnIndex("linnam"));
                        sname = cleg.getString(cleg.getColumnIndex("sname"));
                        dname = cleg.getString(cleg.getColumnIndex("dname"));
                        sstnr = cleg.getString(cleg.getColumnIndex("sstnr"));
                        dstnr = cleg.getString(cleg.getColumnIndex("dstnr"));
                        line = cleg.getString(cleg.getColumnIndex("line"));
                        map  = new HashMap<String, String>();
                        // Leg row: line name, boarding and alighting station names, their position
                        // numbers on the line, and the line code, in keys 1 to 6.
                        map.put("1", linnam);
                        map.put("2", sname);
                        map.put("3", dname);
                        map.put("4", sstnr);
                        map.put("5", dstnr);
                        map.put("6", line);
                        map.put("rL", rtln);
                        mylist2.add(map);
                    }
                    cleg.close();
                }
                ///////////////////////////////////
                //Route List Footer
                ///////////////////////////////////
                map  = new HashMap<String, String>();
                map.put("1", "");
                // Footer: the localized changes and stops captions, formatted with the text values
                // read from routelist.
                map.put("2", String.format(this.myContext.getResources().getString(R.string.sRChanges), cngs));
                map.put("3", String.format(this.myContext.getResources().getString(R.string.sRStops), stps));
                map.put("4", "");
                map.put("5", "");
                map.put("6", "");
                map.put("rL", rtln);
                mylist2.add(map);

                ///////////////////////////////////
                //Blank Line 
                ///////////////////////////////////
                map  = new HashMap<String, String>();
                map.put("1", "");
                map.put("2", "");
                map.put("3", "");
                map.put("4", "");
                map.put("5", "");
                map.put("6", "");
                map.put("rL", rtln);
                mylist2.add(map);

            }
            croute.close();
        }
        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "End of reading Routes from Temp table");
        // Number of routelist rows read, so at most Global.limit. It is stored as a string.
        Global.counter = Integer.toString(counter);
        return mylist2;
    }


    /**
     * Per-route counts written into routelist by updateRouteListHeader. Each route builder resets
     * them before use.
     */
    int changes = 0;
    int stops = 0;
    /**
     * Adds routes that change lines once (fline straight onto tline) or twice (fline, one middle
     * line, tline), taking the pair from the fline and tline fields. Candidate transfer stations
     * are dropped when a leg would ride through the source or destination station itself. Repeats
     * are suppressed through dupCheck keys. A pair where either line is under construction is
     * skipped whole.
     */
    private void indirectRoute(){
        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Start Indirect Route class");
        if (!Global.underconsLines.contains(fline) && !Global.underconsLines.contains(tline)){
            String sstnfline = "";
            String dstntline = "";
            String dstnfline = "";
            String sstntline = "";
            // One query reads both end stations, and each row sets two position numbers; a value
            // stays empty when that station is not on the line. dstnfline is empty unless the
            // destination is also on fline, and sstntline is empty unless the source is also on
            // tline, which decides whether the passing checks below apply.
            Cursor cstn = DB.rawQuery("SELECT * FROM stations where stn = '" + Global.sstn + "' OR stn = '" + Global.dstn + "'", null);
            if (cstn != null ){
                while(cstn.moveToNext()) { 
                    String stnz = cstn.getString(cstn.getColumnIndex("stn"));
                    if (stnz.equals(Global.sstn)){
                        sstnfline = cstn.getString(cstn.getColumnIndex(fline));
                        sstntline = cstn.getString(cstn.getColumnIndex(tline));
                    }
                    if (stnz.equals(Global.dstn)){
                        dstntline = cstn.getString(cstn.getColumnIndex(tline));
                        dstnfline = cstn.getString(cstn.getColumnIndex(fline));
                    }
                }
                cstn.close();
            }
            String flinname = "";
            String tlinname = "";
            // Both line names come from one query. Each row is matched back to fline or tline by
            // its line code, and nameru replaces name when the language is ru.
            Cursor clin = DB.rawQuery("SELECT * FROM lines where line = '" + fline + "' or line = '" + tline + "'", null);
            if (clin != null ){
                while(clin.moveToNext()) { 
                    String linz = clin.getString(clin.getColumnIndex("line"));
                    if (linz.equals(fline)){
                        flinname = clin.getString(clin.getColumnIndex("name"));
                        if (Global.language.equals("ru")){
                            flinname = clin.getString(clin.getColumnIndex("nameru"));
                        }
                    }
                    if (linz.equals(tline)){
                        tlinname = clin.getString(clin.getColumnIndex("name"));
                        if (Global.language.equals("ru")){
                            tlinname = clin.getString(clin.getColumnIndex("nameru"));
                        }
                    }
                }
                clin.close();
            }
            if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Reading One Change Connection");
            // Same text conversion as in searchRoutes. The one-change query filters excluded lines
            // again because it reads the base connections table, not the filtered temporary ones.
            String ExclList = Global.linesExcluded.toString();      	
            String ExclList2 = "";
            if (ExclList != null && !ExclList.equals("")){
                ExclList2 = ExclList.replace("[", "('");
                ExclList2 = ExclList2.replace("]", "')");
                ExclList2 = ExclList2.replace(",", "','");
                ExclList2 = ExclList2.replace(" ", ""); 
            }
            else ExclList2 = "(' ')";
            // Each row of connections with exactly this fline and tline names one station, constn,
            // where a rider can change from fline to tline.
            Cursor csdc = DB.rawQuery("SELECT * FROM connections where fline = '" + fline + "' AND tline ='" + tline + "' AND fline NOT IN " + ExclList2 + " AND tline NOT IN " + ExclList2, null);
            if (csdc != null ){
                String sstntfline = "";
                String sstntttotline = "";
                String constnname = "";
                String constn = "";    
                while(csdc.moveToNext()) { 
                    constn = csdc.getString(csdc.getColumnIndex("constn"));
                    // A transfer at the source or destination itself would leave one leg empty, so
                    // such rows are skipped.
                    if (!constn.equals(Global.sstn) && !constn.equals(Global.dstn)){
                        ///////////////////////////////////////////////
                        //Read names
                        ///////////////////////////////////////////////
                        Cursor conlin = DB.rawQuery("SELECT * FROM stations where stn = '" + constn + "'", null);
                        if (conlin != null){
                            if(conlin.moveToFirst()) {
                                constnname = conlin.getString(conlin.getColumnIndex("name"));
                                if (Global.language.equals("ru")){
                                    constnname = conlin.getString(conlin.getColumnIndex("nameru"));
                                }
                                // sstntfline is the transfer station's position on fline and
                                // sstntttotline its position on tline. Together with the end
                                // stations' positions, these bound the two legs.
                                sstntfline = conlin.getString(conlin.getColumnIndex(fline));
                                sstntttotline = conlin.getString(conlin.getColumnIndex(tline));
                            } 
                            conlin.close();
                        }
                        //Global check condition
                        boolean checkvar = true;
                        ///////////////////////////////////////////////
                        //should not recommend a x line route, 
                        //if the same route can be done on the same line
                        //in Y Direction: Checking constn of sstnfline (a - b) and sstn where tline is a to avoid this check add that else if
                        ///////////////////////////////////////////////
                        if (!dstnfline.equals("")){
                            // Applies only when the destination is also on fline. If its position
                            // lies strictly between the source and the transfer station on fline,
                            // the first leg would ride through the destination, so the route is
                            // dropped. Example: source 3, transfer 10 and destination 6 give 6 > 3
                            // and 6 < 10, so the route is skipped; destination 12 keeps it.
                            int sstnfl = Integer.parseInt(sstnfline);
                            int dstnfl = Integer.parseInt(dstnfline);
                            int sstntfl = Integer.parseInt(sstntfline);
                            if (dstnfl > sstnfl && dstnfl < sstntfl){
                                checkvar = false;
                            } else if (dstnfl > sstntfl && dstnfl < sstnfl){
                                checkvar = false;	
                            }
                            if (checkvar == false){
                                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skip: " + fline + " - " + tline);
                                // continue moves on to the next connection row. checkvar is
                                // declared inside the loop body, so each row starts at true.
                                continue;
                            }
                        }
                        ///////////////////////////////////////////////
                        //should not recommend a x line route,
                        //if the same route can be done on the same line
                        //in X Direction: Checking constn of sstntline (a - b) and dstn where fline is a to avoid this check add that else if
                        ///////////////////////////////////////////////
                        if (!sstntline.equals("")){
                            // Mirror check when the source is also on tline. If the source's
                            // position on tline lies strictly between the transfer station and the
                            // destination, the second leg would ride back through the source.
                            // Example: transfer 2, destination 9 and source 5 give 5 > 2 and 5 <
                            // 9, so the route is dropped.
                            int sstntl = Integer.parseInt(sstntline);
                            int dstntl = Integer.parseInt(dstntline);
                            int sstntttotl = Integer.parseInt(sstntttotline);
                            if (sstntl > sstntttotl && sstntl < dstntl){
                                checkvar = false;
                            } else if (sstntl > dstntl && sstntl < sstntttotl){
                                checkvar = false;	
                            }
                            if (checkvar == false){
                                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skip: " + fline + " - " + tline);
                                continue;
                            }
                        }
                        //////////////////////////////////////////////////
                        //Long Way Round header
                        //////////////////////////////////////////////////
                        if (!sstnfline.equals(sstntfline) && !dstntline.equals(sstntttotline)){
                            //Duplicate Check
                            if (!dupCheck.contains(fline.substring(0,1)+tline.substring(0,1)+constn)){
                                ///////////////////////////////////////
                                //Direct Connection
                                ///////////////////////////////////////
                                dupCheck.add(fline.substring(0,1)+tline.substring(0,1)+constn);
                                // The guard above needs both legs to have non-zero length,
                                // compared as text, and a new key made of fline's first character,
                                // tline's first character and the transfer station. Lines starting
                                // with x and y via station 45 give the key xy45, so another pair
                                // with the same first characters through 45 counts as a repeat.
                                // counter++ then gives this route its insertion key.
                                counter++;
                                changes = 0;
                                stops = 0;

                                ///////////////////////////////////////////////
                                //////First Direct Route
                                ///////////////////////////////////////////////
                                sname = Global.sname;
                                // sname and dname are fields shared with directRoute and are reset
                                // here for each route. A vialist entry for the source on fline, or
                                // for the destination on tline, replaces the displayed name with
                                // its vianame, and the scan stops after two matches.
                                dname = Global.dname;
                                HashMap<String, String> vl;
                                int c, l;
                                l = 0;
                                int co = Global.vialist.size();
                                for(c=0;c<co;c++){
                                    vl = Global.vialist.get(c);
                                    if (vl.get("stn").equals(Global.sstn) && vl.get("line").equals(fline)){
                                        sname = vl.get("vianame"); 
                                        l++;
                                    }
                                    if (vl.get("stn").equals(Global.dstn) && vl.get("line").equals(tline)){
                                        dname = vl.get("vianame");
                                        l++;
                                    }
                                    if (l==2){
                                        break;
                                    }
                                } 
                                // First leg, from the source to the transfer station on fline.
                                // changes becomes 1 after it.
                                updateRouteListDet(Integer.toString(counter), flinname, sname, constnname, sstnfline, sstntfline, fline);
                                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "InDir "  + Integer.toString(counter)  + "', '" + flinname + "', '" + sname + "', '"+ constnname + "', '" + sstnfline + "', '" + sstntfline + "', '" + fline);
                                changes++;
                                ///////////////////////////////////////////////
                                //////Second Direct Route
                                ///////////////////////////////////////////////
                                co = Global.vialist.size();
                                // For the second leg the transfer station's name is looked up
                                // again in vialist, this time for tline. The boarding name on
                                // tline can therefore differ from the alighting name shown for
                                // fline.
                                for(c=0;c<co;c++){
                                    vl = Global.vialist.get(c);
                                    if (vl.get("stn").equals(constn) && vl.get("line").equals(tline)){
                                        constnname =vl.get("vianame");
                                        break;
                                    }
                                }
                                // Both legs must be inserted before updateRouteListHeader, because
                                // the header takes its routeLines from these inserts.
                                updateRouteListDet(Integer.toString(counter), tlinname, constnname, dname, sstntttotline, dstntline, tline);
                                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "InDir "  + Integer.toString(counter)  + "', '" + tlinname + "', '" + constnname + "', '"+ dname + "', '" + sstntttotline + "', '" + dstntline + "', '" + tline);
                                ////////////////////////////////////////////
                                //Stops
                                ////////////////////////////////////////////
                                stops =  Math.abs(Integer.parseInt(sstnfline)-Integer.parseInt(sstntfline)) + Math.abs(Integer.parseInt(sstntttotline)-Integer.parseInt(dstntline));
                                // stops is the sum over both legs of the absolute difference of
                                // position numbers. On the circle lines e1, m1 and f1, a leg
                                // longer than half the circle is replaced by the other way round.
                                // With a count of 12, positions 2 and 11 give 9, which exceeds 6,
                                // so the leg counts 12 - 9 = 3. Half uses integer division, so
                                // with 13 stations a difference of 7 becomes 6.
                                if (Global.circlelines.contains(fline) || Global.circlelines.contains(tline)){
                                    int line13dev = 0;
                                    int line42dev = 0;
                                    line13dev = Math.abs(Integer.parseInt(sstnfline)-Integer.parseInt(sstntfline));
                                    line42dev = Math.abs(Integer.parseInt(sstntttotline)-Integer.parseInt(dstntline));
                                    if (fline.equals("e1") && line13dev > Global.circleL5count/2) line13dev = Global.circleL5count - line13dev;
                                    if (fline.equals("m1") && line13dev > Global.circleL11count/2) line13dev = Global.circleL11count - line13dev;
                                    if (fline.equals("f1") && line13dev > Global.circleL14count/2) line13dev =  Global.circleL14count - line13dev;
                                    if (tline.equals("e1") && line42dev > Global.circleL5count/2) line42dev = Global.circleL5count - line42dev;
                                    if (tline.equals("m1") && line42dev > Global.circleL11count/2) line42dev = Global.circleL11count - line42dev;
                                    if (tline.equals("f1") && line42dev > Global.circleL14count/2) line42dev = Global.circleL14count - line42dev;
                                    stops = line13dev + line42dev;                   
                                }
                                // The summary row for this one-change route, with changes equal to
                                // 1.
                                updateRouteListHeader(Integer.toString(counter), changes, stops);
                            } else{
                                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + tline + constn);
                            }
                        }
                    } else{
                        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skipped: connection same as source/dest: " + fline + tline + constn);
                    }
                } // while
                ////////////////////////////////////////////////
                //// Long Way Round End
                ////////////////////////////////////////////////

                csdc.close();
            } else{
                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "No One Change Connection found");
            }
            ////////////////////////////////////////////////////////
            //// Two Changes
            ////////////////////////////////////////////////////////
            if (Global.limit > 20 || counter < 20){
                // Two-change routes are searched only while counter, the running insertion key, is
                // below 20, unless Global.limit is above 20.
                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Reading Two Change Connections");
                // Joins the filtered temporary tables on the middle line. f is a change from fline
                // onto some line ftline at fconstn, and t is a change from that same line onto
                // tline at tconstn. Each row is one candidate path fline, ftline, tline with two
                // transfer stations.
                Cursor cinvtc = DB.rawQuery("SELECT f.fline AS 'ffline', f.tline AS 'ftline', f.constn AS 'fconstn', t.fline AS 'tfline', t.tline AS 'ttline', t.constn AS 'tconstn' FROM fconnections AS f JOIN tconnections AS t ON f.tline = t.fline WHERE ffline = '" + fline + "' AND ttline = '" + tline + "'", null);
                if (cinvtc != null ){
                    String sftt = "";
                    String constnname = "";
                    String constn = "";
                    String constn1 = "";
                    String ftline = "";
                    String fstnfline = "";
                    String fstntline = "";
                    String sftft = "";
                    String tstnfline = "";
                    String dftt = "";
                    String tstntname = "";
                    String flnname = "";
                    while(cinvtc.moveToNext()) {
                        constn = cinvtc.getString(cinvtc.getColumnIndex("fconstn"));
                        //middle line between the two changes
                        ftline = cinvtc.getString(cinvtc.getColumnIndex("ftline"));
                        constn1 = cinvtc.getString(cinvtc.getColumnIndex("tconstn"));
                        // Name of the middle line, localized like the others. It is kept in
                        // flnname for the second leg's row.
                        Cursor cflin = DB.rawQuery("SELECT * FROM lines where line = '" + ftline  + "'", null);
                        if (cflin != null ){
                            if(cflin.moveToFirst()) {
                                flnname = cflin.getString(cflin.getColumnIndex("name"));
                                if (Global.language.equals("ru")){
                                    flnname = cflin.getString(cflin.getColumnIndex("nameru"));
                                }
                            }
                            cflin.close();
                        }
                        ///////////////////////////////////////////////////
                        //fconstn should not be same as sstn and dstn
                        ///////////////////////////////////////////////////
                        if (!constn.equals(Global.sstn) && !constn.equals(Global.dstn) && !constn1.equals(Global.sstn) && !constn1.equals(Global.dstn) && !constn.equals(constn1)){
                            ///////////////////////////////////////////////
                            //Read names
                            ///////////////////////////////////////////////
                            Cursor conlin = DB.rawQuery("SELECT * FROM stations where stn = '" + constn + "' OR stn = '" + constn1 + "' OR stn = '" + Global.sstn + "' OR stn = '" + Global.dstn + "'", null);
                            // One query fetches both transfer stations and both end stations.
                            // fstnfline and fstntline are the first transfer's positions on fline
                            // and on the middle line. sftft and tstnfline are the second
                            // transfer's positions on the middle line and on tline. sftt and dftt
                            // are the end stations' positions on the middle line, empty when they
                            // are not on it.
                            if (conlin != null){
                                while(conlin.moveToNext()) {
                                    String constnmx = conlin.getString(conlin.getColumnIndex("stn"));
                                    if (constnmx.equals(constn)){
                                        constnname = conlin.getString(conlin.getColumnIndex("name"));
                                        if (Global.language.equals("ru")){
                                            constnname = conlin.getString(conlin.getColumnIndex("nameru"));
                                        }
                                        fstnfline = conlin.getString(conlin.getColumnIndex(fline));
                                        fstntline = conlin.getString(conlin.getColumnIndex(ftline));
                                    }
                                    if (constnmx.equals(constn1)){
                                        tstntname = conlin.getString(conlin.getColumnIndex("name"));
                                        if (Global.language.equals("ru")){
                                            tstntname = conlin.getString(conlin.getColumnIndex("nameru"));
                                        }
                                        sftft =  conlin.getString(conlin.getColumnIndex(ftline));
                                        tstnfline =    conlin.getString(conlin.getColumnIndex(tline));
                                    }
                                    if (constnmx.equals(Global.sstn)){
                                        sftt =  conlin.getString(conlin.getColumnIndex(ftline));
                                    }
                                    if (constnmx.equals(Global.dstn)){
                                        dftt =  conlin.getString(conlin.getColumnIndex(ftline));
                                    }
                                } 
                                conlin.close();
                            }
                            //Global check condition
                            boolean checkvar = true;
                            ///////////////////////////////////////////////
                            //should not recommend a x line route, 
                            //if the same route can be done on the same line
                            //in Y Direction: Checking constn of sstnfline (a - b) and sstn where tline is a to avoid this check add that else if
                            ///////////////////////////////////////////////
                            if (!dstnfline.equals("")){
                                //fline fl   dline L   fline tl
                                int fl = Integer.parseInt(sstnfline);  
                                // Same destination-on-fline test as for one change, but against
                                // the first transfer station. A destination strictly between the
                                // source and fconstn on fline drops the route.
                                int L = Integer.parseInt(dstnfline);
                                int tl = Integer.parseInt(fstnfline);
                                if (L > fl && L < tl){
                                    checkvar = false;
                                } else if (L > tl && L < fl){
                                    checkvar = false;	
                                }
                                if (checkvar == false){
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skip: " + flinname +  Global.sname + constnname + sstnfline + fstnfline + fline);
                                    continue;  		
                                }
                            }
                            ///////////////////////////////////////////////
                            //should not recommend a x line route,
                            //if the same route can be done on the same line
                            //in X Direction: Checking constn of sstntline (a - b) and dstn where fline is a to avoid this check add that else if
                            ///////////////////////////////////////////////
                            if (!sstntline.equals("")){
                                // Source-on-tline test against the second transfer station.
                                // Example: tconstn 4, destination 11 and source 7 give 7 > 4 and 7
                                // < 11, so the route is dropped.
                                int fl = Integer.parseInt(sstntline);
                                int L = Integer.parseInt(dstntline);
                                int tl = Integer.parseInt(tstnfline);
                                if (fl > tl && fl < L){
                                    checkvar = false;
                                } else if (fl > L && fl < tl){
                                    checkvar = false;
                                }
                                if (checkvar == false){
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skip: " + tlinname +  tstntname + Global.dname + tstnfline + dstntline + tline);
                                    continue;  		
                                }
                            }
                            ///////////////////////////////////////////////
                            //Skip if the source station lies on the middle
                            //line between the two change stations
                            ///////////////////////////////////////////////
                            if (!sftt.equals("")){
                                // Example: transfer stations at 3 and 9 on the middle line with
                                // the source at 5 give 5 > 3 and 5 < 9, so the route is dropped.
                                int fl = Integer.parseInt(fstntline);  
                                int L = Integer.parseInt(sftt);
                                int tl = Integer.parseInt(sftft);
                                if (L > fl && L < tl){
                                    checkvar = false;
                                } else if (L > tl && L < fl){
                                    checkvar = false;	
                                }
                                if (checkvar == false){
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skip: S " + flnname + constnname + tstntname + fstntline + sftft + ftline);
                                    continue;  		
                                }
                            }
                            ///////////////////////////////////////////////
                            //Skip if the destination station lies on the
                            //middle line between the two change stations
                            ///////////////////////////////////////////////    
                            if (!dftt.equals("")){
                                // Same test for the destination. Transfers at 9 and 3 on the
                                // middle line with the destination at 4 hit the second branch, 4 >
                                // 3 and 4 < 9, and drop the route.
                                int fl = Integer.parseInt(fstntline);  
                                int L = Integer.parseInt(dftt);
                                int tl = Integer.parseInt(sftft);
                                if (L > fl && L < tl){
                                    checkvar = false;
                                } else if (L > tl && L < fl){
                                    checkvar = false;	
                                }
                                if (checkvar == false){
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skip: D " + flnname + constnname + tstntname + fstntline + sftft + ftline);
                                    continue;  		
                                }
                            }							

                            /////////////////////////////////////
                            //Long Way Round header
                            /////////////////////////////////////    		
                            if (!sstnfline.equals(fstnfline) && !fstntline.equals(sftft) && !tstnfline.equals(dstntline)){
                                //Duplicate Check
                                if (!dupCheck.contains(fline.substring(0,1)+constn+ftline.substring(0,1)+constn1+tline.substring(0,1))){
                                    ///////////////////////////////////////////////
                                    //Two Change Connection

                                    dupCheck.add(fline.substring(0,1)+constn+ftline.substring(0,1)+constn1+tline.substring(0,1));
                                    // All three legs must be non-empty. The key combines the first
                                    // characters of the three line codes with both transfer
                                    // stations, so codes starting x, y and z via stations 12 and
                                    // 30 give x12y30z. counter++ then gives the route its
                                    // insertion key.
                                    counter++;
                                    changes = 0;
                                    stops = 0;

                                    ///////////////////////////////////////////////
                                    //////First Change
                                    ///////////////////////////////////////////////
                                    sname = Global.sname;
                                    dname = Global.dname;
                                    HashMap<String, String> vl;
                                    int c, l;
                                    l = 0;
                                    int co = Global.vialist.size();
                                    for(c=0;c<co;c++){
                                        vl = Global.vialist.get(c);
                                        if (vl.get("stn").equals(Global.sstn) && vl.get("line").equals(fline)){
                                            sname =vl.get("vianame");
                                            l++;
                                        }
                                        if (vl.get("stn").equals(Global.dstn) && vl.get("line").equals(tline)){
                                            dname =vl.get("vianame");
                                            l++;
                                        }
                                        if (l==2){
                                            break;
                                        }
                                    }
                                    // The three legs are inserted in travel order: source to first
                                    // transfer on fline, first to second transfer on the middle
                                    // line, and second transfer to destination on tline, with
                                    // changes ending at 2. Each transfer's boarding name is looked
                                    // up again in vialist for the line being boarded.
                                    updateRouteListDet(Integer.toString(counter), flinname, sname, constnname, sstnfline, fstnfline, fline);
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "InDir "  + Integer.toString(counter)  + "', '" + flinname + "', '" + sname + "', '"+ constnname + "', '" + sstnfline + "', '" + fstnfline + "', '" + fline);
                                    changes++;
                                    ///////////////////////////////////////////////
                                    //////Second Leg Change
                                    ///////////////////////////////////////////////
                                    co = Global.vialist.size();
                                    for(c=0;c<co;c++){
                                        vl = Global.vialist.get(c);
                                        if (vl.get("stn").equals(constn) && vl.get("line").equals(ftline)){
                                            constnname =vl.get("vianame");
                                            break;
                                        }
                                    }
                                    updateRouteListDet(Integer.toString(counter), flnname, constnname, tstntname, fstntline, sftft, ftline);
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "InDir "  + Integer.toString(counter)  + "', '" + flnname + "', '" + constnname + "', '"+ tstntname + "', '" + fstntline + "', '" + sftft + "', '" + ftline);
                                    changes++;
                                    ///////////////////////////////////////////////
                                    //////Third Direct Leg 
                                    ///////////////////////////////////////////////
                                    co = Global.vialist.size();
                                    for(c=0;c<co;c++){
                                        vl = Global.vialist.get(c);
                                        if (vl.get("stn").equals(constn1) && vl.get("line").equals(tline)){
                                            tstntname =vl.get("vianame");
                                            break;
                                        }
                                    }
                                    updateRouteListDet(Integer.toString(counter), tlinname, tstntname, dname, tstnfline, dstntline, tline);
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "InDir "  + Integer.toString(counter)  + "', '" + tlinname + "', '" + tstntname + "', '"+ dname + "', '" + tstnfline + "', '" + dstntline + "', '" + tline);
                                    ////////////////////////////////////////////
                                    //Stops
                                    ////////////////////////////////////////////
                                    stops =  Math.abs(Integer.parseInt(sstnfline)-Integer.parseInt(fstnfline)) + Math.abs(Integer.parseInt(fstntline)-Integer.parseInt(sftft)) + Math.abs(Integer.parseInt(tstnfline)-Integer.parseInt(dstntline));
                                    // Same circle correction as for one change, applied to each of
                                    // the three legs. A leg on a non-circle line keeps its raw
                                    // difference even when another leg's line triggers the
                                    // correction.
                                    if (Global.circlelines.contains(fline) || Global.circlelines.contains(ftline) || Global.circlelines.contains(tline)){
                                        int line13dev = 0;
                                        int line42dev = 0;
                                        int line24dev = 0;
                                        line13dev = Math.abs(Integer.parseInt(sstnfline)-Integer.parseInt(fstnfline));
                                        line42dev = Math.abs(Integer.parseInt(fstntline)-Integer.parseInt(sftft));
                                        line24dev = Math.abs(Integer.parseInt(tstnfline)-Integer.parseInt(dstntline));					
                                        if (fline.equals("e1") && line13dev > Global.circleL5count/2) line13dev = Global.circleL5count - line13dev;
                                        if (fline.equals("m1") && line13dev > Global.circleL11count/2) line13dev = Global.circleL11count - line13dev;
                                        if (fline.equals("f1") && line13dev > Global.circleL14count/2) line13dev =  Global.circleL14count - line13dev;
                                        if (ftline.equals("e1") && line42dev > Global.circleL5count/2) line42dev = Global.circleL5count - line42dev;
                                        if (ftline.equals("m1") && line42dev > Global.circleL11count/2) line42dev = Global.circleL11count - line42dev;
                                        if (ftline.equals("f1") && line42dev > Global.circleL14count/2) line42dev = Global.circleL14count - line42dev;
                                        if (tline.equals("e1") && line24dev > Global.circleL5count/2) line24dev = Global.circleL5count - line24dev;
                                        if (tline.equals("m1") && line24dev > Global.circleL11count/2) line24dev = Global.circleL11count - line24dev;
                                        if (tline.equals("f1") && line24dev > Global.circleL14count/2) line24dev = Global.circleL14count - line24dev;
                                        stops = line13dev + line42dev + line24dev;
                                    }
                                    updateRouteListHeader(Integer.toString(counter), changes, stops);
                                    /////////////////////////////////////////////////////////	
                                } else{
                                    if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + constn + ftline + constn1 + tline);
                                } 
                            }
                        } else{
                            if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Skipped: connection same as source/dest: " + fline+ "-" + constn + "-" + ftline + "-" + constn1 + "-" + tline);
                        }
                    }
                    cinvtc.close();
                }
            } 	//End of Read Two Changes
            if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "End Indirect Route class");
        }
    }

    /**
     * Shared state of the route builders. dirline is set by searchRoutes before each directRoute
     * call, and the others hold the values of the last route built.
     */
    String dirline = "";
    String dirlinnam = "";
    String sstnr = "";
    String dstnr = "";
    String sname = "";
    String dname = "";

    /**
     * Adds the single route that stays on dirline from source to destination with zero changes. It
     * does nothing if the line is under construction, or if dupCheck already holds that line's
     * first character, so two codes with the same first character yield one direct route. The stop
     * count is the difference of the two stations' position numbers, shortened the other way round
     * on circle lines.
     */
    private void directRoute(){
        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Start Direct Route class");
        if (Global.underconsLines.contains(dirline)){
            return;
        }
        else {
            //Check if Dir Line already present
            if (dupCheck.contains(dirline.substring(0,1))){
                if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Duplicate Direct Route: " + dirline);
                return;
            }
            else dupCheck.add(dirline.substring(0,1));
        }
        //read station numbers

        Cursor cstn = DB.rawQuery("SELECT * FROM stations where stn = '" + Global.sstn  + "'", null);
        // Position numbers of both stations on dirline. When the line lists come from
        // spinnerStationSelect, both stations are on dirline and both values are non-empty, as the
        // parseInt below needs.
        if (cstn != null ){
            if(cstn.moveToFirst()) { 
                sstnr = cstn.getString(cstn.getColumnIndex(dirline));
            }
            cstn.close();
        }

        Cursor cstn1 = DB.rawQuery("SELECT * FROM stations where stn = '" + Global.dstn  + "'", null);
        if (cstn1 != null ){
            if(cstn1.moveToFirst()) { 
                dstnr = cstn1.getString(cstn1.getColumnIndex(dirline));
            }
            cstn1.close();
        }

        //Increment Counter
        counter++;
        //Read Line Name
        Cursor cl = DB.rawQuery("SELECT name, nameru FROM lines where line = '" + dirline + "'", null);
        if (cl != null ){
            if(cl.moveToFirst()) {
                dirlinnam = cl.getString(cl.getColumnIndex("name"));
                if (Global.language.equals("ru")){
                    dirlinnam = cl.getString(cl.getColumnIndex("nameru"));
                }
            }
            cl.close();
        }

        // Via names as in indirectRoute, but both lookups use dirline because the whole route
        // rides one line.
        sname = Global.sname;
        dname = Global.dname;
        HashMap<String, String> vl;
        int c;
        int l;
        l = 0;
        int co = Global.vialist.size();
        for(c=0;c<co;c++){
            vl = Global.vialist.get(c);
            if (vl.get("stn").equals(Global.sstn) && vl.get("line").equals(dirline)){
                sname =vl.get("vianame");
                l++;
            }
            if (vl.get("stn").equals(Global.dstn) && vl.get("line").equals(dirline)){
                dname = vl.get("vianame");
                l++;
            }
            if (l==2){
                break;
            }
        }
        updateRouteListDet(Integer.toString(counter), dirlinnam, sname, dname, sstnr, dstnr, dirline);
        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "Dir "  + Integer.toString(counter)  + "', '" + dirlinnam + "', '" + sname + "', '"+ dname + "', '" + sstnr + "', '" + dstnr + "', '" + dirline + "' )");
        // The summary row records zero changes.
        changes = 0;
        stops = 0;
        // Example: positions 4 and 15 give 11 stops. On a circle line with a count of 20, 11
        // exceeds 10, so the route counts 20 - 11 = 9.
        stops = Math.abs(Integer.parseInt(sstnr)-Integer.parseInt(dstnr));
        if (Global.circlelines.contains(dirline)){
            int linedev = 0;
            linedev = stops;
            if (dirline.equals("e1") && linedev > Global.circleL5count/2) linedev = Global.circleL5count - linedev;
            if (dirline.equals("f1") && linedev > Global.circleL14count/2) linedev = Global.circleL14count - linedev;
            if (dirline.equals("m1") && linedev > Global.circleL11count/2) linedev =  Global.circleL11count - linedev;
            stops = linedev;
        }

        updateRouteListHeader(Integer.toString(counter), changes, stops);
        if (Global.log == 1) Log.i(this.getClass().getSimpleName(), "End Direct Route class");
    }
    /**
     * Comma list of the current route's lines. updateRouteListDet builds it, and
     * updateRouteListHeader consumes and clears it, so a route's legs must be inserted before its
     * header and before the next route starts.
     */
    String routeLines = "";

    /**
     * Stores one leg under the route's insertion key and puts its line in front of routeLines.
     * After legs on x and then y, routeLines reads y,x, with the last leg first and a trailing
     * comma. Global.routesLines gains each line not yet in it.
     */
    private void updateRouteListDet(String counter, String linnam, String sname, String dname, String sstnr, String dstnr, String line){
        DB.execSQL("INSERT INTO routelistdet VALUES (?, ?, ?, ?, ?, ?, ? )", new Object[] {counter, linnam, sname, dname, sstnr, dstnr, line});
        routeLines = line + "," + routeLines;
        if (!Global.routesLines.contains(line)){
            Global.routesLines.add(line);
        }
    }

    /**
     * Writes the route summary with the accumulated routeLines and clears it for the next route.
     * The values are embedded as quoted text, which is why searchRoutes casts stops and changes
     * when sorting.
     */
    private void updateRouteListHeader(String counter, int changes, int stops){
        DB.execSQL("INSERT INTO routelist VALUES ('" + counter + "', '" + changes + "', '" + stops + "', '" + routeLines + "' )");
        routeLines ="";
    }

    /**
     * Insertion key while routes are built, and display number while searchRoutes reads them back.
     */
    int counter = 0;
    String fline = "";
    String tline = "";
    String flinnam = "";
    String tlinnam = "";
    String constnname = "";
    String constn = "";
    /**
     * Keys of routes already inserted: one character for direct routes, longer strings for one-
     * and two-change routes. It is filled by directRoute and indirectRoute and is not cleared
     * anywhere in this class.
     */
    List<String> dupCheck = new ArrayList<String>();
    int circle = 12;

    /**
     * Fills Global.stnlineslist for one of three callers, chosen by
     * Global.lineDetailsCallingActivity. Main lists the stations of Global.line, and RouteList the
     * stretch between positions Global.stnrf and Global.stnrt in Global.ascdesc order.
     * MainSpinnerTouch or an empty value lists live stations for the station picker.
     * Global.vialist is rebuilt on every call, and stnlineslist is appended to, not cleared here.
     */
    public void lineDetails(){
        Global.linemap = new HashMap<String, String>();
        // For Main and RouteList the list starts with a title row: the localized line name with
        // its branch endpoints in brackets. The inner joins need both endpoint stations to exist,
        // or the names stay empty.
        if (Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")){    
            String query1 = "SELECT a.line AS 'line', a.name AS 'linename', a.nameru AS 'linenameru',a.branfrom AS 'branfrom', b.name AS 'branfromname', " +
                    "b.nameru AS 'branfromnameru',a.branto AS 'branto', c.name AS 'brantoname', " +
                    "c.nameru AS 'brantonameru',a.include AS 'include' FROM lines AS a INNER JOIN stations AS b ON b.stn = a.branfrom INNER JOIN stations AS c ON c.stn = a.branto  " +
                    "where a.line = '" + Global.line + "'";
            String linename = "";
            String branfromname = "";
            String brantoname = "";
            Cursor c1 = DB.rawQuery(query1, null);  
            if (c1 != null ){
                if(c1.moveToFirst()) {   
                    linename = c1.getString(c1.getColumnIndex("linename"));
                    branfromname = c1.getString(c1.getColumnIndex("branfromname"));
                    brantoname = c1.getString(c1.getColumnIndex("brantoname"));
                    if (Global.language.equals("ru")){
                        linename = c1.getString(c1.getColumnIndex("linenameru"));
                        branfromname = c1.getString(c1.getColumnIndex("branfromnameru"));
                        brantoname = c1.getString(c1.getColumnIndex("brantonameru"));
                    }
                }
                c1.close();
            }
            String name = "";
            // An empty ascdesc counts as ascending. Endpoints A and B in DESC order give the
            // suffix (B -> A).
            if (Global.ascdesc.equals("ASC") || Global.ascdesc.equals("")){
                name = branfromname + " -> " + brantoname;
            }
            else {
                name = brantoname + " -> " + branfromname;
            }
            Global.linenam = linename;
            Global.linemap.put("name", linename + " (" + name + ")");
            Global.linemap.put("lat", ""); 
            Global.linemap.put("lon", "");
            Global.stnlineslist.add(Global.linemap);
        }
        //Vialist
        Global.vialist = new ArrayList<HashMap<String, String>>();
        // Each viastn row pairs a station and a line with another station whose name, vianame, is
        // shown in its place. The route builders and the via check below look entries up by stn
        // and line.
        String qvia = "SELECT a.stn, a.line, a.viastn, b.name AS 'vianame', b.nameru AS 'vianameru' FROM viastn AS a JOIN stations AS b ON b.stn = a.viastn";
        Cursor cvia = DB.rawQuery(qvia, null);
        if (cvia != null ){
            while(cvia.moveToNext()){
                HashMap<String, String> vl = new HashMap<String, String>();
                vl.put("stn",cvia.getString(cvia.getColumnIndex("stn"))); 
                vl.put("line", cvia.getString(cvia.getColumnIndex("line")));      
                vl.put("vianame", cvia.getString(cvia.getColumnIndex("vianame")));    
                if (Global.language.equals("ru")){
                    vl.put("vianame", cvia.getString(cvia.getColumnIndex("vianameru")));
                }
                Global.vialist.add(vl);
            }
            cvia.close();
        }

        // This unconditional SELECT is what runs when the caller value matches none of the
        // branches below.
        String query = "SELECT * FROM stations ";
        //ASC
        if (Global.lineDetailsCallingActivity.equals("Main")) query = "SELECT * FROM stations where " + Global.line  + " <> ''  ORDER BY CAST(" + Global.line + " AS INTEGER) " ;
        else if (Global.lineDetailsCallingActivity.equals("RouteList")){
            // Main orders the line's stations by position. RouteList keeps only positions from
            // stnrf to stnrt inclusive, compared as integers, in ascdesc order. Global.line is
            // used as a column name here, so it must be a column of stations.
            query = "SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) >= " + Global.stnrf + " AND CAST(" + Global.line + " AS INTEGER) <= " + Global.stnrt + " ORDER BY CAST(" + Global.line + " AS INTEGER) " + Global.ascdesc;
            //Circle lines
            if (Global.circlelines.contains(Global.line)){
                // On a circle line the range between stnrf and stnrt may be the long way round.
                // Under DESC the endpoints are swapped first, so frst is where travel starts and
                // tost where it ends.
                int frst = Integer.parseInt(Global.stnrf);
                int tost = Integer.parseInt(Global.stnrt);
                String Stnrf = Global.stnrf;
                String Stnrt = Global.stnrt;
                String querycd1 = ""; 
                //to be able to draw the line again in descending and ascending order
                if (Global.ascdesc.equals("DESC")){
                    frst = Integer.parseInt(Global.stnrt);
                    tost = Integer.parseInt(Global.stnrf);                	
                    Stnrf = Global.stnrt;
                    Stnrt = Global.stnrf;
                }
                int circlelength = 0;
                if (Global.line.equals("e1")) circlelength = Global.circleL5count;
                if (Global.line.equals("m1")) circlelength = Global.circleL11count;
                if (Global.line.equals("f1")) circlelength = Global.circleL14count;

                //the shorter way round passes the end of the numbering
                if (Math.abs(frst - tost) > circlelength/2){
                    // When the span exceeds half the circle, the stations go into circlestations
                    // in travel order through two inserts. With a length of 12, ASC, stnrf 2 and
                    // stnrt 10, the span 8 exceeds 6 and frst < tost, so 2 and 1 are inserted,
                    // then 12, 11 and 10, and ascdesc becomes DESC. With frst 10 and tost 2 the
                    // rows are 10 to 12, then 1 and 2, and ascdesc becomes ASC.
                    DB.execSQL("CREATE TEMPORARY TABLE circlestations AS SELECT * FROM stations WHERE 0");
                    if (frst > tost){
                        querycd1 = "SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) >= '" + Stnrf + "' ORDER BY CAST(" + Global.line + " AS INTEGER) ASC";
                        DB.execSQL("INSERT INTO circlestations " + querycd1);
                        querycd1 = "SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) <= '" + Stnrt + "' ORDER BY CAST(" + Global.line + " AS INTEGER) ASC";    
                        DB.execSQL("INSERT INTO circlestations " + querycd1);
                        Global.ascdesc = "ASC";
                    } else {
                        querycd1 = "SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) <= '" + Stnrf + "' ORDER BY CAST(" + Global.line + " AS INTEGER) DESC";
                        DB.execSQL("INSERT INTO circlestations " + querycd1);
                        querycd1 = "SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) >= '" + Stnrt + "' ORDER BY CAST(" + Global.line + " AS INTEGER) DESC";      
                        DB.execSQL("INSERT INTO circlestations " + querycd1);
                        Global.ascdesc = "DESC";
                    }
                    query = "SELECT * FROM circlestations";  
                }
            }
        }  
        // Picker mode: live stations with a numeric stn below 1000, sorted by the name in the
        // current language. Global.stations restarts with the placeholder entry select, and
        // station names are appended to it below.
        if (Global.lineDetailsCallingActivity.equals("MainSpinnerTouch") || Global.lineDetailsCallingActivity.equals("")) {
            query = "SELECT * FROM stations  WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y' order by name";
            if (Global.language.equals("ru")){
                query = "SELECT * FROM stations  WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y' order by nameru";
            }
            Global.stations.clear();
            Global.stations.add("select");
        }
        Cursor c = DB.rawQuery(query, null);
        if (c != null ){
            // Builds one map per station: stn, name, the position under each line code the station
            // serves, letter keys A to R with padded short names, coordinates and the live flag.
            while(c.moveToNext()) {  
                Global.linemap = new HashMap<String, String>();
                String name = c.getString(c.getColumnIndex("name"));
                if (Global.language.equals("ru")){
                    name = c.getString(c.getColumnIndex("nameru"));
                }
                String stn = c.getString(c.getColumnIndex("stn"));
                //Via Station Check
                if (Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")){
                    int i;
                    HashMap<String, String> vl;
                    int co = Global.vialist.size();
                    String viafound = "";
                    for(i=0;i<co;i++){
                        vl = Global.vialist.get(i);
                        String viastn = vl.get("stn");
                        String via = vl.get("line");
                        if (viastn.equals(stn) && via.equals(Global.line)){
                            viafound = "Y";
                            break;
                        }
                    }
                    if (viafound.equals("Y"))continue;
                }
                Global.linemap.put("stn", stn);
                Global.linemap.put("name", name); 
                int co = Global.linesAll.size();
                String liname = "";
                String sline = "";
                List<String> liall = new ArrayList<String>();
                String includecheck = "";
                // liall records only the first character of each line code the station is on,
                // matching shortnameMap's keys from fetchLineInclusion. includecheck becomes Y
                // when at least one of those lines is not excluded.
                for (int i=0; i < co; i++){
                    liname = Global.linesAll.get(i);
                    sline = c.getString(c.getColumnIndex(liname));
                    if (!sline.equals("")){
                        liall.add(liname.substring(0,1));
                        Global.linemap.put(liname, sline);
                        if (!Global.linesExcluded.contains(liname)){
                            includecheck = "Y";
                        }
                    }
                }
                
                // Every station map gets all of the letter keys below, empty when the station has
                // no line of that group. A station on codes starting with a and f gets A and F
                // with space-padded short names and empty values for the other letters.
                if (liall.contains("a")) Global.linemap.put("A", "  " + Global.shortnameMap.get("a") + "  ");
                else Global.linemap.put("A", "");
                if (liall.contains("b")) Global.linemap.put("B", "  " + Global.shortnameMap.get("b") + "  ");
                else Global.linemap.put("B", "");
                if (liall.contains("c")) Global.linemap.put("C", "  " + Global.shortnameMap.get("c") + "  ");
                else Global.linemap.put("C", "");
                if (liall.contains("d")) Global.linemap.put("D", "  " + Global.shortnameMap.get("d") + "  ");
                else Global.linemap.put("D", "");
                if (liall.contains("e")) Global.linemap.put("E", "  " + Global.shortnameMap.get("e") + "  ");
                else Global.linemap.put("E", "");
                if (liall.contains("g")) Global.linemap.put("G", "  " + Global.shortnameMap.get("g") + "  ");
                else Global.linemap.put("G", "");
                if (liall.contains("h")) Global.linemap.put("H", "  " + Global.shortnameMap.get("h")+ "  ");
                else Global.linemap.put("H", "");
                if (liall.contains("i")) Global.linemap.put("I", "  " + Global.shortnameMap.get("i") + "  ");
                else Global.linemap.put("I", "");
                if (liall.contains("j")) Global.linemap.put("J", " " + Global.shortnameMap.get("j") + " ");
                else Global.linemap.put("J", "");
                if (liall.contains("k")) Global.linemap.put("K", "  " + Global.shortnameMap.get("k") + "  ");
                else Global.linemap.put("K", "");
                if (liall.contains("l")) Global.linemap.put("L", " " + Global.shortnameMap.get("l") + " ");
                else Global.linemap.put("L", "");
                if (liall.contains("m")) Global.linemap.put("M", " " + Global.shortnameMap.get("m") + " ");
                else Global.linemap.put("M", "");
                if (liall.contains("n")) Global.linemap.put("N", " " + Global.shortnameMap.get("n") + " ");
                else Global.linemap.put("N", "");
                if (liall.contains("o")) Global.linemap.put("O", " " + Global.shortnameMap.get("o")+ " ");
                else Global.linemap.put("O", "");
                if (liall.contains("f")) Global.linemap.put("F", " " + Global.shortnameMap.get("f") + " ");
                else Global.linemap.put("F", "");
                if (liall.contains("p")) Global.linemap.put("P", " " + Global.shortnameMap.get("p") + " ");
                else Global.linemap.put("P", "");
                if (liall.contains("q")) Global.linemap.put("Q", " " + Global.shortnameMap.get("q") + " ");
                else Global.linemap.put("Q", "");
                if (liall.contains("r")) Global.linemap.put("R", " " + Global.shortnameMap.get("r") + " ");
                else Global.linemap.put("R", "");

                Global.linemap.put("lat", c.getString(c.getColumnIndex("latitude"))); 
                Global.linemap.put("lon", c.getString(c.getColumnIndex("longitude")));
                Global.linemap.put("xcoord", c.getString(c.getColumnIndex("x")));
                Global.linemap.put("ycoord", c.getString(c.getColumnIndex("y")));
                Global.linemap.put("live", c.getString(c.getColumnIndex("live")));
                // The line views keep each station that passed the via check. Picker mode keeps
                // only stations with at least one non-excluded line, and only their names join
                // Global.stations.
                if (Global.lineDetailsCallingActivity.equals("RouteList") || Global.lineDetailsCallingActivity.equals("Main")){
                    Global.stnlineslist.add(Global.linemap);
                }
                if (Global.lineDetailsCallingActivity.equals("MainSpinnerTouch") || Global.lineDetailsCallingActivity.equals("")) {
                    if (includecheck.equals("Y")){
                        Global.stnlineslist.add(Global.linemap);
                        Global.stations.add(name);
                    }
                }
            } //while end
            // A final row with empty name and coordinates is appended after the stations, but only
            // when a cursor was obtained.
            Global.linemap = new HashMap<String, String>();
            Global.linemap.put("name", "");
            Global.linemap.put("lat", "");
            Global.linemap.put("lon", "");
            Global.stnlineslist.add(Global.linemap);
            c.close();
        }
    }


    /**
     * Finds the picker station closest to Global.lastKnownLat and lastKnownLon by the sum of
     * absolute latitude and longitude differences in degrees, and stores its name in
     * Global.nearbystation. Only stations whose current-language name is in Global.stations count,
     * so picker-mode lineDetails must have filled that list. With no candidate, the field keeps
     * its old value.
     */
    public void searchStationNearby(){	
        String name = "";
        String diffsum = "";
        double latdiff = 0;
        double londiff = 0;
        String insertTemptable = "";
        // Created without IF NOT EXISTS, so it needs a connection on which it does not exist yet.
        // It disappears when the connection closes.
        DB.execSQL("CREATE TEMPORARY TABLE nearstation (name,diffsum)");
        String latlngSelect = "SELECT * FROM stations WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y'";
        Cursor crd = DB.rawQuery(latlngSelect, null);
        if (crd != null){
            if(crd.moveToFirst()) {	
                do{
                    name = crd.getString(crd.getColumnIndex("name"));
                    if (Global.language.equals("ru")){
                        name = crd.getString(crd.getColumnIndex("nameru"));
                    }
                    if (Global.stations.contains(name)){
                        latdiff = Math.abs(crd.getDouble(crd.getColumnIndex("latitude")) - Global.lastKnownLat);
                        londiff = Math.abs(crd.getDouble(crd.getColumnIndex("longitude")) - Global.lastKnownLon);
                        // Example: a station at 10.20, 20.50 and a position at 10.25, 20.40 give
                        // about 0.05 + 0.10 = 0.15. The sum is stored as text and cast to REAL
                        // when sorting, so 0.15 orders before 1.2 by value.
                        diffsum = Double.toString(latdiff+londiff);
                        insertTemptable = "INSERT into nearstation(name,diffsum) VALUES(?,?)";
                        DB.execSQL(insertTemptable, new Object[] {name, diffsum});
                    }
                } while(crd.moveToNext());  
            }
            crd.close();
        }
        // The smallest sum comes first, and only that first row is read.
        crd = DB.rawQuery("SELECT * FROM nearstation ORDER by CAST(diffsum AS REAL)", null);
        if (crd != null){
            if(crd.moveToFirst()) {	
                Global.nearbystation = crd.getString(crd.getColumnIndex("name"));
            }
            crd.close();
        }
    }

    /**
     * Creates the two untyped temporary tables that directRoute, indirectRoute and searchRoutes
     * write and read. routelist holds one summary row per route and routelistdet one row per leg,
     * linked by counter. Both must exist before searchRoutes and disappear when the connection
     * closes.
     */
    public void createEmptyRoutetables(){
        DB.execSQL("CREATE TEMPORARY TABLE routelist (counter, changes, stops, routeLines)");
        DB.execSQL("CREATE TEMPORARY TABLE routelistdet (counter, linnam, sname, dname, sstnr, dstnr, line)");
    }

    /**
     * Stores five settings as rows of userparams keyed 10 to 14. INSERT OR REPLACE on the primary
     * key overwrites the previous value instead of adding rows. The table lives in the copied
     * database file, so a recopy in onUpgrade replaces it with whatever the asset holds.
     */
    public void saveUserSettings(){
        DB.execSQL("CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)");
        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (10,'" + Global.toggleVibration + "')");
        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (11,'" + Global.toggleToast + "')");
        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (12,'" + Global.langset + "')");
        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (13,'" + Global.tooltip + "')");
        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (14,'" + Global.toggleEnhStationSearch + "')");

    }

    /**
     * Reads back the rows written by saveUserSettings, matching each by id. A missing row leaves
     * the matching Global field unchanged. Creating the table first makes the read on a fresh copy
     * return no rows instead of failing.
     */
    public void getUserSettings(){
        DB.execSQL("CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)");
        Cursor usrset = DB.rawQuery("SELECT * FROM userparams", null);	
        if (usrset != null){
            if(usrset.moveToFirst()) {
                do {
                    if (usrset.getInt(usrset.getColumnIndex("_id")) == 10){
                        Global.toggleVibration = usrset.getString(usrset.getColumnIndex("value"));
                    }
                    if (usrset.getInt(usrset.getColumnIndex("_id")) == 11){
                        Global.toggleToast = usrset.getString(usrset.getColumnIndex("value"));
                    }
                    if (usrset.getInt(usrset.getColumnIndex("_id")) == 12){
                        Global.langset = usrset.getString(usrset.getColumnIndex("value"));
                    }
                    if (usrset.getInt(usrset.getColumnIndex("_id")) == 13){
                        String toolt = usrset.getString(usrset.getColumnIndex("value"));
                        // The tooltip value is stored as text but used as an int, so it is parsed
                        // only when non-empty, and Global.tooltip keeps its old value otherwise.
                        if (toolt != null && !toolt.equals(""))
                            Global.tooltip = Integer.parseInt(toolt);
                    }
                    if (usrset.getInt(usrset.getColumnIndex("_id")) == 14){
                        Global.toggleEnhStationSearch = usrset.getString(usrset.getColumnIndex("value"));
                    }
                } while(usrset.moveToNext()); 
            }
            usrset.close();
        }
    }


    /**
     * Returns one map per distinct line code with its localized name. When lines has several rows
     * with the same code, the first one read wins.
     */
    public ArrayList<HashMap<String, String>> fetchLines(){
        ArrayList<HashMap<String, String>> mylist= new ArrayList<HashMap<String,String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        String name;
        String lincode;
        List<String> check = new ArrayList<String>();
        //Lines
        Cursor cl = DB.rawQuery("SELECT * from lines", null);
        if (cl != null ){
            while(cl.moveToNext()) {
                lincode = cl.getString(cl.getColumnIndex("line"));
                name = cl.getString(cl.getColumnIndex("name"));
                if (Global.language.equals("ru")){
                    name = cl.getString(cl.getColumnIndex("nameru"));
                }
                if (!check.contains(lincode)){
                    map = new HashMap<String, String>();
                    map.put("lincode", lincode);
                    map.put("name", name);
                    mylist.add(map);
                    check.add(lincode);
                }
            }
            cl.close();
        } 
        return mylist;
    }

    /**
     * Loads each line whose two branch endpoint stations exist into Global.lineinclusion, because
     * the inner joins drop the others. For each line it appends the code to Global.linesAll,
     * stores the short name in shortnameMap under the code's first character, and matches
     * Global.linesExcluded to the stored include value. linesAll and shortnameMap are appended to,
     * not cleared.
     */
    public void fetchLineInclusion(){
        ArrayList<HashMap<String, String>> mylist3= new ArrayList<HashMap<String,String>>();
        HashMap<String, String> map2 = new HashMap<String, String>();
        String query = "SELECT a.line AS 'line', a.name AS 'linename', a.nameru AS 'linenameru',a.branfrom AS 'branfrom', " +
                "b.name AS 'branfromname', b.nameru AS 'branfromnameru', a.branto AS 'branto', c.name AS 'brantoname', " +
                "c.nameru AS 'brantonameru', a.include AS 'include',  a.shortname AS 'lineshortname' FROM lines AS a " +
                "INNER JOIN stations AS b ON b.stn = a.branfrom INNER JOIN stations AS c ON c.stn = a.branto ";

        Cursor c = DB.rawQuery(query, null);
        if (c != null ){
            while(c.moveToNext()) {
                String line = c.getString(c.getColumnIndex("line"));
                String linename = c.getString(c.getColumnIndex("linename"));
                String branfromname = c.getString(c.getColumnIndex("branfromname"));
                String brantoname = c.getString(c.getColumnIndex("brantoname"));
                if (Global.language.equals("ru")){
                    linename = c.getString(c.getColumnIndex("linenameru"));
                    branfromname = c.getString(c.getColumnIndex("branfromnameru"));
                    brantoname = c.getString(c.getColumnIndex("brantonameru"));
                }
                String include = c.getString(c.getColumnIndex("include"));
                String shortname = c.getString(c.getColumnIndex("lineshortname"));

                String branch = branfromname + " -> " + brantoname;
                map2 = new HashMap<String, String>();
                map2.put("line", line);
                map2.put("linename", linename);
                map2.put("branch", branch);
                map2.put("include", include);
                // The empty changed flag is what updateLineInclusion checks. Code that toggles
                // include is expected to set it to Y.
                map2.put("changed", "");
                mylist3.add(map2);
                Global.linesAll.add(line);
                // Lines whose codes share a first character share one shortnameMap entry, and the
                // last row read sets it.
                Global.shortnameMap.put(line.substring(0,1), shortname);
                // Only ON and OFF change linesExcluded; any other include value leaves the line's
                // exclusion state as it was. The contains checks keep the list free of duplicates.
                if (include.equals("OFF") && !Global.linesExcluded.contains(line)){
                    Global.linesExcluded.add(line);
                }
                if (include.equals("ON") && Global.linesExcluded.contains(line)){
                    Global.linesExcluded.remove(line);
                }
            }
            c.close();
        } 
        Global.lineinclusion = mylist3;

    }

    /**
     * Writes back include values for the entries of Global.lineinclusion marked changed Y, then
     * clears the flag so a later call does not write them again. Global.linesExcluded is not
     * touched here; fetchLineInclusion matches it to the table when it next runs.
     */
    public void updateLineInclusion(){
        HashMap<String, String> map2;
        String upline = "";
        String onoff = "";
        int ms;
        if (Global.lineinclusion != null && Global.lineinclusion.size() > 0){
            ms = Global.lineinclusion.size();
            for(int k=0; k < ms; k++ ){
                map2 = Global.lineinclusion.get(k);
                if (map2.get("changed").equals("Y")){
                    upline = map2.get("line");
                    onoff = map2.get("include");
                    // The new value goes into the lines table of the copied file, so it persists
                    // across openings until onUpgrade recopies the asset.
                    DB.execSQL("UPDATE lines SET include = '" + onoff + "' WHERE line = '" + upline + "'");
                    map2.put("changed", "");
                }
            }
        }
    }


}
