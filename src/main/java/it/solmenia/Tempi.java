/*
 * Menu page built in code with two buttons: Circuits starts Lettura, Tours starts LetturaStrade.
 * It keeps no state of its own.
 */
package it.solmenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Choice between the stored circuit times (Lettura) and the tours (LetturaStrade).
 */
public class Tempi extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);

		Button circuiti = new Button(this);
		circuiti.setText("Circuits");
		circuiti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tempi.this is needed here because, inside the listener, this is the anonymous
				// OnClickListener, not a Context.
				startActivity(new Intent(Tempi.this, Lettura.class));
			}
		});
		lin.addView(circuiti);

		Button strade = new Button(this);
		strade.setText("Tours");
		strade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Tempi.this, LetturaStrade.class));
			}
		});
		lin.addView(strade);

		setContentView(lin);
	}
}
