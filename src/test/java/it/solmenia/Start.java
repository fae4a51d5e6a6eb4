package it.solmenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host. Run as mvn -q test -Dtest=Start [-Dactivity=Name]; it launches the
 * activity (any but the launcher with the ids of a stored track, run and tour and a position near
 * them as extras) on a phone-sized screen with the server stand-ins up and the billing stand-in
 * bound, lets the main looper run a few seconds of real time, writes target/screens/Name.png and
 * prints the texts that are visible.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "RaceTimeActivity");
		standin.StandInServer.start();
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingStandIn());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("it.solmenia." + name);
		Activity activity = Robolectric.buildActivity(c, name.equals("RaceTimeActivity") ? null : seed()).setup().get();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(root);
	}

	/** Stores what a user would have: the stand-in's tracks, a run with a lap and a tour, through the app's own calls. */
	private static Intent seed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File piste = new File(app.getFilesDir(), "piste");
		piste.mkdirs();
		for (String f : new String[] { "app/2000/num", "data/2000/2001.dat", "data/2000/2001.jpg", "data/2000/2002.dat", "data/2000/2002.jpg" })
			Files.copy(Paths.get("stubs/data", f), new File(piste, new File(f).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		DatabaseHandler db = new DatabaseHandler(app);
		db.inizializza(piste.getPath(), 2000);
		db.pista = db.getPista(2001);
		long t = System.currentTimeMillis();
		db.nuovoRun();
		db.nuovoGiro();
		db.log(9.0010, 45.0005, t, 80);
		db.log(9.0030, 45.0035, t + 30000, 95);
		db.addInt(30000, 1);
		db.chiudiGiro(61000, 95);
		db.chiudiRun();
		db.nuovaStrada();
		db.logStrade(9.0010, 45.0005, t, 60);
		db.logStrade(9.0030, 45.0035, t + 60000, 70);
		db.chiudiStrada("Tour", 60000, 500);
		return new Intent().putExtra("it.racetime.IDPISTA", 2001).putExtra("it.racetime.IDRUN", (int) db.run)
				.putExtra("it.racetime.IDSTRADA", (int) db.strada).putExtra(Analisi.IDRUNANALISI, (int) db.run)
				.putExtra(Analisi.IDGIROANALISI, 1)
				.putExtra("it.racetime.LATI", 45.0).putExtra("it.racetime.LONGI", 9.0);
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
