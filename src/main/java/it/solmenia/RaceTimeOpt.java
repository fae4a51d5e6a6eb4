/*
 * Runs the options screen: it loads stored settings through DatabaseHandler under string keys
 * ("Vehicle", "SPEED", "AUDIO", "PRO", "PRO-MODE", "REAL-TIME", "RAPID-BIKE"), mirrors them into
 * the widgets, and writes changes back from the public View-taking click handlers. Both onCreate
 * and onResume rebuild the widget state, and onResume always runs after onCreate, so the state it
 * restores is what the user finally sees. Pro options depend on db.getUser(): with no name in
 * user[0], every pro flag is stored as Disabled and mode Standard, and the pro widgets are greyed
 * out. Mode, real-time and rapid clicks are reverted and answered with the upgrade dialog.
 */
package it.solmenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RaceTimeOpt extends Activity{
	
	/**
	 * The real-time and rapid boxes can only be enabled while pro is on, and their click handlers
	 * always uncheck them again.
	 */
	private CheckBox checkPro,checkAudio,checkReal,checkRapid;
	private LinearLayout lin,
	lin2;
	private RadioGroup radioOpt, radioSpeed;
	/**
	 * Refreshed from db.getUser() in onCreate and onResume; user[0] is the name used in the
	 * greeting and as the logged-in test.
	 */
	private String[] user;
	/**
	 * Radio button ids are cached so handlers can compare them with getCheckedRadioButtonId() and
	 * pass them to check().
	 */
	private int idkm,
	idmile,
	idBike,
	idKart,
	idStd;
	private TextView testoCiao;
	private DatabaseHandler db;
	private EditText veicolo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf);
        
        db = new DatabaseHandler(this);
		db.inizializzaOptions();
        checkPro = (CheckBox) findViewById(R.id.checkProConf);
        checkAudio = (CheckBox) findViewById(R.id.checkAudioConf);
        checkReal = (CheckBox) findViewById(R.id.checkRealTimeConf);
        checkRapid = (CheckBox) findViewById(R.id.checkRapidConf);
        radioOpt = (RadioGroup) findViewById(R.id.radioModeConf);
        radioSpeed = (RadioGroup) findViewById(R.id.radioSpeed);
        lin = (LinearLayout) findViewById(R.id.gruppoOptLinear);
        lin2 = (LinearLayout) findViewById(R.id.gruppoOptProLin);
        veicolo = (EditText) findViewById(R.id.veicolo);
        // Pressing the keyboard's done action stores the vehicle name; an empty field keeps the
        // previously saved value.
        veicolo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		@Override
    		public boolean onEditorAction(TextView v, int actionId,
    				KeyEvent event) {
    			if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String valore = veicolo.getText().toString();
                    if(valore.length() > 0){
                    db.setOptionValue("Vehicle", valore);
                    }
                }
    			// Returning false leaves the action to the default editor handling.
    			return false;
    		}
    	});
        if(db.getOptionValue("Vehicle") != "") {
        	veicolo.setText(db.getOptionValue("Vehicle"));
        }
        idkm = R.id.kmhunit;
        idmile = R.id.mphunit;
        // Anything other than exactly "Mph", including an unset option, selects km/h.
        if(!db.getOptionValue("SPEED").equals("Mph")) {
        	radioSpeed.check(idkm);
        }
        else {
        	radioSpeed.check(idmile);
        }
        testoCiao = (TextView) findViewById(R.id.testoCiao);

        idStd = R.id.standardConf;
        idKart = R.id.kartConf;
        idBike = R.id.motoConf;

        // set the layout according to the orientation of the mobile
        
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		// 	portrait mode
    		portrait();
    	}
    	else {
    		//	landscape mode
    		landscape();
    	}
    	
    	// user[0] is read as the name of the signed-in user; null means nobody is signed in.
    	user = db.getUser();
        if(user[0] != null) {
        	checkPro.setEnabled(true);
        	testoCiao.setVisibility(View.VISIBLE);
        	testoCiao.setText("Ciao "+ user[0] +",\n" + getString(R.string.testoCiaoConf));
    	

        	// With pro on, the mode and flags are reset to Standard/Disabled here; onResume then
        	// re-reads these just-written values.
        	if(db.getOptionValue("PRO").equals("Enabled")) {
        		checkPro.setChecked(true);
        		checkReal.setEnabled(true);
        		checkRapid.setEnabled(true);
        		radioOpt.setEnabled(true);
        		db.setOptionValue("RAPID-BIKE", "Disabled");
            	db.setOptionValue("PRO-MODE", "Standard");
            	db.setOptionValue("REAL-TIME", "Disabled");
            	radioOpt.check(idStd);
        		checkRapid.setChecked(false);
        		checkReal.setChecked(false);
        		// Disabling a RadioGroup does not disable its buttons, so each child is switched
        		// on or off in turn.
        		for(int i = 0; i < radioOpt.getChildCount(); i++) {
        			radioOpt.getChildAt(i).setEnabled(true);
        		}
        	}
        	else {
	    		checkPro.setChecked(false);
	    		checkReal.setEnabled(false);
	    		checkRapid.setEnabled(false);
	    		radioOpt.setEnabled(false);
        		for(int i = 0; i < radioOpt.getChildCount(); i++) {
        			radioOpt.getChildAt(i).setEnabled(false);
        		}
	    		// Leaves no mode selected while pro options are off.
	    		radioOpt.clearCheck();
	    	}
	    	
	    	if(db.getOptionValue("AUDIO").equals("Enabled")) {
	    		checkAudio.setChecked(true);
	    	}
	    	else {
	    		checkAudio.setChecked(false);
	    	}
        }
        else {
        	// Without a user, all pro settings are both shown and stored as off, so other screens
        	// reading them see them disabled.
        	checkPro.setChecked(false);
    		checkReal.setChecked(false);
    		checkReal.setEnabled(false);
    		checkRapid.setChecked(false);
    		checkRapid.setEnabled(false);
    		radioOpt.setEnabled(false);
    		radioOpt.clearCheck();
    		testoCiao.setVisibility(View.GONE);
    		for(int i = 0; i < radioOpt.getChildCount(); i++) {
    			radioOpt.getChildAt(i).setEnabled(false);
    		}
        	db.setOptionValue("PRO", "Disabled");
    		db.setOptionValue("REAL-TIME", "Disabled");
    		db.setOptionValue("RAPID-BIKE", "Disabled");
    		db.setOptionValue("PRO-MODE", "Standard");
    		if(db.getOptionValue("AUDIO").equals("Enabled")) {
	    		checkAudio.setChecked(true);
	    	}
	    	else {
	    		checkAudio.setChecked(false);
	    	}
        }
	}
	
	
	/* POPUP DI AVVISO QUANDO SONO DISPONIBILI SOLO NELLA VERSIONE FULL */
	protected Dialog onCreateDialog(int id)
	{
		// Shared by every showDialog call here because the id is ignored; it cannot be dismissed
		// by back, only by one of its two buttons.
		return new AlertDialog.Builder(this)
		.setTitle("Versione FULL")
		.setCancelable(false)
		.setMessage("Questa opzione \u00e8 disponiile solo nella versione FULL di RaceTime")
		.setPositiveButton("Passa a\nRaceTime FULL",
		new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the store listing of the full version through a generic view intent.
				Intent go = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=it.racetime"));
	     		startActivity(go);
			}
		})
		.setNegativeButton("Rimani a\nRaceTime LITE",
		new DialogInterface.OnClickListener() {
			// Empty handler: the button just dismisses the dialog and the user stays on this
			// screen.
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create();
	}
	
	/**
	 * Android calls this only for configuration changes the activity declares it handles;
	 * otherwise the activity is recreated and onCreate picks the layout.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			portrait();
		else
			landscape();
	}
	/**
	 * Stacks the two option groups vertically; landscape() lays them out side by side.
	 */
	private void portrait() {
		lin.setOrientation(LinearLayout.VERTICAL);
		lin2.setOrientation(LinearLayout.VERTICAL);
	}
	private void landscape() {
		lin.setOrientation(LinearLayout.HORIZONTAL);
		lin2.setOrientation(LinearLayout.HORIZONTAL);
	}
	
	/**
	 * Called after the click has already toggled the box, so isChecked() holds the new state.
	 */
	public void pro(View view) {
		CheckBox casella = (CheckBox) view;
		// Not signed in: undo the toggle and offer to open the RacetimePro screen; onResume will
		// refresh the options when the user comes back.
		if(user[0] == null) {
			casella.setChecked(false);
			new AlertDialog.Builder(this)
			.setTitle("RaceTime PRO")
			.setCancelable(false)
			.setMessage(getString(R.string.asklogin))
			.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(RaceTimeOpt.this, RacetimePro.class);
					startActivity(intent);
				}
			})
			.setNegativeButton(getString(R.string.close), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
		else {
			// Turning pro on enables the mode group and sub-options but always starts from mode
			// Standard with real-time and rapid off.
			if(casella.isChecked()) {
				radioOpt.setEnabled(true);
				db.setOptionValue("PRO", "Enabled");
	     		for(int i = 0; i < radioOpt.getChildCount(); i++) {
	     			radioOpt.getChildAt(i).setEnabled(true);
	     		}
	     		radioOpt.check(idStd);
	     		db.setOptionValue("PRO-MODE", "Standard");
	     		db.setOptionValue("REAL-TIME", "Disabled");
	     		db.setOptionValue("RAPID-BIKE", "Disabled");
	     		checkReal.setChecked(false);
			    checkReal.setEnabled(true);
			    checkRapid.setChecked(false);
			    checkRapid.setEnabled(true);
			}
			else {
				// Turning pro off disables every pro control and stores the same Standard/Disabled
				// defaults.
				radioOpt.setEnabled(false);
				db.setOptionValue("PRO", "Disabled");
				for(int i = 0; i < radioOpt.getChildCount(); i++) {
	     			radioOpt.getChildAt(i).setEnabled(false);
	     		}
				db.setOptionValue("PRO-MODE", "Standard");
				radioOpt.clearCheck();
				db.setOptionValue("REAL-TIME", "Disabled");
				db.setOptionValue("RAPID-BIKE", "Disabled");
				checkReal.setChecked(false);
			    checkReal.setEnabled(false);
			    checkRapid.setChecked(false);
			    checkRapid.setEnabled(false);
			}
		}
		
	}
	
	public void webreal(View view) {
		// Opens the real-time timing page in the browser.
		Intent go = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.racetiming.example/riders/real-timing.php"));
		startActivity(go);
	}
	
	/**
	 * Any mode click is reverted: Standard is stored and reselected, then the upgrade dialog is
	 * shown, so only Standard can be picked here.
	 */
	public void changeMode(View view) {
		db.setOptionValue("PRO-MODE", "Standard");
     	radioOpt.check(idStd);
     	showDialog(0);
	}
	
	/**
	 * Writes "Km/h" or "Mph"; the screen setup only tests for "Mph", so any other value reads back
	 * as km/h.
	 */
	public void changeUnit(View view) {
		if(radioSpeed.getCheckedRadioButtonId() == idkm) {
			db.setOptionValue("SPEED", "Km/h");
		}
		else
			if(radioSpeed.getCheckedRadioButtonId() == idmile) {
				db.setOptionValue("SPEED", "Mph");
			}
	}
	
	public void racetimePro(View view) {
		Intent intent = new Intent(RaceTimeOpt.this, RacetimePro.class);
		startActivity(intent);
	}
	
	/**
	 * Saves a non-empty vehicle name before closing; an empty field leaves the stored name
	 * unchanged.
	 */
	public void go(View view) {
		String valore = veicolo.getText().toString();
        if(valore.length() > 0){
        db.setOptionValue("Vehicle", valore);
        }
		finish();
	}
	
	/**
	 * Persists the checkbox's already-toggled state.
	 */
	public void audio(View view) {
		if(checkAudio.isChecked()) {
			db.setOptionValue("AUDIO", "Enabled");
		}
		else {
			db.setOptionValue("AUDIO", "Disabled");
		}
				
	}
	
	/**
	 * Real-time and rapid clicks are reverted and answered with the upgrade dialog, so neither box
	 * stays checked.
	 */
	public void real(View view) {
		checkReal.setChecked(false);
		showDialog(0);
	}
	
	public void rapid(View view) {
		checkRapid.setChecked(false);
		showDialog(0);
	}
	public void linkrapid(View view) {
		// The target address comes from a string resource.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkrapid))));
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Replaces the handler from onCreate with a fresh one each time the screen returns to the
		// foreground.
		db = new DatabaseHandler(this);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			portrait();
		else
			landscape();
		
		// Runs after onCreate and on every return, e.g. from the login screen opened by pro(); a
		// user who just signed in there is picked up by getUser() below and gets the pro box
		// enabled.
		if(db.getOptionValue("Vehicle") != "") {
        	veicolo.setText(db.getOptionValue("Vehicle"));
        }
		if(db.getOptionValue("SPEED").equals("Mph")) {
        	radioSpeed.check(idmile);
        }
        else {
        	radioSpeed.check(idkm);
        }
		user = db.getUser();
		
		if(user[0] != null) {
			checkPro.setEnabled(true);
			testoCiao.setVisibility(View.VISIBLE);
			testoCiao.setText("Ciao "+ user[0] +",\n" + getString(R.string.testoCiaoConf));
			if(db.getOptionValue("PRO").equals("Enabled")) {
				checkPro.setChecked(true);
				checkReal.setEnabled(true);
	     		checkRapid.setEnabled(true);
				radioOpt.setEnabled(true);
				for(int i = 0; i < radioOpt.getChildCount(); i++) {
	     			radioOpt.getChildAt(i).setEnabled(true);
	     		}
				// A PRO-MODE matching none of Standard, Bike or Kart leaves the current radio
				// selection as it is.
				if(db.getOptionValue("PRO-MODE").equals("Standard"))
					radioOpt.check(idStd);
				else
					if(db.getOptionValue("PRO-MODE").equals("Bike"))
						radioOpt.check(idBike);
					else
						if(db.getOptionValue("PRO-MODE").equals("Kart"))
							radioOpt.check(idKart);
				if(db.getOptionValue("REAL-TIME").equals("Enabled")) {
					checkReal.setChecked(true);	
				}
				else {
					checkReal.setChecked(false);
				}
				if(db.getOptionValue("RAPID-BIKE").equals("Enabled")) {
			    	checkRapid.setChecked(true);
				}
				else {
			    	checkRapid.setChecked(false);
				}
			}
			else {
				// Pro stored as off: clear the mode and store the sub-flags as Disabled so they
				// cannot stay on without pro.
				checkPro.setChecked(false);
				radioOpt.setEnabled(false);
				for(int i = 0; i < radioOpt.getChildCount(); i++) {
	     			radioOpt.getChildAt(i).setEnabled(false);
	     		}
				radioOpt.clearCheck();
				db.setOptionValue("REAL-TIME", "Disabled");
			    checkReal.setChecked(false);
			    checkReal.setEnabled(false);
			    db.setOptionValue("RAPID-BIKE", "Disabled");
			    checkRapid.setChecked(false);
			    checkRapid.setEnabled(false);
			}
	    	
	    	if(db.getOptionValue("AUDIO").equals("Enabled")) {
	    		checkAudio.setChecked(true);
	    	}
	    	else {
	    		checkAudio.setChecked(false);
	    	}
		}
		else {
			// Same forced defaults as in onCreate when no user is signed in.
			checkPro.setChecked(false);
    		radioOpt.setEnabled(false);
    		radioOpt.clearCheck();
    		testoCiao.setVisibility(View.GONE);
    		for(int i = 0; i < radioOpt.getChildCount(); i++) {
    			radioOpt.getChildAt(i).setEnabled(false);
    		}
			db.setOptionValue("PRO", "Disabled");
    		db.setOptionValue("PRO-MODE", "Standard");
    		if(db.getOptionValue("AUDIO").equals("Enabled")) {
	    		checkAudio.setChecked(true);
	    	}
	    	else {
	    		checkAudio.setChecked(false);
	    	}
			db.setOptionValue("REAL-TIME", "Disabled");
		    checkReal.setChecked(false);
		    checkReal.setEnabled(false);
		    db.setOptionValue("RAPID-BIKE", "Disabled");
		    checkRapid.setChecked(false);
		    checkRapid.setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		// Only delegates; settings are written as each control changes, not on pause.
		super.onPause();
	}
}
