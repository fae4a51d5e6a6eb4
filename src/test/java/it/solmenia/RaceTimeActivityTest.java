/*
 * Exercises the main timing screen: launch binds a billing binder to the in-app billing intent,
 * grants fine location, builds RaceTimeActivity and waits until its wait panel is gone. fix feeds
 * GPS positions through the shadow LocationManager and then advances the main looper clock, so the
 * time between fixes is exact, and lap replays the LAP circuit. Views are found by the handler
 * their android:onClick declares, through wired and click. Results are read back from
 * DatabaseHandler, the "data" shared preferences and view fields by reflection. tracks seeds the
 * piste folder and database before launch when a test needs known tracks.
 */
package it.solmenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// the app's System.currentTimeMillis then follows the looper clock, so lap and 0-100 times are exact
@Config(instrumentedPackages = "it.solmenia")
public class RaceTimeActivityTest {
	/**
	 * Six fixes forming a loop around the point onTrack uses: row 4 returns almost to row 0 and
	 * row 5 repeats row 1. Traced through the lap tests, a lap runs from arriving at row 1 to
	 * arriving at row 5, so gaps of 1000 ms after rows 1 to 4 give a lap of about 4000 ms.
	 */
	private static final double[][] LAP = { { 45.00050, 9.00100 }, { 45.00052, 9.00300 }, { 45.00350, 9.00302 },
			{ 45.00352, 9.00100 }, { 45.00050, 9.00098 }, { 45.00052, 9.00300 } };
	/**
	 * Kept so rotateAndQuit can apply a configuration change and leavingOtherwiseStopsGps can
	 * drive the lifecycle.
	 */
	private ActivityController<RaceTimeActivity> ctl;
	private RaceTimeActivity a;
	private DatabaseHandler db;

	/**
	 * Any binder can be supplied, so a test can choose what the billing service reports; the
	 * binding and permission must be in place before the activity is built, because setup already
	 * connects and asks for location.
	 */
	private void launch(Binder billing) throws InterruptedException {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ctl = Robolectric.buildActivity(RaceTimeActivity.class).setup();
		a = ctl.get();
		db = new DatabaseHandler(a);
		until(() -> !a.findViewById(R.id.gruppoWait).isShown());
	}

	private void launch() throws InterruptedException {
		launch(new BillingStandIn());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier c) throws InterruptedException {
		// At most 500 rounds of 10 ms plus an idle, about five seconds; the closing assertion
		// fails if the condition never held.
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(c.getAsBoolean());
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Depth-first search for the first view whose onClick listener came from android:onClick
	 * naming this handler; returns null if there is none, so click then throws.
	 */
	private View wired(View v, String handler) {
		View.OnClickListener l = shadowOf(v).getOnClickListener();
		if (l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener")
				&& handler.equals(ReflectionHelpers.getField(l, "mMethodName")))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View w = wired(((ViewGroup) v).getChildAt(i), handler);
				if (w != null)
					return w;
			}
		return null;
	}

	private void click(String handler) {
		wired(a.getWindow().getDecorView(), handler).performClick();
		// Idling runs work the handler posted, such as dialogs and table refreshes, before the
		// caller checks.
		idle();
	}

