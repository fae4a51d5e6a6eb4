/*
 * Draws the string tempo in white bold text, centred in the view. tempo is a public field with no
 * setter, so whoever changes it must also call invalidate.
 */
package it.solmenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the running time held in tempo, large and centred.
 */
public class TempoDisplay extends View {

	public String tempo = "0:00";
	private Paint paintText = new Paint();

	public TempoDisplay(Context context) {
		super(context);
	}

	public TempoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paintText.setColor(Color.WHITE);
		paintText.setAntiAlias(true);
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setTextSize(getHeight() * 0.8f);
		// The text shrinks when it would be wider than the view.
		float larghezza = paintText.measureText(tempo);
		if (larghezza > getWidth() * 0.95f) {
			// Example: in a view 200 wide, text measuring 250 at size 160 is resized to 160 × 190
			// / 250 = 121.6, so it spans 95% of the width.
			paintText.setTextSize(paintText.getTextSize() * getWidth() * 0.95f / larghezza);
		}
		Paint.FontMetrics fm = paintText.getFontMetrics();
		// ascent is negative, so subtracting the mean of ascent and descent shifts the baseline
		// until the glyphs sit centred vertically.
		canvas.drawText(tempo, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, paintText);
	}
}
