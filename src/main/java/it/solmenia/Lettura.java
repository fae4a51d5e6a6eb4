package it.solmenia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

/**
 * Circuits with stored runs: name and best lap. A row opens the runs of that circuit.
 * LetturaRun and LetturaStrade are built on it; its helpers also serve LetturaTempi and Strada.
 */
public class Lettura extends Activity {
	protected DatabaseHandler db;
	protected TableLayout tl;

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
		intestazione(tl, new String[] {getString(R.string.listapiste), "Best lap"}, 17, colonna, colonna);

		ClickPista ClickOptions = new ClickPista();
		// [nome, MIN(tempo), idpista]; il minimo e' null se nessun giro e' stato chiuso
		List<String[]> piste = db.getPiste();

		for (int i = 0; i < piste.size(); i++) {
			TableRow tr = riga(ClickOptions, Integer.parseInt(piste.get(i)[2]));
			cella(tr, piste.get(i)[0], 17, colonna);
			cella(tr, piste.get(i)[1] == null ? "" : Run.formatTempo(Long.parseLong(piste.get(i)[1])), 17, colonna);
			colora(tl, tr, i);
		}
	}

	protected TableRow riga(View.OnClickListener click, int id) {
		TableRow tr = new TableRow(this);
		tr.setClickable(true);
		tr.setOnClickListener(click);
		tr.setId(id);
		return tr;
	}

	// riga grigia dei titoli: le prime due colonne larghe, le altre colonna2
	protected static void intestazione(TableLayout tl, String[] titoli, int dim, TableRow.LayoutParams colonna, TableRow.LayoutParams colonna2) {
		TableRow tr = new TableRow(tl.getContext());
		tr.setBackgroundColor(Color.rgb(200,200,200));
		for (int k = 0; k < titoli.length; k++)
			cella(tr, titoli[k], dim, k < 2 ? colonna : colonna2).setTextColor(Color.rgb(30,30,30));
		tr.setPadding(20, 15, 20, 15);
		tl.addView(tr);
	}

	protected static TextView cella(TableRow tr, String testo, int dim, TableRow.LayoutParams colonna) {
		TextView tv = new TextView(tr.getContext());
		tv.setTextSize(dim);
		tv.setText(testo);
		tv.setLayoutParams(colonna);
		tr.addView(tv);
		return tv;
	}

	// righe alterne grigio 30/40
	protected static void colora(TableLayout tl, TableRow tr, int i) {
		int colore = 30 + (i%2)*10;
		tr.setBackgroundColor(Color.rgb(colore,colore,colore));
		tr.setPadding(20, 15, 20, 15);
		tl.addView(tr);
	}

	// risposte di ProThread e ProThreadStrade
	protected static Handler proHandler(final TextView tvPro) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1000:
						tvPro.setText((String) msg.obj);
						break;
					case 1001:
						tvPro.setText("PRO: KO");
						break;
					case 1011:
						tvPro.setText("PRO: server error");
						break;
				}
			}
		};
	}
}
