/*
 * Draws a filled circle sized to the smaller side of the view, inset by 2 pixels. setStatus
 * changes the colour and calls invalidate, so the view redraws itself.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round light: status 1 is off (dark grey), 2 is lit (green).
 */
public class Led extends View {

	private int status = 1;
	private Paint mPaint = new Paint();

	public Led(Context context) {
		super(context);
	}

	public Led(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		// Only status 2 lights the LED; 1 and any other value draw dark grey.
		if (status == 2) mPaint.setColor(Color.rgb(0, 230, 0));
		else mPaint.setColor(Color.rgb(60, 60, 60));
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - 2, mPaint);
	}

	public void setStatus(int status) {
		this.status = status;
		invalidate();
	}
}
