/*
 * Drives the track download, track display and PRO account screens against StandInServer, which su
 * starts before each test and some tests stop midway to make the server unreachable. Track data
 * lives in the piste folder under the app's files dir and in the DatabaseHandler tables: tracce
 * seeds both from files under stubs, and corsa gives a track a run so that it counts as used.
 * Downloads and server replies arrive asynchronously, so tests poll with until, which idles the
 * main looper between checks. Widgets are found by their visible text through trova, which
 * OptionsTest also uses.
 */
package it.solmenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Shared application context; the activities built here write to the same files dir and
	 * database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Folder holding each track's .dat and .jpg files and the num file; assertions on its listing
	 * check which maps a screen kept or deleted.
	 */
	private final File dir = new File(app.getFilesDir(), "piste");
	/**
	 * Opened on the same context as the activities, so it sees their writes and can seed data
	 * before a screen opens.
	 */
	private final DatabaseHandler db = new DatabaseHandler(app);

	@Before
	public void su() throws Exception {
		// Restarted before every test because several tests stop it to check the
		// unreachable-server path.
		StandInServer.start();
		dir.mkdir(); // made by RaceTimeActivity, the host of these screens
	}

	@AfterClass
	public static void giu() {
		// Final stop after the whole class, since a test may end with the server still running.
		StandInServer.stop();
	}

	@Test
	public void downloaderStoresAreaTracksBehindLicenceAndListsThemByDistance() throws Exception {
		// This position is 0.1 km from Circuito Uno and 0.6 km from Circuito Due, as the rows
		// asserted below show.
		AndroidFileDownloader a = scarica(45.0005, 9.0020);
		TableLayout aree = a.findViewById(R.id.tabella), piste = a.findViewById(R.id.tabella2);
		click(a, "Update tracks");
		// The two trailing spaces are part of the button text, and trova needs an exact match.
		click(a, "Update  ");
		// Updating an area first asks for the full version; the download starts only once the
		// licence callback allows it.
		assertEquals("Full version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Passing 2000 selects the area whose files appear as 2001 and 2002; allow(0) starts the
		// download on a background thread.
		new MyLicenseCheckerCallback(null, app.getFilesDir() + "", a, 2000).allow(0);
		// Three children means the header row plus the two downloaded tracks.
		until(() -> piste.getChildCount() == 3);
		// Rows are sorted nearest first, so the 0.1 km track comes before the 0.6 km one.
		assertEquals("Circuito Uno|0.1 km|", riga(piste, 1));
		assertEquals("Circuito Due|0.6 km|", riga(piste, 2));
		// Lets the posted layout pass run so row widths are real before the bounds check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewGroup tr = (ViewGroup) piste.getChildAt(1);
		// The distance cell must end inside the row's right padding and not be pushed past the row
		// edge.
		assertTrue(tr.getChildAt(1).getRight() <= tr.getWidth() - tr.getPaddingRight());
		// The area row shows its name, its track count (2) and its update button.
		assertEquals("Test|2|Update  |", riga(aree, 1));
		assertEquals("[2001.jpg, 2002.jpg]", new TreeSet<>(Arrays.asList(dir.list())).toString());
		// Row 1 is the nearest track, so the started PistaDisplay carries id 2001.
		piste.getChildAt(1).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PistaDisplay.class.getName(), i.getComponent().getClassName());
		assertEquals(2001, i.getIntExtra(PistaDisplay.IDPISTA, 0));
		// Result code 2 is what PistaDisplay returns after a track is chosen for the main screen,
		// and the downloader then closes itself.
		shadowOf(a).receiveResult(i, 2, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void optimiseRemovesTracksWithoutRunsAndTheirMaps() throws Exception {
		// Both tracks exist, but only 2001 gets a run, so optimising should keep 2001 and drop
		// 2002.
		tracce();
		corsa(2001);
		// At (0, 0) the distance column is empty, so rows read "name||".
		AndroidFileDownloader a = scarica(0, 0);
		TableLayout piste = a.findViewById(R.id.tabella2);
		assertEquals("Circuito Due||", riga(piste, 1));
		click(a, "Optimise memory");
		// Optimising asks for confirmation; idling afterwards lets the table refresh run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Header plus the single remaining track.
		assertEquals(2, piste.getChildCount());
		assertEquals("Circuito Uno||", riga(piste, 1));
		// The area's track count falls from 2 to 1.
		assertEquals("Test|1|Update  |", riga((TableLayout) a.findViewById(R.id.tabella), 1));
		assertTrue(new File(dir, "2001.jpg").exists());
		assertFalse(new File(dir, "2002.jpg").exists());
	}

	@Test
	public void downloaderReportsMissingFileCancelServerDownAndOffline() throws Exception {
		AndroidFileDownloader a = scarica(0, 0);
		// Area 3000 has no files on the server, so the download must end with a toast and clear
		// the downloading flag.
		new MyLicenseCheckerCallback(null, app.getFilesDir() + "", a, 3000).allow(0);
		toast("File not found");
		assertFalse(a.downloading);
		// Kept so the loop below can tell when the next download opens a new dialog.
		Dialog prima = ShadowDialog.getLatestDialog();
		MyLicenseCheckerCallback cb = new MyLicenseCheckerCallback(null, app.getFilesDir() + "", a, 2000);
		cb.allow(0);
		// Waits for the worker thread, then runs at most 20 main-looper tasks until its progress
		// dialog has been shown.
		cb.downloaderThread.join(10000);
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == prima; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Cancelling the progress dialog must stop the download, hide the dialog and reset the
		// flag.
		ShadowDialog.getLatestDialog().cancel();
		toast("Download cancelled");
		assertFalse(ShadowDialog.getLatestDialog().isShowing() || a.downloading);
		// A third, uncancelled download completes normally, so the screen still works after a
		// cancel.
		new MyLicenseCheckerCallback(null, app.getFilesDir() + "", a, 2000).allow(0);
		TableLayout piste = a.findViewById(R.id.tabella2);
		until(() -> piste.getChildCount() == 3);
		String errore = a.getString(R.string.erroreConnessione);
		// With the server down, a freshly opened downloader must show the connection error text
		// and leave no dialog showing.
		StandInServer.stop();
		AndroidFileDownloader b = apri(AndroidFileDownloader.class);
		until(() -> errore.equals(testo(b, R.id.errore)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With no active network the error is shown at once, without polling.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AndroidFileDownloader c = apri(AndroidFileDownloader.class);
		assertEquals(errore, testo(c, R.id.errore));
		click(c, "Update tracks");
		// Updating while offline hides the area table.
		assertEquals(View.GONE, c.findViewById(R.id.tabella).getVisibility());
	}

	@Test
	public void pistaDisplayDrawsMapOpensTimesAndSelectsTrackForMainScreen() throws Exception {
		tracce();
		corsa(2001);
		// The coordinates passed in place the rider near the track, and the run added by corsa
		// makes the delete button stay hidden.
		PistaDisplay p = Robolectric.buildActivity(PistaDisplay.class, new Intent(app, PistaDisplay.class)
				.putExtra(PistaDisplay.IDPISTA, 2001).putExtra("it.racetime.LATI", 45.01).putExtra("it.racetime.LONGI", 9.002)).setup().get();
		assertEquals("RaceTime - Circuito Uno", p.getTitle().toString());
		assertTrue(p.findViewById(R.id.pista).getHeight() > 0);
		assertFalse(p.findViewById(R.id.button3).isShown());
		p.findViewById(R.id.button1).performClick();
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(LetturaRun.class.getName(), i.getComponent().getClassName());
		assertEquals(2001, i.getIntExtra(PistaDisplay.IDPISTA, 0));
		// Choosing the track for the main screen returns result code 2 and closes, which the
		// downloader test relies on.
		p.findViewById(R.id.button2).performClick();
		i = shadowOf(p).getNextStartedActivity();
		assertEquals(RaceTimeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2001, i.getIntExtra(PistaDisplay.IDPISTA, 0));
		assertEquals(2, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
	}

	@Test
	public void pistaDisplayDeletesTrackWithoutRunsAndItsMap() throws Exception {
		tracce();
		PistaDisplay p = Robolectric.buildActivity(PistaDisplay.class,
				new Intent(app, PistaDisplay.class).putExtra(PistaDisplay.IDPISTA, 2002)).setup().get();
		// Without runs, the buttons for times and for selecting the track are hidden and only
		// delete is offered.
		assertFalse(p.findViewById(R.id.button1).isShown() || p.findViewById(R.id.button2).isShown());
		p.findViewById(R.id.button3).performClick();
		// Deleting removes the track row, leaving only 2001, and its map file.
		assertArrayEquals(new int[] { 2001 }, db.getAllIdPiste());
		assertFalse(new File(dir, "2002.jpg").exists());
		assertTrue(p.isFinishing());
	}

	@Test
	public void racetimeProRegistersEditsLogsOutAndLogsIn() throws Exception {
		// The nanoTime suffix keeps the address new on every run, so registration is not refused
		// as already used.
		String email = "ada" + System.nanoTime() + "@b.it";
		// Index 3 of the user row is the account id, which must survive the edit and re-login
		// below.
		String id = registra(email)[3];
		RacetimePro a = apri(RacetimePro.class);
		// With a user stored, the form's submit button turns into "Save changes".
		assertEquals("Save changes", testo(a, R.id.button1));
		// Fields in invia order: name, email, new password, repeated password, old password.
		invia(a, "Bea", email, "password2", "password2", "password1");
		until(() -> a.findViewById(R.id.regOk).isShown());
		assertEquals(a.getString(R.string.fraseSModifica), testo(a, R.id.testoRegOk));
		assertArrayEquals(new String[] { "Bea", email, "password2", id }, db.getUser());
		click(a, "Logout");
		// Logout clears the stored user, so its name reads back null.
		assertNull(db.getUser()[0]);
		accedi(a, email, "password2");
		until(() -> a.findViewById(R.id.regOk).isShown());
		assertEquals(a.getString(R.string.fraseSLogin), testo(a, R.id.testoRegOk));
		assertArrayEquals(new String[] { "Bea", email, "password2", id }, db.getUser());
	}

	@Test
	public void racetimeProFieldChecksShowTheirMessages() throws Exception {
		RacetimePro a = apri(RacetimePro.class);
		// Each registration row fails one check, listed in the same order as msg; the last row is
		// valid but the privacy box is still unticked.
		String[][] reg = { { "Ada", "a@b.it", "password1", "password2" }, { "", "a@b.it", "password1", "password1" },
				{ "Ada", "a@b.it", "short", "short" }, { "Ada", "", "password1", "password1" },
				{ "Ada", "a.example", "password1", "password1" }, { "Ada", "a@b.it", "password1", "password1" } };
		int[] msg = { R.string.pswMatch, R.string.insName, R.string.pswLength, R.string.insEmail, R.string.insValidEmail, R.string.insPrivacy };
		for (int i = 0; i < reg.length; i++)
			campo(a, msg[i], reg[i][0], reg[i][1], reg[i][2], reg[i][3], "");
		// Two values route campo to the login form instead of registration.
		campo(a, R.string.pswLength, "a@b.it", "short");
		campo(a, R.string.insEmail, "", "password1");
		campo(a, R.string.insValidEmail, "a.example", "password1");
		// A stored user switches the screen to edit mode, where the first five checks are
		// repeated.
		db.userInsert("Ada", "a@b.it", "password1", 7);
		RacetimePro m = apri(RacetimePro.class);
		for (int i = 0; i < 5; i++)
			campo(m, msg[i], reg[i][0], reg[i][1], reg[i][2], reg[i][3], i == 2 ? "password1" : "");
		// All of these failures are reported by toast and none by dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void racetimeProShowsServerRefusals() throws Exception {
		String email = "bea" + System.nanoTime() + "@b.it";
		registra(email);
		RacetimePro a = apri(RacetimePro.class);
		invia(a, "Ada", email, "password2", "password2", "wrongpass");
		// Old password is wrong, so the server refuses the change.
		toast("Vecchia password non corretta");
		click(a, "Logout");
		// After logout the privacy box must be ticked again before registering.
		a.findViewById(R.id.checkPri).performClick();
		invia(a, "Ada", email, "password1", "password1", "");
		// Registering an address that already exists is refused with emailEx.
		toast(a.getString(R.string.emailEx));
		accedi(a, email, "password9");
		toast(a.getString(R.string.wrongPsw));
		StandInServer.stop();
		accedi(a, email, "password1");
		// With the server stopped the toast carries extra detail after the prefix, so only the
		// prefix is compared.
		until(() -> ShadowToast.getTextOfLatestToast().startsWith("Server error :"));
	}

	@Test
	public void proCheckRepliesReachLetturaTempiAndStrada() throws Exception {
		// Registering leaves a logged-in user whose PRO check succeeds.
		registra("cy" + System.nanoTime() + "@b.it");
		risposta("OK");
		db.userLogout();
		// A user the server does not know as registered, so both screens must report PRO: KO.
		db.userInsert("Ada", "a@b.it", "password1", 99999);
		risposta("PRO: KO");
		StandInServer.stop();
		// Restarted with a handler that answers every request with status 500 and an HTML body,
		// which must show as a server error.
		StandInServer.start(ex -> {
			ex.sendResponseHeaders(500, 0);
			ex.getResponseBody().write("<html>Internal Server Error</html>".getBytes());
			ex.close();
		});
		risposta("PRO: server error");
		StandInServer.stop();
		// A stopped server gives the same message as a 500 reply.
		risposta("PRO: server error");
	}

	private void risposta(String atteso) throws Exception {
		// Both screens run the PRO check on opening and show the reply as text somewhere in their
		// view tree.
		for (Class<? extends Activity> c : Arrays.asList(LetturaTempi.class, Strada.class)) {
			Activity a = apri(c);
			until(() -> trova(a.getWindow().getDecorView(), atteso) != null);
		}
	}

	private String[] registra(String email) throws Exception {
		RacetimePro a = apri(RacetimePro.class);
		a.findViewById(R.id.checkPri).performClick();
		invia(a, "Ada", email, "password1", "password1", "");
		until(() -> a.findViewById(R.id.regOk).isShown());
		assertEquals(a.getString(R.string.fraseSRegistrazione), testo(a, R.id.testoRegOk));
		String[] u = db.getUser();
		// Email and password are compared together so a single assertion checks both stored
		// fields.
		assertEquals(email + "password1", u[1] + u[2]);
		return u;
	}

	/**
	 * Two values mean login (email, password); otherwise the values go to invia, which needs at
	 * least five.
	 */
	private void campo(RacetimePro a, int msg, String... v) {
		if (v.length == 2)
			accedi(a, v[0], v[1]);
		else
			invia(a, v);
		// Compares the latest toast, so a check that showed no toast fails against an earlier one.
		assertEquals(a.getString(msg), ShadowToast.getTextOfLatestToast());
	}

	private static void invia(Activity a, String... v) {
		// Order must match the values passed to invia: name, email, password, repeated password,
		// old password.
		int[] ids = { R.id.txNome, R.id.txEmail, R.id.txPsw, R.id.txPsw2, R.id.txVecchiaPassword };
		for (int i = 0; i < ids.length; i++)
			((TextView) a.findViewById(ids[i])).setText(v[i]);
		a.findViewById(R.id.button1).performClick();
	}

	private static void accedi(Activity a, String email, String psw) {
		((TextView) a.findViewById(R.id.txEmailLogin)).setText(email);
		((TextView) a.findViewById(R.id.txPswLogin)).setText(psw);
		click(a, "Login");
	}

	private void tracce() throws Exception {
		// Writes "2" as the track count in num, then copies both tracks' data and maps before the
		// database is built from that folder for area 2000.
		Files.write(new File(dir, "num").toPath(), "2".getBytes());
		for (String f : new String[] { "2001.dat", "2002.dat", "2001.jpg", "2002.jpg" })
			Files.copy(new File("stubs/data/data/2000", f).toPath(), new File(dir, f).toPath());
		db.inizializza(dir.getPath(), 2000);
	}

	/**
	 * Records one closed lap on the given track, which is enough for screens to treat the track as
	 * having runs.
	 */
	private void corsa(int pista) {
		db.pista = db.getPista(pista);
		db.nuovoRun();
		db.nuovoGiro();
		db.chiudiGiro(60000, 100);
	}

	private AndroidFileDownloader scarica(double lat, double lng) throws Exception {
		AndroidFileDownloader a = Robolectric.buildActivity(AndroidFileDownloader.class, new Intent(app, AndroidFileDownloader.class)
				.putExtra(AndroidFileDownloader.LATITUDE_C, lat).putExtra(AndroidFileDownloader.LONGITUDE_C, lng)).setup().get();
		TableLayout aree = a.findViewById(R.id.tabella);
		// Two children, the header plus one area, means the area list has loaded from the server.
		until(() -> aree.getChildCount() == 2);
		return a;
	}

	private static <T extends Activity> T apri(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	private static void toast(String t) throws Exception {
		until(() -> t.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void until(BooleanSupplier c) throws Exception {
		// Polls for up to 30 seconds, idling the main looper and sleeping 20 ms each round; the
		// final assertion fails the test if the condition never held.
		for (long fine = System.nanoTime() + 30_000_000_000L; !c.getAsBoolean() && System.nanoTime() < fine;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(c.getAsBoolean());
	}

	private static String riga(TableLayout tl, int r) {
		ViewGroup tr = (ViewGroup) tl.getChildAt(r);
		// Each cell is followed by "|", so a row always ends in "|" and an empty cell gives "||".
		String s = "";
		for (int k = 0; k < tr.getChildCount(); k++)
			s += ((TextView) tr.getChildAt(k)).getText() + "|";
		return s;
	}

	private static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, String t) {
		// Throws NullPointerException if no view shows exactly this text.
		trova(a.getWindow().getDecorView(), t).performClick();
	}

	/**
	 * Depth-first search returning the first TextView whose text equals t exactly, or null; shared
	 * with OptionsTest.
	 */
	static View trova(View v, String t) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(t))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = trova(((ViewGroup) v).getChildAt(i), t);
			if (f != null)
				return f;
		}
		return null;
	}
}
