/*
 * Custom view that draws an arrow as an outline plus a translucent fill, pointing up by default
 * and turned in 90-degree steps by setFreccia. The path is built only once, either on the first
 * size change or on the first setFreccia call that sees a nonzero size. The setFrecce flag stops
 * later calls from appending a second arrow, so later size changes leave the first path in place.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class Freccia extends View {

    private Paint paint1;
    private Paint paint2;
    private Path path;
    /**
     * Direction code read by onDraw: 1 turns 180 degrees, 2 turns 270, 3 turns 90, and any other
     * value leaves the arrow pointing up.
     */
    private int fr=0;
    private boolean setFrecce=false;
    int width;
    int height;
    
    
	public Freccia (Context context, AttributeSet attrs) {
	    super(context, attrs);
	    paint1 = new Paint();
	    paint1.setStrokeWidth(2f);
	    paint1.setAntiAlias(true);
	    paint1.setStyle(Paint.Style.STROKE);
	    paint1.setColor(Color.rgb(200, 200, 200));
	    
	    
	    paint2 = new Paint();
	    paint2.setStrokeWidth(2f);
	    paint2.setAntiAlias(true);
	    paint2.setColor(Color.rgb(200, 200, 200));
	    paint2.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint2.setAlpha(50);
	    
	    path = new Path();
	    setFrecce=false;}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    
	    height=getHeight();
		width=getWidth();
				
		if(setFrecce==false){
	    setFrecce = true;
        // For a 100 by 200 view the tip is at (50,0), the base corners are at (0,200) and
        // (100,200), and the notch is at (50,150).
        path.moveTo(width/2, 0);
        path.lineTo(0,height);
        path.lineTo(width/2,height/4f*3f);
        path.lineTo(width,height);
        path.lineTo(width/2,0);
        
        }
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    switch(fr)
	    
	    {
	    case 1: 
	        // Rotations are clockwise about the view centre, so 90 points the tip right and 270
	        // points it left.
	        canvas.rotate(180, width/2, height/2);
	        break;
	    case 2:
	    	canvas.rotate(270, width/2, height/2);
	    	break;
	    case 3:
	    	canvas.rotate(90, width/2, height/2);
	    	break;
	    default:
	    	break;
	    }
	    
	    canvas.drawPath(path, paint1);
	    // The same path is drawn twice: first the opaque outline, then the fill at alpha 50.
	    canvas.drawPath(path, paint2);

	    
	}
	
	public void setFreccia (int direzione){
		
		height=getHeight();
		width=getWidth();
		
		// At zero size the call does nothing, so neither the direction nor a redraw is applied
		// before layout.
		if(width>0&&height>0){
		
		if(setFrecce==false){
	    setFrecce = true;
        path.moveTo(width/2, 0);
        path.lineTo(0,height);
        path.lineTo(width/2,height/4f*3f);
        path.lineTo(width,height);
        path.lineTo(width/2,0);
        
        }
		fr=direzione;
		invalidate();
	}
	}
}
