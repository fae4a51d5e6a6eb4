/*
 * A click listener that passes the clicked view's id to setCircuito, so each view's id must be the
 * value setCircuito expects.
 */
package it.solmenia;

import android.view.View;

public class ClickCircuito implements View.OnClickListener {
	private RaceTimeActivity app;

	public ClickCircuito(RaceTimeActivity app) {
		this.app=app;
	}

	@Override
	public void onClick(View view) {
		app.setCircuito(view.getId());
	}
}
