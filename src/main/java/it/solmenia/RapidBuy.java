package it.solmenia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rapid Bike page of the full version, with the store link. Keeps the orientation of the caller.
 */
public class RapidBuy extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.setPadding(20, 15, 20, 15);

		TextView tv = new TextView(this);
		tv.setTextSize(22);
		tv.setText(getString(R.string.titleRapid));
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

	@Override
	public void onResume() {
		super.onResume();
		// come DevicesBlueBike: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse landscape
		int orientation = getIntent().getIntExtra("ORIENTATION",0);
		if (orientation == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (orientation == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if (orientation == 3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	}
}
