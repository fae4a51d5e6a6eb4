/*
 * Draws a custom line chart of values over time, with a translucent fill, dashed grid lines, time
 * labels, a movable cursor line with value text, pause markers and an optional red time marker.
 * setDati copies or averages the samples down to at most 150 points and computes the axis ranges.
 * onMeasure then lays out the plot area and builds the paths, folding gaps of a minute or more
 * into pauses. onDraw renders the paths, grid and markers. Paths are rebuilt only in onMeasure, so
 * new data appears once the view is measured again. getTime maps a pixel back to a time, adding
 * back the pauses to its left.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Grafico extends View {
	
	private Path path = new Path();
	private Path pathfill = new Path();
	private String value;
	private String unit;
	private int intervallo;
	private int parentWidth,altezza,sezioniY,padding,larghezzaGrafico,altezzaGrafico,xLinea;
	private double maxX,maxY,minX,minY;
	private int maxPunti=150;
	/**
	 * Pixel x of each pause marker, with its removed duration in ms stored in pauseDiff at the
	 * same index; at most 20 pauses are recorded.
	 */
	private int pause[] = new int[20];
	private long pauseDiff[] = new long[20];
	private int npause=0;
	private long tempoMax;
	private Double datiy[] = null;
	/**
	 * Times in ms. onMeasure rewrites them in place, shifting each point left by the pause time
	 * before it.
	 */
	private Long datix[] = null;
	private Paint mPaint = new Paint();
	private Paint mPaintFill = new Paint();
	private Paint paintText = new Paint();
	private Paint paintText2 = new Paint();
	private Paint paintText3 = new Paint();
	private Paint paintText4 = new Paint();
	private Paint paintText5 = new Paint();
	private Paint paintText6 = new Paint();
	private boolean red;
	
	public Grafico(Context context, AttributeSet attrs) {
		super(context, attrs);

		xLinea = 0;
		// The default places a horizontal grid line every 50 y units.
		sezioniY = 50;

        
 		mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(192,0,0));
        
 		mPaintFill.setStrokeWidth(2);
        mPaintFill.setAntiAlias(true);
        mPaintFill.setColor(Color.rgb(192,0,0));
        mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
        
        // An alpha of 50 out of 255 keeps the fill translucent under the stroke.
        mPaintFill.setAlpha(50);
 
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(11);
        paintText.setAntiAlias(true);
        paintText.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
        
        paintText6.setColor(Color.WHITE);
        paintText6.setTextSize(11);
        paintText6.setAntiAlias(true);
        paintText6.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
        
        paintText2.setColor(Color.WHITE);
        paintText2.setTextSize(11);
        paintText2.setAntiAlias(true);

        paintText3.setColor(Color.WHITE);
        paintText3.setTextSize(11);
        paintText3.setAntiAlias(true);
        paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paintText3.setTextSize(16);
        
        paintText4.setColor(Color.RED);
        paintText4.setTextSize(11);
        paintText4.setAntiAlias(true);
        paintText4.setPathEffect(new DashPathEffect(new float[] { 2, 1 }, 0));
        
        paintText5.setColor(Color.RED);
        paintText5.setTextSize(11);
        paintText5.setAntiAlias(true);

	}
	
	public void setSezione(int sezioni) {
		sezioniY=sezioni;
	}

	public void setValue(String valore) {
		value=valore;
	}

	public void setUnit(String unita) {
		unit=unita;
	}
	
	/**
	 * Both arrays must be non-empty, since x[0] and y[0] are read unguarded. The axis ranges use
	 * the raw samples, not the averaged ones.
	 */
	public void setDati(Long[] x, Double[] y, long max, int hours, boolean red) {
		if (x.length<=maxPunti) {
			datix=new Long[x.length];
			for (int i=0;i<x.length;i++)
				datix[i]=x[i];
		} else {
			// Each point is the mean of one bucket. With 400 samples, bucket i averages
			// (400+149)/150 = 3 values starting at 400*i/150.
			datix=new Long[maxPunti];
			for (int i=0;i<maxPunti;i++) {
				long valtemp = 0;
				
				for (int j=x.length*i/maxPunti;j<((x.length*i/maxPunti)+(x.length+maxPunti-1)/maxPunti);j++)
					valtemp+=x[j];
				
				datix[i]=valtemp/((x.length+maxPunti-1)/maxPunti);
			}
		}

		maxX = x[0];
		minX = x[0];
		long totalDiff = 0;
		
		// Gaps of 60000 ms or more are summed and taken off maxX, so the axis spans only active
		// time. For example, times 0, 30000 and 150000 give totalDiff 120000 and maxX 30000.
		for (int i=1;i<x.length;i++) {
			if (x[i]-x[i - 1] >= 60000)
				totalDiff += x[i]-x[i - 1];
			if (x[i]>maxX)
				maxX=x[i];
			if (x[i]<minX)
				minX=x[i];
		}
		maxX-=totalDiff;

		if (y.length<=maxPunti) {
			datiy=new Double[y.length];
			for (int i=0;i<y.length;i++)
				datiy[i]=y[i];
		} else {
			datiy=new Double[maxPunti];
			for (int i=0;i<maxPunti;i++) {
				double valtemp = 0;
				
				for (int j=y.length*i/maxPunti;j<((y.length*i/maxPunti)+(y.length+maxPunti-1)/maxPunti);j++)
					valtemp+=y[j];
				
				datiy[i]=valtemp/((y.length+maxPunti-1)/maxPunti);
			}
		}
		
		maxY=y[0];
		minY=y[0];
		for (int i=1;i<y.length;i++) {
			if (y[i]>maxY)
				maxY=y[i];
			if (y[i]<minY)
				minY=y[i];
		}
		
		tempoMax=max;
		// Pauses of earlier data are dropped; onMeasure finds those of this data.
		npause=0;
		
		// Gives the seconds between vertical grid lines. For example, a span of 3600000 ms over 6
		// hours gives 600. A result of 0 becomes 100000, which leaves only the line at 0 on any
		// shorter axis.
		intervallo=(int)((maxX-minX)/hours)/1000;
		if (intervallo==0)
			intervallo=100000;
		
		this.red=red;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing is drawn until setDati has supplied arrays of equal length.
		if (datix==null || datiy==null || datix.length!=datiy.length)
			return;
		
		canvas.drawPath(path, mPaint);
		
		canvas.drawPath(pathfill, mPaintFill);
		
        // Lines fall on multiples of sezioniY between minY and maxY. The zero line uses the
        // undashed paint, and the labels sit at a third of the left padding.
        for (int i=(int)minY;i<maxY;i++) {
        	if (i%sezioniY==0)
        	{
        		if (i!=0)
        			canvas.drawLine(padding, trasformaY(i), padding+larghezzaGrafico, trasformaY(i), paintText);
        		else
        			canvas.drawLine(padding, trasformaY(i), padding+larghezzaGrafico, trasformaY(i), paintText2);
        		canvas.drawText(i+"", padding/3, trasformaY(i), paintText2);
        	}
        }
        
        // Marks every intervallo seconds from 0 up to maxX, labelled by trasformaOre.
        for (int i=0;i<maxX/1000;i++) {
        	if (i%intervallo==0) {
        		if (i!=0) {
        			canvas.drawLine(trasformaX(i*1000), 20, trasformaX(i*1000), 20+altezzaGrafico, paintText6);
        		} else {
        			canvas.drawLine(trasformaX(i*1000), 20, trasformaX(i*1000), 20+altezzaGrafico, paintText2);
        		}
        		canvas.drawText(this.trasformaOre(i), trasformaX(i*1000), altezzaGrafico + 35, paintText2);
        	}
        }
        
        if (xLinea!=0) {
	        canvas.drawLine(xLinea, 0, xLinea, altezzaGrafico + 40, paintText2);
	        if (value!="")
	        	canvas.drawText(value, xLinea, 33,paintText3);
        }

        for (int i=0;i<npause;i++) {
	        canvas.drawLine(pause[i], 0, pause[i], altezzaGrafico + 40, paintText4);
        }

        if (red) {
	        // The marker label shows tempoMax in seconds; for example, 83500 is drawn as "83.5".
	        canvas.drawLine(trasformaX(tempoMax), 20, trasformaX(tempoMax), 20+altezzaGrafico, paintText4);
	        
	        canvas.drawText(tempoMax/1000d + "", trasformaX(tempoMax), altezzaGrafico + 35, paintText5);
        }
        
	}

	/**
	 * Clamps the cursor to the plot area [padding, padding + larghezzaGrafico]. The view is not
	 * invalidated here.
	 */
	public void setLine(int x) {
		xLinea = x;
		if (xLinea>larghezzaGrafico + padding)
			xLinea = larghezzaGrafico + padding;
		else if (xLinea<padding)
			xLinea=padding;
	}
	
	/**
	 * Inverts trasformaX, then adds the duration of each pause left of x; pauses are recorded left
	 * to right, so the scan stops at the first one to the right. For example, width 900, padding
	 * 50, minX 0, maxX 90000 and x 500 give 45000, which becomes 165000 if a pause of 120000 lies
	 * at pixel 300.
	 */
	public long getTime(int x) {
		long dur=0;
		
		if (npause>0) {
			for (int i=0;i<npause;i++) {
				if (x>pause[i])
					dur+=pauseDiff[i];
				else
					break;
			}
		}
		
       	return (long)((x-padding)/(double)larghezzaGrafico*(maxX-minX)+minX)+dur;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		altezza = MeasureSpec.getSize(heightMeasureSpec);
		// 40 px are reserved: a 20 px top margin that trasformaY adds, and room for the time
		// labels at altezzaGrafico + 35.
		altezzaGrafico = altezza - 40;
		// The plot takes 90% of the width, with 5% padding on each side; a width of 1000 gives 900
		// and 50.
		larghezzaGrafico = (int)(parentWidth*0.9);
		padding = (parentWidth-larghezzaGrafico)/2;
		setMeasuredDimension(parentWidth, altezza);
		
		path = new Path();
		pathfill = new Path();
		
		if (datix==null || datiy==null || datix.length!=datiy.length)
			return;
		
		path.moveTo(trasformaX(datix[0]), trasformaY(datiy[0]));
		
		long prevTime=0;

		// gaps of a minute or more are treated as pauses and removed from the time axis
		for (int i=1;i<datix.length;i++) {
			// prevTime holds the gap time removed so far. For example, times 0, 30000, 150000 and
			// 160000 become 0, 30000, 30000 and 40000, with one pause of 120000 drawn at the x of
			// 30000.
			datix[i]=datix[i]-prevTime;
			if (datix[i]-datix[i-1]<60000)
				path.quadTo(trasformaX(datix[i-1]), trasformaY(datiy[i-1]), (trasformaX(datix[i-1])+trasformaX(datix[i]))/2, (trasformaY(datiy[i-1])+trasformaY(datiy[i]))/2);
			else {
				prevTime+=datix[i]-datix[i-1];
				long pauseValue = datix[i]-datix[i-1];
				datix[i]=datix[i]-(datix[i]-datix[i-1]);
				path.lineTo(trasformaX(datix[i]),trasformaY(datiy[i]));
				if (npause<20) {
					pause[npause]=trasformaX(datix[i]);
					pauseDiff[npause]=pauseValue;
					npause++;	
				}
			}
		}
		path.lineTo(trasformaX(datix[datix.length-1]), trasformaY(datiy[datix.length-1]));
		pathfill.addPath(path);
		// Closes the fill down to the y = 0 level and back to the left edge of the plot.
		pathfill.lineTo(larghezzaGrafico + padding, trasformaY(0));
		pathfill.lineTo(padding, trasformaY(0));
	}

	public int trasformaY(double y) {
		// maxY maps to 20 and minY to 20 + altezzaGrafico. For example, with a range of 0 to 100
		// and a height of 200, a value of 25 maps to 170.
		return ((int)((maxY-y)/(maxY-minY)*altezzaGrafico)+20);
	}
	
	public int trasformaX(double x) {
		// minX maps to padding and maxX to padding + larghezzaGrafico.
		return ((int)((x-minX)/(maxX-minX)*larghezzaGrafico)+padding);
	}
	
	/**
	 * Formats seconds as s, m:ss or h:mm:ss. For example, 3725 gives "1:02:05" and 45 gives "45".
	 */
	private String trasformaOre(int sec) {
		int min = sec / 60;
		int hour = min / 60;
		
		min%=60;
		String out = String.format("%02d", sec % 60);
		
		if (min>0 || hour>0)
			out = String.format("%02d", min) + ":" + out;
		
		if (hour>0)
			out = hour + ":" + out;
		
		return out;
	}
}
