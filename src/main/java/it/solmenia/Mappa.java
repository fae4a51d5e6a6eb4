/*
 * Draws a track's map image scaled to fit the view, then draws the finish line, each intermediate
 * line and a red dot for the current position on top of it. Latitude and longitude become pixels
 * through the track's bounding box (minx..maxx, miny..maxy) stretched over the rectangle dst.
 * setPista must be called first, since it loads the image and fills bw, bh and src. The first
 * onDraw after that sizes dst and the layout once, and spostaPunto moves the dot, which shows on
 * the next redraw.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class Mappa extends View {
	
	Paint mPaint;
	Bitmap mBmp;
	int bw;
	int bh;
	int h;
	int w;
	int altezza;
	int larghezza;
	Bitmap scaled;
	private Rect src;
    private Rect dst = new Rect(0, 0, getWidth(), getHeight());
	/**
	 * Radius of the position dot; stays 7 until the first scaled draw sets it to a twentieth of
	 * the fixed side.
	 */
	int diam = 7;
	/**
	 * px and py start at -1, which puts the dot's centre just outside the top-left corner until
	 * spostaPunto runs.
	 */
	int px = -1;
	int py = -1;
	WindowManager wm;
	Display display;
	private ViewGroup.LayoutParams params;
	
	
	public Mappa(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);    
        display = wm.getDefaultDisplay(); 
	}

	private Pista pista;
	private Context context;
	/**
	 * While false, the next onDraw recomputes dst, diam and the layout size; setting it back to
	 * false forces a new scaling.
	 */
	public boolean scalata=false;
    
	
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(pista!=null) {
			if(!scalata) {
				params = this.getLayoutParams();
				// ROTATION_0 or ROTATION_180 keeps the height and derives the width from the image ratio. For
				// example, bw=800, bh=600 and height 900 give right=1200.
				if(display.getRotation()==Surface.ROTATION_0||display.getRotation()==Surface.ROTATION_180) {
					dst.bottom = this.getHeight();
					dst.right = (int)(((double)bw/(double)bh)*(double)dst.bottom);
					params.width  = (int)(((double)bw/(double)bh)*(double)this.getHeight()); 
					diam = dst.bottom/20;
				}
				else {
					// In other rotations the width is kept and the height is derived: bw=800,
					// bh=600 and width 1200 give bottom=900.
					dst.right = this.getWidth();
					dst.bottom = (int)(((double)bh/(double)bw)*(double)dst.right);
					params.height  = (int)(((double)bh/(double)bw)*(double)this.getWidth());
					diam = dst.right/20;
				}    		
				// Setting the layout params triggers a new layout pass, so the view takes the
				// image's aspect ratio.
				this.setLayoutParams(params);
				scalata=true;
			}
	        // The whole image (src) is stretched into dst, the same rectangle the coordinate
	        // transforms use, so lines and dot line up with the picture.
	        canvas.drawBitmap(mBmp, src, dst, null);
	        mPaint.setAntiAlias(true);		
	        mPaint.setColor(Color.rgb(16,16,16));
	        mPaint.setStrokeWidth(6);
			canvas.drawLine(trasformaLong(pista.traguardo1.getLongitude()), trasformaLat(pista.traguardo1.getLatitude()), trasformaLong(pista.traguardo2.getLongitude()), trasformaLat(pista.traguardo2.getLatitude()), mPaint);
			mPaint.setStrokeWidth(3);
			for(int i=0;i<pista.intermedi.size();i++)
				canvas.drawLine(trasformaLong(pista.intermedi.get(i)[0].getLongitude()),  trasformaLat(pista.intermedi.get(i)[0].getLatitude()), trasformaLong(pista.intermedi.get(i)[1].getLongitude()), trasformaLat(pista.intermedi.get(i)[1].getLatitude()), mPaint);  						
	        mPaint.setColor(Color.RED);
	        mPaint.setStrokeWidth(4);
		    canvas.drawCircle(px, py, diam, mPaint);
		}
	}
	
	public void spostaPunto(double lati, double longi) {
		if(pista!=null) {
			// Longitude maps left to right, and latitude is inverted because screen y grows
			// downward: lati=maxy gives 0, and lati=miny gives dst.bottom. For example, minx=10,
			// maxx=11, longi=10.25 and dst.right=1200 give px=300.
			double localx = (longi-pista.minx)/(pista.maxx-pista.minx);
			double localy = (pista.maxy-lati)/(pista.maxy-pista.miny);
			px = (int)(localx*dst.right);
			py = (int)(localy*dst.bottom);
		}
	}
	
	/**
	 * Uses the same formula as spostaPunto, so any change to the mapping must be made in all three
	 * places.
	 */
	public int trasformaLong(double longi) {
		return (int)(((longi-pista.minx)/(pista.maxx-pista.minx))*dst.right);	
	}
	
	public int trasformaLat(double lati) {
		return (int)(((pista.maxy-lati)/(pista.maxy-pista.miny))*dst.bottom);	
	}
	
	/**
	 * p must not be null, because p.num is read; scalata is not reset here.
	 */
	public void setPista(Pista p) {
		pista=p;
		// decodeFile returns null when no image exists at files/piste/<num>.jpg; the map then
		// stays empty, as with no track.
		mBmp = BitmapFactory.decodeFile(context.getFilesDir()+ "/piste/"+p.num+".jpg");
		if (mBmp==null) {pista=null; return;}
		bw=mBmp.getWidth();
		bh=mBmp.getHeight();
		mPaint = new Paint();
		src = new Rect(0, 0, mBmp.getWidth(), mBmp.getHeight());
	}
	
}
