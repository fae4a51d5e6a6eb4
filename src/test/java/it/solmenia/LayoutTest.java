/*
 * Checks, for each listed layout and the activity class paired with it, that every public void
 * method taking a single View is named by an android:onClick attribute on a view showing non-empty
 * text. Each layout is inflated and walked by collect to gather the wired handler names.
 * Reflection over the class's own declared methods then asserts that each such handler is in that
 * set.
 */
package it.solmenia;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

	@Test
	public void everyHandlerIsWiredByOnClickToAViewShowingAWord() {
		// Each row pairs a layout resource with the class whose declared handlers must all be
		// reachable from that one layout.
		Object[][] table = {{R.layout.main2, RaceTimeActivity.class}, {R.layout.download, AndroidFileDownloader.class},
				{R.layout.analisi, Analisi.class}, {R.layout.conf, RaceTimeOpt.class}, {R.layout.pro, RacetimePro.class},
				{R.layout.devices, Devices.class}, {R.layout.rapid, DevicesBlueBike.class}, {R.layout.pistadisplay, PistaDisplay.class}};
		// Names the two Devices screens attach in code rather than from the layout; they are
		// exempted only for classes whose simple name starts with "Devices".
		List<String> wiredByCode = Arrays.asList("on", "off", "list", "find", "clickItem");
		for (Object[] row : table) {
			Set<String> wired = new HashSet<>();
			// A null root is enough because only listeners and text are read, not layout
			// parameters.
			collect(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate((Integer) row[0], null), wired);
			Class<?> c = (Class<?>) row[1];
			// getDeclaredMethods excludes inherited methods, so only handlers written in this
			// class are checked; the assertion message names the class and the unwired method.
			for (Method m : c.getDeclaredMethods())
				if (Modifier.isPublic(m.getModifiers()) && m.getReturnType() == void.class && Arrays.equals(m.getParameterTypes(), new Class<?>[] {View.class})
						&& !(c.getSimpleName().startsWith("Devices") && wiredByCode.contains(m.getName())))
					assertTrue(c.getSimpleName() + "." + m.getName(), wired.contains(m.getName()));
		}
	}

	private static void collect(View v, Set<String> out) {
		// Reads the framework's private listener holder; it stays null on views that never got a
		// listener, so both lookups must allow null.
		Object info = ReflectionHelpers.getField(v, "mListenerInfo");
		Object l = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
		// DeclaredOnClickListener is the listener the framework builds from android:onClick and
		// keeps the handler name in mMethodName; views with empty text are skipped, so a handler
		// wired only to a blank label does not count.
		if (l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener") && v instanceof TextView
				&& ((TextView) v).getText().length() > 0)
			out.add(ReflectionHelpers.getField(l, "mMethodName"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
