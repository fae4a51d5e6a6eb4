package it.solmenia;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Live line chart: the last 10 seconds of points, the newest at the right edge, so the line
 * scrolls as points arrive. Every point added is kept. Values are scaled from 0 to maxY, which is
 * fixed by setMaxY or else the largest value seen. A "doppio" graph is the lower one of a pair
 * sharing a title: its line is orange and its value goes on the second line.
 */
public class GraficoContinuo extends View {

	private ArrayList<Long> tempi = new ArrayList<Long>();
	private ArrayList<Integer> valori = new ArrayList<Integer>();
	private long finestra = 10000;
	private int maxY = 0;
	private boolean maxFisso = false;
	private int sezione = 0;
	private boolean mostraVal = false;
	private String unit = "";
	private String titolo = "";
	private boolean doppio = false;
	private Path path = new Path();
	private Paint mPaint = new Paint();
	private Paint paintGriglia = new Paint();
	private Paint paintText3 = new Paint();

	public GraficoContinuo(Context context) {
		super(context);
	}

	public GraficoContinuo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		int scala = Math.max(maxY, 1);

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		if (doppio) mPaint.setColor(Color.rgb(255, 160, 0));
		else mPaint.setColor(Color.rgb(192, 0, 0));
		paintGriglia.setColor(Color.rgb(100, 100, 100));
		paintGriglia.setStrokeWidth(1);
		paintText3.setColor(Color.WHITE);
		paintText3.setAntiAlias(true);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText3.setTextSize(h / 7);

		if (sezione > 0) {
			for (int i = 0; i <= maxY; i += sezione) {
				float y = h - 1 - (h - 2) * i / scala;
				canvas.drawLine(0, y, w, y, paintGriglia);
			}
		}

		if (!tempi.isEmpty()) {
			long ultimo = tempi.get(tempi.size() - 1);
			path.reset();
			for (int i = tempi.size() - 1; i >= 0; i--) {
				float x = w - (ultimo - tempi.get(i)) * w / finestra;
				int v = Math.max(0, Math.min(valori.get(i), scala));
				float y = h - 1 - (h - 2) * v / scala;
				if (i == tempi.size() - 1) path.moveTo(x, y);
				else path.lineTo(x, y);
				if (x < 0) break;
			}
			canvas.drawPath(path, mPaint);
		}

		paintText3.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(titolo, 5, h / 7 + 2, paintText3);
		if (mostraVal && !valori.isEmpty()) {
			paintText3.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(valori.get(valori.size() - 1) + unit, w - 5, doppio ? 2 * (h / 7 + 2) : h / 7 + 2, paintText3);
		}
	}

	public void addPoint(long time, int value) {
		tempi.add(time);
		valori.add(value);
		if (!maxFisso && value > maxY) maxY = value;
	}

	public void setMaxY(int maxY) {
		this.maxY = maxY;
		maxFisso = true;
	}

	public void setSezione(int sezione) {
		this.sezione = sezione;
	}

	public void displayVal(boolean val) {
		mostraVal = val;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public void setDoppio(boolean doppio) {
		this.doppio = doppio;
	}
}
