/*
 * Lists downloadable areas and locally stored tracks, and runs a chained download of an area's
 * track files through a Handler that works on the activity's thread. Each resume fetches the area
 * list, then both tables are rebuilt from DatabaseHandler. When the handler gets the start and
 * completion codes, a count file is read into num, then for each cont from 1 to num a .dat and
 * then a .jpg are fetched, each finished file starting the next worker thread. The fields num,
 * cont, downloaderThread and the two progress dialogs are the shared state, and the finish, cancel
 * and error paths put num back to 0 and cont to 1.
 */
package it.solmenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * File downloader Activity
 */
public class AndroidFileDownloader extends Activity {

	/**
	 * Intent extra keys read in onCreate for the position passed to db.getAllPiste and
	 * ClickPistaVisualizza.
	 */
	public static final String LATITUDE_C = "it.racetime.LATI";
	public static final String LONGITUDE_C = "it.racetime.LONGI";
	/**
	 * Message codes handled by activityHandler; the worker threads and the cancel message built
	 * for progressDialog report through them.
	 */
	public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public static final int MESSAGE_CONNECTING_STARTED = 1004;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
	/**
	 * Completion codes per file kind: a finished .dat leads to the .jpg of the same track, a
	 * finished .jpg to the next .dat or the end of the chain, and the area list to a rebuilt area
	 * table.
	 */
	public static final int MESSAGE_DOWNLOAD_COMPLETE_JPG = 1021;
	public static final int MESSAGE_DOWNLOAD_COMPLETE_DAT = 1011;
	public static final int MESSAGE_DOWNLOAD_COMPLETE_AREE = 1031;
	private int larghezzacol;						/* larghezza tabella */
	/**
	 * progressDialog is created on a "num" start message and set to null by
	 * dismissCurrentProgressDialog, so later uses check it for null; progressDialog2 is replaced
	 * by each iniziaActivity or startWaiting call.
	 */
	private ProgressDialog progressDialog,			/* PD dei singoli DAT */
	progressDialog2;								/* PD delle Aree */
	private Thread downloaderThread;				/* Thread Scaricatore */
	private AndroidFileDownloader thisActivity;		/* This */
	/**
	 * num 0 means no count has been read yet; cont runs from 1 up to num and names the current
	 * track file as idArea+cont.
	 */
	private int num;								/* numero di piste dell'area */
	private int cont;								/* contatore per il caricamento delle piste */
	public int idArea;								/* ID Attuale Area  */
	private DatabaseHandler db;						/* database */
	private TextView tverror;
	public boolean downloading=false;				/* definisce se sta giá scaricando */

	private String dir;				/* directory dove va il file */
	private double lati,longi;		/* lati e longi passati */

