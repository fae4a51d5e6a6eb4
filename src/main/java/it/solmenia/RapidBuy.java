package it.solmenia;

import android.content.pm.ActivityInfo;

/**
 * Rapid Bike page of the full version, with the store link. Keeps the orientation of the caller.
 */
public class RapidBuy extends BuyActivity {

	@Override
	protected String titolo() {
		return getString(R.string.titleRapid);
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
