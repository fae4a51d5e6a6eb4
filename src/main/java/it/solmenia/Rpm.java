/*
 * Draws a tachometer as a quarter-circle gauge. Each arc uses an oval twice the view's size
 * centred on its bottom-right corner, so sweeping 90 degrees clockwise from 180 traces the
 * upper-left quarter, from the left edge to the top. The scale runs from 0 to 20000 rpm across
 * those 90 degrees and is drawn as a red bar, a short needle, outer and inner rims, and twenty
 * ticks. setRpm only stores the value; the gauge shows it on the next onDraw.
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

public class Rpm extends View {

	private Paint mPaint = new Paint();
	private Paint paintText3 = new Paint();
	private RectF r = new RectF();
	private float rpm = 0;

	public Rpm(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		mPaint.setAntiAlias(true);

		mPaint.setStyle(Paint.Style.STROKE);
		paintText3.setColor(Color.WHITE);
		paintText3.setTextSize(11);
		paintText3.setAntiAlias(true);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText3.setTextSize(26);

		// getHeight() / 10 is integer division, done before the multiply: a height of 95 gives 9 *
		// 1.8 = 16.2 px.
		mPaint.setStrokeWidth(getHeight() / 10 * 1.8f);
		mPaint.setColor(Color.rgb(192, 0, 0));

		// The inset is height / 2.5 and the far edges are 2 * width minus the inset, so the oval
		// stays centred on (width, height).
		r.set((getHeight() / 2.5f), (getHeight() / 2.5f), (getWidth() * 2 - getHeight() / 2.5f), (getHeight() * 2 - getHeight() / 2.5f));

		// The bar's sweep scales with rpm: 10000 rpm gives 10000 / 20000 * 90 = 45 degrees.
		canvas.drawArc(r, 180, rpm / 20000 * 90, false, mPaint);

		mPaint.setStrokeWidth(getHeight() / 10 * 3.9f);

		r.set((getHeight() / 3.5f), (getHeight() / 3.5f), (getWidth() * 2 - getHeight() / 3.5f), (getHeight() * 2 - getHeight() / 3.5f));

		// The needle is a 1-degree arc in a wider stroke at rpm / 20000 * 91 + 180: 10000 rpm puts
		// it at 225.5 degrees.
		canvas.drawArc(r, (rpm / 20000 * 91) + 180, 1, false, mPaint);

		mPaint.setStrokeWidth(7f);
		mPaint.setColor(Color.rgb(240, 240, 240));

		r.set((getHeight() / 14), (getHeight() / 14), (getWidth() * 2 - getHeight() / 14), (getHeight() * 2 - getHeight() / 14));

		canvas.drawArc(r, 180, 90, false, mPaint);

		mPaint.setStrokeWidth(2f);
		mPaint.setColor(Color.rgb(100, 100, 100));

		r.set((getHeight() / 1.8f), (getHeight() / 1.8f), (getWidth() * 2 - getHeight() / 1.8f), (getHeight() * 2 - getHeight() / 1.8f));

		canvas.drawArc(r, 180, 90, false, mPaint);

		mPaint.setColor(Color.rgb(240, 240, 240));

		// Each tick is 4.5 degrees apart, one per 1000 rpm. Even ticks are thicker and get a
		// label, so labels run 0, 2000 and so on up to 18000.
		for (int i = 0; i < 20; i++) {
			if (i % 2 == 0) {
				mPaint.setStrokeWidth(getHeight() / 13f);
				// The label angle is i * PI / 40 radians, which is i * 4.5 degrees. It is measured
				// from (width, height) with horizontal radius width - height / 5 and vertical
				// radius height - height / 5.
				canvas.drawText("" + i * 1000, getWidth() - (float) Math.cos(i * Math.PI / 40) * (getWidth() - getHeight() / 5),
				    getHeight() - (float) Math.sin(i * Math.PI / 40) * (getHeight() - getHeight() / 5), paintText3);
			} else {
				mPaint.setStrokeWidth(getHeight() / 20f);
			}

			r.set((getHeight() / 10f), (getHeight() / 10f), (getWidth() * 2 - getHeight() / 10f), (getHeight() * 2 - getHeight() / 10f));

			canvas.drawArc(r, 180 + i * 4.5f, 1, false, mPaint);
		}

	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}
}
