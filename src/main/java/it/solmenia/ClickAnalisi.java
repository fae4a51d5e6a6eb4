/*
 * A click listener that opens Analisi, passing the id and giro values fixed at construction as
 * extras under Analisi's keys.
 */
package it.solmenia;

import android.content.Intent;
import android.view.View;

public class ClickAnalisi implements View.OnClickListener {
	private int id;
	private int giro;

	public ClickAnalisi(int id, int giro) {
		this.id=id;
		this.giro=giro;
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent(view.getContext(), Analisi.class);
		i.putExtra(Analisi.IDRUNANALISI, id);
		i.putExtra(Analisi.IDGIROANALISI, giro);
		view.getContext().startActivity(i);
	}
}
