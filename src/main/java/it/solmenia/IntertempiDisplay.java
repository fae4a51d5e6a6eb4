package it.solmenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * One segment across the width for each split in vettore: 0 not reached yet (grey), 1 faster than
 * the best (green), 2 slower (red). A null vettore draws nothing.
 */
public class IntertempiDisplay extends View {

	public int[] vettore;
	private Paint mPaint = new Paint();
	private RectF bounds = new RectF();

	public IntertempiDisplay(Context context) {
		super(context);
	}

	public IntertempiDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (vettore == null) return;
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		float larghezza = (float) getWidth() / vettore.length;
		for (int i = 0; i < vettore.length; i++) {
			if (vettore[i] == 1) mPaint.setColor(Color.rgb(0, 192, 0));
			else if (vettore[i] == 2) mPaint.setColor(Color.rgb(192, 0, 0));
			else mPaint.setColor(Color.rgb(80, 80, 80));
			bounds.set(i * larghezza + 2, 2, (i + 1) * larghezza - 2, getHeight() - 2);
			canvas.drawRect(bounds, mPaint);
		}
	}
}
