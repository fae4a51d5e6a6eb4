/*
 * Builds a vertical page in code with a heading, an explanatory text and a button that opens the
 * app's store page through an ACTION_VIEW intent. Subclasses change only the heading, by
 * overriding titolo.
 */
package it.solmenia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full version page with the store link.
 */
public class BuyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.setPadding(20, 15, 20, 15);

		TextView tv = new TextView(this);
		tv.setTextSize(22);
		tv.setText(titolo());
		lin.addView(tv);
		tv = new TextView(this);
		tv.setTextSize(17);
		tv.setText(getString(R.string.full_vers_txt));
		lin.addView(tv);

		Button compra = new Button(this);
		compra.setText(getString(R.string.compra));
		compra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.racetime")));
			}
		});
		lin.addView(compra);

		setContentView(lin);
	}

	/**
	 * This is the default heading; RapidBuy and ObdBuy override it. onCreate reads it once while
	 * it builds the page.
	 */
	protected String titolo() {
		return getString(R.string.full_vers);
	}
}
