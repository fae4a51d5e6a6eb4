/*
 * A click listener that opens LetturaTempi with the clicked view's id as the IDRUN extra.
 */
package it.solmenia;

import android.content.Intent;
import android.view.View;

public class ClickRun implements View.OnClickListener {
	public static final String IDRUN = "it.racetime.IDRUN";

	@Override
	public void onClick(View view) {
		Intent i = new Intent(view.getContext(), LetturaTempi.class);
		i.putExtra(IDRUN, view.getId());
		view.getContext().startActivity(i);
	}
}
