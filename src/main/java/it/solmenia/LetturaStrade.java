package it.solmenia;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableRow;

import java.util.List;

/**
 * Recorded tours: name, date and km. A row opens the tour.
 */
public class LetturaStrade extends Lettura {

	@Override
	public void creaLista() {
		TableRow.LayoutParams colonna = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams colonna2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5);
		tl.removeAllViews();
		intestazione(tl, new String[] {"Tour", "Date", "km"}, 17, colonna, colonna2);

		ClickStrada ClickOptions = new ClickStrada();
		// [nome, inizio, m, id]; m resta null finche' il giro non e' chiuso o in pausa
		List<String[]> tours = db.getTours();

		for (int i = 0; i < tours.size(); i++) {
			TableRow tr = riga(ClickOptions, Integer.parseInt(tours.get(i)[3]));
			cella(tr, tours.get(i)[0], 17, colonna);
			cella(tr, tours.get(i)[1].substring(0, 16), 17, colonna);
			cella(tr, tours.get(i)[2] == null ? "" : "" + Math.round(Integer.parseInt(tours.get(i)[2]) / 100.0) / 10.0,
					17, colonna2).setGravity(Gravity.RIGHT);
			colora(tl, tr, i);
		}
	}
}
