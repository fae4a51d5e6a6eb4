package it.solmenia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

/**
 * Runs of one circuit (it.racetime.IDPISTA): date, best lap and laps. A row opens its laps, the
 * label on the right deletes the run.
 */
public class LetturaRun extends Activity {
	public static final String IDPISTA = "it.racetime.IDPISTA";
	private DatabaseHandler db;
	private TableLayout tl;
	private int idpista;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DatabaseHandler(this);
		idpista = getIntent().getIntExtra(IDPISTA, 0);
		tl = new TableLayout(this);
		ScrollView sv = new ScrollView(this);
		sv.addView(tl);
		setContentView(sv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		creaLista();
	}

	public void creaLista() {
		TableRow.LayoutParams colonna = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams colonna2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5);
		tl.removeAllViews();

		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(Color.rgb(200,200,200));
		String[] titoli = {"Date", "Best lap", "Laps", ""};
		for (int k = 0; k < titoli.length; k++) {
			TextView tv = new TextView(this);
			tv.setTextColor(Color.rgb(30,30,30));
			tv.setText(titoli[k]);
			tv.setTextSize(17);
			tv.setLayoutParams(k < 2 ? colonna : colonna2);
			tr.addView(tv);
		}
		tr.setPadding(20, 15, 20, 15);
		tl.addView(tr);

		ClickRun ClickOptions = new ClickRun();
		ClickDel ClickElimina = new ClickDel(tl);
		// [inizio, MIN(tempo), numero giri, idrun]
		List<String[]> run = db.getRun(idpista);

		for (int i = 0; i < run.size(); i++) {
			int idrun = Integer.parseInt(run.get(i)[3]);
			tr = new TableRow(this);
			tr.setClickable(true);
			tr.setOnClickListener(ClickOptions);
			tr.setId(idrun);

			TextView tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(run.get(i)[0].substring(0, 16));
			tv.setLayoutParams(colonna);
			tr.addView(tv);

			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(Run.formatTempo(Long.parseLong(run.get(i)[1])));
			tv.setLayoutParams(colonna);
			tr.addView(tv);

			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setGravity(Gravity.CENTER);
			tv.setText(run.get(i)[2]);
			tv.setLayoutParams(colonna2);
			tr.addView(tv);

			// ClickDel toglie dalla tabella la riga con lo stesso id dell'etichetta
			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setGravity(Gravity.RIGHT);
			tv.setText("Delete");
			tv.setLayoutParams(colonna2);
			tv.setClickable(true);
			tv.setId(idrun);
			tv.setOnClickListener(ClickElimina);
			tr.addView(tv);

			int colore = 30 + (i%2)*10;
			tr.setBackgroundColor(Color.rgb(colore,colore,colore));
			tr.setPadding(20, 15, 20, 15);
			tl.addView(tr);
		}
	}
}
