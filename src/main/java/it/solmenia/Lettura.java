package it.solmenia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

/**
 * Circuits with stored runs: name and best lap. A row opens the runs of that circuit.
 */
public class Lettura extends Activity {
	private DatabaseHandler db;
	private TableLayout tl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DatabaseHandler(this);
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
		tl.removeAllViews();

		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(Color.rgb(200,200,200));
		String[] titoli = {getString(R.string.listapiste), "Best lap"};
		for (int k = 0; k < titoli.length; k++) {
			TextView tv = new TextView(this);
			tv.setTextColor(Color.rgb(30,30,30));
			tv.setText(titoli[k]);
			tv.setTextSize(17);
			tv.setLayoutParams(colonna);
			tr.addView(tv);
		}
		tr.setPadding(20, 15, 20, 15);
		tl.addView(tr);

		ClickPista ClickOptions = new ClickPista();
		// [nome, MIN(tempo), idpista]; il minimo e' null se nessun giro e' stato chiuso
		List<String[]> piste = db.getPiste();

		for (int i = 0; i < piste.size(); i++) {
			tr = new TableRow(this);
			tr.setClickable(true);
			tr.setOnClickListener(ClickOptions);
			tr.setId(Integer.parseInt(piste.get(i)[2]));

			TextView tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(piste.get(i)[0]);
			tv.setLayoutParams(colonna);
			tr.addView(tv);

			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(piste.get(i)[1] == null ? "" : Run.formatTempo(Long.parseLong(piste.get(i)[1])));
			tv.setLayoutParams(colonna);
			tr.addView(tv);

			int colore = 30 + (i%2)*10;
			tr.setBackgroundColor(Color.rgb(colore,colore,colore));
			tr.setPadding(20, 15, 20, 15);
			tl.addView(tr);
		}
	}
}
