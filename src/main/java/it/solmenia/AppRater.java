/*
 * Decides on each launch whether to ask the user to rate the app, keeping its state in the private
 * "apprater" preferences. app_launched bumps a launch counter, records the first launch time once,
 * and after at least 7 launches and 3 days calls showRateDialog, then commits. The dialog reuses
 * the same editor, so its buttons can later store the opt-out flag that makes app_launched return
 * early.
 */
package it.solmenia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
		private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
		private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches
		private static final String APP_PNAME = "it.solmenia";
		private static final String APP_TITLE = "RaceTime";	
		public static void app_launched(Context mContext) {
			SharedPreferences prefs = mContext.getSharedPreferences(
			"apprater", Context.MODE_PRIVATE);
			// Once the user has opted out, nothing is counted or shown.
			if (prefs.getBoolean("dontshowagain", false)) { return ; }
			
			SharedPreferences.Editor editor = prefs.edit();
			
			// Increment launch counter
			long launch_count = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);

			// Get date of first launch
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// 0 means no first launch is stored yet; the current time is saved once and kept
			// afterwards.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}
			
			// Wait at least n days before opening
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				// 3 days is 3*24*60*60*1000 = 259,200,000 ms, which fits in an int before being
				// added to the long time. Once both limits are met, the dialog shows on every
				// later launch until the flag is set.
				if (System.currentTimeMillis() >= date_firstLaunch + 
				(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					showRateDialog(mContext, editor);
				}
			}

			// Commits the counter and first-launch time right away; the dialog is not awaited, so
			// its buttons commit separately.
			editor.commit();
		}
		
		public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
			final Dialog dialog = new Dialog(mContext);
			dialog.setTitle(mContext.getString(R.string.rate)+" "+APP_TITLE);

			LinearLayout ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			TextView tv = new TextView(mContext);
			tv.setText(mContext.getString(R.string.enjoy)+" "+APP_TITLE+", "+mContext.getString(R.string.enjoy2));
			tv.setWidth(display.getWidth()-50);
			
			tv.setPadding(25, 0, 25, 30);
			ll.addView(tv);

			Button b1 = new Button(mContext);
			b1.setText(mContext.getString(R.string.rate)+" "+APP_TITLE);
			b1.setTextSize(15);
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						// Tries the store app first; if no activity handles the market scheme,
						// opens the web page for the same package instead.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PNAME)));
					}
					catch (ActivityNotFoundException anfe) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+APP_PNAME)));
					}
				
					editor.putBoolean("dontshowagain", true);
					editor.commit();
					dialog.dismiss();
				}
			});
			ll.addView(b1);

			Button b2 = new Button(mContext);
			b2.setText(mContext.getString(R.string.remind));
			b2.setTextSize(15);
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Remind later only closes the dialog and leaves the counters as they are, so
					// the prompt returns on the next launch.
					dialog.dismiss();
				}
			});
			ll.addView(b2);

			Button b3 = new Button(mContext);
			b3.setText(mContext.getString(R.string.noTnx));
			b3.setTextSize(15);
			b3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Declining stores the same opt-out flag as rating.
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
			ll.addView(b3);

			dialog.setContentView(ll);
			dialog.show();		
		}
}
