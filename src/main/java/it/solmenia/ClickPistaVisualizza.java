/*
 * A click listener that opens PistaDisplay with the clicked view's id and the lati and longi
 * values given at construction. It starts through startActivityForResult on the caller with
 * request code 0, so the result returns to that activity's onActivityResult.
 */
package it.solmenia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class ClickPistaVisualizza implements View.OnClickListener {
	public static final String IDPISTA = "it.racetime.IDPISTA";
	private double lati,longi;
	private Activity caller;

	public ClickPistaVisualizza(double lati, double longi, Activity caller) {
		this.longi=longi;
		this.lati=lati;
		this.caller=caller;
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent(view.getContext(), PistaDisplay.class);
		i.putExtra(IDPISTA, view.getId());
		i.putExtra("it.racetime.LATI", lati);
		i.putExtra("it.racetime.LONGI", longi);
		caller.startActivityForResult(i,0);
	}
}
