/*
 * Checks the options screen, the buy pages and that screens survive rotation. Option changes are
 * read back through a DatabaseHandler on the same context, and a fresh RaceTimeOpt built by opt
 * shows that stored values are restored on opening. Screens that leave for another activity or a
 * web or store page are checked through avviata, which returns either the target class name or the
 * data URI. Widgets are found by their text through NetworkTest.trova.
 */
package it.solmenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Test
	public void optionsStoreUnitAudioVehicleAndOpenTheirScreens() {
		RaceTimeOpt a = opt();
		DatabaseHandler db = new DatabaseHandler(a);
		// Km/h is the default unit before anything is stored.
		assertEquals(R.id.kmhunit, ((RadioGroup) a.findViewById(R.id.radioSpeed)).getCheckedRadioButtonId());
		a.findViewById(R.id.mphunit).performClick();
		// Unit and audio choices are stored at once on click, without pressing Done.
		assertEquals("Mph", db.getOptionValue("SPEED"));
		a.findViewById(R.id.checkAudioConf).performClick();
		assertEquals("Enabled", db.getOptionValue("AUDIO"));
		((TextView) a.findViewById(R.id.veicolo)).setText("Ducati");
		// Done stores the vehicle name and closes the screen.
		clickText(a, "Done");
		assertEquals("Ducati", db.getOptionValue("Vehicle"));
		assertTrue(a.isFinishing());
		a = opt();
		assertEquals(R.id.mphunit, ((RadioGroup) a.findViewById(R.id.radioSpeed)).getCheckedRadioButtonId());
		assertTrue(((CheckBox) a.findViewById(R.id.checkAudioConf)).isChecked());
		TextView veicolo = a.findViewById(R.id.veicolo);
		assertEquals("Ducati", veicolo.getText().toString());
		a.findViewById(R.id.kmhunit).performClick();
		a.findViewById(R.id.checkAudioConf).performClick();
		veicolo.setText("Aprilia");
		// The keyboard's done action also stores the vehicle, without closing the screen.
		veicolo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Km/h Disabled Aprilia", db.getOptionValue("SPEED") + " " + db.getOptionValue("AUDIO") + " " + db.getOptionValue("Vehicle"));
		clickText(a, "RaceTime PRO account");
		assertEquals(RacetimePro.class.getName(), avviata(a));
		clickText(a, "About real-time timing");
		// A URL shown here is a test value.
		assertEquals("https://www.racetiming.example/riders/real-timing.php", avviata(a));
		clickText(a, "About Rapid Bike");
		assertEquals(a.getString(R.string.linkrapid), avviata(a));
	}

	@Test
	public void proOptionsNeedLoginThenOfferOnlyTheFullVersion() {
		RaceTimeOpt a = opt();
		CheckBox pro = a.findViewById(R.id.checkProConf);
		// Without a logged-in user the PRO box refuses to stay ticked and asks for login instead.
		pro.performClick();
		assertFalse(pro.isChecked());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.asklogin), shadowOf(d).getMessage().toString());
		premi(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(RacetimePro.class.getName(), avviata(a));
		DatabaseHandler db = new DatabaseHandler(a);
		// Declining to log in here leaves PRO disabled in storage.
		assertEquals("Disabled", db.getOptionValue("PRO"));
		db.userInsert("Ada", "a@b.it", "password1", 7);
		a = opt();
		pro = a.findViewById(R.id.checkProConf);
		RadioGroup modo = a.findViewById(R.id.radioModeConf);
		// With a user stored, ticking PRO enables the mode buttons and the real-time box.
		pro.performClick();
		assertEquals("Enabled", db.getOptionValue("PRO"));
		assertTrue(a.findViewById(R.id.kartConf).isEnabled() && a.findViewById(R.id.checkRealTimeConf).isEnabled());
		a.findViewById(R.id.kartConf).performClick();
		// Kart mode needs the full version, so the selection falls back to Standard and a dialog
		// offers the full version.
		assertEquals(R.id.standardConf, modo.getCheckedRadioButtonId());
		assertEquals("Standard", db.getOptionValue("PRO-MODE"));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Versione FULL", shadowOf(d).getTitle().toString());
		premi(d, AlertDialog.BUTTON_NEGATIVE);
		CheckBox real = a.findViewById(R.id.checkRealTimeConf);
		real.performClick();
		// Real-time also needs the full version; the box stays unticked and the positive button
		// opens the store page.
		assertFalse(real.isChecked());
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		premi(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://market.android.com/details?id=it.racetime", avviata(a));
		pro.performClick();
		assertEquals("Disabled", db.getOptionValue("PRO"));
		// Turning PRO off clears the mode selection (-1) and disables its controls.
		assertEquals(-1, modo.getCheckedRadioButtonId());
		assertFalse(a.findViewById(R.id.kartConf).isEnabled() || real.isEnabled());
	}

	@Test
	public void buyPagesHonourOrientationAndOpenTheStore() {
		// Each row is a buy page, the ORIENTATION extra it is opened with and the orientation it
		// must then request; null means the orientation is not checked.
		Object[][] pagine = { { RapidBuy.class, 1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ ObdBuy.class, 3, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE },
				{ BuyActivity.class, 0, null } };
		for (Object[] p : pagine) {
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) p[0], new Intent().putExtra("ORIENTATION", (int) p[1])).setup().get();
			if (p[2] != null)
				assertEquals(p[2], a.getRequestedOrientation());
			clickText(a, a.getString(R.string.compra));
			assertEquals("market://details?id=it.racetime", avviata(a));
		}
	}

	@Test
	public void rotatingKeepsTheScreen() {
		// Each of these screens must handle the configuration change itself, so the controller
		// keeps the same activity instance instead of recreating it.
		for (Class<? extends Activity> c : List.of(RaceTimeOpt.class, RacetimePro.class, DevicesBlueBike.class, AndroidFileDownloader.class)) {
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c).setup();
			Activity a = ctl.get();
			Configuration land = new Configuration(a.getResources().getConfiguration());
			land.orientation = Configuration.ORIENTATION_LANDSCAPE;
			ctl.configurationChange(land);
			assertSame(c.getSimpleName(), a, ctl.get());
		}
	}

	private static RaceTimeOpt opt() {
		return Robolectric.buildActivity(RaceTimeOpt.class).setup().get();
	}

	private static String avviata(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A component means another activity of the app; without one the intent opens a URI,
		// returned as its string.
		return i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName();
	}

	private static void premi(AlertDialog d, int b) {
		d.getButton(b).performClick();
		// Idling lets work posted by the button run before the caller checks its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickText(Activity a, String t) {
		NetworkTest.trova(a.getWindow().getDecorView(), t).performClick();
	}
}
