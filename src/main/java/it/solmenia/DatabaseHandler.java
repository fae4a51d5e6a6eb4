/*
 * Keeps a local SQLite store of lap-timing data: track definitions with their finish and split
 * lines, timed runs made of laps and split times, free road sessions, GPS and extra sensor log
 * rows, areas, one user record and name/value options. Tracks and areas are imported from text
 * files on disk. Runs and roads are built up while recording through a fixed call order: nuovoRun,
 * then nuovoGiro, addInt and log rows, chiudiGiro, and finally chiudiRun. That order leans on the
 * public fields pista, run, giro, strada, numgiro and numgirolog. Readers return string rows,
 * numeric arrays, or Pista and ProData objects, and the two export methods write a tagged text
 * file from the same tables.
 */
package it.solmenia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schema version 2. SQLiteOpenHelper calls onCreate when no database file exists yet, and
 * onUpgrade when it finds a file with a lower version; raising DATABASE_VERSION means onUpgrade
 * must learn the new step.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "SolmeNia";

    // Pista table name
    private static final String TABLE_PISTE = "piste";

    // Intermedi (tempi dei giri) table name
    private static final String TABLE_INT = "intermedi";

    // Run table name
    private static final String TABLE_RUN = "run";

    // Giro table name
    private static final String TABLE_GIRI = "giri";

	// Intermedi della pista table name
    private static final String TABLE_INTC = "intermedic";

    // Log table name
    private static final String TABLE_LOG = "log";

    // LogPRO table name
    private static final String TABLE_LOG_PRO = "log_pro";
    /**
     * Second extra-sensor table for runs: each row keeps one pipe-separated valori string with a
     * timestamp, which getlogPro2 parses and creaFile exports.
     */
    private static final String TABLE_LOG_PRO2 = "log_pro2";

    // Strade table name
    private static final String TABLE_STRADE = "strade";

    // Log strade table name
    private static final String TABLE_LOG_STRADE = "log_strade";

    // LogPRO strade table name
    private static final String TABLE_LOG_PRO_STRADE = "log_pro_strade";
    /**
     * Road counterpart of the valori table, keyed by road id instead of run and lap, parsed by
     * getlogStradaPro2.
     */
    private static final String TABLE_LOG_PRO_STRADE2 = "log_pro_strade2";

    // Utente table name
    private static final String TABLE_UTENTE = "utenti";

    // Aree table name
    private static final String TABLE_AREE = "aree";

    /**
     * Name/value pairs, read and written only through getOptionValue and setOptionValue in this
     * class.
     */
    private static final String TABLE_OPTIONS = "options";

	//Pista oggetto
	public Pista pista;

	//Variabili
	public long run=0, strada=0, giro=0;
	/**
	 * pista must be set before nuovoRun, which reads pista.num. run, giro and strada hold the row
	 * ids returned by the last insert of that kind (insert gives -1 on failure). numgiro is the
	 * lap number chiudiGiro stores and starts at 1. numgirolog is the lap index put on log rows;
	 * nuovoGiro raises it, and nuovoRun and azzeraGiroLog set it back to 0.
	 */
	public int numgiro=1, numgirolog=0, numintertempo = 1;

	// Formatter
	private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

	/**
	 * Opens nothing yet: the file is created or upgraded on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		//Creo tabella Piste
		String CREATE_PISTE_TABLE = "CREATE TABLE " + TABLE_PISTE + "("
				+ "id INTEGER PRIMARY KEY,"
				+ "nome TEXT," //nome della pista
				+ "maxy TEXT," //max latitudine
				+ "maxx TEXT," //max longitudine
				+ "miny TEXT," //min latitudine
				+ "minx TEXT," //min longitudine
				+ "tragx1 TEXT," //longitudine traguardo 1
				+ "tragy1 TEXT," //latitudine traguardo 1
				+ "tragx2 TEXT," //longitudine traguardo 2
				+ "tragy2 TEXT," //latitudine traguardo 2
				+ "dist INTEGER" + //distanza
				")";
		// Coordinates go into TEXT columns. The readers that build Location objects turn them back
		// with Double.parseDouble, so a stored value must stay a plain decimal number or that
		// reader throws.
		db.execSQL(CREATE_PISTE_TABLE);

		//Creo tabella Intermedi della pista
		String CREATE_INT_TABLE = "CREATE TABLE " + TABLE_INTC + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idpista INTEGER," //ID DELLA PISTA
				+ "x1 TEXT," //longitudine primo punto
				+ "y1 TEXT," //latitudine primo punto
				+ "x2 TEXT," //longitudine secondo punto
				+ "y2 TEXT" +//latitudine secondo punto
				")";
		// Each split line of a track is one row holding its two end points, linked to the track
		// through idpista; getPista, detect and getRunInfo read them back by that key.
		db.execSQL(CREATE_INT_TABLE);

		//Creo tabella Aree
		String CREATE_AREE_TABLE = "CREATE TABLE " + TABLE_AREE + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idinizio INTEGER," //ID
				+ "nome TEXT" + //nome dell'area
				")";
		// Areas group tracks by id range: getAree counts the tracks whose id lies strictly between
		// idinizio and idinizio+1000.
		db.execSQL(CREATE_AREE_TABLE);

		//Creo tabella Run
		String CREATE_RUN_TABLE = "CREATE TABLE " + TABLE_RUN + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idpista INTEGER," //ID DELLA PISTA
				+ "inizio TEXT," //DATA INIZIO
				+ "fine TEXT," //DATA fine
				+ "vehicle TEXT" +//VETTURA
				")";
		// A run row is created by nuovoRun with start time and vehicle, and chiudiRun later adds
		// fine; idpista ties it to a track.
		db.execSQL(CREATE_RUN_TABLE);

		//Creo tabella Giri
		String CREATE_GIRI_TABLE = "CREATE TABLE " + TABLE_GIRI + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idrun INTEGER," //ID del run
				+ "num INTEGER," //numero del giro
				+ "tempo integer, " + //tempo
				"velocita integer" + //velocita' max 
				")";
		// A lap row is inserted by nuovoGiro holding only idrun, and chiudiGiro fills num, tempo
		// and velocita. Until then tempo is NULL, and the tempo>0 filters in getRun, getGiri and
		// getRunInfo drop such rows because a comparison with NULL is not true.
		db.execSQL(CREATE_GIRI_TABLE);

		//Creo tabella intermedi
		String CREATE_INTERMEDI_TABLE = "CREATE TABLE " + TABLE_INT + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idgiro INTEGER," //ID del giro
				+ "num INTEGER," //numero dell'intermedio
				+ "tempo integer" + //tempo
				")";
		// Split times point at the lap row id, not at the run, so eliminaRun has to reach them
		// through the lap rows.
		db.execSQL(CREATE_INTERMEDI_TABLE);

		//Creo tabella log
		String CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_LOG + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idrun INTEGER," //ID del run
				+ "giro INTEGER," //numero giro
				+ "x TEXT," //longitudine
				+ "y TEXT," //latitudine
				+ "vel TEXT," //velocita
				+ "tempo INTEGER" +//tempo (millis)
				")";
		// giro here holds numgirolog, a counter, not a lap row id; tempo is the sample time in
		// milliseconds, which getlog makes relative to the first row.
		db.execSQL(CREATE_LOG_TABLE);

		//Creo tabella logPRO
		String CREATE_LOG_TABLE_PRO = "CREATE TABLE " + TABLE_LOG_PRO + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idrun INTEGER," //ID del run
				+ "giro INTEGER," //numero giro
				+ "idlog INTEGER," //id del log
				+ "x TEXT," //valore x
				+ "y TEXT," //valore y
				+ "type INTEGER" +//tipo
				")";
		// Rows keyed by run and lap index with x, y and a type, read by getlogPro and written out
		// by creaFile.
		db.execSQL(CREATE_LOG_TABLE_PRO);

		//Creo tabella logPro2
		String CREATE_LOG_TABLE_PRO2 = "CREATE TABLE " + TABLE_LOG_PRO2 + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idrun INTEGER," //ID del run
				+ "giro INTEGER," //numero giro
				+ "valori TEXT," //valori
				+ "tempo INTEGER" +//tempo (millis)
				")";
		// valori holds the pipe-separated record that getlogPro2 splits into position and rpm
		// data.
		db.execSQL(CREATE_LOG_TABLE_PRO2);

		String CREATE_LOG_TABLE_PRO_STRADE = "CREATE TABLE " + TABLE_LOG_PRO_STRADE + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idstrada INTEGER," //ID della strada
				+ "idlog INTEGER," //id del log
				+ "x TEXT," //valore x
				+ "y TEXT," //valore y
				+ "type INTEGER" +//tipo
				")";
		// Road counterpart of log_pro, without a lap index; read by getlogStradaPro and
		// creaFileStrada.
		db.execSQL(CREATE_LOG_TABLE_PRO_STRADE);

		//Creo tabella Users
		String CREATE_UTENTE_TABLE = "CREATE TABLE " + TABLE_UTENTE + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "nome TEXT," //NOME
				+ "email TEXT," //EMAIL
				+ "password TEXT" +//PASSWORD
				")";
		db.execSQL(CREATE_UTENTE_TABLE);

		//Creo tabella Strade
		String CREATE_STRADE_TABLE = "CREATE TABLE " + TABLE_STRADE + "("
				+ "id INTEGER PRIMARY KEY," //ID della strada
				+ "nome TEXT," //NOME
				+ "durata INTEGER," //DURATA
				+ "m INTEGER," //M
				+ "inizio TEXT," //data di inizio
				+ "fine TEXT," //data di fine
				+ "vehicle TEXT" +//nome vettura
				")";
		// fine holds either a formatted end time from chiudiStrada or the marker PAUSA from
		// pausaStrada, which checkPaused searches for.
		db.execSQL(CREATE_STRADE_TABLE);

		//Creo tabella log
		String CREATE_LOG_STRADE_TABLE = "CREATE TABLE " + TABLE_LOG_STRADE + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idstrada INTEGER," //ID della strada
				+ "x TEXT," //longitudine
				+ "y TEXT," //latitudine
				+ "vel TEXT," //velocita
				+ "tempo INTEGER" +//tempo (millis)
				")";
		// Road GPS samples keyed by idstrada only, written by logStrade.
		db.execSQL(CREATE_LOG_STRADE_TABLE);

		//Creo tabella logPro
		String CREATE_LOG_TABLE_PRO2_STRADE = "CREATE TABLE " + TABLE_LOG_PRO_STRADE2 + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "idstrada INTEGER," //ID della strada
				+ "valori TEXT," //valori
				+ "tempo INTEGER" +//tempo (millis)
				")";
		db.execSQL(CREATE_LOG_TABLE_PRO2_STRADE);

		String CREATE_OPTIONS_TABLE= "CREATE TABLE " + TABLE_OPTIONS + "("
				+ "id INTEGER PRIMARY KEY," //ID
				+ "name TEXT," //name
				+ "value TEXT" +//value
				")";
		// No uniqueness is declared on name, so one row per name depends on every write going
		// through setOptionValue.
		db.execSQL(CREATE_OPTIONS_TABLE);

	}

	// Upgrading database
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 is handled. It adds the vehicle column to both session
        // tables with '' as default, so rows that already exist read back as empty text rather
        // than NULL.
        if (oldVersion == 1) {
				        db.execSQL("ALTER TABLE strade ADD COLUMN vehicle TEXT DEFAULT ''");
				        db.execSQL("ALTER TABLE run ADD COLUMN vehicle TEXT DEFAULT ''");
        }
    }

    //CREA UNA PISTA
    void addPista(Pista pis) {
		// Stores a track under its own id pis.num, then one intermedic row per split line. Because
		// the id is given explicitly, a track with an id already present cannot be inserted again;
		// inizializza deletes both kinds of rows for the id before calling this.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("id", pis.num);
		values.put("nome", pis.nome);											// Nome pista

		values.put("maxx", pis.maxx);
		values.put("maxy", pis.maxy);
		values.put("minx", pis.minx);
		values.put("miny", pis.miny);

		// The finish line is stored as its two end points, longitude in the x columns and latitude
		// in the y columns; getPista and detect read them back in that same pairing.
		values.put("tragx1", pis.traguardo1.getLongitude()); 					// Traguardo 1 Long			
		values.put("tragy1", pis.traguardo1.getLatitude()); 					// Traguardo 1 Lat
		values.put("tragx2", pis.traguardo2.getLongitude()); 					// Traguardo 2 Long
		values.put("tragy2", pis.traguardo2.getLatitude()); 					// Traguardo 2 Lat
		values.put("dist",pis.dist);
		// Inserting Row
		db.insert(TABLE_PISTE, null, values);

		//Quindi aggiungo gli intermedi
		for (int i = 0; i < pis.intermedi.size(); i++) 
		{ 
			// Each entry of intermedi is a two-element Location array, one element per end of the
			// split line; only its coordinates are stored.
			ContentValues values2 = new ContentValues();
			values2.put("idpista", pis.num); 												// ID della pista
			values2.put("x1", pis.intermedi.get(i)[0].getLongitude());                      // Intermediate Long
			values2.put("y1", pis.intermedi.get(i)[0].getLatitude());  						// Intermediate Lat
			values2.put("x2", pis.intermedi.get(i)[1].getLongitude());                      // Intermediate Long
			values2.put("y2", pis.intermedi.get(i)[1].getLatitude());  						// Intermediate Lat
			// Inserting Row
			db.insert(TABLE_INTC, null, values2);
		}
		// Closing database connection
		db.close();
	}

    //LEGGE LA PISTA
	public Pista getPista(int id) {
		// Rebuilds one track from its piste row and its intermedic rows. The row must exist: with
		// no match, moveToFirst leaves the cursor before any row and the getString calls below
		// throw.
		SQLiteDatabase db = this.getReadableDatabase();

		// The cursor indexes below depend on this column list: 0 id, 1 nome, 2 dist, 3 miny, 4
		// minx, 5 maxx, 6 maxy, then tragx1, tragy1, tragx2 and tragy2 at 7 to 10.
		Cursor cursor = db.query(TABLE_PISTE, new String[] { "id",
				"nome", "dist", "miny", "minx", "maxx","maxy","tragx1", "tragy1","tragx2", "tragy2" }, "id=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)cursor.moveToFirst();

		Location loc1 = new Location("");										// Traguardo 1
		loc1.reset();
		// Index 8 is tragy1, the latitude, and 7 is tragx1, the longitude, matching how addPista
		// stored them.
		loc1.setLatitude(Double.parseDouble(cursor.getString(8))); 
		loc1.setLongitude(Double.parseDouble(cursor.getString(7)));

		Location loc2 = new Location("");										// Traguardo 2
		loc2.reset();
		loc2.setLatitude(Double.parseDouble(cursor.getString(10))); 
		loc2.setLongitude(Double.parseDouble(cursor.getString(9)));

		List<Location[]> ALL_intermedi = new ArrayList<Location[]>();					// Inserisco intermedi in un arraylist

		// Split lines come back in the order the query returns them, with no ORDER BY; id is an
		// int, so it can be joined into the SQL text directly.
		String selectQuery = "SELECT  x1, y1, x2, y2 FROM intermedic WHERE idpista=" + id;
		db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) { 
			do {
				Location[] PuntiLoc = new Location[2];

				PuntiLoc[0] = new Location("");
				PuntiLoc[0].reset();
				PuntiLoc[0].setLatitude(Double.parseDouble(c.getString(1)));
				PuntiLoc[0].setLongitude(Double.parseDouble(c.getString(0)));

				PuntiLoc[1] = new Location("");
				PuntiLoc[1].reset();
				PuntiLoc[1].setLatitude(Double.parseDouble(c.getString(3)));
				PuntiLoc[1].setLongitude(Double.parseDouble(c.getString(2)));
				ALL_intermedi.add(PuntiLoc);									// Array in tutti gli intermedi
			} while (c.moveToNext());	
		}

		c.close();


		// Arguments follow the order detect also uses: name, split lines, the two finish points,
		// null, dist, then miny, minx, maxx, maxy and the id.
		Pista pistatro = new Pista (cursor.getString(1), 				//nome
				ALL_intermedi, 										//arraylist di intermedi
				loc1, 
				loc2, 
				null,
				Integer.parseInt(cursor.getString(2)),
				Double.parseDouble(cursor.getString(3)),
				Double.parseDouble(cursor.getString(4)),
				Double.parseDouble(cursor.getString(5)),
				Double.parseDouble(cursor.getString(6)),
				Integer.parseInt(cursor.getString(0)));
		cursor.close();
		db.close();

		return pistatro;
	}

  //LEGGE TUTTE LE PISTE
	public String[][] getAllPiste(double lat, double lng) {
		// Builds one row per track, in name order from the query: [0] name, [1] id, [2] distance
		// in kilometres from the given position to the first finish point.
		String[][] PisteStr;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT nome, id, tragx1, tragy1 FROM " + TABLE_PISTE + " ORDER BY nome", null);

		Location gps = new Location("");
		Location pis = new Location("");
		gps.reset();
		gps.setLatitude(lat);
		gps.setLongitude(lng);

		// The array is sized from the cursor count, so the loop fills each row exactly once.
		PisteStr = new String[cursor.getCount()][3];

		int y = 0;
		// Loop through all rows and add to array list
		if (cursor.moveToFirst())
		{
			do 
			{
				pis.reset();
				pis.setLatitude(Double.parseDouble(cursor.getString(3)));
				pis.setLongitude(Double.parseDouble(cursor.getString(2)));

				PisteStr[y][0] = cursor.getString(0);				// Nome Piste
				PisteStr[y][1] = cursor.getString(1);               // ID
				// distanceTo gives metres; dividing by 100, rounding and dividing by 10.0 leaves
				// kilometres with one decimal. Example: 12345 m gives 123.45, rounded to 123, then
				// 12.3.
				if (lat!=0&&lng!=0) PisteStr[y][2] = "" + (Math.round(pis.distanceTo(gps) / 100) / 10.0); 		// Distanza da inizio
				y++;  
			} 
			while (cursor.moveToNext()); 
		}
		cursor.close();
		db.close();
		// Only when the position has a non-zero latitude and longitude is column 2 filled and the
		// list sorted by distance. Otherwise column 2 stays null and rows keep the name order from
		// the query.
		if (lat!=0&&lng!=0){return bubbleSort(PisteStr); }
		else {return PisteStr;}
	}

//RITORNA TUTTI GLI ID DELLE PISTE NEL DATABASE
	public int[] getAllIdPiste() {
		// Returns every track id in the order the query gives them.
		int[] PisteId;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT id FROM " + TABLE_PISTE, null);

		PisteId = new int[cursor.getCount()];

		int y = 0;
		// Loop through all rows and add to array list
		if (cursor.moveToFirst())
		{
			do 
			{
				// A row whose id text does not parse keeps the default 0 in its slot, and y still
				// advances, so later ids keep their positions.
				try {PisteId[y] = Integer.parseInt(cursor.getString(0));}     //ID PIsta
				catch (Exception e){}
				y++;
			} 
			while (cursor.moveToNext()); 
		}
		cursor.close();
		db.close();
		return PisteId;
	}

    //ORDINA L'ARRAY DI PISTELE IN BASE A QUANTO DISTANTI SONO DALLA POSIZIONE
    // MOLTO SEMPLICE, USA L'ALGORITMO BUBBLE SORT
	private String[][] bubbleSort(String[][] arrayDiPiste)
	{
		// Sorts the rows in place by the number in column 2, smallest first, and returns the same
		// array. Each outer pass moves the smallest remaining distance down to position i. Column
		// 2 must parse in every row, which holds because getAllPiste only calls this after filling
		// it.
		int len = arrayDiPiste.length;
		for(int i = 0; i < len; i++)
		{
			// Example with distances 5.0, 1.2, 3.4: pass 0 swaps 1.2 and 5.0, giving 1.2, 5.0,
			// 3.4; pass 1 swaps 3.4 and 5.0, giving 1.2, 3.4, 5.0; pass 2 compares nothing.
			for(int j = len - 1; j >= i + 1; j--)
			{	
				if(Double.parseDouble(arrayDiPiste[j][2]) < Double.parseDouble(arrayDiPiste[j - 1][2]))
				{
					String[] shold = arrayDiPiste[j].clone();
					arrayDiPiste[j] = arrayDiPiste[j - 1].clone();
					arrayDiPiste[j - 1] = shold.clone();
				}
			} 
		}
		return arrayDiPiste;
	}

    //IMPORTA LE PISTE DAI FILE .dat NELLA CARTELLA INDICATA
	public void inizializza(String folder, int num_segment){
		// Imports tracks from a folder. The file named num gives how many .dat files to read, and
		// each .dat file describes one track. Each imported track replaces any stored track with
		// the same id. The num file and each .dat file read in full are deleted, so a second call
		// finds nothing to import.
		File num_file = new File(folder, "num");

		String tot ="";
		SQLiteDatabase db = this.getWritableDatabase();
		int num = 0;
		try {

			BufferedReader numfile_in = new BufferedReader(new FileReader(num_file));
			String line; 
			while ((line = numfile_in.readLine()) != null)num = Integer.parseInt(line); 
			numfile_in.close();

			// num is deleted before any .dat file is read, so files left unread after a failure
			// are not picked up again by a later call.
			num_file.delete(); //ELIMINO FILE num

			for(int i = 0; i < num; i++){
				tot = tot + i + " - ";
				// num_segment + (i + 1) is an int sum before ".dat" is appended: with num_segment
				// 100, the first file is 101.dat, not 1001.dat.
				File file_d = new File(folder, num_segment + (i + 1) + ".dat");
				BufferedReader log_in;

				log_in = new BufferedReader(new FileReader(file_d));
				Pista pis = new Pista();
				String[] tokens;
				// Each line starts with a one-letter tag and its value starts at index 2. The tags
				// are: n the name; a the box as maxy,minx,miny,maxx; t the finish as
				// lat1,lng1,lat2,lng2; i one split line in the same order; d dist; u the track id.
				// Other tags are ignored.
				while ((line = log_in.readLine()) != null){
					// An empty line makes charAt(0) throw, which ends the whole import in the
					// outer catch, keeping the tracks already added.
					if (line.charAt(0) == 'n') pis.nome = line.substring(2); 
					else if (line.charAt(0) == 'a') {
						tokens = line.substring(2).split(",");
						pis.maxy = Double.parseDouble(tokens[0]);
						pis.minx = Double.parseDouble(tokens[1]);
						pis.miny = Double.parseDouble(tokens[2]);
						pis.maxx = Double.parseDouble(tokens[3]);	  
					}else if (line.charAt(0) == 't'){
						//traguardi 
						tokens = line.substring(2).split(",");
						pis.traguardo1 = new Location("location");
						pis.traguardo1.reset();
						pis.traguardo1.setLatitude(Double.parseDouble(tokens[0]));
						pis.traguardo1.setLongitude(Double.parseDouble(tokens[1]));
						pis.traguardo2 = new Location("location");
						pis.traguardo2.reset();
						pis.traguardo2.setLatitude(Double.parseDouble(tokens[2]));
						pis.traguardo2.setLongitude(Double.parseDouble(tokens[3]));}
					else if (line.charAt(0) == 'i'){
						//intermedi 
						tokens = line.substring(2).split(",");
						Location[] PuntiLoc = new Location[2];

						PuntiLoc[0] = new Location("");
						PuntiLoc[0].reset();

						PuntiLoc[1] = new Location("");
						PuntiLoc[1].reset();

						PuntiLoc[0].setLatitude(Double.parseDouble(tokens[0]));
						PuntiLoc[0].setLongitude(Double.parseDouble(tokens[1]));

						PuntiLoc[1].setLatitude(Double.parseDouble(tokens[2]));
						PuntiLoc[1].setLongitude(Double.parseDouble(tokens[3]));

						pis.intermedi.add(PuntiLoc.clone());}
					else if (line.charAt(0) == 'd') pis.dist = Integer.parseInt(line.substring(2));
					else if (line.charAt(0) == 'u') pis.num = Integer.parseInt(line.substring(2));
				}

				db = this.getWritableDatabase();
				// The old track row and its split rows are removed first, because addPista inserts
				// with the explicit id pis.num.
				try{db.delete("piste", "id=" + pis.num, null);}catch (Exception e){}
				try{db.delete("intermedic", "idpista=" + pis.num, null);}catch (Exception e){}
				db.close();
				// addPista gets and closes its own database handle, which is why the handle used
				// for the deletes is closed just before.
				addPista(pis); //Creo record una nuova pista

				file_d.delete(); //ELIMINO FILE DAT

				log_in.close();
			}
		}catch (Exception e){tot = tot + e.getMessage() + " ";} 
	}

	//INDIVIDUA LE PISTE IL CUI RIQUADRO (CON UN MARGINE DI 0.001 GRADI) CONTIENE LA POSIZIONE
	public Pista[] detect(double lat, double lng) { //viene ricevuta la posizione attuale

		// Returns every track whose stored box, widened by 0.001 degrees on each side, strictly
		// contains the position. Returns null when the piste table is empty, and an empty array
		// when tracks exist but none matches.
		SQLiteDatabase db = this.getReadableDatabase();

		// The column order differs from getPista: here 3 is maxx, 4 maxy, 5 minx and 6 miny.
		Cursor cursor = db.query(TABLE_PISTE, new String[] { "id",
				"nome", "dist", "maxx","maxy","minx", "miny","tragx1", "tragy1","tragx2", "tragy2" }, "",
				null, null, null, null, null);
		if (cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();

			List<Pista> myArrList = new ArrayList<Pista>();

			do {
				// Longitude is tested against maxx and minx, latitude against maxy and miny.
				// Example: maxx 9.210 gives an upper bound of 9.211, so lng 9.2105 passes that
				// test.
				if(Double.parseDouble(cursor.getString(3))+0.001>lng && 
						Double.parseDouble(cursor.getString(5))-0.001<lng && 
						Double.parseDouble(cursor.getString(4))+0.001>lat && 
						Double.parseDouble(cursor.getString(6))-0.001<lat){

					Location loc1 = new Location("");										// Traguardo 1
					loc1.reset();
					loc1.setLatitude(Double.parseDouble(cursor.getString(8)));
					loc1.setLongitude(Double.parseDouble(cursor.getString(7)));

					Location loc2 = new Location("");										// Traguardo 2
					loc2.reset();
					loc2.setLatitude(Double.parseDouble(cursor.getString(10))); 
					loc2.setLongitude(Double.parseDouble(cursor.getString(9)));

					List<Location[]> ALL_intermedi = new ArrayList<Location[]>();					// Inserisco intermedi in un arraylist

					String nome=cursor.getString(1);
					int dist=Integer.parseInt(cursor.getString(2));
					double maxx=Double.parseDouble(cursor.getString(3));
					double maxy=Double.parseDouble(cursor.getString(4));
					double minx=Double.parseDouble(cursor.getString(5));
					double miny=Double.parseDouble(cursor.getString(6));
					int num=Integer.parseInt(cursor.getString(0));

					// The track id is taken as text from column 0 of the outer cursor and joined
					// into the query for its split lines.
					String selectQuery = "SELECT  x1, y1, x2, y2 FROM intermedic WHERE idpista=" + cursor.getString(0);
					db = this.getWritableDatabase();
					Cursor c = db.rawQuery(selectQuery, null);

					if (c.moveToFirst()) { 
						do {
							Location[] PuntiLoc = new Location[2];

							PuntiLoc[0] = new Location("");
							PuntiLoc[0].reset();
							PuntiLoc[0].setLatitude(Double.parseDouble(c.getString(1)));
							PuntiLoc[0].setLongitude(Double.parseDouble(c.getString(0)));

							PuntiLoc[1] = new Location("");
							PuntiLoc[1].reset();
							PuntiLoc[1].setLatitude(Double.parseDouble(c.getString(3)));
							PuntiLoc[1].setLongitude(Double.parseDouble(c.getString(2)));
							ALL_intermedi.add(PuntiLoc.clone());	}					// Inserisco i punti intermedi
						while (c.moveToNext());	}
					db.close();
					c.close();

					// Same constructor order as in getPista, with the box values read from this
					// query's own column positions.
					Pista pistatro = new Pista (nome,ALL_intermedi,loc1,loc2,null,dist,miny,minx,maxx,maxy,num);

					myArrList.add(pistatro);}

			} while (cursor.moveToNext());
			cursor.close();
			db.close();

			// toArray with an empty Pista array returns a new array sized to the matches.
			return myArrList.toArray(new Pista[0]);
		}
		else {cursor.close(); 
		db.close();
		return null;}
	}

    //FUNZIONE CHE INIZIA UN NUOVO GIRO (PUO ESSERE ASSOCIATA AL LOG)
	public void nuovoGiro(){
		// Running
		SQLiteDatabase db = this.getWritableDatabase();
		// Opens a lap for the current run: it inserts a giri row holding only the run id and keeps
		// its row id in giro, which addInt and chiudiGiro then write against.
		ContentValues values = new ContentValues();
		values.put("idrun", run);

		// numgirolog is raised before any sample of this lap is logged, so after nuovoRun the
		// first lap's log rows carry 1; samples logged before the first nuovoGiro carry 0.
		numgirolog++;
		giro = db.insert(TABLE_GIRI, null, values);
		db.close(); 
	}
    
    //CHIUDE UN GIRO, AGGIORNANDO I DATI (TEMPO, VELOCITA')
	public void chiudiGiro(long tempo, int velocita){
		// Chiude giro
		SQLiteDatabase db = this.getWritableDatabase();
		// Fills the open lap row with the lap number, its time and top speed, matching the row by
		// the id held in giro.
		ContentValues values = new ContentValues();
		values.put("num", numgiro); 
		values.put("tempo", tempo); 
		values.put("velocita", velocita); 

		db.update(TABLE_GIRI, values, "id=?", new String[]{"" + giro});
		db.close(); 
		// numgiro advances only when a lap is closed, so stored lap numbers count closings: 1, 2,
		// 3.
		numgiro++;
	}
    //SALVA UN NUOVO INTERMEDIO
	public void addInt(long tempo, int num){
		SQLiteDatabase db = this.getWritableDatabase();
		// Ties one split time to the open lap through giro; num is the split's position, which
		// getInt orders by.
		ContentValues values = new ContentValues();
		values.put("idgiro", giro); 
		values.put("num",num); 
		values.put("tempo", tempo); 

		db.insert(TABLE_INT, null, values);
		db.close(); 
	}
    
    //CREA UN NUOVO RUN, ASSEGNANDO LA DATA DI INIZIO
	public void nuovoRun(){
		
		// Starts a run on the track in pista, stamping the start time and the Vehicle option, and
		// keeps its row id in run. numgirolog is reset to 0 here; numgiro and giro are not touched
		// by this method.
		SQLiteDatabase db = this.getWritableDatabase();
		numgirolog=0;
		ContentValues values = new ContentValues();
		Calendar calendar = Calendar.getInstance();
		values.put("idpista", pista.num);
		values.put("inizio", formatter.format(calendar.getTime()));
		// getOptionValue returns "" when no Vehicle option is stored, so the column then holds
		// empty text.
		values.put("vehicle", getOptionValue("Vehicle"));
		run = db.insert(TABLE_RUN, null, values);
		db.close(); 
	}
    
    //COME IL NOME
	public void chiudiRun(){
		// Chiude run
		SQLiteDatabase db = this.getWritableDatabase();
		// Writes the end time on the row whose id is held in run; with no run started, run is 0
		// and the update matches no row.
		ContentValues values = new ContentValues();
		Calendar calendar = Calendar.getInstance();
		values.put("fine", formatter.format(calendar.getTime())); 

		db.update(TABLE_RUN, values, "id=?", new String[]{""+run});
		db.close(); 
	}

	public void nuovaStrada(){
		// Starts a road session named "no name" with start time and vehicle, and keeps its row id
		// in strada for logStrade, logPROInfoStrade2, chiudiStrada and pausaStrada.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		Calendar calendar = Calendar.getInstance();
		values.put("nome","no name");
		values.put("inizio", formatter.format(calendar.getTime()));
		values.put("vehicle", getOptionValue("Vehicle"));
		strada = db.insert(TABLE_STRADE, null, values);
		db.close(); 
	}

	public void chiudiStrada(String nome, long durata, int m){
		// Chiude strada
		SQLiteDatabase db = this.getWritableDatabase();
		// Sets the final name, end time, m and duration on the row whose id is in strada.
		ContentValues values = new ContentValues();
        Calendar calendar = Calendar.getInstance();
        values.put("nome", nome);
		values.put("fine", formatter.format(calendar.getTime())); 
		values.put("m", m); 
		values.put("durata", durata); 

		db.update(TABLE_STRADE, values, "id=?", new String[]{""+strada});
		db.close(); 
	}

	public void pausaStrada(String nome, long durata, int m){
		// Mette in pausa la strada
		SQLiteDatabase db = this.getWritableDatabase();
		// Same update as chiudiStrada, except fine gets the marker PAUSA instead of a time;
		// checkPaused later finds the session by that marker.
		ContentValues values = new ContentValues();
        values.put("nome", nome);
		values.put("fine", "PAUSA"); 
		values.put("m", m); 
		values.put("durata", durata); 

		db.update(TABLE_STRADE, values, "id=?", new String[]{""+strada});
		db.close(); 
	}

	public int[] checkPaused(){
		// Looks for a road session marked PAUSA and points strada back at it, so logging goes on
		// into the same row. Returns [durata, m] of that row, or null with strada set to 0 when
		// none is paused; if several are paused, the last row the cursor returns wins.
		int[] paused = new int[2];

		// Select All Query
		String selectQuery = "SELECT id, durata, m FROM " + TABLE_STRADE + "  WHERE fine='PAUSA'";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);
		int istrada=0;
		if (c.moveToFirst()) { 
			do { 
				istrada = c.getInt(0);
				// durata is read as a long and cast to int, so a value above Integer.MAX_VALUE
				// wraps around.
				paused[0] = (int) Long.parseLong(c.getString(1));
				paused[1] = Integer.parseInt(c.getString(2));
			} while (c.moveToNext());
		}
		db.close();
		c.close();

		strada = istrada;
		if (istrada == 0) return null;
		return  paused;
	}
	
	/**
	 * One row per track that has laps: [0] track name, [1] best lap time as text, [2] track id.
	 * MIN skips the NULL time of laps never closed, so a track whose laps are all open gives null
	 * in [1].
	 */
	public ArrayList<String[]> getPiste(){

		// Select All Query
		String selectQuery = "SELECT nome, MIN(tempo), idpista FROM " + TABLE_RUN + ", " + TABLE_PISTE + ", " + TABLE_GIRI + "  WHERE piste.id=run.idpista AND run.id=giri.idrun GROUP BY idpista";

		ArrayList<String[]> ALL_Rides = new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {
				
				ALL_Rides.add(new String[]{c.getString(0),c.getString(1), c.getString(2)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return  ALL_Rides;
	}

	/**
	 * Every road session in descending id order: [0] name, [1] start text, [2] m, [3] id.
	 */
	public ArrayList<String[]> getTours(){

		// Select All Query
		String selectQuery = "SELECT nome, inizio, m, id FROM " + TABLE_STRADE + " ORDER BY id DESC";

		ArrayList<String[]> ALL_Rides = new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {
				ALL_Rides.add(new String[]{c.getString(0),c.getString(1), c.getString(2), c.getString(3)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return  ALL_Rides;
	}


	/**
	 * One row per run on the given track, highest run id first: [0] start text, [1] best lap time,
	 * [2] number of closed laps, [3] run id. Only laps with tempo>0 are counted, so a run without
	 * a closed lap is left out.
	 */
	public ArrayList<String[]> getRun(int idpis_get){

		// Select All Query
		String selectQuery = "SELECT inizio, MIN(tempo), COUNT(*), idrun FROM " + TABLE_RUN + ", " + TABLE_GIRI + "  WHERE idpista="+idpis_get+" AND run.id=giri.idrun AND tempo>0 GROUP BY idrun ORDER BY idrun DESC";
		ArrayList<String[]> ALL_Rides = new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {

				ALL_Rides.add(new String[]{c.getString(0),c.getString(1), c.getString(2), c.getString(3)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return  ALL_Rides;
	}

	/**
	 * COUNT(*) yields one row even for an empty table, so the result is 0 there.
	 */
	public int getNumRun(){
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_RUN;
        int num;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) { 
            do {
                num = c.getInt(0);
            } while (c.moveToNext());
        }else {num = 0;}
        db.close();
        c.close();
        return  num;
    }

    /**
     * Same count as getNumRun, over the road sessions.
     */
    public int getNumTours(){
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_STRADE;
        int num;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) { 
            do {
                num = c.getInt(0);
            } while (c.moveToNext());
        }else {num = 0;}
        db.close();
        c.close();
        return  num;
    }

    /**
     * Returns the six fields in the order given by the comment below; for an id with no row, all
     * six stay null.
     */
    public String[] getInfoStrada(int id){
		//0=INIZIO ; 1 = FINE ; 2 = M; 3=durata; 4=nome; 5=vettura
        String[] info = new String[6];
        String selectQuery = "SELECT inizio, fine, m, durata, nome, vehicle FROM " + TABLE_STRADE + "  WHERE id=" + id;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                info[0] = c.getString(0);
                info[1] = c.getString(1);
                info[2] = c.getString(2);
                info[3] = c.getString(3);
                info[4] = c.getString(4);
                info[5] = c.getString(5);
            } while (c.moveToNext());
        }

        c.close();
        return info;
    }

	/**
	 * Seeds defaults for four options. getOptionValue returns "" both for a missing option and for
	 * one stored as empty text, so either case is set to its default, while any other stored value
	 * is kept.
	 */
	public void inizializzaOptions(){
		if (getOptionValue("AUDIO").equals(""))setOptionValue("AUDIO", "Disabled");
		if (getOptionValue("PRO").equals(""))setOptionValue("PRO", "Disabled");
		if (getOptionValue("PRO-MODE").equals(""))setOptionValue("PRO-MODE", "Standard");
		if (getOptionValue("SPEED").equals(""))setOptionValue("SPEED", "km/h");
	}

	/**
	 * Looks up one option by name through a bound parameter. Returns "" when no row matches; if
	 * the name appears in several rows, the last one the cursor returns is used.
	 */
	public String getOptionValue(String name){
        String num = new String();
        String selectQuery = "SELECT value FROM options WHERE name=?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + name});
        if (c.getCount()==0) {c.close(); return "";}

        if (c.moveToFirst()) {
            do {
                num = c.getString(0);
            } while (c.moveToNext());
        }

        c.close();
        return num;
    }

    /**
     * Updates every row with this name, or inserts a new row when none exists; the name goes
     * through bound parameters in both the lookup and the update.
     */
    public void setOptionValue(String name, String value){
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT value FROM options WHERE name=?";
		ContentValues values;
		values = new ContentValues();
		values.put("value", value);
        Cursor c = db.rawQuery(selectQuery, new String[]{"" + name});
        if (c.getCount() == 0){
            values.put("name", name);
            db.insert("options", null, values);
        }else {db.update("options", values, "name=?", new String[]{""+name});}
        db.close();
        c.close();
    }

    /**
     * Road samples as text rows [x, y, vel, tempo], in query order and without rebasing the times.
     */
    public ArrayList<String[]> getLogStrada(int id){

		// Select All Query
		String selectQuery = "SELECT x, y, vel, tempo FROM " + TABLE_LOG_STRADE + "  WHERE idstrada=" + id;

		ArrayList<String[]> ALL_RaceLogs= new ArrayList<String[]>();
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {
				ALL_RaceLogs.add(new String[]{c.getString(0),c.getString(1), c.getString(2), c.getString(3)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return  ALL_RaceLogs;
	}

	/**
	 * Collects run summary text from three queries that must run in this order, because the second
	 * and third use the track id that the first puts in info[2].
	 */
	public String[] getRunInfo(int id){

		//0=INIZIO ; 1 = TEMPO ; 2 = ID PISTA; 3 = NOME PISTA, 4 = NUMERO GIRI, 5 = TRAGUARDO 1(lat,lng), 6 = LINEA DEL TRAGUARDO(lat,lng,lat,lng), 7 = intermedi(lat,lng,lat,lng)rt.., 8 = vettura
		String[] info = new String[9];

		//PRIMA QUERY
		String selectQuery = "SELECT inizio, MIN(tempo), idpista, COUNT(*), vehicle FROM " + TABLE_RUN + ", " + TABLE_GIRI + "  WHERE run.id=" + id + " AND run.id=giri.idrun AND tempo>0 GROUP BY idrun";
		// Only closed laps count (tempo>0). When a run has none, info[2] stays null, the later
		// queries compare the id with NULL and match nothing, and only info[7] is filled, as "".
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				info[0] = c.getString(0);
				info[1] = c.getString(1);
				info[2] = c.getString(2);
				info[4] = c.getString(3);
				info[8] = c.getString(4);
			} while (c.moveToNext());
		}
        c.close();

        //SECONDA QUERY
		selectQuery = "SELECT nome, tragx1, tragy1, tragx2, tragy2 FROM " + TABLE_PISTE + "  WHERE piste.id=" + info[2];

		// Looks up the track's name and finish points using the track id taken from the first
		// query.
		c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				info[3] = c.getString(0);
				// Points are written latitude first, tragy before tragx, so info[5] reads as
				// "lat,lng" and info[6] as "lat1,lng1,lat2,lng2".
				info[5] = c.getString(2)+","+c.getString(1);
				info[6] = c.getString(2)+","+c.getString(1)+","+c.getString(4)+","+c.getString(3);
			} while (c.moveToNext());
		}
		c.close();

		//TERZA QUERY
		selectQuery = "SELECT  x1, y1, x2, y2 FROM intermedic WHERE idpista=" + info[2];
		String app = "";

		c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				// Each split line adds "lat1,lng1,lat2,lng2rt", so two lines give
				// "a,b,c,drte,f,g,hrt" before the final "rt" is dropped.
				app = app+c.getString(1)+ "," +c.getString(0)+ "," +c.getString(3)+ "," +c.getString(2)+"rt";
			} while (c.moveToNext());
		}
		// Drops the trailing "rt" separator. A track without split lines gives "".
		info[7] = app.substring(0, Math.max(app.length()-2, 0));
		c.close();

		db.close();
		return  info;
	}

	/**
	 * True when the run has at least one row in the plain log table, which is where log writes its
	 * GPS samples.
	 */
	public boolean isRunPro(int id){

		// Select All Query
		String selectQuery = "SELECT id FROM " + TABLE_LOG + "  WHERE idrun=" + id;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount()>0){
			c.close();
			db.close();
			return true;
		} else{
			c.close();
			db.close();
			return false;
		}
	}

	/**
	 * True when the run has at least one valori row, the data getlogPro2 parses.
	 */
	public boolean isRunPro2(int id){

		// Select All Query
		String selectQuery = "SELECT  valori, tempo FROM " + TABLE_LOG_PRO2 + " WHERE idRun=" + id;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);
		boolean val = c.getCount()>0;
		c.close();
		return val;
	}

    
    //LEGGE I GIRI
	public ArrayList<String[]> getGiri(int id){

		// Select All Query
		String selectQuery = "SELECT num, tempo, id, velocita FROM " + TABLE_GIRI + " WHERE idrun=" + id + " AND tempo>0 ORDER BY num ASC";

		// Closed laps of a run in lap-number order: [0] num, [1] time, [2] lap row id, which is
		// the key getInt expects, [3] top speed.
		ArrayList<String[]> ALL_RaceLogs= new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {
				ALL_RaceLogs.add(new String[]{c.getString(0),c.getString(1), c.getString(2),  c.getString(3)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return  ALL_RaceLogs;
	}

    //LEGGE GLI INTERMEDI
	public ArrayList<String[]> getInt(int id){

		// Select All Query
		String selectQuery = "SELECT num, tempo FROM " + TABLE_INT + " WHERE idgiro=" + id + " ORDER BY num ASC";

		// Split times of one lap, given by its lap row id, in split-number order: [0] num, [1]
		// time.
		ArrayList<String[]> ALL_RaceLogs= new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {
				ALL_RaceLogs.add(new String[]{c.getString(0),c.getString(1)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return ALL_RaceLogs;
	}

	/**
	 * Every stored split time as [num, time, lap row id], across all runs.
	 */
	public ArrayList<String[]> getIntermedi(){

		// Select All Query
		String selectQuery = "SELECT num, tempo, idgiro FROM " + TABLE_INT;

		ArrayList<String[]> ALL_RaceLogs= new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {
				ALL_RaceLogs.add(new String[]{c.getString(0),c.getString(1), c.getString(2)});
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return  ALL_RaceLogs;
	}


	//Getting piste count
	public int getPisteCount() {
		// Counts by fetching every row and reading the cursor size.
		String countQuery = "SELECT  * FROM " + TABLE_PISTE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

    //Getting intermediate count
    public int getIntCount(int id) {
		// Number of split lines stored for one track.
		String countQuery = "SELECT  * FROM " + TABLE_INTC + " WHERE idpista=" + id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();	
		cursor.close();
		db.close();
		return count;
	}

	// Getting area details
	public ArrayList<String[]> getAree() {
		// Select All Query
		String selectQuery = "SELECT nome, idinizio FROM " + TABLE_AREE;

		// Builds one row per area: [0] area name, [1] number of tracks in its id range, [2]
		// idinizio.
		ArrayList<String[]> Area = new ArrayList<String[]>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);

		String selectQuery2;
		Cursor c2;
		// Loop through all rows and add to array list
		if (c.moveToFirst()) { 
			do {


				// Both bounds are strict. With idinizio 2000 the count covers ids 2001 to 2999; a
				// track with id 2000 or 3000 is not counted for this area.
				selectQuery2 = "SELECT count(*) FROM " + TABLE_PISTE + " WHERE id>"+c.getString(1)+" AND id<("+c.getString(1)+"+1000)";
				c2 = db.rawQuery(selectQuery2, null);

				if (c2.moveToFirst()) { 
					Area.add(new String[]{c.getString(0), c2.getString(0), c.getString(1)});
				}
				c2.close();


			} while (c.moveToNext());
		}

		db.close();
		c.close();

		return  Area;
	}
    
    //INSERISCO NEL DATABASE LIST DI AREE TROVATE SUL DISCO
	public void setAree(String path){
		// Replaces all areas with the lines of the file named aree in path, each line being
		// name,idinizio. A line with fewer than two fields throws inside addArea, and the catch
		// stops reading there, keeping the areas already added.
		File FAree = new File(path, "aree");
		String line;
		String[] Area;

		SQLiteDatabase db = this.getWritableDatabase();
		// The table is emptied before the file is opened, so a missing file leaves no areas at
		// all.
		db.delete(TABLE_AREE, null, null); 

		try {
			BufferedReader Afile_in = new BufferedReader(new FileReader(FAree));

			while ((line = Afile_in.readLine()) != null){
				Area = line.split(",");
				addArea(Area);
			} 
			Afile_in.close();

		}catch (Exception e){} 
		// The file is deleted whether or not reading it succeeded.
		FAree.delete();
	}

    //INSERISCE UNA NUOVA AREA
	public void addArea(String[] Area) {
		// Expects Area[0] to be the name and Area[1] the idinizio, as split from one line by
		// setAree; idinizio is stored from the text as given.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("idinizio", Area[1]);		                         // idinizio
		values.put("nome", Area[0]);  										// Nome Area

		// Inserting Row
		db.insert(TABLE_AREE, null, values);
		db.close();
	}

    //ELIMINA UN RUN CON I RELATIVI GIRI E INTERMEDI
	public void eliminaRun(int num){
		// Deletes a run and everything keyed to it: split times, laps, the run row, and its log,
		// log_pro and log_pro2 rows.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		String countQuery = "SELECT  id FROM " + TABLE_GIRI + " WHERE idrun=" + num;
		cursor = db.rawQuery(countQuery, null);
		// Split rows are found through the lap rows, so they must be removed before the giri rows
		// that carry their ids are deleted.
		if (cursor.moveToFirst()){ 
			do {						
				db.delete(TABLE_INT, "idgiro=" + cursor.getString(0), null); 				//elimina tutti gli intermedi							
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.delete(TABLE_GIRI, "idrun=" + num, null); 										//elimina tutti i giri
		db.delete(TABLE_RUN, "id=" + num, null); 											//Elimina il run
		db.delete(TABLE_LOG, "idrun=" + num, null); 										//elimina i log
		db.delete(TABLE_LOG_PRO, "idrun=" + num, null); 									//elimina log PRO
		db.delete(TABLE_LOG_PRO2, "idrun=?", new String[]{""+num}); 						//elimina log PRO2

		db.close();
	}

	/**
	 * Drops only the log and log_pro rows of a run; its laps, split times and log_pro2 rows stay.
	 */
	public void eliminaRunPro(int num){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOG, "idrun=" + num, null); 										//elimina i log
		db.delete(TABLE_LOG_PRO, "idrun=" + num, null); 									//elimina log PRO

		db.close();
	}

	/**
	 * Removes a road session's GPS rows, its valori rows and the session row itself.
	 */
	public void eliminaStrada(int num){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOG_STRADE, "idstrada=" + num, null); 							//elimina i log
		db.delete(TABLE_LOG_PRO_STRADE2, "idstrada=?", new String[]{""+num}); 			//elimina log PRO2
		db.delete(TABLE_STRADE, "id=" + num, null); 								//Elimina la strada

		db.close();
	}

    //ELIMINA UNA PISTA
	public void eliminaPista(int num){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_PISTE, "id=" + num, null); //elimina la pista
		db.close();
	}

    //SALVA I LOG DENTRO AL DATABASE
	public long log(double lng, double lat, long time, double vel)
	{
		// Running
		SQLiteDatabase db = this.getWritableDatabase();
		// Appends one GPS sample to the open run, tagged with numgirolog as its lap index, and
		// returns the new row id or -1 when the insert fails.
		ContentValues values = new ContentValues();
		values.put("idrun", run); 							// Insert IDs
		values.put("giro", numgirolog);
		values.put("x", lng);                               // Insert Long
		values.put("y", lat);  								// Insert Lat
		values.put("vel", vel);  								// Insert Vel
		values.put("tempo", time);                          // Insert Time
		long id = db.insert(TABLE_LOG, null, values);
		db.close(); // Closing database connection
		
		return id;
	}

	//LOG PRO CHE CONTIENE LAMBDA E RPM
	public long logPROInfo2(String valori, long tempo){

		// Running
		ContentValues values = new ContentValues();
		values.put("idrun", run); 							// Insert IDs
		values.put("giro", numgirolog);
		values.put("valori", valori);  								// Insert valori
		values.put("tempo", tempo);                          // Insert Time
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert(TABLE_LOG_PRO2, null, values);
	}

	public long logStrade(double lng, double lat, long time, double vel)
	{
		// Like log, but keyed by the road session in strada and with no lap index.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("idstrada", strada);
		values.put("x", lng);                               // Insert Long
		values.put("y", lat);  								// Insert Lat
		values.put("vel", vel);  								// Insert Vel
		values.put("tempo", time);                          // Insert Time
		long id = db.insert(TABLE_LOG_STRADE, null, values);
		db.close(); // Closing database connection

		return id;
	}

	//LOG PRO CHE CONTIENE LAMBDA E RPM
	public long logPROInfoStrade2(String valori, long tempo){

		// Road counterpart of logPROInfo2, keyed by strada; the string must follow the format
		// getlogStradaPro2 parses.
		ContentValues values = new ContentValues();
		values.put("idstrada", strada);
		values.put("valori", valori);  								// Insert valori
		values.put("tempo", tempo);                          // Insert Time
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert(TABLE_LOG_PRO_STRADE2, null, values);
	}

	/**
	 * Sets the lap index for later log rows back to 0 without starting a new run.
	 */
	public void azzeraGiroLog(){
		numgirolog = 0;
	}

	//USERS
	public void userInsert(String nome, String email, String password, int userid){
		// Stores the user under the given id. A second insert with an id already present does not
		// add a row, so a stored user is changed through userUpdate.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", userid);
        values.put("nome", nome);
        values.put("email", email);
		values.put("password", password);
		db.insert(TABLE_UTENTE, null, values);
		db.close(); 
	}

	/**
	 * Overwrites name, email and password of the row matching userid; no row is added when the id
	 * is absent.
	 */
	public void userUpdate(String nome, String email, String password, int userid){

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("nome", nome);
		values.put("email", email);
		values.put("password", password);

		db.update(TABLE_UTENTE, values, "id=?", new String[]{ "" + userid});
		db.close(); // Closing database connection
	}

	public void userLogout(){
		SQLiteDatabase db = this.getWritableDatabase();
		// The where clause "1" is true for every row, so all user rows are removed.
		db.delete(TABLE_UTENTE, "1", null);
		db.close(); 
	}

	public String[] getUser(){
		// Returns [name, email, password, id] of the first user row, or four nulls when the table
		// is empty.
		String[] user = new String[4];

		String countQuery = "SELECT nome, email, password, id FROM " + TABLE_UTENTE;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()){ 
				user[0] = cursor.getString(0);
				user[1] = cursor.getString(1);
				user[2] = cursor.getString(2);
				user[3] = cursor.getString(3);
			}
		}

		db.close();
		cursor.close();
		return user;
	}

    //LEGGE DI LOG
	public double[][] getlog(int idRace, int giro){

		// Select All Query
		String selectQuery = "SELECT  tempo, x, y, vel FROM " + TABLE_LOG + " WHERE idRun=" + idRace +" AND giro=" + giro;

		// One row per sample of a run's lap index: [0] milliseconds since the first sample
		// returned, [1] x, [2] y, [3] vel. The values go through Float.parseFloat, so they carry
		// float precision only.
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c =  db.rawQuery(selectQuery, null);
		double[][] locations = new double[c.getCount()][4]; 
		long starttime = 0;															
		int y = 0;
		if (c.moveToFirst()) { 
			do {
				// The first row read sets the zero point. Example: stored times 5000, 5200 and
				// 5450 become 0, 200 and 450.
				if (y==0)starttime=Long.parseLong(c.getString(0));                // Get Start Time													
				locations[y][0] = Long.parseLong(c.getString(0))-starttime;              // Time
				//Parse Others
				for(int x = 1; x < 4; x++) {
					locations[y][x] = Float.parseFloat(c.getString(x));
				}
				y++;
			} while (c.moveToNext());
		}

		db.close();
		c.close();
		return locations;
	}
    
    //LEGGE LOG PRO
	public double[][] getlogPro(int idRace, int giro){

		// Select All Query
		String selectQuery = "SELECT  type, x, y FROM " + TABLE_LOG_PRO + " WHERE idRun=" + idRace +" AND giro=" + giro;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c =  db.rawQuery(selectQuery, null);

		// Rows are allocated four wide, but only [0] type, [1] x and [2] y are filled; [3] stays
		// 0.
		double[][] locations = new double[c.getCount()][4]; 
		int y = 0;

		if (c.moveToFirst()) { 
			do {
                locations[y][0] = Long.parseLong(c.getString(0));
                for(int x = 1; x < 3; x++) {
                    locations[y][x] = Float.parseFloat(c.getString(x));
                }
			y++;
			} while (c.moveToNext());
		}
		db.close();
		c.close();
		return locations;
	}

	public ProData getlogPro2(int idRace, int giro){

		// Builds a ProData for one lap of a run from its valori rows, sized by the row count. Each
		// string is split on "|". A first part starting with s carries mode;x;y. One starting with
		// r carries rpm;gear;tps;lambda. A two-letter first part means a third part with
		// rpm;gear;tps;lambda follows.
		long starttime=0;

		String selectQuery = "SELECT  MIN(tempo) FROM " + TABLE_LOG + " WHERE idRun=" + idRace;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		// Times are made relative to the earliest plain log row of the whole run, not of this lap,
		// so every lap shares one time base with getlog's run. A run without plain log rows has a
		// null MIN, and its times stay as stored.
		if (c.moveToFirst() && !c.isNull(0)) 
			starttime=Long.parseLong(c.getString(0));
		c.close();

		// Select All Query
		String selectQuery2 = "SELECT  valori, tempo FROM " + TABLE_LOG_PRO2 + " WHERE idRun=" + idRace + " AND giro=" + giro;

		Cursor c2 =  db.rawQuery(selectQuery2, null);
		ProData proData = new ProData(c2.getCount());

		int y = 0;

		if (c2.moveToFirst()) { 
			do {
				//TIMEDATA
				proData.timeData[y]= Long.parseLong(c2.getString(1)) - starttime;

				String[] stringhe = c2.getString(0).split("\\|");
				// split drops trailing empty parts, so a string made only of "|" characters gives
				// length 0; the method then returns early with the remaining entries unfilled.
				if (stringhe.length == 0) return proData;

				if (stringhe[0].startsWith("s")) { //	s|mode;x;y|rpm;gear;tps;lambda
					String[] temp = stringhe[1].split(";");
					// mode is overwritten by each s row, so the last one read decides the mode of
					// the whole result, which creaFile checks once per lap.
					proData.mode = Integer.parseInt(temp[0]);
					proData.dataPro[0][y] = Double.parseDouble(temp[1]);

					// In mode 1 both values are turned from radians to degrees before min and max
					// are updated; 0.5 becomes about 28.65.
					if(proData.mode==1) proData.dataPro[0][y] = Math.toDegrees(proData.dataPro[0][y]);
					if (proData.max1<proData.dataPro[0][y])proData.max1=proData.dataPro[0][y];
					if (proData.min1>proData.dataPro[0][y])proData.min1=proData.dataPro[0][y];

					proData.dataPro[1][y] = Double.parseDouble(temp[2]);
					if(proData.mode==1) proData.dataPro[1][y] = Math.toDegrees(proData.dataPro[1][y]);
					if (proData.max2<proData.dataPro[1][y])proData.max2=proData.dataPro[1][y];
					if (proData.min2>proData.dataPro[1][y])proData.min2=proData.dataPro[1][y];
				} else if (stringhe[0].startsWith("r")) {
					String[] temp = stringhe[1].split(";");
					proData.dataRapid[0][y] = Double.parseDouble(temp[0]);
					proData.dataRapid[1][y] = Double.parseDouble(temp[1]);
					proData.dataRapid[2][y] = Double.parseDouble(temp[2]);
					// The lambda field is optional; with only three values it is stored as 0.0.
					if (temp.length>=4)proData.dataRapid[3][y] = Double.parseDouble(temp[3]);
					else proData.dataRapid[3][y] = 0.0;
					proData.rapid = true;
				}

				// Example: "sr|1;0.5;0.2|9000;3;80;0.95" fills the position values from part 1
				// through the s branch, then the rpm, gear, tps and lambda arrays from part 2.
				if (stringhe[0].length() == 2) {
					String[] temp = stringhe[2].split(";");
					proData.dataRapid[0][y] = Double.parseDouble(temp[0]);
					proData.dataRapid[1][y] = Double.parseDouble(temp[1]);
					proData.dataRapid[2][y] = Double.parseDouble(temp[2]);
					if (temp.length>=4)proData.dataRapid[3][y] = Double.parseDouble(temp[3]);
					else proData.dataRapid[3][y] = 0.0;
					proData.rapid = true;
				}
	
                y++;
			} while (c2.moveToNext());
		}

		c2.close();

		db.close();

		return proData;
	}

	public double[][] getlogStrada(int id){

		// Select All Query
		String selectQuery = "SELECT  tempo, x, y, vel FROM " + TABLE_LOG_STRADE + " WHERE idStrada=" + id;

		// Same shape and time base as getlog, but for a road session; a value that does not parse
		// becomes 0 instead of throwing.
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c =  db.rawQuery(selectQuery, null);
		double[][] locations = new double[c.getCount()][4]; 
		long starttime = 0;															
		int y = 0;
		if (c.moveToFirst()) { 
			do {
				if (y==0)starttime=Long.parseLong(c.getString(0));                // Get Start Time													
				locations[y][0] = Long.parseLong(c.getString(0))-starttime;              // Time
				//Parse Others
				for(int x = 1; x < 4; x++) {
					try {locations[y][x] = Float.parseFloat(c.getString(x));}
					catch (Exception e){locations[y][x] = 0;}
				}
				y++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return locations;
	}

	public double[][] getlogStradaPro(int id){

		// Select All Query
		String selectQuery = "SELECT  type, x, y FROM " + TABLE_LOG_PRO_STRADE + " WHERE idStrada=" + id;

		// type, x and y of a road session's log_pro_strade rows; [3] stays 0, and a coordinate
		// that does not parse becomes 0.
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c =  db.rawQuery(selectQuery, null);

		double[][] locations = new double[c.getCount()][4]; 
		int y = 0;

		if (c.moveToFirst()) { 
			do {
				locations[y][0] = Long.parseLong(c.getString(0));
				for(int x = 1; x < 3; x++) {
					try{locations[y][x] = Float.parseFloat(c.getString(x));}
					catch (Exception e){locations[y][x]=0;}
				}
				y++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return locations;
	}

	/**
	 * True when the road session has at least one valori row to parse.
	 */
	public boolean isStradePro2(int idStrada){
		// Select All Query
		String selectQuery2 = "SELECT  idstrada, valori, tempo FROM " + TABLE_LOG_PRO_STRADE2 + " WHERE idStrada=" + idStrada;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c2 =  db.rawQuery(selectQuery2, null);
		boolean val = c2.getCount()>0;
		c2.close();
		return val;
	}

	public ProData getlogStradaPro2(int idStrada){

		// Road version of getlogPro2, with no lap filter and with valori and tempo at cursor
		// positions 1 and 2. Times are relative to the session's earliest GPS sample.
		long starttime=0;

		String selectQuery = "SELECT  MIN(tempo) FROM " + TABLE_LOG_STRADE + " WHERE idStrada=" + idStrada;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		// With no GPS rows for the session, MIN gives NULL and Long.parseLong throws, so an empty
		// ProData(0) is returned before any valori row is read.
		try {
			if (c.moveToFirst())
				starttime = Long.parseLong(c.getString(0));
			c.close();
		} catch (Exception e){db.close();return new ProData(0);}

		// Select All Query
		String selectQuery2 = "SELECT  idstrada, valori, tempo FROM " + TABLE_LOG_PRO_STRADE2 + " WHERE idStrada=" + idStrada;

		Cursor c2 =  db.rawQuery(selectQuery2, null);
		ProData proData = new ProData(c2.getCount());

		int y = 0;

		if (c2.moveToFirst()) {
			do {
				//TIMEDATA
				proData.timeData[y]= Long.parseLong(c2.getString(2)) - starttime;

				String[] stringhe = c2.getString(1).split("\\|");

				// Same parsing as getlogPro2: the s part fills the position values, converted from
				// radians in mode 1, and an r part or a third part fills the rapid arrays.
				if (stringhe[0].startsWith("s")) { //	s|mode;x;y|rpm;gear;tps;lambda
					String[] temp = stringhe[1].split(";");
					proData.mode = Integer.parseInt(temp[0]);
					proData.dataPro[0][y] = Double.parseDouble(temp[1]);

					if(proData.mode==1) proData.dataPro[0][y] = Math.toDegrees(proData.dataPro[0][y]);
					if (proData.max1<proData.dataPro[0][y])proData.max1=proData.dataPro[0][y];
					if (proData.min1>proData.dataPro[0][y])proData.min1=proData.dataPro[0][y];

					proData.dataPro[1][y] = Double.parseDouble(temp[2]);
					if(proData.mode==1) proData.dataPro[1][y] = Math.toDegrees(proData.dataPro[1][y]);
					if (proData.max2<proData.dataPro[1][y])proData.max2=proData.dataPro[1][y];
					if (proData.min2>proData.dataPro[1][y])proData.min2=proData.dataPro[1][y];
				} else if (stringhe[0].startsWith("r")) {
					String[] temp = stringhe[1].split(";");
					proData.dataRapid[0][y] = Double.parseDouble(temp[0]);
					proData.dataRapid[1][y] = Double.parseDouble(temp[1]);
					proData.dataRapid[2][y] = Double.parseDouble(temp[2]);
					if (temp.length>=4)proData.dataRapid[3][y] = Double.parseDouble(temp[3]);
					else proData.dataRapid[3][y] = 0.0;
					proData.rapid = true;
				}

				if (stringhe[0].length() == 2) {
					String[] temp = stringhe[2].split(";");
					proData.dataRapid[0][y] = Double.parseDouble(temp[0]);
					proData.dataRapid[1][y] = Double.parseDouble(temp[1]);
					proData.dataRapid[2][y] = Double.parseDouble(temp[2]);
					if (temp.length>=4)proData.dataRapid[3][y] = Double.parseDouble(temp[3]);
					else proData.dataRapid[3][y] = 0.0;
					proData.rapid = true;
				}

				y++;
			} while (c2.moveToNext());
		}

		c2.close();
		db.close();

		return proData;
	}

	public void creaFile (int id, String sdcard){
		// Writes a run to ciao.txt in the given folder as nested tags. The order is: closed laps
		// with their split times and the differences Run reports, the run's log rows, its log_pro
		// rows, then its valori data lap by lap. Any exception stops the writing and is swallowed.
		try {
			//CREO IL FILE NELLA CARTELLA INDICATA
			final File outputFile = new File (sdcard + "/ciao.txt");
			final FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
			final BufferedOutputStream bufferedOutputstream = new BufferedOutputStream(fileOutputStream, 1024);

			int k=0;

			// Only laps from getGiri are used, so only closed laps (tempo>0) appear, in lap-number
			// order.
			Run Race = new Run();
			//LEGGO I GIRI NEL DATABASE
			List<String[]> giri = getGiri(id);

			long[] intermedi;
			//IMMETTO I GIRI
			for (int i=0;i<giri.size();i++){
				//Leggo tutti gli intermedi di questo giro
				List<String[]> int_g = getInt(Integer.parseInt(giri.get(i)[2]));

				//CREO UN ARRAY DI LONG PER POTER PRENDERE GLI INTERMEDI DI QUESTO GIRO
				intermedi = new long[int_g.size()];
				// getGiri's [2] is the lap row id getInt needs; [1] is the lap time and [3] the
				// top speed handed to setGiro along with these split times.
				for (k=0;k<int_g.size();k++)intermedi[k]=Long.parseLong(int_g.get(k)[1]);

				//METTO I DATI
				Race.setGiro(Long.parseLong(giri.get(i)[1]), intermedi.clone(), Integer.parseInt(giri.get(i)[3]));
			}

			//INIZIA IL FILE CON l'INIZIO DI RUN
			bufferedOutputstream.write("<run>\n".getBytes(),0,"<run>\n".getBytes().length);
			bufferedOutputstream.write("<giri>\n".getBytes(),0,"<giri>\n".getBytes().length);
			//DA PRIMA SCRIVO TUTTI I GIRI
			for (int i=0;i<giri.size();i++){

				bufferedOutputstream.write("<giro>\n".getBytes(),0,"<giro>\n".getBytes().length);
				bufferedOutputstream.write(("<tempo>"+Race.getTempoGiro(i)+"</tempo>\n").getBytes(),0,("<tempo>"+Race.getTempoGiro(i)+"</tempo>\n").getBytes().length);
				bufferedOutputstream.write(("<diffp>"+Race.getDifferenzaPrec(i)+"</diffp>\n").getBytes(),0,("<diffp>"+Race.getDifferenzaPrec(i)+"</diffp>\n").getBytes().length);
				bufferedOutputstream.write(("<diffb>"+Race.getDifferenzaRecord(i)+"</diffb>\n").getBytes(),0,("<diffb>"+Race.getDifferenzaRecord(i)+"</diffb>\n").getBytes().length);
				bufferedOutputstream.write(("<velmax>"+Race.getVelocita(i)+"</velmax>\n").getBytes(),0,("<velmax>"+Race.getVelocita(i)+"</velmax>\n").getBytes().length);

				bufferedOutputstream.write("<intertempi>\n".getBytes(),0,"<intertempi>\n".getBytes().length);
				for (int j=0;j<Race.getIntermedi(i).length;j++){

					bufferedOutputstream.write("<intertempo>\n".getBytes(),0,"<intertempo>\n".getBytes().length);

					bufferedOutputstream.write(("<tempo>"+Race.getIntermedi(i)[j]+"</tempo>\n").getBytes(),0,("<tempo>"+Race.getIntermedi(i)[j]+"</tempo>\n").getBytes().length);
					bufferedOutputstream.write(("<diffp>"+Race.getDifferenzaPrecInt(i)[j]+"</diffp>\n").getBytes(),0,("<diffp>"+Race.getDifferenzaPrecInt(i)[j]+"</diffp>\n").getBytes().length);
					bufferedOutputstream.write(("<diffb>"+Race.getDifferenzaRecordInt(i)[j]+"</diffb>\n").getBytes(),0,("<diffb>"+Race.getDifferenzaRecordInt(i)[j]+"</diffb>\n").getBytes().length);
					bufferedOutputstream.write("</intertempo>\n".getBytes(),0,"</intertempo>\n".getBytes().length);
				}

				bufferedOutputstream.write("</intertempi>\n".getBytes(),0,"</intertempi>\n".getBytes().length);

				bufferedOutputstream.write("</giro>\n".getBytes(),0,"</giro>\n".getBytes().length);
			}
			bufferedOutputstream.write("</giri>\n".getBytes(),0,"</giri>\n".getBytes().length);

			bufferedOutputstream.write("<log>\n".getBytes(),0,"<log>\n".getBytes().length);
			// Select All Query
			String selectQuery = "SELECT  giro, x, y, vel, tempo FROM " + TABLE_LOG + " WHERE idRun=" + id;

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery(selectQuery, null);

			if (c.moveToFirst()) { 
				do {
					bufferedOutputstream.write("<t>\n".getBytes(),0,"<t>\n".getBytes().length); 

					bufferedOutputstream.write(("<giro>"+c.getString(0)+"</giro>\n").getBytes(),0,("<giro>"+c.getString(0)+"</giro>\n").getBytes().length);
					bufferedOutputstream.write(("<lat>"+c.getString(1)+"</lat>\n").getBytes(),0,("<lat>"+c.getString(1)+"</lat>\n").getBytes().length);
					bufferedOutputstream.write(("<long>"+c.getString(2)+"</long>\n").getBytes(),0,("<long>"+c.getString(2)+"</long>\n").getBytes().length);
					bufferedOutputstream.write(("<velocita>"+c.getString(3)+"</velocita>\n").getBytes(),0,("<velocita>"+c.getString(3)+"</velocita>\n").getBytes().length);
					bufferedOutputstream.write(("<millis>"+c.getString(4)+"</millis>\n").getBytes(),0,("<millis>"+c.getString(4)+"</millis>\n").getBytes().length);

					bufferedOutputstream.write("</t>\n".getBytes(),0,"</t>\n".getBytes().length);
				} while (c.moveToNext());
			}
			bufferedOutputstream.write("</log>\n".getBytes(),0,"</log>\n".getBytes().length);

			db.close();
			c.close();

			bufferedOutputstream.write("<logpro>\n".getBytes(),0,"<logpro>\n".getBytes().length);
			// Select All Query
			String selectQuery2 = "SELECT giro, x, y, type FROM " + TABLE_LOG_PRO + " WHERE idRun=" + id;

			SQLiteDatabase db2 = this.getWritableDatabase();
			Cursor c2 = db2.rawQuery(selectQuery2, null);

			if (c2.moveToFirst()) { 
				do {
					bufferedOutputstream.write("<t>\n".getBytes(),0,"<t>\n".getBytes().length); 

					bufferedOutputstream.write(("<giro>"+c2.getString(0)+"</giro>\n").getBytes(),0,("<giro>"+c2.getString(0)+"</giro>\n").getBytes().length);
					bufferedOutputstream.write(("<x>"+c2.getString(1)+"</x>\n").getBytes(),0,("<x>"+c2.getString(1)+"</x>\n").getBytes().length);
					bufferedOutputstream.write(("<y>"+c2.getString(2)+"</y>\n").getBytes(),0,("<y>"+c2.getString(2)+"</y>\n").getBytes().length);
					bufferedOutputstream.write(("<type>"+c2.getString(3)+"</type>\n").getBytes(),0,("<type>"+c2.getString(3)+"</type>\n").getBytes().length);

					bufferedOutputstream.write("</t>\n".getBytes(),0,"</t>\n".getBytes().length);
				} while (c2.moveToNext());
			}
			bufferedOutputstream.write("</logpro>\n".getBytes(),0,"</logpro>\n".getBytes().length);

			bufferedOutputstream.write("<logpro2>\n".getBytes(),0,"<logpro2>\n".getBytes().length);
			ProData prodata;
			prodata = getlogPro2(id, 0);
			int i=0;
			// Lap indexes are read from 0 upward until one has no valori rows, so laps after the
			// first empty index are not written. Each getlogPro2 call rebases times on the run's
			// earliest log row.
			while (prodata.timeData.length>0){ 
				for(k=0;k<prodata.timeData.length;k++){
					bufferedOutputstream.write("<t>\n".getBytes(),0,"<t>\n".getBytes().length);
					bufferedOutputstream.write(("<giro>"+i+"</giro>\n").getBytes(),0,("<giro>"+i+"</giro>\n").getBytes().length);
					// Position values are written only when some s row set a mode above 0, and rpm
					// values only when some row set rapid; both flags cover the whole lap, not
					// single rows.
					if (prodata.mode>0){
						bufferedOutputstream.write(("<x>"+prodata.dataPro[0][k]+"</x>\n").getBytes(),0,("<x>"+prodata.dataPro[0][k]+"</x>\n").getBytes().length);
						bufferedOutputstream.write(("<y>"+prodata.dataPro[1][k]+"</y>\n").getBytes(),0,("<y>"+prodata.dataPro[1][k]+"</y>\n").getBytes().length);
						bufferedOutputstream.write(("<type>"+prodata.mode+"</type>\n").getBytes(),0,("<type>"+prodata.mode+"</type>\n").getBytes().length);
					}
					if (prodata.rapid){
						bufferedOutputstream.write(("<rpm>"+prodata.dataRapid[0][k]+"</rpm>\n").getBytes(),0,("<rpm>"+prodata.dataRapid[0][k]+"</rpm>\n").getBytes().length);
						bufferedOutputstream.write(("<gear>"+prodata.dataRapid[1][k]+"</gear>\n").getBytes(),0,("<gear>"+prodata.dataRapid[1][k]+"</gear>\n").getBytes().length);
						bufferedOutputstream.write(("<tps>"+prodata.dataRapid[2][k]+"</tps>\n").getBytes(),0,("<tps>"+prodata.dataRapid[2][k]+"</tps>\n").getBytes().length);
						bufferedOutputstream.write(("<lambda>"+prodata.dataRapid[3][k]+"</lambda>\n").getBytes(),0,("<lambda>"+prodata.dataRapid[3][k]+"</lambda>\n").getBytes().length);
					}
					bufferedOutputstream.write(("<millis>"+prodata.timeData[k]+"</millis>\n").getBytes(),0,("<millis>"+prodata.timeData[k]+"</millis>\n").getBytes().length);
					bufferedOutputstream.write("</t>\n".getBytes(),0,"</t>\n".getBytes().length);
				}
				i++;
				prodata = getlogPro2(id, i);
			}
			bufferedOutputstream.write("</logpro2>\n".getBytes(),0,"</logpro2>\n".getBytes().length);
			bufferedOutputstream.write("</run>\n".getBytes(),0,"</run>\n".getBytes().length);

			bufferedOutputstream.close();
			fileOutputStream.close();

			db2.close();
			c2.close();
		}catch (Exception e){}
	}

	public void creaFileStrada (int id, String sdcard){
		// Road version of creaFile, writing to the same file name: a log section, a logpro section
		// without lap tags, and a single logpro2 block from getlogStradaPro2.
		try {
			//CREO IL FILE NELLA CARTELLA INDICATA
			final File outputFile = new File (sdcard + "/ciao.txt");
			final FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
			final BufferedOutputStream bufferedOutputstream = new BufferedOutputStream(fileOutputStream, 1024);

            //INIZIA IL FILE CON l'INIZIO DI STRADA
			bufferedOutputstream.write("<strada>\n".getBytes(),0,"<strada>\n".getBytes().length);

			bufferedOutputstream.write("<log>\n".getBytes(),0,"<log>\n".getBytes().length);
			// Select All Query
			String selectQuery = "SELECT  x, y, vel, tempo FROM " + TABLE_LOG_STRADE + " WHERE idstrada=" + id;

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery(selectQuery, null);

			if (c.moveToFirst()) {
				do {
					bufferedOutputstream.write("<t>\n".getBytes(),0,"<t>\n".getBytes().length);

					bufferedOutputstream.write(("<lat>"+c.getString(0)+"</lat>\n").getBytes(),0,("<lat>"+c.getString(0)+"</lat>\n").getBytes().length);
					bufferedOutputstream.write(("<long>"+c.getString(1)+"</long>\n").getBytes(),0,("<long>"+c.getString(1)+"</long>\n").getBytes().length);
					bufferedOutputstream.write(("<velocita>"+c.getString(2)+"</velocita>\n").getBytes(),0,("<velocita>"+c.getString(2)+"</velocita>\n").getBytes().length);
					bufferedOutputstream.write(("<millis>"+c.getString(3)+"</millis>\n").getBytes(),0,("<millis>"+c.getString(3)+"</millis>\n").getBytes().length);

					bufferedOutputstream.write("</t>\n".getBytes(),0,"</t>\n".getBytes().length);
				} while (c.moveToNext());
			}
			bufferedOutputstream.write("</log>\n".getBytes(),0,"</log>\n".getBytes().length);

			db.close();
			c.close();

			bufferedOutputstream.write("<logpro>\n".getBytes(),0,"<logpro>\n".getBytes().length);
			// Select All Query
			String selectQuery2 = "SELECT  x, y, type FROM " + TABLE_LOG_PRO_STRADE + " WHERE idstrada=" + id;

			SQLiteDatabase db2 = this.getWritableDatabase();
			Cursor c2 = db2.rawQuery(selectQuery2, null);

			if (c2.moveToFirst()) {
				do {
					bufferedOutputstream.write("<t>\n".getBytes(),0,"<t>\n".getBytes().length);

					bufferedOutputstream.write(("<x>"+c2.getString(0)+"</x>\n").getBytes(),0,("<x>"+c2.getString(0)+"</x>\n").getBytes().length);
					bufferedOutputstream.write(("<y>"+c2.getString(1)+"</y>\n").getBytes(),0,("<y>"+c2.getString(1)+"</y>\n").getBytes().length);
					bufferedOutputstream.write(("<type>"+c2.getString(2)+"</type>\n").getBytes(),0,("<type>"+c2.getString(2)+"</type>\n").getBytes().length);

					bufferedOutputstream.write("</t>\n".getBytes(),0,"</t>\n".getBytes().length);
				}while (c2.moveToNext());
			}
			bufferedOutputstream.write("</logpro>\n".getBytes(),0,"</logpro>\n".getBytes().length);

			bufferedOutputstream.write("<logpro2>\n".getBytes(),0,"<logpro2>\n".getBytes().length);
			ProData prodata;
			// getlogStradaPro2 returns an empty result when the session has no GPS rows, and then
			// the logpro2 section stays empty.
			prodata = getlogStradaPro2(id);
			if (prodata.timeData.length>0) {
				for (int k = 0; k < prodata.timeData.length; k++) {
					bufferedOutputstream.write("<t>\n".getBytes(), 0, "<t>\n".getBytes().length);
					if (prodata.mode > 0) {
						bufferedOutputstream.write(("<x>" + prodata.dataPro[0][k] + "</x>\n").getBytes(), 0, ("<x>" + prodata.dataPro[0][k] + "</x>\n").getBytes().length);
						bufferedOutputstream.write(("<y>" + prodata.dataPro[1][k] + "</y>\n").getBytes(), 0, ("<y>" + prodata.dataPro[1][k] + "</y>\n").getBytes().length);
						bufferedOutputstream.write(("<type>" + prodata.mode + "</type>\n").getBytes(), 0, ("<type>" + prodata.mode + "</type>\n").getBytes().length);
					}
					if (prodata.rapid) {
						bufferedOutputstream.write(("<rpm>" + prodata.dataRapid[0][k] + "</rpm>\n").getBytes(), 0, ("<rpm>" + prodata.dataRapid[0][k] + "</rpm>\n").getBytes().length);
						bufferedOutputstream.write(("<gear>" + prodata.dataRapid[1][k] + "</gear>\n").getBytes(), 0, ("<gear>" + prodata.dataRapid[1][k] + "</gear>\n").getBytes().length);
						bufferedOutputstream.write(("<tps>" + prodata.dataRapid[2][k] + "</tps>\n").getBytes(), 0, ("<tps>" + prodata.dataRapid[2][k] + "</tps>\n").getBytes().length);
						bufferedOutputstream.write(("<lambda>" + prodata.dataRapid[3][k] + "</lambda>\n").getBytes(), 0, ("<lambda>" + prodata.dataRapid[3][k] + "</lambda>\n").getBytes().length);
					}
					bufferedOutputstream.write(("<millis>" + prodata.timeData[k] + "</millis>\n").getBytes(), 0, ("<millis>" + prodata.timeData[k] + "</millis>\n").getBytes().length);
					bufferedOutputstream.write("</t>\n".getBytes(), 0, "</t>\n".getBytes().length);
				}
			}
			bufferedOutputstream.write("</logpro2>\n".getBytes(),0,"</logpro2>\n".getBytes().length);

			bufferedOutputstream.write("</strada>\n".getBytes(),0,"</strada>\n".getBytes().length);


			bufferedOutputstream.close();
			fileOutputStream.close();

			db2.close();
			c2.close();
		}catch (Exception e){}
	}

}
