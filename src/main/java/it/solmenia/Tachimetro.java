/*
 * Draws a gauge. It has a grey 270° track starting at 135° (lower left, since Android arc angles
 * run clockwise from 3 o'clock), a red arc proportional to speed, a white tick and label every 20,
 * and the rounded speed in bold at the centre. Every size comes from raggio, half the smaller
 * side. speed is a public field and nothing here calls invalidate, so whoever changes it or the
 * maximum must ask for a redraw.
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

/**
 * Speed dial over 270 degrees from 0 to maxSpeed, labelled every 20, with the current speed in the
 * middle. Speeds above the maximum keep the arc full.
 */
public class Tachimetro extends View {

	public float speed = 0;
	private int maxSpeed = 200;
	private Paint mPaint = new Paint();
	private Paint paintText = new Paint();
	private Paint paintText3 = new Paint();
	private RectF r = new RectF();

	public Tachimetro(Context context) {
		super(context);
	}

	public Tachimetro(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float raggio = Math.min(getWidth(), getHeight()) / 2f;
		float spessore = raggio / 6;

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(spessore);
		paintText.setColor(Color.WHITE);
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setTextSize(raggio / 7);
		paintText3.setColor(Color.WHITE);
		paintText3.setAntiAlias(true);
		paintText3.setTextAlign(Paint.Align.CENTER);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText3.setTextSize(raggio / 2.2f);

		// The rectangle is inset by the full stroke width, so the thick arc stays inside the view.
		r.set(cx - raggio + spessore, cy - raggio + spessore, cx + raggio - spessore, cy + raggio - spessore);

		mPaint.setColor(Color.rgb(60, 60, 60));
		canvas.drawArc(r, 135, 270, false, mPaint);

		mPaint.setColor(Color.rgb(192, 0, 0));
		// With maxSpeed 200, a speed of 50 sweeps 50/200 × 270 = 67.5°. A speed of 250 is clamped
		// to 200 and sweeps the full 270°.
		canvas.drawArc(r, 135, Math.min(speed, maxSpeed) / maxSpeed * 270, false, mPaint);

		mPaint.setColor(Color.rgb(240, 240, 240));
		// Ticks fall on multiples of 20. With a maximum such as 250, the last tick is 240 and the
		// arc's end gets no label.
		for (int i = 0; i <= maxSpeed; i += 20) {
			float angolo = 135 + i * 270f / maxSpeed;
			canvas.drawArc(r, angolo - 0.5f, 1, false, mPaint);
			double a = Math.toRadians(angolo);
			// Labels sit inside the track, at radius raggio − 2.8 × spessore, and are moved down
			// by raggio/20 to centre them roughly on the tick.
			canvas.drawText("" + i, cx + (float) Math.cos(a) * (raggio - spessore * 2.8f),
			    cy + (float) Math.sin(a) * (raggio - spessore * 2.8f) + raggio / 20, paintText);
		}

		canvas.drawText("" + Math.round(speed), cx, cy + raggio / 6, paintText3);
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
}