	private void fix(double lat, double lng, float speed, long gapMs) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(speed);
		// Accuracy 3 m and a current timestamp make the fix count as good and fresh.
		l.setAccuracy(3);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Advances the looper clock by gapMs; with the instrumented package the app's
		// currentTimeMillis moves too, so the next fix arrives exactly gapMs later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMs));
	}

	private void lap(int from, long... gaps) {
		for (int i = from; i < from + gaps.length; i++)
			fix(LAP[i][0], LAP[i][1], i == 3 ? 30 : 20, gaps[i - from]);
	}

	private void tracks() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "piste");
		dir.mkdirs();
		// Copies the num file as stored under stubs, unlike NetworkTest, which writes its own.
		Files.copy(new File("stubs/data/app/2000/num").toPath(), new File(dir, "num").toPath());
		for (String f : new String[] { "2001.dat", "2001.jpg", "2002.dat", "2002.jpg" })
			Files.copy(new File("stubs/data/data/2000", f).toPath(), new File(dir, f).toPath());
		new DatabaseHandler(RuntimeEnvironment.getApplication()).inizializza(dir.getPath(), 2000);
	}

	private void onTrack() {
		// This point lies inside the box of Circuito Uno only, so the first row of the track table
		// is that track.
		fix(45.0020, 9.0020, 0, 1000);
		((TableLayout) a.findViewById(R.id.tabellaPiste)).getChildAt(0).performClick();
		idle();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private long[] lapsOf(int run) {
		List<String[]> giri = db.getGiri(run);
		long[] t = new long[giri.size()];
		for (int i = 0; i < t.length; i++)
			t[i] = Long.parseLong(giri.get(i)[1]);
		return t;
	}

	@Test
	public void startUnpaidShowsTrialError() throws Exception {
		launch();
		until(() -> shown(R.id.gruppoError));
		assertTrue(shown(R.id.gruppoMask));
		assertFalse(shown(R.id.gruppoWait));
	}

	@Test
	public void startPaidRemovesMask() throws Exception {
		// Reports the full-version purchase, so the trial mask must go away once the activity
		// reads the purchases.
		launch(new IInAppBillingService.Stub() {
			public Bundle getPurchases(int v, String p, String t, String c) {
				Bundle b = new Bundle();
				ArrayList<String> l = new ArrayList<>();
				l.add("it.solmenia.full");
				b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", l);
				return b;
			}
		});
		until(() -> !shown(R.id.gruppoMask));
	}

	@Test
	public void startOfflineShowsNotOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the activity shows the not-online panel and keeps the mask.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertTrue(shown(R.id.gruppoNotOnline));
		assertFalse(shown(R.id.gruppoWait));
		assertTrue(shown(R.id.gruppoMask));
	}

	@Test
	public void trialRepliesSetMaskStates() throws Exception {
		launch();
		// Message 1022 carries an int pair; {0, 3} shows the active-trial panel with 3 days left,
		// {0, 0} the days-ended panel, and {4, 2} removes the mask.
		a.activityHandler.handleMessage(Message.obtain(null, 1022, new int[] { 0, 3 }));
		assertTrue(shown(R.id.gruppoActive));
		assertTrue(text(R.id.testoGiorniRimasti).startsWith("3 "));
		a.activityHandler.handleMessage(Message.obtain(null, 1022, new int[] { 0, 0 }));
		assertTrue(shown(R.id.gruppoFineGiorni));
		a.activityHandler.handleMessage(Message.obtain(null, 1022, new int[] { 4, 2 }));
		assertFalse(shown(R.id.gruppoMask));
	}

	@Test
	public void gpsStateSetsIconsAndDialogs() throws Exception {
		launch();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// Before any fix or status the GPS icon shows the error state, and its button reports that
		// it is searching.
		assertEquals(R.drawable.gps_er, icon(R.id.butgps));
		click("gpsButton");
		assertEquals(a.getString(R.string.messageSearch), message());
		// Disabling the provider switches both icons to disabled and the hint text to frase2.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(R.drawable.gps_dis, icon(R.id.butgps));
		assertEquals(R.drawable.acc_dis, icon(R.id.butacc));
		assertEquals(a.getString(R.string.frase2), text(R.id.testo2));
		click("accuButton");
		assertEquals(a.getString(R.string.messageEnable), message());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals(R.drawable.gps_er, icon(R.id.butgps));
		assertEquals(a.getString(R.string.frase1), text(R.id.testo2));
		// Status AVAILABLE marks GPS as connected, while accuracy stays in error until a real fix
		// arrives.
		a.locationListener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		assertEquals(R.drawable.gps_en, icon(R.id.butgps));
		assertEquals(R.drawable.acc_er, icon(R.id.butacc));
		a.locationListener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		assertEquals(R.drawable.gps_er, icon(R.id.butgps));
		// A fix sets both icons to enabled and changes the message each button shows.
		fix(45.1, 9.1, 0, 0);
		assertEquals(R.drawable.gps_en, icon(R.id.butgps));
		assertEquals(R.drawable.acc_en, icon(R.id.butacc));
		click("gpsButton");
		assertEquals(a.getString(R.string.messageConnected), message());
		click("accuButton");
		assertEquals(a.getString(R.string.messageGood), message());
		click("chronoButton");
		assertEquals(a.getString(R.string.messageRecOff), message());
		click("rapidButton");
		assertEquals(a.getString(R.string.messageRapid), message());
		click("chiediAuth");
		// chiediAuth requests fine location again.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void fixInTrackBoxListsTrackAndOpensIt() throws Exception {
		tracks();
		launch();
		// Zero gap: the fix is handled at once and the table is read at the same clock time.
		fix(45.0020, 9.0020, 0, 0);
		TableLayout t = a.findViewById(R.id.tabellaPiste);
		assertEquals(1, t.getChildCount());
		assertEquals("Circuito Uno", ((TextView) t.getChildAt(0)).getText().toString());
		assertEquals(a.getString(R.string.frase3singolo), text(R.id.testoCron));
		t.getChildAt(0).performClick();
		assertTrue(shown(R.id.gruppo1));
		assertFalse(shown(R.id.gruppo2));
		// The map view keeps the selected track in a private field, read here by reflection.
		assertEquals("Circuito Uno", ((Pista) ReflectionHelpers.getField(a.findViewById(R.id.mappa), "pista")).nome);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Circuito Uno"));
	}

	@Test
	public void fixOutsideEveryBoxOffersDownload() throws Exception {
		tracks();
		launch();
		fix(45.0300, 9.0300, 0, 0);
		assertEquals(0, ((TableLayout) a.findViewById(R.id.tabellaPiste)).getChildCount());
		assertEquals(a.getString(R.string.frase4), text(R.id.testoCron));
		// Outside every box the hint offers a download and becomes clickable.
		assertTrue(a.findViewById(R.id.testoCron).isClickable());
	}

	@Test
	public void recordTimesLapWithSplitsAndStops() throws Exception {
		tracks();
		// A stored top speed of 150 must not leak into the lap, which records 108 from the fixes.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putInt("speed", 150).commit();
		launch();
		onTrack();
		click("audio");
		click("record");
		assertEquals(R.drawable.chrono_en, icon(R.id.butchrono));
		IntertempiDisplay split = a.findViewById(R.id.intertempi);
		TempoDisplay clock = a.findViewById(R.id.tvGiroNow);
		// Rows 0 to 4: the lap starts on arrival at row 1, so four seconds have passed when row
		// 4's gap ends, shown as 0:04.
		lap(0, 1000, 1000, 1000, 1000, 1000);
		assertArrayEquals(new int[] { 2, 0 }, split.vettore);
		assertEquals("0:04", clock.tempo);
		// Arriving at row 5 closes the lap and resets the running clock.
		lap(5, 0);
		assertEquals("0:00", clock.tempo);
		List<String[]> runs = db.getRun(2001);
		assertEquals(1, runs.size());
		int run = Integer.parseInt(runs.get(0)[3]);
		long t = lapsOf(run)[0];
		// About 4000 ms, the four one-second gaps between row 1 and row 5.
		assertTrue(t > 3900 && t < 4100);
		assertEquals("108", db.getGiri(run).get(0)[3]);
		List<String[]> ints = db.getInt(Integer.parseInt(db.getGiri(run).get(0)[2]));
		assertEquals(2, ints.size());
		// The two sector times of the lap add up exactly to the lap time.
		assertEquals(t, Long.parseLong(ints.get(0)[1]) + Long.parseLong(ints.get(1)[1]));
		assertArrayEquals(new int[] { 2, 2 }, split.vettore);
		assertEquals("2", text(R.id.tvGiro));
		assertEquals(Run.formatTempo(t), text(R.id.tvGiroTime2));
		assertEquals(Run.formatTempo(t), text(R.id.tvGiroBest));
		// With only one lap there is no previous lap, so it shows zero.
		assertEquals("0:00:000", text(R.id.tvGiroPrec));
		// With audio on, the lap time is spoken.
		assertEquals(Run.formatTempoSpeech(t), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		click("record");
		assertEquals(a.getString(R.string.start), text(R.id.record));
		assertEquals(R.drawable.chrono_dis, icon(R.id.butchrono));
		click("chiudiCircuito");
		assertTrue(shown(R.id.gruppo2));
		assertFalse(shown(R.id.gruppo1));
		assertEquals("0", text(R.id.tvGiro));
	}

	@Test
	public void fasterSectorGreenSlowerRedBestAndPrevious() throws Exception {
		tracks();
		launch();
		onTrack();
		click("record");
		IntertempiDisplay split = a.findViewById(R.id.intertempi);
		lap(0, 1000, 1000, 1000, 1000, 1000, 500);
		// Continues from row 5 through rows 2 to 5 with gaps 500 (after row 5 in the first call),
		// 500, 2000 and 2000, so the second lap lasts about 5000 ms against 4000 ms for the first.
		lap(2, 500, 2000, 2000, 0);
		int run = Integer.parseInt(db.getRun(2001).get(0)[3]);
		long[] t = lapsOf(run);
		assertEquals(2, t.length);
		assertArrayEquals(new int[] { 1, 2 }, split.vettore);
		assertEquals(Run.formatTempo(t[1]), text(R.id.tvGiroTime2));
		assertEquals(Run.formatTempo(t[0]), text(R.id.tvGiroPrec));
		assertEquals(Run.formatTempo(Math.min(t[0], t[1])), text(R.id.tvGiroBest));
	}

	@Test
	public void onlyFinishCrossingsCountAndOnlyRecordingStores() throws Exception {
		tracks();
		launch();
		onTrack();
		// Rows 2 to 4 never cross the line between rows 4 and 5, so no lap starts.
		lap(2, 1000, 1000, 1000);
		assertEquals("0", text(R.id.tvGiro));
		// Jumping from row 4 to row 1 and later arriving at row 5 both cross the line, so the
		// counter reaches 2 and a lap time is shown.
		lap(1, 1000, 1000, 1000, 1000, 1000);
		assertEquals("2", text(R.id.tvGiro));
		assertNotEquals("0:00:000", text(R.id.tvGiroTime2));
		// Without record nothing is stored, so run 0 has no laps.
		assertEquals(0, db.getGiri(0).size());
	}

	@Test
	public void tourLogsPausesRestartsAndSaves() throws Exception {
		launch();
		click("strade");
		assertTrue(shown(R.id.gruppo4));
		click("startStr");
		assertEquals("STOP", text(R.id.startStr));
		fix(45.100, 9.1, 20, 1000);
		// 0.001 degrees of latitude is about 111 m, so each step adds about 0.11 km.
		fix(45.101, 9.1, 20, 1000);
		assertEquals("0:02", ((TempoDisplay) a.findViewById(R.id.tvGiroNowStr)).tempo);
		click("pauseStr");
		assertEquals("RESTART", text(R.id.pauseStr));
		// This fix comes while paused, so it is neither logged nor timed.
		fix(45.101, 9.1, 20, 1000);
		click("pauseStr");
		assertEquals("PAUSE", text(R.id.pauseStr));
		fix(45.102, 9.1, 20, 1000);
		// Two counted steps of about 111 m each give 0.22 km.
		assertEquals("0.22", text(R.id.kmPercorsi));
		click("startStr");
		EditText name = (EditText) shadowOf(dialog()).getView();
		name.setText("Giro lago");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String[] tour = db.getTours().get(0);
		assertEquals("Giro lago", tour[0]);
		assertTrue(Integer.parseInt(tour[2]) > 200 && Integer.parseInt(tour[2]) < 240);
		// Four fixes were sent, but the one taken while paused is not logged.
		assertEquals(3, db.getLogStrada(Integer.parseInt(tour[3])).size());
		click("resetStr");
		assertEquals("0.00", text(R.id.kmPercorsi));
		assertTrue(a.findViewById(R.id.startStr).isEnabled());
		click("startStr");
		fix(45.200, 9.1, 20, 1000);
		fix(45.201, 9.1, 20, 1000);
		click("pauseStr");
		// Sixty seconds spent paused must not count toward the tour's time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		click("startStr");
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		String[] tour2 = db.getInfoStrada(Integer.parseInt(db.getTours().get(0)[3]));
		// Declining to name the tour stores "No name"; its distance is one step of 111 m, and its
		// time is the two one-second gaps.
		assertEquals("No name", tour2[4]);
		assertEquals("111", tour2[2]);
		assertEquals(2000, Long.parseLong(tour2[3]), 100);
		click("chiudiStr");
		assertTrue(shown(R.id.gruppo2));
		assertFalse(shown(R.id.gruppo4));
	}

	@Test
	public void pausedTourResumesOnNextOpen() throws Exception {
		launch();
		click("strade");
		click("startStr");
		fix(45.100, 9.1, 20, 1000);
		fix(45.101, 9.1, 20, 1000);
		click("pauseStr");
		// Relaunching builds a new activity; the paused tour and its 0.11 km must be restored from
		// storage.
		launch();
		click("strade");
		assertEquals("RESTART", text(R.id.pauseStr));
		assertEquals("TRACKING PAUSED", text(R.id.testoStrExp));
		assertEquals("0.11", text(R.id.kmPercorsi));
		click("pauseStr");
		fix(45.102, 9.1, 20, 1000);
		// The two fixes from before the relaunch plus one after restarting.
		assertEquals(3, db.getLogStrada(Integer.parseInt(db.getTours().get(0)[3])).size());
	}

	@Test
	public void speedModeMeasuresAndResets() throws Exception {
		launch();
		click("strade");
		click("chiudiStr");
		click("accelerazione");
		assertTrue(shown(R.id.gruppo3));
		assertTrue(shown(R.id.grafico));
		// Four fixes 0.001 degrees apart, one second apart, at 0, 10, 20 and 30 m/s.
		for (int i = 0; i < 4; i++)
			fix(45.1 + i * 0.001, 9.1, i * 10, 1000);
		assertEquals("1.777 sec", text(R.id.tvAccTime));
		// 30 m/s × 3.6 = 108 km/h, and three steps of about 111 m give 0.3 km.
		assertEquals("108", text(R.id.tvVelMaxVal));
		assertEquals("0.3", text(R.id.tvDistVal));
		assertEquals(108f, ((Tachimetro) a.findViewById(R.id.tachimetroAcc)).speed, 0.01);
		// The graph keeps one value per fix.
		assertEquals(4, ((List<?>) ReflectionHelpers.getField(a.findViewById(R.id.grafico), "valori")).size());
		assertEquals(1777, a.getSharedPreferences("data", 0).getLong("acceleration", 0));
		click("reset");
		assertEquals("0", text(R.id.tvVelMaxVal));
		assertEquals("0", text(R.id.tvDistVal));
		assertEquals("-", text(R.id.tvAccTime));
		// The default -1 proves reset writes 0 rather than removing the key.
		assertEquals(0, a.getSharedPreferences("data", 0).getLong("acceleration", -1));
		click("chiudiAcc");
		assertTrue(shown(R.id.gruppo2));
		assertFalse(shown(R.id.gruppo3));
	}

	@Test
	public void speedUnitConvertsAndIsStored() throws Exception {
		// Seeds a stored top speed of 90 km/h and a distance of 1100 m before launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putInt("speed", 90).putFloat("distance", 1100).commit();
		launch();
		((Spinner) a.findViewById(R.id.speedSpin)).setSelection(1);
		idle();
		assertEquals("Mph", db.getOptionValue("SPEED"));
		// 90 km/h is about 55.9 mph and 1100 m about 0.68 miles, shown as 56 and 0.7.
		assertEquals("56 0.7", text(R.id.tvVelMaxVal) + " " + text(R.id.tvDistVal));
		// Relaunching must show the same converted values, so the unit choice is stored.
		launch();
		assertEquals("56 0.7", text(R.id.tvVelMaxVal) + " " + text(R.id.tvDistVal));
		assertEquals("Mph", text(R.id.textView12));
		assertEquals("Mil", text(R.id.tvDistUnit));
		assertEquals("0 - 61", text(R.id.tvAccLab));
		click("accelerazione");
		// 100/3.6 m/s is 100 km/h, about 62.1 mph, shown as 62.
		fix(45.1, 9.1, 100 / 3.6f, 0);
		assertEquals("62", text(R.id.tvVelocitaAcc));
		((Spinner) a.findViewById(R.id.speedSpin)).setSelection(0);
		idle();
		assertEquals("Km/h", db.getOptionValue("SPEED"));
		assertEquals("Km", text(R.id.tvDistUnit));
	}

	@Test
	public void optionsPanelAndChecks() throws Exception {
		launch();
		click("options");
		assertTrue(shown(R.id.gruppoOpt));
		assertEquals(a.getString(R.string.chiopzioni), text(R.id.tvOptions));
		click("audio");
		assertEquals("Enabled", db.getOptionValue("AUDIO"));
		EditText veicolo = a.findViewById(R.id.veicolo);
		veicolo.setText("Kart 125");
		veicolo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Kart 125", db.getOptionValue("Vehicle"));
		click("pro");
		assertFalse(((CheckBox) a.findViewById(R.id.checkPro)).isChecked());
		// Without a stored user the PRO box stays unticked and asks for login.
		assertEquals(a.getString(R.string.asklogin), message());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(RacetimePro.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Each of these needs the full version, so each must open the full-version dialog, which
		// is dismissed before the next one.
		for (Runnable r : new Runnable[] { () -> click("realtime"), () -> click("rapidbike"),
				() -> ((Spinner) a.findViewById(R.id.radioMode)).setSelection(1) }) {
			r.run();
			idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(a.getString(R.string.full_vers), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The mode selection falls back to the first entry after being refused.
		assertEquals(0, ((Spinner) a.findViewById(R.id.radioMode)).getSelectedItemPosition());
		click("options");
		assertFalse(shown(R.id.gruppoOpt));
	}

	@Test
	public void proCheckWithLoginEnablesProOptions() throws Exception {
		// A stored user lets the PRO box be ticked and enables the controls that depend on it.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).userInsert("Rider", "rider@example.org", "pw", 7);
		launch();
		click("pro");
		assertEquals("Enabled", db.getOptionValue("PRO"));
		assertTrue(a.findViewById(R.id.checkRealTime).isEnabled());
		assertTrue(a.findViewById(R.id.checkRapidBike).isEnabled());
	}

	@Test
	public void rotateAndQuit() throws Exception {
		launch();
		click("ruota");
		// 0 and 9 are the ActivityInfo values for landscape and reverse portrait; each click
		// switches between them.
		assertEquals(0, a.getRequestedOrientation());
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ctl.configurationChange(land);
		// The activity handles the change itself, so the same instance remains and the footer is
		// laid out vertically in landscape.
		assertSame(a, ctl.get());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) a.findViewById(R.id.footer)).getOrientation());
		click("ruota");
		assertEquals(9, a.getRequestedOrientation());
		click("esci");
		assertEquals(a.getString(R.string.sicuro), message());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingOtherwiseStopsGps() throws Exception {
		launch();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// Exactly one listener is registered while the screen is open, and the lifecycle teardown
		// must remove it.
		assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());
		ctl.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getRequestLocationUpdateListeners().size());
	}

	@Test
	public void handlersOpenTheirScreens() throws Exception {
		launch();
		String[][] screens = { { "leggi", "Lettura" }, { "leggiCircuit", "Lettura" }, { "devices", "Devices" },
				{ "scarica", "AndroidFileDownloader" }, { "rapidclick", "RapidBuy" }, { "healclick", "ObdBuy" },
				{ "vediVersioni", "BuyActivity" }, { "racetimePro", "RacetimePro" }, { "openOptions", "RaceTimeOpt" } };
		for (String[] s : screens) {
			click(s[0]);
			// The handler name is the assertion message, so a failure shows which button opened
			// the wrong screen.
			assertEquals(s[0], "it.solmenia." + s[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		for (String h : new String[] { "link", "linkPista" }) {
			click(h);
			assertEquals(Uri.parse("https://www.laptimer.example"), shadowOf(a).getNextStartedActivity().getData());
		}
		click("webprivacy");
		assertEquals(Uri.parse(a.getString(R.string.linkp)), shadowOf(a).getNextStartedActivity().getData());
		click("abilitaGPS");
		// With GPS already on, this handler starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click("abilitaGPS");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// Hiding the error panel first means the poll below can only pass once the reply to this
		// click shows it again with KO.
		a.findViewById(R.id.gruppoError).setVisibility(View.GONE);
		click("attivaLite");
		until(() -> shown(R.id.gruppoError) && text(R.id.testoError).equals("KO"));
	}

	@Test
	public void leggiCircuitOnTrackOpensItsRuns() throws Exception {
		tracks();
		launch();
		onTrack();
		click("record");
		click("leggiCircuit");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LetturaRun.class.getName(), i.getComponent().getClassName());
		assertEquals(2001, i.getIntExtra("it.racetime.IDPISTA", 0));
	}

	@Test
	public void blueBikeDataUpdatesGearBarsAndLed() throws Exception {
		launch();
		// Bytes 16 and 17 are the only ones changed between the two broadcasts, so the gear text
		// and the LED status follow from them, while the bars keep the values set by the other
		// bytes.
		byte[] b = new byte[18];
		b[1] = 0x27;
		b[2] = 0x10;
		b[7] = (byte) 128;
		b[16] = 3;
		b[17] = 1 << 5;
		// The activity receives this broadcast and updates its views once the looper is idled.
		a.sendBroadcast(new Intent("BlueBikeData").putExtra("bluebikedata", b));
		idle();
		assertEquals("3", text(R.id.sens1val));
		assertEquals(10000, (int) ReflectionHelpers.getField(a.findViewById(R.id.barraLambda), "value"));
		assertEquals(50, (int) ReflectionHelpers.getField(a.findViewById(R.id.barraLambda2), "value"));
		assertEquals(2, (int) ReflectionHelpers.getField(a.findViewById(R.id.sens2val), "status"));
		b[16] = 0;
		b[17] = 0;
		a.sendBroadcast(new Intent("BlueBikeData").putExtra("bluebikedata", b));
		idle();
		assertEquals("N", text(R.id.sens1val));
		assertEquals(1, (int) ReflectionHelpers.getField(a.findViewById(R.id.sens2val), "status"));
	}
}
