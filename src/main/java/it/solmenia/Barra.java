/*
 * A progress-style bar view that fills a red rectangle, inset 8 pixels from every edge, in
 * proportion to value, and labels it with the value followed by "%" or by the unit string. In
 * percent mode the fill is value/100. After noPerc it is value/max. setVertical makes the bar grow
 * upward and turns the label. None of the setters calls invalidate, so a change shows only on the
 * next draw.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Barra extends View {
	private boolean vertical=false;
	private boolean perc=true;
	private String msg="";
	private int max=100;
	private Paint mPaint=new Paint();
	private Paint paintText3=new Paint();
	private RectF bounds=new RectF();
	private int value=0;
	public Barra(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		paintText3.setColor(Color.WHITE);
		paintText3.setTextSize(11);
		paintText3.setAntiAlias(true);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
		paintText3.setTextSize(24);
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.rgb(192, 0, 0));
		if (vertical){
			if(perc){
				// Multiplying before dividing keeps integer precision. For example, with height
				// 216 and value 50, the fill is 200*50/100+8 = 108, so top = 216-8-108 = 100 and
				// bottom = 208.
				bounds.set(8,getHeight()-8-(((getHeight()-16)*value/100)+8),getWidth()-8,getHeight()-8);
			}
			else{
				bounds.set(8,getHeight()-8-(((getHeight()-16)*value/max)+8), getWidth()-8,getHeight()-8);
			}
		}
		else{
			if(perc){
				// For example, with width 216 and value 25, right = 200*25/100+8 = 58, so the fill
				// spans x 8 to 58.
				bounds.set(8,8,(((getWidth()-16)*value/100)+8), getHeight()-8);
			}
			else{
				bounds.set(8,8, (((getWidth()-16)*value/max)+8), getHeight()-8);
			}
		}
		canvas.drawRect(bounds, mPaint);
		// save and restore confine the 90 degree rotation to the label, so later drawing on this
		// canvas is not rotated.
		canvas.save();
		if (vertical){
			canvas.rotate(90,getWidth()/2-14,getHeight()-45);
			if(perc)canvas.drawText(value+"%",-10,getHeight()-50, paintText3);
			else canvas.drawText(value+msg,-10,getHeight()-50, paintText3);
		}
		else{
			if(perc)canvas.drawText(value+"%",20,getHeight()/2+6, paintText3);
			else canvas.drawText(value+msg,20,getHeight()/2+6, paintText3);
		}
		canvas.restore();
	}
	/**
	 * Switches to scaling by max with the unit as the label. max must be non-zero, because onDraw
	 * divides by it.
	 */
	public void noPerc(int max) {
		this.max=max;
		this.perc=false;
	}
	public void setVertical(boolean ver){
		vertical=ver;
	}
	public void setValue(int value) {
		// The clamp uses max at the time of the call. A later setMax or noPerc does not re-clamp a
		// value already stored.
		this.value=Math.min(value, this.max);
	}
	public void setUnit(String unit) {
		this.msg=unit;
	}
	public void setMax(int max) {
		this.max=max;
	}
}
