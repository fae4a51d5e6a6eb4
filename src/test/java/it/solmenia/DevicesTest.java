/*
 * Robolectric tests of the Bluetooth screens and services. They cover Devices pairing and
 * discovery, GPSEsterno turning NMEA sentences into mock locations, DevicesBlueBike telemetry,
 * panels, rotation and exit, BlueBikeService reporting a failed connection, and Devices2. The
 * helpers create named fake devices, deliver broadcasts and drain the main looper, write to a fake
 * socket and poll until a condition holds, and read displayed values back out of views.
 */
package it.solmenia;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * This is the default adapter the activities use; its shadow controls the enabled state and
	 * the bonded devices.
	 */
	private final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

	@Test
	public void bluetoothOnListDiscoverConnectOff() {
		Devices a = Robolectric.buildActivity(Devices.class).setup().get();
		View on = a.findViewById(R.id.turnOn), list = a.findViewById(R.id.paired);
		on.performClick();
		// The first enable request is cancelled, so the paired-list button stays disabled.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(list.isEnabled());
		on.performClick();
		// This time the adapter is switched on before RESULT_OK arrives, and the list button
		// becomes enabled.
		shadowOf(bt).setEnabled(true);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(list.isEnabled());
		BluetoothDevice p = device("00:11:22:33:44:55", "GPS-P"), f = device("00:11:22:33:44:66", "GPS-F");
		shadowOf(bt).setBondedDevices(Collections.singleton(p));
		list.performClick();
		ListView lv = a.findViewById(R.id.listView1);
		assertEquals("GPS-P\n00:11:22:33:44:55", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		// Tapping the paired entry starts GPSEsterno with that same device object under
		// Devices.SER_KEY.
		assertSame(p, nextService(GPSEsterno.class).getParcelableExtra(Devices.SER_KEY));
		a.findViewById(R.id.search).performClick();
		assertTrue(bt.isDiscovering());
		bt(a, BluetoothDevice.ACTION_FOUND, f);
		bt(a, BluetoothDevice.ACTION_FOUND, f);
		// The same device found twice produces a single list entry.
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertSame(f, nextService(GPSEsterno.class).getParcelableExtra(Devices.SER_KEY));
		// A connection from a device other than the last one tapped leaves the list enabled. Only
		// GPS-F shows as connected and disables the list; its disconnect enables the list again.
		bt(a, BluetoothDevice.ACTION_ACL_CONNECTED, p);
		assertTrue(list.isEnabled());
		bt(a, BluetoothDevice.ACTION_ACL_CONNECTED, f);
		TextView con = a.findViewById(R.id.connected);
		assertEquals("Connected to: GPS-F", con.getText().toString());
		assertFalse(list.isEnabled());
		bt(a, BluetoothDevice.ACTION_ACL_DISCONNECTED, f);
		assertEquals("No device connected", con.getText().toString());
		assertTrue(list.isEnabled());
		a.findViewById(R.id.search).performClick();
		// A device with no name is found in a second search and tapped, then a disconnect arrives.
		// The test checks only that turning off still works after this.
		bt(a, BluetoothDevice.ACTION_FOUND, bt.getRemoteDevice("00:11:22:33:44:88"));
		lv.performItemClick(null, 0, 0);
		bt(a, BluetoothDevice.ACTION_ACL_DISCONNECTED, f);
		a.findViewById(R.id.turnOff).performClick();
		// Turning off disables the adapter and makes the turn-on button visible again.
		assertFalse(bt.isEnabled());
		assertEquals(View.VISIBLE, on.getVisibility());
	}

	@Test
	public void nmeaSentencesBecomeMockFixes() throws Exception {
		BluetoothDevice d = device("00:11:22:33:44:55", "GPS-P");
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		// The device must be bonded before startCommand runs. The socket the service opens is then
		// read back by reflection from the field mmSocket.
		ServiceController<GPSEsterno> c = Robolectric.buildService(GPSEsterno.class, new Intent().putExtra(Devices.SER_KEY, d)).create().startCommand(0, 1);
		BluetoothSocket s = ReflectionHelpers.getField(c.get(), "mmSocket");
		// Bytes written to this feeder become the socket's input; feed polls because the service
		// parses them off the test thread.
		OutputStream in = shadowOf(s).getInputStreamFeeder();
		Location l = ((MockLocationProvider) ReflectionHelpers.getField(c.get(), "locationProvider")).mockLocation;
		// In this RMC sentence, 4530.000 S is 45°30' south, so −45.5, and 00912.000 W gives −9.2.
		// 10 knots becomes 10 × 1.852 / 3.6 ≈ 5.14 m/s, and the course 84.4 becomes the bearing.
		feed(in, l, "$GPRMC,123519,A,4530.000,S,00912.000,W,10.0,84.4,230394,003.1,W*6A",
				() -> l.getLatitude() == -45.5 && near(l.getLongitude(), -9.2) && near(l.getSpeed(), 10 * 1.852 / 3.6) && near(l.getBearing(), 84.4));
		// Idling the main looper delivers the service's connection toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connected to: GPS-P OK", ShadowToast.getTextOfLatestToast());
		// A VTG sentence changes only the speed: 5 knots ≈ 2.57 m/s.
		feed(in, l, "$GPVTG,054.7,T,034.4,M,005.0,N,009.3,K*48", () -> near(l.getSpeed(), 5 * 1.852 / 3.6));
		// A GSA sentence with fix 3 sets the accuracy to 2.5, its first DOP value.
		feed(in, l, "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", () -> l.getAccuracy() == 2.5f);
		// Three lines arrive in one write. The GSA with fix 1 and the truncated GLL must leave the
		// accuracy at 2.5; only the complete GLL moves the fix to 44, 11, with altitude 0.
		feed(in, l, "$GPGSA,A,1,,,,,,,,,,,,,9.9,9.9,9.9*39\r\n$GPGLL,4530.0\r\n$GPGLL,4400.000,N,01100.000,E,123519,A*2C",
				() -> l.getLatitude() == 44 && near(l.getLongitude(), 11) && l.getAltitude() == 0 && l.getAccuracy() == 2.5f);
		// A GGA sentence sets the position and also the altitude of 545.4 m.
		feed(in, l, "$GPGGA,123519,4530.000,N,00912.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
				() -> l.getLatitude() == 45.5 && near(l.getLongitude(), 9.2) && near(l.getAltitude(), 545.4));
		c.destroy();
		// Destroying the service closes its socket.
		assertFalse(s.isConnected());
	}

	@Test
	public void telemetryUpdatesValuesBarsLedsAndGraphs() {
		DevicesBlueBike a = Robolectric.buildActivity(DevicesBlueBike.class).setup().get();
		send(a, 1, 3, 1, pkt());
		// shown lists, in order: the seven text values, the three bar values, the two LED
		// statuses, and the points of the two graphs.
		assertEquals(List.of("8000", "3", "80", "12", "+12%", "30.0°", "map 1", 75, 40, 60, 2, 2, List.of(8000), List.of(3)), shown(a));
	}

	@Test
	public void telemetryRules() {
		DevicesBlueBike a = Robolectric.buildActivity(DevicesBlueBike.class).setup().get();
		send(a, 1, 3, 0, pkt(16, 0, 5, 95, 9, 5, 8, 10, 17, 0, 7, 0));
		// With these overrides and switch 0, the gear reads N, the map text is "-", both LEDs are
		// off (status 1), and the second graph records 0.
		assertEquals(List.of("8000", "N", "80", "12", "-5%", "30.0°", "-", -50, 40, 60, 1, 1, List.of(8000), List.of(0)), shown(a));
		send(a, 0, 5, 1, pkt(16, 7, 9, 5, 7, 128));
		// The first graph gains a second point while the second graph keeps its single 0.
		assertEquals(List.of("8000", "N", "80", "12", "+12%", "30.0°", "map 2", 75, 40, 60, 2, 2, List.of(8000, 8000), List.of(0)), shown(a));
		send(a, 0, 5, 1, pkt(9, 100));
		send(a, 0, 5, 1, new byte[17]);
		send(a, 0, 5, 1, pkt(0, 1, 1, 0));
		// Of the three extra packets, only one adds a point to the first graph, and the map text
		// ends as "map ?".
		assertEquals(List.of("map ?", List.of(8000, 8000, 8000)), List.of(shown(a).get(6), shown(a).get(12)));
	}

	@Test
	public void panelsRotateAndExit() throws Exception {
		DevicesBlueBike a = Robolectric.buildActivity(DevicesBlueBike.class, new Intent().putExtra("ORIENTATION", 1)).setup().get();
		// ORIENTATION 1 (landscape) arranges the footer vertically.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) a.findViewById(R.id.footerRapid)).getOrientation());
		View[] p = {a.findViewById(R.id.gruppoDati), a.findViewById(R.id.gruppoGrafici), a.findViewById(R.id.connectionLayout), a.findViewById(R.id.infoLayout)};
		String[] h = {"rapid", "openGraph", "connect", "openInfo"};
		// Each panel handler, called by reflection from the last to the first, shows its own panel
		// and hides the other three.
		for (int i = 3; i >= 0; i--) {
			DevicesBlueBike.class.getMethod(h[i], View.class).invoke(a, p[i]);
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? View.VISIBLE : View.GONE, p[j].getVisibility());
		}
		// Starting from landscape, ruota steps through reverse portrait, reverse landscape,
		// portrait and back to landscape.
		for (int o : new int[] {SCREEN_ORIENTATION_REVERSE_PORTRAIT, SCREEN_ORIENTATION_REVERSE_LANDSCAPE, SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE}) {
			a.ruota(p[0]);
			assertEquals(o, a.getRequestedOrientation());
		}
		a.esci(p[0]);
		// The negative button of the exit dialog keeps the activity open and the positive one
		// finishes it; idling lets the click take effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		a.esci(p[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void blueBikeServiceReportsFailedConnection() {
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setBondedDevices(Collections.singleton(device("00:11:22:33:44:77", "RB")));
		DevicesBlueBike a = Robolectric.buildActivity(DevicesBlueBike.class).setup().get();
		BluetoothDevice w = device("00:11:22:33:44:99", "Watch");
		a.findViewById(R.id.searchR).performClick();
		a.findViewById(R.id.pairedR).performClick();
		bt(a, BluetoothDevice.ACTION_FOUND, w);
		ListView lv = a.findViewById(R.id.listView1R);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		bt(a, BluetoothDevice.ACTION_ACL_CONNECTED, w);
		// A connection from the found watch leaves the paired button enabled.
		assertTrue(a.findViewById(R.id.pairedR).isEnabled());
		ServiceController<BlueBikeService> c = Robolectric.buildService(BlueBikeService.class, nextService(BlueBikeService.class)).create();
		bt(a, BluetoothDevice.ACTION_ACL_DISCONNECTED, w);
		// The service built from the intent that the tap started fails to connect, names RB in its
		// toast, and stops itself.
		c.startCommand(0, 1);
		assertEquals("Connection to: RB failed.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		// After destroy, the service's bReceiver is no longer registered for disconnect
		// broadcasts.
		assertFalse(shadowOf(a.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).contains(c.get().bReceiver));
	}

	@Test
	public void servicesStartedWithoutDeviceStop() {
		// Both services stop themselves when started without a device extra.
		for (Class<? extends Service> s : List.of(GPSEsterno.class, BlueBikeService.class))
			assertTrue(shadowOf(Robolectric.buildService(s).create().startCommand(0, 1).get()).isStoppedBySelf());
	}

	@Test
	public void devices2Opens() {
		Activity a = Robolectric.buildActivity(Devices2.class).setup().get();
		// Devices2 puts exactly one child into the content view.
		assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice d = bt.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Each call consumes one started-service intent and checks its target class, so the calls must
	 * follow the order in which services are started.
	 */
	private static Intent nextService(Class<?> c) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void bt(Activity a, String action, BluetoothDevice d) {
		// sendBroadcast only queues the intent; idling delivers it to the registered receivers
		// before the assertions run.
		a.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Object> shown(Activity a) {
		List<Object> l = new ArrayList<>();
		for (int id : new int[] {R.id.rpmValue, R.id.gearValue, R.id.tvCharge, R.id.tvRow, R.id.dcinjsupval, R.id.dcinjinfval, R.id.tvInj,
				R.id.barraLambda, R.id.barraLambda2, R.id.barraAcc, R.id.sens1val, R.id.sens2val, R.id.grafico1, R.id.grafico3}) {
			View v = a.findViewById(id);
			// Views that are not text are read by reflection: value for Barra, status for Led, and
			// valori for the graphs.
			l.add(v instanceof TextView ? ((TextView) v).getText().toString()
					: ReflectionHelpers.getField(v, v instanceof Barra ? "value" : v instanceof Led ? "status" : "valori"));
		}
		return l;
	}

	private static void feed(OutputStream in, Location l, String s, BooleanSupplier until) throws Exception {
		in.write((s + "\r\n").getBytes());
		// Polls up to 100 times at 20 ms, about 2 seconds, then fails with the sentence and the
		// location in the message.
		for (int i = 0; i < 100 && !until.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(s + " -> " + l, until.getAsBoolean());
	}

	private static boolean near(double a, double b) {
		// The 1e-4 tolerance absorbs float rounding in the stored doubles and floats.
		return Math.abs(a - b) < 1e-4;
	}

	// rpm 8000, charge 80, row 12, inj +12%, advance 30.0, tps 2.5 V, shift 5, map 1, dc 40/60, gear 3, quick-shift
	private static byte[] pkt(int... set) {
		byte[] b = {0, 0x1F, 0x40, 80, 12, 112, 100, (byte) 128, 5, (byte) 250, 0, 0, 0, 0, 40, 60, 3, 0x20, 0, 0, 0};
		// set holds index/value pairs; for example, pkt(9, 100) overwrites only byte 9 of the
		// default packet.
		for (int i = 0; i < set.length; i += 2)
			b[set[i]] = (byte) set[i + 1];
		return b;
	}

	private static void send(Activity a, double tmin, double tmax, int swi, byte[] p) {
		// Sends a BLUEBIKE_DATA broadcast with the packet and the three extras, then idles so the
		// views are updated before shown reads them.
		a.sendBroadcast(new Intent(BlueBikeService.BLUEBIKE_DATA).putExtra("bluebikedata", p).putExtra("bluebiketmin", tmin)
				.putExtra("bluebiketmax", tmax).putExtra("bluebikeswi", (byte) swi));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
