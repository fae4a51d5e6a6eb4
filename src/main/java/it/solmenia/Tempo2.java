package it.solmenia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Lap and tour clock. While it runs it passes the elapsed milliseconds to the activity's setTempo
 * on the UI thread, at each new second. It can be stopped and started again any number of times.
 */
public class Tempo2 {

	private RaceTimeActivity parentActivity;
	private Handler handler = new Handler(Looper.getMainLooper());
	private long inizio;
	private Runnable passo = new Runnable() {
		public void run() {
			long trascorso = SystemClock.elapsedRealtime() - inizio;
			parentActivity.setTempo(trascorso);
			handler.postDelayed(this, 1000 - trascorso % 1000);
		}
	};

	public Tempo2(RaceTimeActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public void start() {
		reStart(0);
	}

	public void azzera() {
		reStart(0);
	}

	public void reStart(long elapsed) {
		handler.removeCallbacks(passo);
		inizio = SystemClock.elapsedRealtime() - elapsed;
		handler.post(passo);
	}

	public void pauseMe() {
		handler.removeCallbacks(passo);
	}

	public void stopMe() {
		handler.removeCallbacks(passo);
	}
}