	/**
	 * Created during construction on the activity's thread, so it is bound to that thread's Looper
	 * and every case below runs there, which lets it touch dialogs and views directly. msg.obj may
	 * carry a String: "num" on start, an error code on failure.
	 */
	public Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MESSAGE_DOWNLOAD_STARTED:
					// Display the progress dialog
					if (msg.obj != null && msg.obj instanceof String) {

						String text = (String) msg.obj;
						
						String title = getString(R.string.connessione);
						String message = getString(R.string.scaricamento);
						if (text.equals("num")){
							// Create dialog
							progressDialog = new ProgressDialog(thisActivity);

							// Set the progress dialog title and message
							progressDialog.setTitle(title);
							progressDialog.setMessage(message);

							// Set the progress dialog to display a horizontal bar
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

							// Reset the progress bar back to 0
							progressDialog.setProgress(0);

							// Create the cancel message to send to the downloader thread
							Message cancelMessage = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);

							// Attach this cancel message to the progress dialog
							progressDialog.setCancelMessage(cancelMessage);

							// Set the cancel dialog option to true
							progressDialog.setCancelable(true);

							// Display the progress dialog
							progressDialog.show();
						}	
					}
					break;
				case MESSAGE_DOWNLOAD_COMPLETE:
					// This only acts while num is 0, before a count has been read. Once the count
					// is set, further completion messages are ignored until the chain ends, is
					// cancelled or fails, which resets num.
					if (num == 0) {						
						// The last line of piste/num wins, since each line is parsed in turn: a
						// file "2\n5" gives num 5. A non-numeric line or a missing file throws and
						// lands in the catch below; an empty file leaves num 0 and starts nothing.
						File file = new File(getFilesDir()+"/piste","num");
						try {
							BufferedReader br = new BufferedReader(new FileReader(file));
							String riga = null;

							while((riga=br.readLine())!=null) {

								num = Integer.parseInt(riga);
							}
							br.close();
							// download del primo dat
							if (cont <= num) {
								downloaderThread = new DownloaderThread(thisActivity, "https://www.lapclock.example/data/"+idArea+"/"+(idArea+cont)+".dat", getFilesDir()+"/piste");
								downloaderThread.start();
							}
							
							// The dialog is null when no "num" start message arrived or it was
							// already dismissed; the chain still runs without a bar.
							if (progressDialog != null) { // vedi file puó essere nullo
								progressDialog.setMax(num);
							}
						}
						catch (Exception e) {
							//non riesce a fare il download con il num
							num = 0;
							downloading = false;
							dismissCurrentProgressDialog();
						}
					}
					break;
				case MESSAGE_DOWNLOAD_CANCELED:
					// Cancel ends the chain: the worker's interrupt flag is set, both dialogs are
					// closed and num, cont and downloading return to their starting values.
					if (downloaderThread != null) {
						downloaderThread.interrupt();
					}
					dismissCurrentProgressDialog();
					num = 0;
					cont = 1;
					downloading = false;
					progressDialog2.hide();
					progressDialog2.dismiss();
					displayMessage(getString(R.string.interrotto));
					

					break;
				// Worked case with idArea 100 and num 3: after 101.jpg, 1<3, the bar shows 1, cont
				// becomes 2 and 102.dat starts; after 102.jpg the bar shows 2 and 103.dat starts;
				// after 103.jpg, 3<3 fails, so the database is filled from dir for idArea, state
				// is reset and both tables are rebuilt.
				case MESSAGE_DOWNLOAD_COMPLETE_JPG:
					
					//download successivo
					if(cont < num){
						if (progressDialog != null) {
							// Update the progress bar
							progressDialog.setProgress(cont);
						}
						cont+=1;
						downloaderThread = new DownloaderThread(thisActivity, "https://www.lapclock.example/data/"+idArea+"/"+(idArea+cont)+".dat", getFilesDir()+"/piste");
						downloaderThread.start();
					}
					else {
						db.inizializza(dir,idArea);	
						num = 0;
						cont = 1;
						dismissCurrentProgressDialog();
						downloading = false;
						creaOptions();
						creaLista();
					}
	
				break;
				case MESSAGE_DOWNLOAD_COMPLETE_DAT:
					//download del jpg
					downloaderThread = new DownloaderThread(thisActivity, "https://www.lapclock.example/data/"+idArea+"/"+(idArea+cont)+".jpg", getFilesDir()+"/piste");
					downloaderThread.start();

				break;
				// The area list has arrived in dir; db.setAree loads it and creaOptions redraws
				// the area table from the database.
				case MESSAGE_DOWNLOAD_COMPLETE_AREE:
					progressDialog2.hide();
					progressDialog2.dismiss();
					db.setAree(dir);
					creaOptions();
				break;
				case MESSAGE_ENCOUNTERED_ERROR:

					if (msg.obj != null && msg.obj instanceof String) {
						String responseCode = (String) msg.obj;
						
						// Code "3" is shown as a connection error in tverror; any other string
						// code is reported as file not found in a toast. Both branches close both
						// dialogs and reset the chain; a non-String obj is ignored and leaves the
						// state unchanged.
						if (responseCode.equals("3")){ // Error di connessione
							tverror.setText(getString(R.string.erroreConnessione));
							dismissCurrentProgressDialog();
							progressDialog2.hide();
							progressDialog2.dismiss();
						}else{ // file non trovato
							dismissCurrentProgressDialog();
							displayMessage(getString(R.string.filenotfound));
							progressDialog2.hide();
							progressDialog2.dismiss();
						}
						num = 0;
						cont = 1;
						downloading = false;
					}
					break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Gives the handler and the listener objects a reference to the activity.
		thisActivity = this;
		downloaderThread = null;
		progressDialog = null;

		setContentView(R.layout.download);

		tverror = (TextView) findViewById(R.id.errore);
		
		// Chain counters start at rest: num 0 means no count read, cont 1 is the first track.
		num = 0;
		cont = 1;
		db = new DatabaseHandler(this);
		// Directory handed to db.inizializza and db.setAree; the same path is rebuilt from
		// getFilesDir() where downloads start.
		dir = getFilesDir()+"/piste";
		// Both values default to 0.0 when absent. creaLista shows distances only when both are
		// non-zero.
		lati = getIntent().getDoubleExtra(LATITUDE_C, 0.0);
		longi = getIntent().getDoubleExtra(LONGITUDE_C, 0.0);
		
		// Display width in pixels less the rows' 20 px padding on each side. creaLista gives 4/5 of
		// it to the name and 1/5 to the distance; for 480 px that is 352 and 88.
		larghezzacol = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - 40;
	}

	@Override
	protected void  onResume(){
		super.onResume();
		// Runs on every resume, so the area list is fetched again each time the activity comes
		// back to the front and the track table is redrawn. The area table then starts hidden
		// behind the mostraAgg button, which mostraTab swaps.
		iniziaActivity();
		creaLista();
		
		TableLayout tl = (TableLayout) findViewById(R.id.tabella); 
		Button pb = (Button) findViewById(R.id.mostraAgg);
		pb.setVisibility(View.VISIBLE);
		tl.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 builds a purchase prompt that opens the app's store page and closes the activity on
		// either button; any other id, such as 1 from ottimizzazione, builds the confirmation that
		// runs ottimizza on yes. Neither dialog can be dismissed with back.
		switch(id) {
		case 0:
			return new AlertDialog.Builder(this).setTitle(getString(R.string.titoloBuy)).setCancelable(false)
			.setMessage(getString(R.string.testoBuy))
			.setPositiveButton(getString(R.string.compra), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("http://market.android.com/details?id="+getPackageName()));
					startActivity(goToMarket);
					finish();
				}
			}).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).create();
		default:
		return new AlertDialog.Builder(this).setTitle(getString(R.string.ottimizzazioneMem)).setCancelable(false)
		.setMessage(getString(R.string.testoOtt))
		.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ottimizza();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		}

	}
	
	@Override
    protected void onActivityResult(int requestCode,  int resultCode,  Intent data)  {  
		// A child activity returning result code 2 closes this activity as well; other codes keep
		// it open.
		if(resultCode==2)
			finish();
	}

	/**
	 * Rebuilds the area table from scratch: a grey header row, then one row per db.getAree entry,
	 * where [0] is the area name, [1] the downloaded value and [2] a numeric id.
	 */
	public void creaOptions(){
		TableLayout tl = (TableLayout) findViewById(R.id.tabella); 

		// With width 0 the cells split by weight: data rows use 1, 0.5 and 1, so 500 px of free
		// width gives 200, 100 and 200 px; the header uses weight 1 three times for equal thirds.
		TableRow.LayoutParams tableRowParamsColorati = new  TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); // ID [] 2 elementi
		TableRow.LayoutParams tableRowParamsColorati2 = new  TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5); // ID [] 2 elementi

		tl.removeAllViews();

		// One listener serves every action cell; it receives downloaderThread as it is at this
		// moment and tells areas apart by the view id set below.
		ClickDownload ClickOptions = new ClickDownload(downloaderThread,getFilesDir()+"",this);

		
			TableRow tr = new TableRow(this);
			
			TextView tv = new TextView(this);
			tr.setBackgroundColor(Color.rgb(200,200,200));
			tv.setTextColor(Color.rgb(30,30,30));
			tv.setText(getString(R.string.zone));
			tv.setWidth(0);
			tv.setTextSize(17);
			tv.setLayoutParams(tableRowParamsColorati);
			tr.addView(tv);
			tv = new TextView(this);
			tr.setBackgroundColor(Color.rgb(200,200,200));
			tv.setTextColor(Color.rgb(30,30,30));
			tv.setText(getString(R.string.scaricati));
			tv.setWidth(0);
			tv.setTextSize(17);
			tv.setLayoutParams(tableRowParamsColorati);
			tr.addView(tv);
			tv = new TextView(this);
			tr.setBackgroundColor(Color.rgb(200,200,200));
			tv.setTextColor(Color.rgb(30,30,30));
			tv.setText("");
			tv.setWidth(0);
			tv.setTextSize(17);
			tv.setLayoutParams(tableRowParamsColorati);
			tr.addView(tv);
			tr.setPadding(15, 15, 15, 15);
			tl.addView(tr);
			
		List<String[]> list = db.getAree();
		
		for (int i=0; i<list.size();i++){
			tr = new TableRow(this); 
			tv = new TextView(this);
			tv.setWidth(0);
			
			tv.setLayoutParams(tableRowParamsColorati);
			tv.setTextSize(17);
			tv.setText(list.get(i)[0]);
			tr.addView(tv); 
			
			tv = new TextView(this); 
			tv.setGravity(Gravity.CENTER);
			tv.setText(""+list.get(i)[1]+"");
			tv.setTextSize(17);
			tv.setWidth(0);
			tv.setLayoutParams(tableRowParamsColorati2);
			tr.addView(tv);
			
			tv = new TextView(this); 

			tv.setGravity(Gravity.RIGHT);
			tv.setText(getString(R.string.aggiorna)+"  ");
			
			
			tv.setTextSize(17);
			tv.setWidth(0);
			tv.setLayoutParams(tableRowParamsColorati);
			tv.setClickable(true);
			// Integer.parseInt throws NumberFormatException if [2] is not a whole number, which
			// stops the table build.
			tv.setId(Integer.parseInt(list.get(i)[2]));
			tv.setOnClickListener(ClickOptions);
			tr.addView(tv);
			// Alternates row shades: even rows get rgb 30, odd rows rgb 40.
			int colore = 30 + (i%2)*10;
			tr.setBackgroundColor(Color.rgb(colore,colore,colore));
			tr.setPadding(20, 15, 20, 15);
			tl.addView(tr);
		}

	}

	/**
	 * Redraws the track table from db.getAllPiste(lati, longi); in each row [0] is the name, [1]
	 * the numeric id set as the row id for ClickPistaVisualizza, and [2] the distance.
	 */
	public void creaLista(){
		TableLayout tl = (TableLayout) findViewById(R.id.tabella2); 
		
		tl.removeAllViews();
		String[][] piste;

		TableRow tr = new TableRow(this);
		TextView tv = new TextView(this);
		tr.setBackgroundColor(Color.rgb(200,200,200));
		tv.setTextColor(Color.rgb(30,30,30));
		tv.setText(getString(R.string.listapiste));
		tv.setWidth(larghezzacol*4/5);
		tv.setTextSize(17);
		tr.addView(tv);

		tv = new TextView(this);
		tv.setTextColor(Color.rgb(30,30,30));
		tv.setText("Dist.");
		tv.setWidth(larghezzacol/5);
		tv.setTextSize(17);
		tr.addView(tv);

		tr.setPadding(20, 15, 20, 15);
		tl.addView(tr);


		ClickPistaVisualizza ClickOptions = new ClickPistaVisualizza(lati,longi,this);
		piste  = db.getAllPiste(lati,longi);

		for (int i = 0; i<piste.length;i++){
			tr = new TableRow(this); 
			tr.setClickable(true);
			tr.setOnClickListener(ClickOptions);
			tr.setId(Integer.parseInt(piste[i][1]));
			tv = new TextView(this);
			tv.setWidth(larghezzacol*4/5);
			tv.setTextSize(17);
			tv.setText(piste[i][0]);
			tr.addView(tv);

			tv = new TextView(this);
			tv.setWidth(larghezzacol/5);
			tv.setTextSize(17);

			if (lati != 0 &&  longi != 0)
				tv.setText(""+piste[i][2]+" km");
			else
				tv.setText("");

			tr.addView(tv);
			
			int colore = 30 + (i%2)*10;
			tr.setBackgroundColor(Color.rgb(colore,colore,colore));
			tr.setPadding(20, 15, 20, 15);
			tl.addView(tr);
		}
	}

	/**
	 * Removes each track that has no recorded runs: its database entry and its piste/<id>.jpg are
	 * deleted, then both tables are redrawn. File.delete returns false without throwing if the
	 * image is absent.
	 */
	public void ottimizza(){
		
		int[] idInt = db.getAllIdPiste();
		for (int i = 0; i < idInt.length; i++){
			if (db.getRun(idInt[i]).size() == 0){ //rimuove la pista
				db.eliminaPista(idInt[i]);
				new File(getFilesDir()+"/piste/"+idInt[i]+".jpg").delete();
			}
		}
		
		creaOptions();
		creaLista();
	}
	
	public void ottimizzazione(View v){
		showDialog(1);
	}
	
	/**
	 * Reveals the area table in place of the mostraAgg button only while a network is available;
	 * dismissCurrentProgressDialog reverses this.
	 */
	public void mostraTab(View v){
		if (isOnline()){
			TableLayout tl = (TableLayout) findViewById(R.id.tabella); 
			Button pb = (Button) findViewById(R.id.mostraAgg);
			pb.setVisibility(View.GONE);
			tl.setVisibility(View.VISIBLE);
		}else{
			tverror.setText(getString(R.string.erroreConnessione));
		}
	}

	public void iniziaActivity() {
		if (isOnline()){
			// download delle aree
			downloaderThread = new DownloaderThread(thisActivity,"https://www.lapclock.example/data/aree",getFilesDir()+"/piste");

			progressDialog2 = new ProgressDialog(thisActivity);

			// Set the progress dialog title and message
			progressDialog2.setTitle("");
			progressDialog2.setMessage(getString(R.string.attendere));
			progressDialog2.show();
			downloaderThread.start();
		}else{
			tverror.setText(getString(R.string.erroreConnessione));
		}
	}

	/**
	 * Shows the same wait dialog as iniziaActivity without starting a download; stopWaiting closes
	 * the most recent one.
	 */
	public void startWaiting() {
		progressDialog2 = new ProgressDialog(thisActivity);

		// Set the progress dialog title and message
		progressDialog2.setTitle("");
		progressDialog2.setMessage(getString(R.string.attendere));

		// Display the progress dialog
		progressDialog2.show();
	}

	public void stopWaiting() {
		progressDialog2.hide();
		progressDialog2.dismiss();
	}


	public boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; no active network returns false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Besides closing the bar dialog, restores the visible mostraAgg button and hidden area table,
	 * so the finish, cancel and error paths all return the screen to its starting layout.
	 */
	public void dismissCurrentProgressDialog() {

		if (progressDialog != null) {

			// Hide and dismiss the progress dialog
			progressDialog.hide();
			progressDialog.dismiss();

			// Nullify the reference to the progress dialog
			progressDialog = null;
		}
		TableLayout tl = (TableLayout) findViewById(R.id.tabella); 
		Button pb = (Button) findViewById(R.id.mostraAgg);
		pb.setVisibility(View.VISIBLE);
		tl.setVisibility(View.GONE);
		
	}
	
	/**
	 * Null messages are ignored; others show as a short toast.
	 */
	public void displayMessage(String message) {
		if (message != null) {
			Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
		}
	}
}
