package it.solmenia;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

/**
 * Runs of one circuit (it.racetime.IDPISTA): date, best lap and laps. A row opens its laps, the
 * label on the right deletes the run.
 */
public class LetturaRun extends Lettura {
	public static final String IDPISTA = "it.racetime.IDPISTA";

	@Override
	public void creaLista() {
		TableRow.LayoutParams colonna = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams colonna2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5);
		tl.removeAllViews();
		intestazione(tl, new String[] {"Date", "Best lap", "Laps", ""}, 17, colonna, colonna2);

		ClickRun ClickOptions = new ClickRun();
		ClickDel ClickElimina = new ClickDel(tl);
		// [inizio, MIN(tempo), numero giri, idrun]
		List<String[]> run = db.getRun(getIntent().getIntExtra(IDPISTA, 0));

		for (int i = 0; i < run.size(); i++) {
			int idrun = Integer.parseInt(run.get(i)[3]);
			TableRow tr = riga(ClickOptions, idrun);
			cella(tr, run.get(i)[0].substring(0, 16), 17, colonna);
			cella(tr, Run.formatTempo(Long.parseLong(run.get(i)[1])), 17, colonna);
			cella(tr, run.get(i)[2], 17, colonna2).setGravity(Gravity.CENTER);

			// ClickDel toglie dalla tabella la riga con lo stesso id dell'etichetta
			TextView tv = cella(tr, "Delete", 17, colonna2);
			tv.setGravity(Gravity.RIGHT);
			tv.setClickable(true);
			tv.setId(idrun);
			tv.setOnClickListener(ClickElimina);
			colora(tl, tr, i);
		}
	}
}
