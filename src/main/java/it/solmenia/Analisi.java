/*
 * Shows one lap of a run, or one recorded road, as a speed chart and a track map with optional
 * extra charts, and lets a short tap on any chart move a cursor across the charts and the map.
 * onCreate reads the ids from the Intent and picks one of two data paths. The "Pro2" path uses
 * ProData, which has its own time base, a mode and optional rapid series. The older "Pro" path
 * converts per-sample angles or g-forces that line up one-to-one with the log rows. The touch
 * listener shared by all seven charts reads the arrays that onCreate builds.
 */
package it.solmenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class Analisi extends Activity 
{
	private VisualizzaMappa m;
	private TextView etic1;
	private TextView etic2;
	private TextView etic3;
	private TextView etic4;
	private TextView etic5;
	private TextView etic6;
	private TextView eticVeloc;
	private TextView eticVelMax;
	private TextView etic1Max;
	private TextView etic2Max;
	private Grafico g;
	private Grafico g1;
	private Grafico g2;	
	private Grafico g3;
	private Grafico g4;
	private	Grafico g5;
	private Grafico g6;
	/**
	 * Each row is read as [timestamp, map x, map y, speed]: index 0 is time, 1 and 2 are the map
	 * point, 3 is speed.
	 */
	private double[][] dati;
	/**
	 * Each row is read as [kind flag, value 1, value 2]; a flag of 1 means angles in radians, and
	 * any other flag means accelerations.
	 */
	private double[][] datiPro;
	/**
	 * Times relative to the first sample; they form the shared x axis of the speed chart and of
	 * the old-path angle/force charts.
	 */
	private Long[] datix;
	private Double[] datiy;
	/**
	 * Filled only when datiPro and dati have equal lengths, otherwise left null.
	 */
	private Double[] datiyPRO1;
	private Double[] datiyPRO2;
	private Double[] datixPista; 
	private Double[] datiyPista;
	private ProData datipro;
	private DatabaseHandler db;
	/**
	 * Time of the last ACTION_DOWN; it lets a tap (under 200 ms) be told apart from a longer
	 * press.
	 */
	private long timerTouch;
	/**
	 * Sample position found by the last tap, reused for both the log time base and the ProData
	 * time base.
	 */
	private int index;
	private int giro;
	private Pista p;
	public static final String IDRUNANALISI = "it.racetime.IDRUNANALISI";
	public static final String IDGIROANALISI = "it.racetime.IDGIROANALISI";
	public static final String IDSTRADAANALISI = "it.racetime.IDSTRADAANALISI";
	private int idrun;
	private int idstrada;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		db=new DatabaseHandler(this);
		
		setContentView(R.layout.analisi);
		
		// Any option value other than "Mph" leaves the multiplier at 1, so speeds stay in their
		// stored unit.
		String unit=db.getOptionValue("SPEED");
		double unitmoltiplier = 1;
		if(unit.equals("Mph"))
			unitmoltiplier = RaceTimeActivity.MILE;
		
		idrun=getIntent().getIntExtra(IDRUNANALISI, 0); //0 in idrun means no run has been provided
		giro=getIntent().getIntExtra(IDGIROANALISI, 0);
		idstrada=getIntent().getIntExtra(IDSTRADAANALISI, 0);
		index=0;
				
		m=(VisualizzaMappa)findViewById(R.id.pistaAnalisi);
		etic1=(TextView)findViewById(R.id.etic1);
		etic2=(TextView)findViewById(R.id.etic2);
		etic3=(TextView)findViewById(R.id.etic3);
		etic4=(TextView)findViewById(R.id.etic4);
		etic5=(TextView)findViewById(R.id.etic5);
		etic6=(TextView)findViewById(R.id.etic6);
		
		eticVeloc=(TextView)findViewById(R.id.eticVel);
		eticVeloc.setText(getString(R.string.veloc)+" ["+unit+"]");
		eticVelMax=(TextView)findViewById(R.id.eticVelMax);
		
		etic1Max=(TextView)findViewById(R.id.etic1Max);
		etic2Max=(TextView)findViewById(R.id.etic2Max);

		g=(Grafico)findViewById(R.id.graficoAnalisi);
		g1=(Grafico)findViewById(R.id.graficoAnalisi1);
		g2=(Grafico)findViewById(R.id.graficoAnalisi2);
		g3=(Grafico)findViewById(R.id.graficoAnalisi3);
		g4=(Grafico)findViewById(R.id.graficoAnalisi4);
		g5=(Grafico)findViewById(R.id.graficoAnalisi5);
		g6=(Grafico)findViewById(R.id.graficoAnalisi6);

	    // Running extremes start at opposite ends of ±10000 so that the first real sample replaces
	    // them.
	    Double min1=10000.0;
	    Double max1=-10000.0;
	    Double min2=10000.0;
	    Double max2=-10000.0;
	    Double maxY=-10000.0;
		
	    // An id of 0 counts as satisfied, so the Pro2 path is taken when every non-zero id is
	    // flagged Pro2 by the database.
	    if(((idrun==0)||db.isRunPro2(idrun))&&((idstrada==0)||db.isStradePro2(idstrada)))
	    {
		   	if(idrun!=0) //se l'elemento iniziale è una run
		   	{
		   		String[] info = db.getRunInfo(idrun);
		   		// info[2] is parsed as the track id whose Pista supplies the map outline and the
		   		// title.
		   		p=db.getPista(Integer.parseInt(info[2]));
		   		m.setPista(p);
		   		setTitle("RaceTime - "+p.nome);	 		
		   		dati = db.getlog(idrun, giro);//dati inerenti al giro scelto
		   		datipro=db.getlogPro2(idrun, giro);
		   	}	 		
		   	else
		   	{ //se l'elemento iniziale è una strada
		  			String[] nomeStrada = db.getInfoStrada(idstrada);
		   		setTitle("RaceTime - "+nomeStrada[4]);
		   		dati = db.getlogStrada(idstrada); 
			    datipro=db.getlogStradaPro2(idstrada);		  			
		   	} 
		    if(dati.length==0) {finish(); return;} //nessun punto registrato
		    // All four arrays share dati's length, so one index found by a tap is valid in each of
		    // them.
		    datix=new Long[dati.length];
		    datiy=new Double[dati.length];  
		    datixPista=new Double[dati.length];
		    datiyPista=new Double[dati.length];
		  			        			        	    			        		    				
		    for(int i=0;i<dati.length;i++)
		    {
		    	// Each timestamp is cast to long before subtracting, e.g. timestamps 1000 and 1250
		    	// give datix 0 and 250.
		    	datix[i]= ((long)dati[i][0]-(long)dati[0][0]);
		    	datiy[i]= (dati[i][3]*unitmoltiplier);
		    	if (datiy[i]>maxY)
		    		maxY=datiy[i];
				datixPista[i]=dati[i][1];
				datiyPista[i]=dati[i][2];
		    }
			// The maximum speed is rounded to a whole number, e.g. 87.6 shows as 88 followed by
			// the unit.
			eticVelMax.setText("Max "+getString(R.string.veloc)+": "+(Math.round(maxY))+unit);
		    
		    // The angle/force charts are kept only when mode is positive and at least one series
		    // exists; mode 1 labels them in degrees and mode 2 in g.
		    if(datipro.mode>0&&datipro.dataPro.length>0)
		    {
			    if(datipro.mode==1)
	    		{
		    		g1.setUnit("°");
		    		g2.setUnit("°");
		    		etic1.setText(getString(R.string.angolo).toUpperCase()+" "+getString(R.string.assex).toUpperCase()+" [°]");
			    	etic2.setText(getString(R.string.angolo).toUpperCase()+" "+getString(R.string.assey).toUpperCase()+" [°]");
	    			etic1Max.setText("Max "+getString(R.string.angolo)+": "+(Math.round(datipro.max1))+"° ,"+ (Math.round(datipro.min1))+"°");
	    			etic2Max.setText("Max "+getString(R.string.angolo)+": "+(Math.round(datipro.max2))+"° ,"+ (Math.round(datipro.min2))+"°");
	    		}
			    if(datipro.mode==2)
	    		{
		    		g1.setUnit("g");
		    		g2.setUnit("g");
		    		etic1.setText(getString(R.string.forza).toUpperCase()+" "+getString(R.string.assex).toUpperCase()+" [g]");
			    	etic2.setText(getString(R.string.forza).toUpperCase()+" "+getString(R.string.assey).toUpperCase()+" [g]");
	    			// Two-decimal rounding: 1.236 becomes 123.6, rounds to 124, then divides back
	    			// to 1.24.
	    			etic1Max.setText("Max "+getString(R.string.forza)+": "+(double)(Math.round(datipro.max1*100))/100+"g ,"+ (double)(Math.round(datipro.min1*100))/100+"g");
	    			etic2Max.setText("Max "+getString(R.string.forza)+": "+(double)(Math.round(datipro.max2*100))/100+"g ,"+ (double)(Math.round(datipro.min2*100))/100+"g");
	    		}
			    // The last entry of timeData sets the x-axis extent of each ProData chart, so
			    // timeData must be non-empty here.
			    g1.setDati(datipro.timeData, datipro.dataPro[0],datipro.timeData[datipro.timeData.length-1],3,false);
	    		g2.setDati(datipro.timeData, datipro.dataPro[1],datipro.timeData[datipro.timeData.length-1],3,false);
	    		g1.invalidate();
			    g2.invalidate();
		    }
	    	else
		    {
		    	g1.setVisibility(View.GONE);
				g2.setVisibility(View.GONE);
				etic1.setVisibility(View.GONE);
				etic2.setVisibility(View.GONE);
				etic1Max.setVisibility(View.GONE);
				etic2Max.setVisibility(View.GONE);
		    }
	    	
	    	// The four rapid series share timeData, and only g3 also gets setSezione(5000).
	    	if(datipro.rapid)
	    	{
	    		g3.setSezione(5000);
	    		g3.setDati(datipro.timeData,datipro.dataRapid[0],datipro.timeData[datipro.timeData.length-1],3,false);
	    		g4.setDati(datipro.timeData,datipro.dataRapid[1],datipro.timeData[datipro.timeData.length-1],3,false);
	    		g5.setDati(datipro.timeData,datipro.dataRapid[2],datipro.timeData[datipro.timeData.length-1],3,false);
	    		g6.setDati(datipro.timeData,datipro.dataRapid[3],datipro.timeData[datipro.timeData.length-1],3,false);
	    		g3.invalidate();
	    		g4.invalidate();
	    		g5.invalidate();
	    		g6.invalidate();
	    	}
	    	else
		    {
		    	g3.setVisibility(View.GONE);
				g4.setVisibility(View.GONE);
				g5.setVisibility(View.GONE);
				g6.setVisibility(View.GONE);
				etic3.setVisibility(View.GONE);
				etic4.setVisibility(View.GONE);
				etic5.setVisibility(View.GONE);
				etic6.setVisibility(View.GONE);
		    }
	    }
	    else
	    {
	    	if(idrun!=0) //se l'elemento iniziale è una run
		   	{
		   		// On the older path a run that is not flagged Pro closes the screen, while roads
		   		// are not checked this way.
		   		if(!db.isRunPro(idrun))
		   		{
		   			finish();
		   			return;
		   		}
		   		String[] info = db.getRunInfo(idrun);
		   		p=db.getPista(Integer.parseInt(info[2]));
		   		m.setPista(p);
		   		setTitle("RaceTime - "+p.nome);	 		
		   		dati = db.getlog(idrun, giro);//dati inerenti al giro scelto
		   		datiPro=db.getlogPro(idrun, giro);
		   	}	 		
		   	else
		   	{ //se l'elemento iniziale è una strada
		  			String[] nomeStrada = db.getInfoStrada(idstrada);
		   		setTitle("RaceTime - "+nomeStrada[4]);
		   		dati = db.getlogStrada(idstrada); 
		   		datiPro=db.getlogStradaPro(idstrada);
		   	}
		   	if(dati.length==0) {finish(); return;} //nessun punto registrato
		   	datix=new Long[dati.length];
		   	datiy=new Double[dati.length];  
		   	datixPista=new Double[dati.length];
		   	datiyPista=new Double[dati.length];
		  	// Angle/force arrays are built only when there is one Pro row per log row, so row i of
		  	// datiPro matches row i of dati.
		  	if(datiPro.length==dati.length)
			{
				datiyPRO1=new Double[datiPro.length];     	
				datiyPRO2=new Double[datiPro.length];
			}		  			        			        	    			        		    				
			for(int i=0;i<dati.length;i++)
			{
			    datix[i]= ((long)dati[i][0]-(long)dati[0][0]);
				datiy[i]= (dati[i][3]*unitmoltiplier);
				if (datiy[i]>maxY)
			    	maxY=datiy[i];
				datixPista[i]=dati[i][1];
				datiyPista[i]=dati[i][2];
				if(datiPro.length==dati.length)
				{
					if(datiPro[i][0]==1) //angoli
					{
						// Flag-1 rows are converted from radians to degrees; other rows are
						// divided by 9.81 to give g, e.g. 4.905 becomes 0.5.
						datiyPRO1[i]=Math.toDegrees(datiPro[i][1]);
						datiyPRO2[i]=Math.toDegrees(datiPro[i][2]);
					}
					else //forze g
					{
						datiyPRO1[i]=(datiPro[i][1]/9.81);  
						datiyPRO2[i]=(datiPro[i][2]/9.81);
					}
					if (datiyPRO1[i]>max1)
						max1=datiyPRO1[i];
				    if (datiyPRO2[i]>max2)
				    	max2=datiyPRO2[i];
				    if (datiyPRO1[i]<min1)
				    	min1=datiyPRO1[i];
				    if (datiyPRO2[i]<min2)
				    	min2=datiyPRO2[i];
				}							    	
			}
			eticVelMax.setText("Max "+getString(R.string.veloc)+": "+(Math.round(maxY))+unit);
			if(datiPro.length==dati.length)
		    {
		    	// The labels and units come from the first row's flag only, while the loop above
		    	// converts each row by its own flag.
		    	if(datiPro[0][0]==1.0) //angoli
		    	{
		    		g1.setUnit("°");
		    		g2.setUnit("°");
		    		etic1.setText(getString(R.string.angolo).toUpperCase()+" "+getString(R.string.assex).toUpperCase()+" [°]");
			    	etic2.setText(getString(R.string.angolo).toUpperCase()+" "+getString(R.string.assey).toUpperCase()+" [°]");
		    		etic1Max.setText("Max "+getString(R.string.angolo)+": "+(Math.round(max1))+"° ,"+ (Math.round(min1))+"°");
		    		etic2Max.setText("Max "+getString(R.string.angolo)+": "+(Math.round(max2))+"° ,"+ (Math.round(min2))+"°");
		    	}
		    	else
		    	{
		    		g1.setUnit("g");
		    		g2.setUnit("g");
		    		etic1.setText(getString(R.string.forza).toUpperCase()+" "+getString(R.string.assex).toUpperCase()+" [g]");
			    	etic2.setText(getString(R.string.forza).toUpperCase()+" "+getString(R.string.assey).toUpperCase()+" [g]");
		    		etic1Max.setText("Max "+getString(R.string.forza)+": "+(double)(Math.round(max1*100))/100+"g ,"+ (double)(Math.round(min1*100))/100+"g");
			    	etic2Max.setText("Max "+getString(R.string.forza)+": "+(double)(Math.round(max2*100))/100+"g ,"+ (double)(Math.round(min2*100))/100+"g");
		    	}			    	
		    }
	    	// When the lengths differ the angle/force charts are hidden. This path never has rapid
	    	// data, so g3 to g6 are always hidden here.
	    	if(datiPro.length!=dati.length)
		    {
		    	g1.setVisibility(View.GONE);
				g2.setVisibility(View.GONE);
				etic1.setVisibility(View.GONE);
				etic2.setVisibility(View.GONE);
				etic1Max.setVisibility(View.GONE);
				etic2Max.setVisibility(View.GONE);
		    }
	    	else
	    	{
			    g1.setDati(datix, datiyPRO1,datix[datix.length-1],3,false);
		    	g2.setDati(datix, datiyPRO2,datix[datix.length-1],3,false);
		    	g1.invalidate();
			    g2.invalidate();
	    	}
	    	g3.setVisibility(View.GONE);
			g4.setVisibility(View.GONE);
			g5.setVisibility(View.GONE);
			g6.setVisibility(View.GONE);
			etic3.setVisibility(View.GONE);
			etic4.setVisibility(View.GONE);
			etic5.setVisibility(View.GONE);
			etic6.setVisibility(View.GONE);
	    }
		// Whichever path ran, the map receives every recorded point of the lap or road.
		m.setPoints(datixPista, datiyPista);
		m.setOpaque(true);
		m.invalidate();
		// The speed chart's x extent is the last relative time, e.g. 250 for the two-sample
		// example above.
		g.setDati(datix, datiy,datix[datix.length-1],3,false);
		       
		// One listener serves all seven charts. ACTION_DOWN stores the time, and an ACTION_UP
		// within 200 ms counts as a tap whose x coordinate moves the cursor line and the shown
		// values.
		View.OnTouchListener o = new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction()== MotionEvent.ACTION_DOWN)
			    	timerTouch=System.currentTimeMillis();
				if(event.getAction()== MotionEvent.ACTION_UP)
				{
					if((System.currentTimeMillis()-timerTouch)<200)
					{
				    	g.setLine((int)event.getX()); 
						    	
					    // The path is chosen again on each tap with the same database test as
					    // onCreate, so both places must stay in step.
					    if(((idrun==0)||db.isRunPro2(idrun))&&((idstrada==0)||db.isStradePro2(idstrada)))
					    {
						    if(datipro.dataPro.length>0)
						    {
					    		g1.setLine((int)event.getX());
								g2.setLine((int)event.getX());
						    }
					    	
					    	if(datipro.rapid)
				    		{
				    			g3.setLine((int)event.getX());
			    				g4.setLine((int)event.getX());
			    				g5.setLine((int)event.getX());
			    				g6.setLine((int)event.getX());
				    		}

					    	// g.getTime turns the tapped x pixel into a time on the speed chart,
					    	// and that same time is used to look up the ProData series.
					    	long time=g.getTime((int)event.getX());				    	
					    	index=0;
					    	// The scan stops at the first sample later than the tapped time, or at
					    	// the last index; e.g. datix {0, 250, 500} and time 300 give index 2.
					    	while((index<datix.length-1)&&(time>=datix[index]))
					    	{
					    		index++;
					    	} 
					    	m.setPoint(datixPista[index],datiyPista[index]);
					    	g.setValue(""+Math.round(datiy[index]));
					    	// ProData is sampled on its own timeData, so index is searched again
					    	// there before reading dataPro or dataRapid.
					    	if(datipro.timeData.length>0)
					    	{
					    		index=0;
						    	while((index<datipro.timeData.length-1)&&(time>=datipro.timeData[index]))
						    	{
						    		index++;
						    	}
					    		if(datipro.dataPro.length>0)
						    	{
						    		if(datipro.mode==1)
						    		{
						    			g1.setValue(""+Math.round(datipro.dataPro[0][index]));
										g2.setValue(""+Math.round(datipro.dataPro[1][index]));
						    		}
						    		else if(datipro.mode==2)
						    		{
						    			g1.setValue(""+(double)(Math.round(datipro.dataPro[0][index]*100))/100);
						    			g2.setValue(""+(double)(Math.round(datipro.dataPro[1][index]*100))/100);
						    		}
									g1.invalidate();
									g2.invalidate();
						    	}
						    	
						    	if(datipro.rapid)
					    		{
						    		// Rapid values are shown exactly as stored, with no rounding.
						    		g3.setValue(""+datipro.dataRapid[0][index]);
						    		g4.setValue(""+datipro.dataRapid[1][index]);
						    		g5.setValue(""+datipro.dataRapid[2][index]);
						    		g6.setValue(""+datipro.dataRapid[3][index]);
						    		g3.invalidate();
									g4.invalidate();
									g5.invalidate();
									g6.invalidate();
					    		}
					    	}
					    }
					    else
					    {
				    		// On the older path the angle/force arrays line up with dati, so the
				    		// index found in datix is reused for them directly.
				    		if(datiPro.length==dati.length)
				    		{
				    			g1.setLine((int)event.getX());
								g2.setLine((int)event.getX());
				    		}							  
					    	long time=g.getTime((int)event.getX());					    	
					    	index=0;
					    	while((index<datix.length-1)&&(time>=datix[index]))
					    	{
					    		index++;
					    	}
					    	m.setPoint(datixPista[index],datiyPista[index]);
					    	g.setValue(""+Math.round(datiy[index]));
					    	if(datiPro.length==dati.length)
				    		{
					    		if(datiPro[0][0]==1.0) //angoli
								{
									g1.setValue(""+Math.round(datiyPRO1[index]));
									g2.setValue(""+Math.round(datiyPRO2[index]));
								}
								else
								{
									g1.setValue(""+(double)(Math.round(datiyPRO1[index]*100))/100);
									g2.setValue(""+(double)(Math.round(datiyPRO2[index]*100))/100);
								}
					    		g1.invalidate();
								g2.invalidate();
				    		}
					    }		    			        	  
					    g.invalidate();
					    m.invalidate();
					}
				}
				// Returning true consumes every touch event on these charts.
				return true;
			}
		};
		g.setOnTouchListener(o);
		g1.setOnTouchListener(o);
		g2.setOnTouchListener(o);
		g3.setOnTouchListener(o);
		g4.setOnTouchListener(o);
		g5.setOnTouchListener(o);
		g6.setOnTouchListener(o);
		g.invalidate();
	}
	    /**
	     * Both lifecycle overrides only delegate to the superclass.
	     */
	    @Override
	    protected void onResume() 
		{
			super.onResume();	    				
		}

	    @Override
		protected void onPause() 
	    {
			super.onPause();				
		}	    
}
