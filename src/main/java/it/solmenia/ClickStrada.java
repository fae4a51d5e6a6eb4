/*
 * A click listener that opens Strada with the clicked view's id as the IDSTRADA extra.
 */
package it.solmenia;

import android.content.Intent;
import android.view.View;

public class ClickStrada implements View.OnClickListener {
	public static final String IDSTRADA = "it.racetime.IDSTRADA";

	@Override
	public void onClick(View view) {
		Intent i = new Intent(view.getContext(), Strada.class);
		i.putExtra(IDSTRADA, view.getId());
		view.getContext().startActivity(i);
	}
}
