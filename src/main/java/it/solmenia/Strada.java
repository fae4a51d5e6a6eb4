/*
 * Shows one tour, read from DatabaseHandler by the id in the intent extra: a heading, rows of its
 * data, and buttons for analysis, delete and export. The Analysis button is added only when
 * getLogStrada returns at least one GPS point. For a logged-in user, a ProThreadStrade starts
 * last; its replies reach tvPro through activityHandler, so the handler must exist before the
 * thread starts.
 */
package it.solmenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One tour (it.racetime.IDSTRADA): name, start, end, km, duration and vehicle, with analysis (when
 * GPS points were logged), delete and export. Logged-in users get the PRO check of the tour.
 */
public class Strada extends Activity {
	public static final String IDSTRADA = "it.racetime.IDSTRADA";
	private DatabaseHandler db;
	private int idstrada;
	/**
	 * Built by Lettura.proHandler around tvPro. Message 1000 puts the reply text in tvPro; 1001
	 * and 1011 put fixed error texts.
	 */
	public Handler activityHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DatabaseHandler(this);
		idstrada = getIntent().getIntExtra(IDSTRADA, 0);

		//0=INIZIO ; 1 = FINE ; 2 = M; 3=durata; 4=nome; 5=vettura (m e durata null finche' non chiusa)
		String[] info = db.getInfoStrada(idstrada);
		setTitle("RaceTime - " + info[4]);

		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.setPadding(20, 15, 20, 15);
		TextView tv = new TextView(this);
		tv.setTextSize(22);
		tv.setText(info[4]);
		lin.addView(tv);
		// Metres become km with one decimal. For example, 12345 m / 100.0 = 123.45, which rounds
		// to 123, and 123 / 10.0 = 12.3. A null distance or duration (the tour is not closed)
		// shows an empty value.
		String[] righe = {"Start: " + info[0], "End: " + info[1],
				"km: " + (info[2] == null ? "" : "" + Math.round(Integer.parseInt(info[2]) / 100.0) / 10.0),
				"Duration: " + (info[3] == null ? "" : Run.formatTempoNoMillis(Long.parseLong(info[3]))),
				"Vehicle: " + info[5]};
		for (int i = 0; i < righe.length; i++) {
			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(righe[i]);
			lin.addView(tv);
		}

		if (db.getLogStrada(idstrada).size() > 0) {
			Button analisi = new Button(this);
			analisi.setText("Analysis");
			analisi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(), Analisi.class);
					i.putExtra(Analisi.IDSTRADAANALISI, idstrada);
					startActivity(i);
				}
			});
			lin.addView(analisi);
		}
		Button elimina = new Button(this);
		elimina.setText("Delete");
		elimina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The page closes after the delete because the tour it shows no longer exists.
				db.eliminaStrada(idstrada);
				finish();
			}
		});
		lin.addView(elimina);
		Button esporta = new Button(this);
		esporta.setText("Export");
		esporta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String dir = getExternalFilesDir(null).getPath();
				db.creaFileStrada(idstrada, dir);
				// The toast shows a fixed file name in the app's external files directory;
				// creaFileStrada writes the export there.
				Toast.makeText(Strada.this, dir + "/ciao.txt", Toast.LENGTH_LONG).show();
			}
		});
		lin.addView(esporta);
		TextView tvPro = new TextView(this);
		lin.addView(tvPro);
		activityHandler = Lettura.proHandler(tvPro);

		ScrollView sv = new ScrollView(this);
		sv.addView(lin);
		setContentView(sv);

		// A non-null user[0] means a user is logged in; user[3] is sent as idutente.
		String[] user = db.getUser();
		if (user[0] != null)
			new ProThreadStrade(this, "?idstrada=" + idstrada + "&idutente=" + user[3]).start();
	}
}
