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
 * Recorded tours: name, date and km. A row opens the tour.
 */
public class LetturaStrade extends Activity {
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
		TableRow.LayoutParams colonna2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5);
		tl.removeAllViews();

		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(Color.rgb(200,200,200));
		String[] titoli = {"Tour", "Date", "km"};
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

		ClickStrada ClickOptions = new ClickStrada();
		// [nome, inizio, m, id]; m resta null finche' il giro non e' chiuso o in pausa
		List<String[]> tours = db.getTours();

		for (int i = 0; i < tours.size(); i++) {
			tr = new TableRow(this);
			tr.setClickable(true);
			tr.setOnClickListener(ClickOptions);
			tr.setId(Integer.parseInt(tours.get(i)[3]));

			TextView tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(tours.get(i)[0]);
			tv.setLayoutParams(colonna);
			tr.addView(tv);

			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setText(tours.get(i)[1].substring(0, 16));
			tv.setLayoutParams(colonna);
			tr.addView(tv);

			tv = new TextView(this);
			tv.setTextSize(17);
			tv.setGravity(Gravity.RIGHT);
			tv.setText(tours.get(i)[2] == null ? "" : "" + Math.round(Integer.parseInt(tours.get(i)[2]) / 100.0) / 10.0);
			tv.setLayoutParams(colonna2);
			tr.addView(tv);

			int colore = 30 + (i%2)*10;
			tr.setBackgroundColor(Color.rgb(colore,colore,colore));
			tr.setPadding(20, 15, 20, 15);
			tl.addView(tr);
		}
	}
}
