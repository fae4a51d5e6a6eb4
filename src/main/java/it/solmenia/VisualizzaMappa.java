/*
 * Draws a track map as a custom View: a background image scaled to the screen width when a track
 * with an image is set, the finish line and intermediate lines, a smoothed red trace of recorded
 * coordinates, a white dot for the current position and a white border. setPista and setPoints
 * share the width schermow, the height altezza and the track bounds minx/maxx/miny/maxy, which
 * trasformaLong and trasformaLat use to turn coordinates into pixels. The trace path is built
 * inside setPoints from the bounds in force at that moment, so setPista has to be called before
 * setPoints. onMeasure reports schermow by altezza as the view size.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class VisualizzaMappa extends View {	
	/**
	 * A value of 0.0 in either coordinate means no position, and onDraw then skips the dot.
	 */
	private double lati =0.0;
	private double longi=0.0;
	/**
	 * Longitudes (x) and latitudes (y) of the trace; they are used only when both are set and have
	 * equal length.
	 */
	private Double[] datix;
	private Double[] datiy;
	private boolean opaque=false;
	Bitmap mBmp;
	Bitmap scaled;
	
	int	h,w;
	int bw,bh;
    int schermow,schermoh;
    /**
     * Map height in pixels, taken from the image's aspect ratio in setPista or from the points'
     * bounds in setPoints.
     */
    int altezza;
    Paint mPaint;		//pennello per disegnare traccia e punto guidato da gps
    Paint mPaintOpaque; //pennello per l'opacita' della mappa
    /**
     * setPoints adds segments to this path, and onDraw only strokes it.
     */
    private Path path = new Path();  //la linea relativa al circuito
    private Pista pista;
    private Context context;
	
	public VisualizzaMappa(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        mPaint  = new Paint();
        mPaint.setAntiAlias(true);
        mPaintOpaque=new Paint();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// With no named track, only a dark rectangle of the map's size is painted.
    	if (pista==null || pista.nome==null){
    		mPaintOpaque.setColor(Color.rgb(16,16,16));
    		mPaintOpaque.setStyle(Paint.Style.FILL_AND_STROKE);
    		canvas.drawRect(0, 0, schermow, altezza, mPaintOpaque);
    	}
    	else {
    		canvas.drawBitmap(scaled,0,0,null);
    		
    		if (opaque==true){
    			mPaintOpaque.setColor(Color.rgb(16,16,16));
        		mPaintOpaque.setStyle(Paint.Style.FILL_AND_STROKE);
        		// An alpha of 180 out of 255 darkens the image while leaving it visible
        		// underneath.
        		mPaintOpaque.setAlpha(180);
        		canvas.drawRect(0, 0, scaled.getWidth(), scaled.getHeight(), mPaintOpaque);
    		}
    		
    		// disegno la linea del traguardo
    		mPaint.setColor(Color.rgb(16,16,16));
    		mPaint.setStrokeWidth(4);
    		canvas.drawLine(trasformaLong(pista.traguardo1.getLongitude()),trasformaLat(pista.traguardo1.getLatitude()),
    		    			trasformaLong(pista.traguardo2.getLongitude()),trasformaLat(pista.traguardo2.getLatitude()),
    		    			mPaint);
    			
    		//disegno gli intermedi (se ci sono)
    		mPaint.setStrokeWidth(2);
    		// Each entry in intermedi is a pair of points, drawn as a thinner line than the finish
    		// line.
    		for (int i=0; i<pista.intermedi.size();i++)
    			canvas.drawLine(trasformaLong(pista.intermedi.get(i)[0].getLongitude()),trasformaLat(pista.intermedi.get(i)[0].getLatitude()),
    							trasformaLong(pista.intermedi.get(i)[1].getLongitude()),trasformaLat(pista.intermedi.get(i)[1].getLatitude()),
    							mPaint);
    	}
    		
    	if (datix!=null && datiy!=null && datix.length==datiy.length){
    		
    		mPaint.setColor(Color.rgb(200, 0,0));
    		mPaint.setStrokeWidth(1.5f);
    		mPaint.setAntiAlias(true);
    		mPaint.setDither(true);
    		mPaint.setStyle(Paint.Style.STROKE);
    		mPaint.setStrokeJoin(Paint.Join.ROUND);
    		canvas.drawPath(path, mPaint);
    	}
    	        		
    	// A coordinate of exactly zero on either axis also hides the dot.
    	if (lati!=0.0 && longi!=0.0){
    		mPaint.setColor(Color.WHITE);
    		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    		mPaint.setStrokeWidth(1);
    		mPaint.setAntiAlias(true);
    		canvas.drawCircle(trasformaLong(longi), trasformaLat(lati), 3, mPaint);
    	}
    	
    	// disegno il bordo
		mPaint.setColor(Color.WHITE);
		canvas.drawLine(0,0,schermow,0,mPaint);
		canvas.drawLine(0,0,0,altezza,mPaint);
		canvas.drawLine(schermow,0,schermow,altezza,mPaint);
		canvas.drawLine(0,altezza,schermow,altezza,mPaint);
    }
    
    public void setOpaque(boolean opaque){
    	this.opaque=opaque;
    }
    public void setPoint(double lati, double longi){
    	this.lati=lati;
    	this.longi=longi;
    }
    /**
     * The latitudes come first and the longitudes second, the reverse of how the fields are named
     * and used.
     */
    public void setPoints(Double[] datiy, Double[] datix){
    	this.datiy=datiy;
    	this.datix=datix;
    	// Bounds come from the points only when no track is set; otherwise the track's own bounds
    	// are kept.
    	if (pista==null){
     		pista=new Pista();
    		int i;
    		if (this.datix!=null && this.datiy!=null && datix.length==datiy.length){
    			pista.maxx=this.datix[0];
    			pista.minx=this.datix[0];
    			pista.maxy=this.datiy[0];
    			pista.miny=this.datiy[0];
    			for (i=1; i<datiy.length; i++){
    				if (pista.maxx<this.datix[i])
    					pista.maxx=this.datix[i];
    				if (pista.minx>this.datix[i])
    					pista.minx=this.datix[i];
    				if (pista.maxy<this.datiy[i])
    					pista.maxy=this.datiy[i];
    				if (pista.miny>this.datiy[i])
    					pista.miny=this.datiy[i];
    			}
    		}
    		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            schermow = display.getWidth()-10;
            schermoh = display.getHeight();
            // Example: a longitude span of 0.01, a latitude span of 0.005 and schermow 710 give
            // altezza 355.
            altezza=(int) (( pista.maxy - pista.miny) / (pista.maxx - pista.minx) * schermow); 
    	}
    	
    	if (this.datix!=null && this.datiy!=null && this.datix.length==this.datiy.length){
    		path.moveTo(trasformaLong(this.datix[0]), trasformaLat(this.datiy[0]));
    		for (int i = 1; i < this.datix.length; i++) {
            	// The previous point is the control point and the midpoint to the current point is
            	// the end point, which rounds the corners. For pixels (0,0), (10,0), (10,10) this
            	// draws a curve to (5,0), then a curve through control (10,0) to (10,5).
            	path.quadTo(trasformaLong(this.datix[i - 1]), trasformaLat(this.datiy[i - 1]), 
            			 (trasformaLong(this.datix[i-1]) + trasformaLong(this.datix[i])) / 2, 
    					 (trasformaLat(this.datiy[i-1]) + trasformaLat(this.datiy[i])) / 2);
            }
    		// The curves stop at midpoints, so a straight line is needed to reach the last point.
    		path.lineTo(trasformaLong(this.datix[this.datix.length-1]), trasformaLat(this.datiy[this.datix.length-1]));
    	}
    	
    }
	public int trasformaLong(double longitudine){
		// Example: minx 9.0, maxx 9.01 and schermow 710 map longitude 9.005 to x 355.
		return (int)((longitudine-pista.minx)/(pista.maxx-pista.minx)*schermow);
    }
    public int trasformaLat(double latitudine){
    	// Latitude is inverted so that maxy lands on y 0 and miny on y altezza, which puts north
    	// at the top.
    	return (int)((pista.maxy-latitudine)/(pista.maxy-pista.miny)*altezza);
    }
    public void setPista(Pista pista){
        
    	this.pista=pista;
    	
    	// The image is read from piste/<num>.jpg under the app's files directory.
    	mBmp = BitmapFactory.decodeFile(context.getFilesDir()+"/piste/"+pista.num+".jpg");
    	// Without the image the map is drawn as with no track, and setPoints takes the bounds from
    	// the points.
    	if (mBmp==null) {this.pista=null; return;}
        bw=mBmp.getWidth();
        bh=mBmp.getHeight();
        
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        schermow = display.getWidth()-10;
        schermoh = display.getHeight();
        // l'altezza dipendera' da quella dell'immagine. Uguaglio larghezza mappa e larghezza schermo
        altezza = (int)((double)bh/bw*schermow);
        
        // The scaled image fills the same schermow by altezza rectangle that the two transforms
        // map the track bounds onto.
        scaled=Bitmap.createScaledBitmap(mBmp, schermow, altezza,true);
        
        
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        w=MeasureSpec.getSize(widthMeasureSpec);
        h=MeasureSpec.getSize(heightMeasureSpec);
        // The incoming size specs are stored in w and h but ignored; the view always asks for the
        // map's own size.
        setMeasuredDimension(schermow,altezza);
    }
}
