/*
 * Shows the devices2 layout and adds no behavior beyond the base Activity.
 */
package it.solmenia;

import android.app.Activity;
import android.os.Bundle;

public class Devices2 extends Activity{
	
	
	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.devices2);

	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

}
