/*
 * Drives SensorsService and AppRater under Robolectric: one test starts and binds the service,
 * feeds it fake sensor events and counts the broadcasts it sends, and the other calls
 * AppRater.app_launched repeatedly with stored first-launch dates to see when the rating dialog
 * appears. Each sensor event and each bound message only takes effect after the main looper is
 * idled.
 */
package it.solmenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Test
	public void boundClientGetsSensorDataEveryThirtyEvents() throws Exception {
		ServiceController<SensorsService> c = Robolectric.buildService(SensorsService.class).create();
		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered with the shadow manager before startCommand, so they exist
		// when the service starts.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		c.startCommand(0, 1);
		assertEquals(c.get().getText(R.string.not_title),
				shadowOf(c.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
		// This list is fetched once, before any events, and its size is then checked as events
		// arrive.
		List<Intent> got = shadowOf(c.get().getApplication()).getBroadcastIntents();
		Messenger m = new Messenger(c.get().onBind(new Intent()));
		// START_SENSOR is sent with arg1 = 2, and the idle that follows delivers it to the
		// service's handler.
		m.send(Message.obtain(null, SensorsService.START_SENSOR, 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		event(sm, mag, 20, 0, -40);
		// Thirty accelerometer events with x = 0..29: no broadcast is allowed before the 30th, and
		// exactly one after it.
		for (int i = 0; i < 30; i++) {
			assertEquals(0, got.size());
			event(sm, acc, i, 0, 9.8f);
		}
		assertEquals(1, got.size());
		// Slot 29 holds the x of the 30th event (29), and normVet2[0] holds the z of the first
		// event (9.8).
		assertEquals(29f, got.get(0).getFloatArrayExtra("normVet0")[29], 0);
		assertEquals(9.8f, got.get(0).getFloatArrayExtra("normVet2")[0], 0);
		m.send(Message.obtain(null, SensorsService.STOP_SENSOR));
		shadowOf(Looper.getMainLooper()).idle();
		// After STOP_SENSOR, thirty more events must not add a broadcast.
		for (int i = 0; i < 30; i++)
			event(sm, acc, i, 0, 9.8f);
		assertEquals(1, got.size());
	}

	@Test
	public void rateDialogNeedsSevenLaunchesAndThreeDays() {
		Activity a = Robolectric.buildActivity(Devices2.class).setup().get();
		SharedPreferences p = a.getSharedPreferences("apprater", 0);
		// 3 * 24 * 3600 = 259200 fits in an int, and the final * 1000L makes the result
		// 259,200,000 ms as a long.
		long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		p.edit().putLong("date_firstlaunch", threeDaysAgo).commit();
		// Launches 1 to 6 show nothing, and the 7th shows the dialog.
		for (int i = 1; i < 7; i++)
			assertNull(launch(a));
		Dialog d = launch(a);
		button(d, 2).performClick();
		assertFalse(d.isShowing());
		d = launch(a);
		button(d, 1).performClick();
		assertEquals("market://details?id=it.solmenia", shadowOf(a).getNextStartedActivity().getDataString());
		assertNull(launch(a));
		// Clearing the preferences resets the launch count, and a first launch 60 s later than
		// before is just short of three days.
		p.edit().clear().putLong("date_firstlaunch", threeDaysAgo + 60000).commit();
		for (int i = 1; i < 10; i++)
			assertNull(launch(a));
		p.edit().putLong("date_firstlaunch", threeDaysAgo).commit();
		button(launch(a), 3).performClick();
		assertNull(launch(a));
		// There are eleven launches since the clear but the count is 10, so the launch after the
		// button-3 click was not counted.
		assertEquals(10, p.getLong("launch_count", 0));
	}

	private static void event(SensorManager sm, Sensor s, float... v) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).build(), s);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when app_launched opened no new dialog, judged by whether the latest dialog
	 * changed.
	 */
	private static Dialog launch(Activity a) {
		Dialog before = ShadowDialog.getLatestDialog();
		AppRater.app_launched(a);
		Dialog d = ShadowDialog.getLatestDialog();
		return d == before ? null : d;
	}

	/**
	 * Takes child i of the first view inside the dialog's content frame.
	 */
	private static View button(Dialog d, int i) {
		return ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}
}
