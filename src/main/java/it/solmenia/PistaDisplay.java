/*
 * Shows one track, loaded from the database by the IDPISTA extra, on the map view, and picks which
 * action buttons to show. button1 shows when the track has runs and button3 shows when it has
 * none, and a non-zero position hides button3 and shows button2. tempi opens the run list, delete
 * removes the track record and its image, and select brings RaceTimeActivity forward with this
 * track.
 */
package it.solmenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

public class PistaDisplay extends Activity {
    
	public static final String IDPISTA = "it.racetime.IDPISTA";
	private DatabaseHandler db;
	private Pista p;
	private int idpista;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db=new DatabaseHandler(this);
        setContentView(R.layout.pistadisplay); 
    	// Defaults to 0 when the extra is missing.
    	idpista = getIntent().getIntExtra(IDPISTA, 0);
    	double lati = getIntent().getDoubleExtra("it.racetime.LATI", 0);
    	double longi = getIntent().getDoubleExtra("it.racetime.LONGI", 0);
    	VisualizzaMappa vm = (VisualizzaMappa)findViewById(R.id.pista);
    	// The result is used directly, for the title and for the map.
    	p = db.getPista(idpista);
    	setTitle("RaceTime - "+p.nome);
    	vm.setPista(p);
    	vm.invalidate();
    	if(db.getRun(idpista).size()>0)
    		findViewById(R.id.button1).setVisibility(View.VISIBLE);
    	else
    		findViewById(R.id.button3).setVisibility(View.VISIBLE);
    	// Both coordinates must be non-zero to count as a position; 0 is the value of an absent fix.
    	if(lati!=0&&longi!=0) {
    		findViewById(R.id.button2).setVisibility(View.VISIBLE);
    		findViewById(R.id.button3).setVisibility(View.GONE);
    	}
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void tempi(View view) {
		Intent intent = new Intent(view.getContext(),LetturaRun.class);
		intent.putExtra(IDPISTA, p.num);
		view.getContext().startActivity(intent);		
	}
	
	public void delete(View view) {
		// The record is deleted by idpista, but the image file is named by p.num, the same
		// files/piste/<num>.jpg path Mappa reads.
		db.eliminaPista(idpista);
		File f = new File(getFilesDir()+"/piste/"+p.num+".jpg");
		f.delete();
		this.finish();
	}
	
	public void select(View view) {
		this.setResult(2);
		Intent intent = new Intent(view.getContext(),RaceTimeActivity.class);
		// REORDER_TO_FRONT brings an existing RaceTimeActivity instance forward instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(IDPISTA, p.num);
		view.getContext().startActivity(intent);
		this.finish();
	}
 
}
