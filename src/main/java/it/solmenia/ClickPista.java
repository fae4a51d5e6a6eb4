/*
 * A click listener that opens LetturaRun with the clicked view's id as the IDPISTA extra.
 */
package it.solmenia;

import android.content.Intent;
import android.view.View;

public class ClickPista implements View.OnClickListener {
	public static final String IDPISTA = "it.racetime.IDPISTA";

	@Override
	public void onClick(View view) {
		Intent i = new Intent(view.getContext(), LetturaRun.class);
		i.putExtra(IDPISTA, view.getId());
		view.getContext().startActivity(i);
	}
}
