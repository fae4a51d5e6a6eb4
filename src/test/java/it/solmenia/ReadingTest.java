/*
 * Robolectric tests that seed a database with one track, write a circuit run and a road tour
 * through DatabaseHandler, then open the reading and analysis activities and check their tables,
 * the intents they start, deletes, exports and drawn views. The setup method builds a fresh
 * handler per test and copies track 2001's files into the app's "piste" directory before any
 * helper runs. run() and tour() must be called before an activity is opened, because each activity
 * reads what they wrote into the shared database. Helpers find views by depth-first search, join
 * table cells into strings, read private fields by reflection and send touch pairs.
 */
package it.solmenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Application context from Robolectric; db is rebuilt in pista() before every test, so tests
	 * share no rows.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private DatabaseHandler db;

	@Before
	public void pista() throws Exception {
		db = new DatabaseHandler(ctx);
		db.inizializzaOptions();
		File dir = new File(ctx.getFilesDir(), "piste");
		dir.mkdirs();
		// The "num" file holds 1, matching the single track whose .dat and .jpg are copied below.
		Files.write(new File(dir, "num").toPath(), "1\n".getBytes());
		// The source path is relative, so it resolves against the test run's working directory.
		for (String f : new String[] {"2001.dat", "2001.jpg"})
			Files.copy(Paths.get("stubs/data/data/2000", f), new File(dir, f).toPath());
		// Loads the copied track files into the database with 2000 as the base id, giving the
		// track id 2001 used throughout.
		db.inizializza(dir.getPath(), 2000);
	}

	// as RaceTimeActivity: setCircuito, record(), finish and split crossings, record() again
	private int run() {
		db.pista = db.getPista(2001);
		db.nuovoRun();
		// Base timestamp in ms; each lap's GPS and rapid samples sit at fixed offsets from it.
		long t = 1000000;
		db.log(45.00051, 9.0020, t, 80);
		rapid(t, 0);
		// Each entry is {split 1, split 2, max speed}: lap 1 takes 30000+32000 = 62000 ms and lap
		// 2 takes 29000+32200 = 61200 ms, the best lap shown as "1:01:200".
		long[][] giri = {{30000, 32000, 120}, {29000, 32200, 125}};
		for (long[] g : giri) {
			db.nuovoGiro();
			db.log(45.00051, 9.0020, t, 80);
			rapid(t, 0);
			// Samples at +15000 ms (150 km/h, the run's top speed) and +45000 ms (45.0035,
			// 9.0010), with rapid data at matching offsets.
			db.log(45.0035, 9.0030, t + 15000, 150);
			rapid(t + 15000, 15000);
			db.addInt(g[0], 1);
			db.log(45.0035, 9.0010, t + 45000, 140);
			rapid(t + 45000, 45000);
			// Advances t by the whole lap so the finish crossing and the next lap's start share
			// one timestamp.
			t += g[0] + g[1];
			db.log(45.00051, 9.0020, t, 90);
			db.addInt(g[1], 2);
			db.chiudiGiro(g[0] + g[1], (int) g[2]);
		}
		// Opens one more lap before closing the run, as a recorder does on its last finish
		// crossing; the readers still list only the two closed laps.
		db.nuovoGiro();
		db.chiudiRun();
		return (int) db.run;
	}

	// as ProRecorderThread.record: sensors mode 1 and rapid data
	private void rapid(long t, int dt) {
		// rpm is 9000 plus the offset in seconds, so the +45000 ms sample exports rpm 9045.0, gear
		// 3 and tps 75 with millis 45000.
		db.logPROInfo2("sr|1;0.12;-0.30|" + (9000 + dt / 1000) + ";3;75", t);
	}

	// as startStr() twice with the name dialog's Ok
	private int tour() {
		// Vehicle option is read back by Strada as "Vehicle: Moto".
		db.setOptionValue("Vehicle", "Moto");
		db.nuovaStrada();
		db.logStrade(45.0010, 9.0010, 5000000, 50);
		db.logStrade(45.0030, 9.0040, 5030000, 90);
		db.logStrade(45.0060, 9.0080, 5060000, 70);
		// 754000 ms shows as "Duration: 12:34" and 2345 m as "km: 2.3".
		db.chiudiStrada("Colli", 754000, 2345);
		return (int) db.strada;
	}

	private Activity main() {
		// Binds the billing intent to a BillingStandIn instance so RaceTimeActivity can set up;
		// the click then leaves the next started activity for next() to read.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingStandIn());
		Activity a = Robolectric.buildActivity(RaceTimeActivity.class).setup().get();
		find(a, is("MY TIMES")).performClick();
		return a;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() drives the activity through create, start and resume, so views and tables are
		// built on return.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Intent next(Activity a, Class<?> c) {
		// Pops the next started intent and fails unless it targets class c; a missing intent ends
		// in a NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String text(View v) {
		// Views without text yield "", so text predicates never match layouts or images.
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	private static Predicate<View> is(String t) {
		return v -> text(v).equals(t);
	}

	private static View find(Activity a, Predicate<View> p) {
		return find(a.getWindow().getDecorView(), p);
	}

	/**
	 * Pre-order depth-first search: the view itself is tested before its children, and the first
	 * match wins, or null if none.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	private static TableLayout table(Activity a) {
		return (TableLayout) find(a, v -> v instanceof TableLayout);
	}

	/**
	 * Joins a row's cells with "|", empty cells included, e.g. "1|1:02:000||+0.800|120|Analysis".
	 */
	private static String row(View r) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((TableRow) r).getChildCount(); i++)
			s.append(i > 0 ? "|" : "").append(text(((TableRow) r).getChildAt(i)));
		return s.toString();
	}

	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void tap(View g, float x) {
		// A down at time 0 and an up at 50 ms at the same x, with y fixed at 10.
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void tempi() {
		// With both a run and a tour recorded, MY TIMES opens Tempi, which then branches to
		// circuits or tours.
		run();
		tour();
		Tempi t = open(Tempi.class, next(main(), Tempi.class));
		find(t, is("Circuits")).performClick();
		next(t, Lettura.class);
		find(t, is("Tours")).performClick();
		next(t, LetturaStrade.class);
	}

	@Test
	public void lettura() {
		run();
		// With only a run recorded, MY TIMES goes straight to Lettura.
		Lettura l = open(Lettura.class, next(main(), Lettura.class));
		TableLayout tl = table(l);
		// Header plus one row for the single track, showing its best lap.
		assertEquals(2, tl.getChildCount());
		assertEquals("Circuito Uno|1:01:200", row(tl.getChildAt(1)));
		tl.getChildAt(1).performClick();
		assertEquals(2001, next(l, LetturaRun.class).getIntExtra(LetturaRun.IDPISTA, 0));
	}

	@Test
	public void letturaRun() {
		int id = run();
		LetturaRun l = open(LetturaRun.class, new Intent(ctx, LetturaRun.class).putExtra(LetturaRun.IDPISTA, 2001));
		TableRow r = (TableRow) table(l).getChildAt(1);
		// Date, best lap, lap count 2 and the Delete cell.
		assertTrue(row(r).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\|1:01:200\\|2\\|Delete"));
		r.performClick();
		assertEquals(id, next(l, LetturaTempi.class).getIntExtra(LetturaTempi.IDRUN, 0));
	}

	@Test
	public void clickDelRemovesRun() {
		int keep = run();
		int id = run();
		LetturaRun l = open(LetturaRun.class, new Intent(ctx, LetturaRun.class).putExtra(LetturaRun.IDPISTA, 2001));
		TableLayout tl = table(l);
		// Header plus one row per run; the row at index 1 is the second run, so runs are listed
		// newest first.
		assertEquals(3, tl.getChildCount());
		View del = find(tl.getChildAt(1), is("Delete"));
		del.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, tl.getChildCount());
		del.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, tl.getChildCount());
		// Row view ids are run ids, so the surviving row carries the first run's id.
		assertEquals(keep, tl.getChildAt(1).getId());
		assertEquals(1, db.getRun(2001).size());
		assertEquals(0, db.getGiri(id).size());
		assertFalse(db.isRunPro2(id));
		// Reopening with the same intent confirms the delete reached the database, not just the
		// table.
		assertEquals(1, table(open(LetturaRun.class, l.getIntent())).getChildCount() - 1);
	}

	@Test
	public void runInfoWithoutSplitsAndPro2WithoutGpsLog() {
		// With every split row removed, index 7 of the run info is empty.
		db.getWritableDatabase().delete("intermedic", null, null);
		assertEquals("", db.getRunInfo(run())[7]);
		db.nuovoRun();
		db.nuovoGiro();
		rapid(1000000, 0);
		db.chiudiGiro(30000, 100);
		// A lap with rapid data but no GPS log still yields one time sample.
		assertEquals(1, db.getlogPro2((int) db.run, 1).timeData.length);
	}

	@Test
	public void letturaTempi() {
		int id = run();
		LetturaTempi l = open(LetturaTempi.class, new Intent(ctx, LetturaTempi.class).putExtra(LetturaTempi.IDRUN, id));
		TableLayout tl = table(l);
		// Header plus, per lap, one lap row and two split rows: 1 + 2 × 3 = 7.
		assertEquals(7, tl.getChildCount());
		// Lap 1 is 62000 − 61200 = 800 ms off the record and has no previous lap.
		assertEquals("1|1:02:000||+0.800|120|Analysis", row(tl.getChildAt(1)));
		assertEquals("  S1|0:30:000||+1.000||", row(tl.getChildAt(2)));
		assertEquals("2|1:01:200|-0.800|0.000|125|Analysis", row(tl.getChildAt(4)));
		// Lap 2's S2 is 32200 against 32000 both in lap 1 and at best, so both gaps read +0.200.
		assertEquals("  S2|0:32:200|+0.200|+0.200||", row(tl.getChildAt(6)));
		assertEquals(View.GONE, tl.getChildAt(5).getVisibility());
		// Clicking a lap row shows its split rows and hides lap 1's; a second click hides them
		// again.
		tl.getChildAt(4).performClick();
		assertEquals(View.VISIBLE, tl.getChildAt(5).getVisibility());
		assertEquals(View.VISIBLE, tl.getChildAt(6).getVisibility());
		assertEquals(View.GONE, tl.getChildAt(2).getVisibility());
		tl.getChildAt(4).performClick();
		assertEquals(View.GONE, tl.getChildAt(6).getVisibility());
		find(tl.getChildAt(4), is("Analysis")).performClick();
		Intent i = next(l, Analisi.class);
		assertEquals(id, i.getIntExtra(Analisi.IDRUNANALISI, 0));
		assertEquals(2, i.getIntExtra(Analisi.IDGIROANALISI, 0));
	}

	@Test
	public void exportRun() throws Exception {
		int id = run();
		LetturaTempi l = open(LetturaTempi.class, new Intent(ctx, LetturaTempi.class).putExtra(LetturaTempi.IDRUN, id));
		find(l, is("Export")).performClick();
		File f = new File(l.getExternalFilesDir(null), "ciao.txt");
		// The export goes to ciao.txt in the external files dir and the toast shows its path.
		assertEquals(f.getPath(), ShadowToast.getTextOfLatestToast());
		String s = new String(Files.readAllBytes(f.toPath()));
		assertTrue(s.contains("<tempo>1:02:000</tempo>\n<diffp></diffp>\n<diffb>+0.800</diffb>\n<velmax>120</velmax>"));
		assertTrue(s.contains("<tempo>0:29:000</tempo>\n<diffp>-1.000</diffp>\n<diffb>0.000</diffb>"));
		// GPS samples keep absolute millis (1045000), while the rapid samples below are offsets
		// within the lap (45000).
		assertTrue(s.contains("<lat>45.0035</lat>\n<long>9.001</long>\n<velocita>140.0</velocita>\n<millis>1045000</millis>"));
		assertTrue(s.contains("<type>1</type>\n<rpm>9045.0</rpm>\n<gear>3.0</gear>\n<tps>75.0</tps>\n<lambda>0.0</lambda>\n<millis>45000</millis>"));
		assertTrue(s.endsWith("</logpro2>\n</run>\n"));
	}

	@Test
	public void letturaStradeAndStrada() {
		int id = tour();
		LetturaStrade ls = open(LetturaStrade.class, next(main(), LetturaStrade.class));
		TableRow r = (TableRow) table(ls).getChildAt(1);
		// Name, date and distance rounded to one decimal (2345 m → 2.3).
		assertTrue(row(r).matches("Colli\\|\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\|2.3"));
		r.performClick();
		Strada s = open(Strada.class, next(ls, Strada.class));
		assertEquals(id, s.getIntent().getIntExtra(Strada.IDSTRADA, 0));
		for (String t : new String[] {"Colli", "km: 2.3", "Duration: 12:34", "Vehicle: Moto"})
			assertTrue(t, find(s, is(t)) != null);
		find(s, is("Analysis")).performClick();
		assertEquals(id, next(s, Analisi.class).getIntExtra(Analisi.IDSTRADAANALISI, 0));
	}

	@Test
	public void stradaDeleteRemovesTour() {
		int id = tour();
		// Adds rapid data to the tour so the isStradePro2 check after the delete has something to
		// lose.
		db.logPROInfoStrade2("r|9000;3;75", 5030000);
		Strada s = open(Strada.class, new Intent(ctx, Strada.class).putExtra(Strada.IDSTRADA, id));
		find(s, is("Delete")).performClick();
		assertTrue(s.isFinishing());
		assertEquals(0, db.getTours().size());
		assertEquals(0, db.getLogStrada(id).size());
		assertFalse(db.isStradePro2(id));
	}

	@Test
	public void exportTour() throws Exception {
		int id = tour();
		Strada s = open(Strada.class, new Intent(ctx, Strada.class).putExtra(Strada.IDSTRADA, id));
		find(s, is("Export")).performClick();
		File f = new File(s.getExternalFilesDir(null), "ciao.txt");
		assertEquals(f.getPath(), ShadowToast.getTextOfLatestToast());
		String t = new String(Files.readAllBytes(f.toPath()));
		assertTrue(t.contains("<t>\n<lat>45.003</lat>\n<long>9.004</long>\n<velocita>90.0</velocita>\n<millis>5030000</millis>\n</t>"));
		assertTrue(t.endsWith("</logpro2>\n</strada>\n"));
	}

	@Test
	public void analisiRunShowsRapidCharts() throws Exception {
		int id = run();
		Analisi a = open(Analisi.class, new Intent(ctx, Analisi.class).putExtra(Analisi.IDRUNANALISI, id).putExtra(Analisi.IDGIROANALISI, 2));
		int[] grafici = {R.id.graficoAnalisi1, R.id.graficoAnalisi2, R.id.graficoAnalisi3, R.id.graficoAnalisi4,
				R.id.graficoAnalisi5, R.id.graficoAnalisi6, R.id.etic3, R.id.etic4, R.id.etic5, R.id.etic6};
		for (int g : grafici)
			assertEquals(View.VISIBLE, a.findViewById(g).getVisibility());
		// 150 km/h is the highest speed logged by run().
		assertEquals("Max " + a.getString(R.string.veloc) + ": 150km/h", text(a.findViewById(R.id.eticVelMax)));
		View g = a.findViewById(R.id.graficoAnalisi);
		View m = a.findViewById(R.id.pistaAnalisi);
		// A tap at the right edge moves the cursor past the middle and the map point to the finish
		// position.
		tap(g, g.getWidth() - 1);
		int fine = (Integer) get(g, "xLinea");
		assertTrue(fine > g.getWidth() / 2);
		assertEquals(45.00051, (Double) get(m, "lati"), 1e-5);
		assertEquals("90", get(g, "value"));
		assertEquals("9015.0", get(a.findViewById(R.id.graficoAnalisi3), "value"));
		assertEquals("3.0", get(a.findViewById(R.id.graficoAnalisi4), "value"));
		assertEquals("75.0", get(a.findViewById(R.id.graficoAnalisi5), "value"));
		assertEquals("0.0", get(a.findViewById(R.id.graficoAnalisi6), "value"));
		// A tap at a third of the width moves the cursor left and the map to the +45000 ms point.
		tap(g, g.getWidth() / 3);
		assertTrue((Integer) get(g, "xLinea") < fine);
		assertEquals(45.0035, (Double) get(m, "lati"), 1e-5);
		assertEquals(9.0010, (Double) get(m, "longi"), 1e-5);
	}

	@Test
	public void analisiTour() throws Exception {
		int id = tour();
		Analisi a = open(Analisi.class, new Intent(ctx, Analisi.class).putExtra(Analisi.IDSTRADAANALISI, id));
		assertEquals(View.VISIBLE, a.findViewById(R.id.graficoAnalisi).getVisibility());
		// A tour has no rapid data, so only the speed chart is shown.
		assertEquals(View.GONE, a.findViewById(R.id.graficoAnalisi1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.graficoAnalisi3).getVisibility());
		View g = a.findViewById(R.id.graficoAnalisi);
		View m = a.findViewById(R.id.pistaAnalisi);
		tap(g, g.getWidth() - 1);
		assertEquals(45.0060, (Double) get(m, "lati"), 1e-5);
		assertEquals(9.0080, (Double) get(m, "longi"), 1e-5);
		assertEquals("70", get(g, "value"));
		tap(g, g.getWidth() / 3);
		assertEquals(45.0030, (Double) get(m, "lati"), 1e-5);
		assertEquals("90", get(g, "value"));
	}

	@Test
	public void pistaDisplayTakesWesternAndSouthernPositions() {
		// Southern and western coordinates (both negative) are accepted, and the first track
		// returned for them has its third entry filled.
		PistaDisplay p = open(PistaDisplay.class, new Intent(ctx, PistaDisplay.class).putExtra(PistaDisplay.IDPISTA, 2001)
				.putExtra("it.racetime.LATI", -33.9).putExtra("it.racetime.LONGI", -70.6));
		assertEquals(View.VISIBLE, p.findViewById(R.id.button2).getVisibility());
		assertNotNull(db.getAllPiste(-33.9, -70.6)[0][2]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawnViews() {
		Long[] x = new Long[300];
		Double[] y = new Double[300];
		for (int i = 0; i < 300; i++) {
			// 300 points one second apart with a 120000 ms gap after index 99, so x[299] = 419000.
			x[i] = i * 1000L + (i < 100 ? 0 : 120000);
			y[i] = (double) i;
		}
		Grafico g = new Grafico(ctx, null);
		g.setDati(x, y, x[299], 3, false);
		int w = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
		g.measure(w, w);
		// Replacing the data and remeasuring at 400 px maps pixel 380 to the last point, 2000 ms.
		g.setDati(new Long[] {0L, 1000L, 2000L}, new Double[] {1.0, 2.0, 3.0}, 2000, 3, false);
		g.forceLayout();
		g.measure(w, w);
		assertEquals(2000, g.getTime(380));
		Barra b = new Barra(ctx, null);
		b.layout(0, 0, 100, 40);
		b.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		// With the track image deleted, both map views must still accept the track without
		// throwing.
		new File(ctx.getFilesDir(), "piste/2001.jpg").delete();
		new Mappa(ctx, null).setPista(db.getPista(2001));
		new VisualizzaMappa(ctx, null).setPista(db.getPista(2001));
	}

	@Test
	public void runDifferencesAndRecords() {
		Run r = new Run();
		// Lap times 62000, 61200, 61200, 65000; the last lap has no splits.
		r.setGiro(62000, new long[] {30000, 32000}, 120);
		r.setGiro(61200, new long[] {29000}, 125);
		r.setGiro(61200, new long[] {31000, 30200}, 118);
		r.setGiro(65000, new long[0], 100);
		// Laps 1 and 2 tie at 61200 and the earlier one is the record.
		assertEquals(1, r.getRecord());
		assertEquals("", r.getDifferenzaPrec(0));
		assertEquals("-0.800", r.getDifferenzaPrec(1));
		assertEquals("0.000", r.getDifferenzaPrec(2));
		// 65000 − 61200 = +3.800 against the previous lap.
		assertEquals("+3.800", r.getDifferenzaPrec(3));
		assertEquals("+0.800", r.getDifferenzaRecord(0));
		assertEquals("0.000", r.getDifferenzaRecord(2));
		assertEquals(1, r.getRecordInt(0));
		// Best S2 is lap 2's 30200 (lap 0 has 32000, lap 1 none); no lap has a third split, giving
		// −1 and time 0.
		assertEquals(2, r.getRecordInt(1));
		assertEquals(30200, r.getRecordIntTime(1));
		assertEquals(-1, r.getRecordInt(2));
		assertEquals(0, r.getRecordIntTime(2));
		assertArrayEquals(new String[] {"", ""}, r.getDifferenzaPrecInt(0));
		// Lap 2's S1 31000 against lap 1's 29000 is +2.000; lap 1 has no S2, so that gap is empty.
		assertArrayEquals(new String[] {"+2.000", ""}, r.getDifferenzaPrecInt(2));
		// Lap 0 against the best splits: 30000 − 29000 = +1.000 and 32000 − 30200 = +1.800.
		assertArrayEquals(new String[] {"+1.000", "+1.800"}, r.getDifferenzaRecordInt(0));
		assertArrayEquals(new String[] {"+2.000", "0.000"}, r.getDifferenzaRecordInt(2));
		assertNull(r.getIntermedi(3));
		assertEquals(0, r.getDifferenzaRecordInt(3).length);
		// Minutes, two-digit seconds and three-digit ms: 83456 → 1:23:456, 5007 → 0:05:007;
		// without minutes 83045 → 83.045.
		assertEquals("1:23:456", Run.formatTempo(83456));
		assertEquals("0:05:007", Run.formatTempo(5007));
		assertEquals("83.045", Run.formatTempoNoMinuti(83045));
	}
}
