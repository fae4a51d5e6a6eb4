/*
 * Background thread that writes one sensor and engine record to the database about every 500 ms.
 * Each line has the flags "s" and/or "r", then "|", the sensor mode with x;y, then "|" and
 * rpm;gear;tps when both parts apply. For example, sensors on, mode 2, x=9.81 and y=0 without
 * rapid give "s|2;1.00;0.00". Other threads set the public fields; terminate ends the loop through
 * the volatile flag.
 */
package it.solmenia;

import android.content.SharedPreferences;

public class ProRecorderThread extends Thread {
	
	private volatile boolean go = true;
	
    public short rpm=0;
   	public short gear=0;
   	public short tps=0;
   	public short mode=0;
   	public float x=0;
   	public float y=0;
	public boolean sensors=false;
	public boolean rapid=false;
	public boolean strade=false;
	
	private boolean rapidConnected=false;
	public boolean locked=false;
	
	private DatabaseHandler db;
	private SharedPreferences pref;
	
	public ProRecorderThread(DatabaseHandler db, SharedPreferences pref) {
		this.db=db;
		this.pref=pref;
	}
	
	public void terminate() {
		go = false;
	}
	
	public boolean record(long time) {
		
		if(locked)
			return false;
		
		// The rapid part counts only when rapid is set and run found a BLUEBIKE preference.
		String toLog = "";
		if(sensors)
			toLog += "s";
		if(rapid&&rapidConnected)
			toLog += "r";
		toLog += "|";
		if(sensors) {
			toLog += mode+";";
			if(mode==1) {
				// Replacing ',' keeps the decimal point a dot in locales that format with a comma.
				toLog +=(String.format("%1$.2f;", x)).replace(',','.') ;
				toLog +=(String.format("%1$.2f", y)).replace(',','.') ;
			}
			else if(mode==2) {
				// In mode 2, values are divided by 9.81 to store them in G.
				toLog += (String.format("%1$.2f;", x/9.81f)).replace(',','.') ;   //trasformo in G
				toLog += (String.format("%1$.2f", y/9.81f)).replace(',','.');
			}
			else {
				toLog +="0.0;0.0";
			}
		}
		if(sensors&&rapid&&rapidConnected)
			toLog +="|";

		if(rapid&&rapidConnected) {
			toLog += rpm+";"+gear+";"+tps;
		}
		if(!locked) {
			// strade chooses which table the record goes to.
			if(!strade)	
				db.logPROInfo2(toLog,time);
			else
				db.logPROInfoStrade2(toLog,time);
			return true;
		}
		
		return false;
		
	}
	
	@Override
	public void run()
	{
		
		go = true;
		// rapidConnected is read only here, so changing the preference affects only a later run.
		if(pref.getString("BLUEBIKE", "").equals(""))
			rapidConnected=false;
		else
			rapidConnected=true;
		try {
			while(go)
			{
				// Each record is stamped 500 ms in the past. A record refused while locked is
				// retried after 100 ms instead of 500 ms.
				if(this.record(System.currentTimeMillis()-500))
					sleep(500);
				else
					sleep(100);
			}
		} catch (Exception e) {
			// Any exception, an interrupt during sleep included, ends the loop.
			terminate();
		}

	}
	
	

}
