/*
 * A click listener that flips each given row between VISIBLE and GONE. Rows are flipped
 * independently, so mixed states stay mixed, and an INVISIBLE row becomes VISIBLE.
 */
package it.solmenia;

import android.view.View;
import android.widget.TableRow;

public class ClickTime implements View.OnClickListener{
	private TableRow[] riga;

	public ClickTime(TableRow[] riga) {
		this.riga=riga;
	}

	@Override
	public void onClick(View view) {
		for(int i=0;i<riga.length;i++){
			if(riga[i].getVisibility()==View.VISIBLE)riga[i].setVisibility(View.GONE);
			else riga[i].setVisibility(View.VISIBLE);
		}
	}
}
