/*
 * Stand-in support: the phone's part, on Robolectric. It bonds the key stand-ins, gives the phone a
 * device id, opens the app's activities on a stack as Android does (an activity that the app starts
 * opens on top; one that finishes hands its result to the one that started it), takes the user's
 * taps and prints the screen. Used by the Launcher and by the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dormerex.cyberkeyandroid.R;
import org.dormerex.cyberkeyandroid.WorkerThread;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int requestCode = -1;
	}

	private final List<Screen> stack = new ArrayList<Screen>();

	/** Switches the phone's Bluetooth on and bonds the keys (in reach or not) and devices with other names to it. */
	public static void bond(List<KeyStandIn> keys, List<String> otherNames) {
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		List<String> names = new ArrayList<String>(otherNames);
		for (KeyStandIn key : keys) {
			KeyStandIn.BY_NAME.put(key.name, key);
			names.add(key.name);
		}
		for (String name : names) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:%02X:%02X", bonded.size() / 256, bonded.size() % 256));
			shadowOf(device).setName(name);
			bonded.add(device);
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return;
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	public static void setDeviceId(String deviceId) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
	}

	public static void setBluetoothSupported(boolean supported) {
		ShadowBluetoothAdapter.setIsBluetoothSupported(supported);
	}

	/** Opens an activity as the launcher does, then lets the app settle. */
	public void open(Class<? extends Activity> activity) {
		push(new Intent(RuntimeEnvironment.getApplication(), activity), null, -1);
		settle();
	}

	private void push(Intent intent, Screen caller, int requestCode) {
		Screen s = new Screen();
		try {
			s.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		s.caller = caller;
		s.requestCode = requestCode;
		stack.add(s);
		// setup() creates, starts and resumes the new activity at once, while the activity below
		// it is never paused or stopped. On Android the caller is paused before a started activity
		// resumes.
		s.controller.setup();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** True while a configure run works: its worker neither waits for input nor has ended. */
	public static boolean workerBusy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WorkerThread && t.isAlive() && !waitsForInput((WorkerThread) t)) return true;
		return false;
	}

	/**
	 * The worker's own flag, read under the lock it waits on: set before it waits for the user's
	 * input, cleared by setUserInput before it is woken. The thread's state alone does not tell: a
	 * woken thread still reads WAITING until it gets a processor.
	 */
	private static boolean waitsForInput(WorkerThread worker) {
		synchronized (worker) {
			return ReflectionHelpers.<Boolean>getField(worker, "waiting") && worker.getState() == Thread.State.WAITING;
		}
	}

	/** Runs the main looper, opens started activities, closes finished ones, until nothing is left to do. */
	public void settle() {
		while (pass()) ;
	}

	/** One round of the main looper and the activity stack; false when nothing is left to do. */
	public boolean pass() {
		boolean busy = workerBusy();
		shadowOf(Looper.getMainLooper()).idle();
		if (step()) return true;
		if (!busy) return false;
		try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		return true;
	}

	private boolean step() {
		boolean changed = false;
		if (top() != null) {
			// Robolectric keeps each start in two lists, the intent alone and the intent with its
			// request code (-1 for a plain start), which the worker thread may add to between two
			// reads: only the second list is taken, so that no start loses its request code.
			ShadowActivity shadow = shadowOf(top());
			List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
			for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) started.add(0, r);
			for (ShadowActivity.IntentForResult r : started) {
				Screen caller = stack.get(stack.size() - 1);
				push(r.intent, caller, r.requestCode);
				changed = true;
			}
		}
		for (Screen s : new ArrayList<Screen>(stack)) {
			Activity a = s.controller.get();
			if (!a.isFinishing()) continue;
			stack.remove(s);
			s.controller.pause().stop().destroy();
			if (s.requestCode >= 0 && stack.contains(s.caller)) {
				ShadowActivity shadow = shadowOf(a);
				shadowOf(s.caller.controller.get()).callOnActivityResult(s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
			}
			changed = true;
		}
		return changed;
	}

	private static int id(String name) {
		for (Class<?> ids : new Class<?>[] {R.id.class, android.R.id.class}) {
			try {
				return ids.getField(name).getInt(null);
			} catch (ReflectiveOperationException e) {
				// not in this one
			}
		}
		throw new IllegalArgumentException("no id " + name);
	}

	private static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	private View view(String name) {
		Dialog d = dialog();
		View v = d != null ? d.findViewById(id(name)) : null;
		if (v == null) v = top().findViewById(id(name));
		if (v == null) throw new IllegalArgumentException("no view " + name + " on this screen");
		return v;
	}

	public void tap(String id) {
		view(id).performClick();
	}

	public void type(String id, String text) {
		((EditText) view(id)).setText(text);
	}

	public void menu(String id) {
		shadowOf(top()).clickMenuItem(id(id));
	}

	public void back() {
		Dialog d = dialog();
		if (d != null) d.onBackPressed();
		else top().onBackPressed();
	}

	/** The top activity's title, the text of its views, and a showing dialog. */
	public String screen() {
		Activity a = top();
		if (a == null) return "(no screen)\n";
		StringBuilder sb = new StringBuilder("== " + a.getTitle() + "\n");
		texts(a.findViewById(android.R.id.content), sb);
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			sb.append("dialog: ").append(shadowOf((AlertDialog) d).getMessage()).append('\n');
			View close = d.findViewById(android.R.id.button1);
			if (close instanceof TextView) sb.append("[button1] ").append(((TextView) close).getText()).append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v == null) return;
		if (v instanceof TextView) {
			if (v.getId() != View.NO_ID) sb.append('[').append(v.getResources().getResourceEntryName(v.getId())).append("] ");
			sb.append(String.valueOf(((TextView) v).getText()).replaceAll("\\s+$", "")).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
