package it.solmenia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Laps of one run (it.racetime.IDRUN): time, difference to the previous and to the best lap, max
 * speed. Tapping a lap shows or hides its splits; "Analysis" opens Analisi when the run has a GPS
 * log. Logged-in users get the PRO check of the run.
 */
public class LetturaTempi extends Activity {
	public static final String IDRUN = "it.racetime.IDRUN";
	private DatabaseHandler db;
	private int idrun;
	public Handler activityHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DatabaseHandler(this);
		idrun = getIntent().getIntExtra(IDRUN, 0);

		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		Button esporta = new Button(this);
		esporta.setText("Export");
		esporta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				esporta();
			}
		});
		lin.addView(esporta);
		TextView tvPro = new TextView(this);
		lin.addView(tvPro);
		activityHandler = Lettura.proHandler(tvPro);
		TableLayout tl = new TableLayout(this);
		lin.addView(tl);
		ScrollView sv = new ScrollView(this);
		sv.addView(lin);
		setContentView(sv);

		creaLista(tl);

		String[] user = db.getUser();
		if (user[0] != null)
			new ProThread(this, "?idrun=" + idrun + "&idutente=" + user[3]).start();
	}

	public void esporta() {
		String dir = getExternalFilesDir(null).getPath();
		db.creaFile(idrun, dir);
		Toast.makeText(this, dir + "/ciao.txt", Toast.LENGTH_LONG).show();
	}

	private void creaLista(TableLayout tl) {
		TableRow.LayoutParams colonna = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

		// il Run si costruisce come in DatabaseHandler.creaFile
		Run race = new Run();
		List<String[]> giri = db.getGiri(idrun);
		for (int i = 0; i < giri.size(); i++) {
			List<String[]> int_g = db.getInt(Integer.parseInt(giri.get(i)[2]));
			long[] intermedi = new long[int_g.size()];
			for (int k = 0; k < int_g.size(); k++) intermedi[k] = Long.parseLong(int_g.get(k)[1]);
			race.setGiro(Long.parseLong(giri.get(i)[1]), intermedi, Integer.parseInt(giri.get(i)[3]));
		}

		// le velocita' sono salvate in km/h
		String unit = db.getOptionValue("SPEED");
		double unitmoltiplier = 1;
		if (unit.equals("Mph"))
			unitmoltiplier = RaceTimeActivity.MILE;
		// il log GPS del giro n ha giro=n (numgirolog), la stessa numerazione della tabella
		boolean log = db.isRunPro(idrun);

		Lettura.intestazione(tl, new String[] {"Lap", "Time", "Prev.", "Best", "Max " + unit, ""}, 15, colonna, colonna);

		int record = race.getRecord();
		for (int i = 0; i < race.numGiri(); i++) {
			TableRow tr = new TableRow(this);
			String[] valori = {"" + (i+1), race.getTempoGiro(i), race.getDifferenzaPrec(i), race.getDifferenzaRecord(i),
					"" + Math.round(race.getVelocita(i) * unitmoltiplier)};
			for (int k = 0; k < valori.length; k++) {
				TextView tv = Lettura.cella(tr, valori[k], 15, colonna);
				// giro migliore in verde
				if (i == record) tv.setTextColor(Color.GREEN);
			}
			TextView tv = Lettura.cella(tr, "", 15, colonna);
			tv.setGravity(Gravity.RIGHT);
			if (log) {
				tv.setText("Analysis");
				tv.setClickable(true);
				tv.setOnClickListener(new ClickAnalisi(idrun, i+1));
			}
			Lettura.colora(tl, tr, i);

			// righe degli intermedi, nascoste finche' non si tocca il giro
			String[] tempi = race.getIntermedi(i);
			TableRow[] righe = new TableRow[tempi == null ? 0 : tempi.length];
			String[] prec = race.getDifferenzaPrecInt(i);
			String[] best = race.getDifferenzaRecordInt(i);
			for (int j = 0; j < righe.length; j++) {
				righe[j] = new TableRow(this);
				String[] valoriInt = {"  S" + (j+1), tempi[j], prec[j], best[j], "", ""};
				for (int k = 0; k < valoriInt.length; k++)
					Lettura.cella(righe[j], valoriInt[k], 13, colonna);
				righe[j].setBackgroundColor(Color.rgb(20,20,20));
				righe[j].setPadding(20, 5, 20, 5);
				righe[j].setVisibility(View.GONE);
				tl.addView(righe[j]);
			}
			tr.setClickable(true);
			tr.setOnClickListener(new ClickTime(righe));
		}
	}
}
