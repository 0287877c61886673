/*
 * Plays the Android system around a Robolectric-run app so tests can drive it end to end. start
 * mounts and fills the external storage and returns a Host; pump then calls step repeatedly, and
 * each step drains the main looper and performs at most one pending system action: a service
 * start, popping a finishing activity, opening a started activity, or a rotation. The stack of
 * ActivityControllers, front on top, is the state shared by open, reused, finishFront and rotate,
 * which keep Android's pause, resume, stop and destroy order. forResult links activities started
 * for a result to their request codes, so a finishing activity's result reaches the one beneath
 * it. Services come from real bindings and are read back by reflection from Robolectric's records.
 */
package ch.garrebex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The device side of the program's host: Robolectric creates the app and runs what a test drives;
 * this class plays the part Android plays around it. It keeps each started service alive and hands
 * it its start intents (bound services are real, -Drobolectric.bindRealServices=true), starts the
 * activities the app starts (or brings a running one to the front, as its launch mode and the
 * intent's flags say), rotates the device when an activity asks for another orientation,
 * finishes and resumes activities, and prints what the front screen shows.
 */
public final class Host {
	/**
	 * The application's shadow keeps the queues of started services and activities that step takes
	 * from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * push, pop and peek work on the head, which is the front activity, and iteration runs from
	 * the front downwards, which reused relies on.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** The request codes of the activities started for a result. */
	private final Map<Activity, Integer> forResult = new HashMap<>();
	/**
	 * Shared by all services and pre-incremented in deliver, so the first start delivered gets id
	 * 1 and each later one is one higher.
	 */
	private int startId;

	/**
	 * Instances come only from start, so the storage is always mounted and an initial pump has run
	 * before a test holds a Host.
	 */
	private Host() {
	}

	/** The device's external storage. */
	public static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** Writes the text into the file at this path in the storage, making its folders. */
	public static File put(String path, String text) throws IOException {
		File f = new File(storage(), path);
		// The path is resolved under the storage, so there is always a parent; existing folders
		// are fine because the result of mkdirs is ignored.
		f.getParentFile().mkdirs();
		// Files.write with no options creates the file or truncates an existing one, so a second
		// put replaces the text.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Starts the device's side: the folder given by -Dreader.storage (if any) is copied into the
	 * storage, then the services the app started are run.
	 */
	public static Host start() {
		// the device's storage is mounted (Robolectric starts with it "removed")
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String given = System.getProperty("reader.storage", "");
		// An unset property, or one that names no directory, skips the copy.
		if (given.length() > 0 && new File(given).isDirectory()) copyTree(new File(given).toPath(), storage().toPath());
		Host host = new Host();
		// This first pump processes whatever the application queued while it was being created,
		// before the test continues.
		host.pump();
		return host;
	}

	/**
	 * Files.walk lists a directory before its entries, so createDirectories has made each folder
	 * before any file in it is copied; the root itself relativizes to an empty path and maps onto
	 * to. IOException is rethrown unchecked.
	 */
	private static void copyTree(Path from, Path to) {
		try (Stream<Path> paths = Files.walk(from)) {
			// Iterating the stream's iterator, rather than using forEach with a lambda, lets the
			// checked IOException from copy reach the surrounding catch.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dest);
				else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, pending service starts and activity changes until nothing is left. */
	public Host pump() {
		// The loop stops after three idle steps in a row or after 500 steps in total. For example,
		// busy, idle, idle, busy, idle, idle, idle stops after seven steps. Each idle step sleeps
		// 10 ms so background threads can post work. Reaching the 500 cap simply returns, without
		// any failure.
		for (int quiet = 0, rounds = 0; quiet < 3 && rounds < 500; rounds++) {
			boolean busy = step();
			quiet = busy ? 0 : quiet + 1;
			if (!busy) sleep(10);
		}
		return this;
	}

	/** Pumps, letting the device's clock and background threads run, until the condition holds. */
	public boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
		// The deadline uses wall-clock time. Each round pumps, tests the condition, then advances
		// the looper's clock by 200 ms so delayed messages run. A last check after the deadline
		// still returns true for a condition met at the end; a timeout yields false rather than an
		// exception.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			if (done.getAsBoolean()) return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			sleep(20);
		}
		return done.getAsBoolean();
	}

	/**
	 * Each branch that acts returns at once, so only one system action happens per call and the
	 * next call idles the looper before looking again. The checks run in priority order: service
	 * start, finishing front, started activity, rotation.
	 */
	private boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			deliver(service);
			return true;
		}
		Activity front = front();
		// A finishing front is popped before any activity it started is opened, so the new
		// activity lands on the one that resumed beneath it.
		if (front != null && front.isFinishing()) {
			finishFront();
			return true;
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			open(next);
			return true;
		}
		if (front != null && rotate(front)) return true;
		// Runs on every step that performs no other action, so each SurfaceView is visited again
		// every time.
		if (front != null) createSurfaces(front.getWindow().getDecorView());
		// Work posted while the surfaces were created keeps pump going.
		return !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Starts the activity for the intent (null: the launcher's) and follows the ones it starts. */
	public Activity launch(Intent intent) {
		// An intent with no component is resolved by the package manager in activityInfo.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		}
		open(intent);
		pump();
		// This may not be the launched activity if it finished or started another one during the
		// pump; it is null if the stack emptied.
		return front();
	}

	public Activity front() {
		// The controller's current activity, which rotate's recreate may have replaced.
		return stack.isEmpty() ? null : stack.peek().get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		ActivityInfo ai = activityInfo(intent);
		Class<? extends Activity> cls;
		try {
			// targetActivity is set for an activity-alias entry, so an alias loads the class it
			// points to.
			cls = (Class<? extends Activity>) Class.forName(ai.targetActivity != null ? ai.targetActivity : ai.name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No activity for " + intent, e);
		}
		Activity caller = front();
		// The caller's pending for-result request is consumed only if its intent filterEquals this
		// one, which compares action, data, type, class, package and categories but not extras.
		// Otherwise ifr is null and the new activity gets no request code.
		ShadowActivity.IntentForResult ifr = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
		if (ifr != null && ifr.intent.filterEquals(intent)) shadowOf(caller).getNextStartedActivityForResult();
		else ifr = null;
		List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
		// reused fills cleared with the controllers that must be destroyed.
		ActivityController<? extends Activity> running = reused(cls, ai, intent.getFlags(), cleared);
		System.out.println("[host] " + (running != null ? "brings " : "starts ") + cls.getName() + (intent.getData() != null ? " " + intent.getData() : ""));
		ActivityController<? extends Activity> top = stack.peek();
		// The current front pauses before anything else resumes, in Android's order.
		if (top != null) top.pause();
		if (running != null) {
			stack.remove(running);
			running.newIntent(intent);
			// The top was only paused, not stopped, so it needs no restart; any deeper instance
			// was stopped and does. onNewIntent arrives while the activity is paused, before it
			// resumes.
			if (running != top) running.restart();
			running.resume();
		}
		// Skipped when the reused instance is the top itself, as with singleTop on the front
		// activity.
		if (top != null && top != running) top.stop();
		// A cleared controller may be the old top, already stopped. Dropping it from forResult
		// means its result is never delivered.
		for (ActivityController<? extends Activity> c : cleared) {
			stack.remove(c);
			c.destroy();
			forResult.remove(c.get());
		}
		if (running != null) {
			stack.push(running);
			return;
		}
		// setup drives the new activity through create, start and resume until it is visible.
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		// After the push, front() is the new activity, so the request code is keyed by it.
		if (ifr != null) forResult.put(front(), ifr.requestCode);
	}

	/**
	 * The running instance Android hands the intent to (onNewIntent) instead of starting a new one,
	 * or null: for singleTask and CLEAR_TOP the topmost one, what stands above it finished into
	 * cleared (a standard one without SINGLE_TOP too, a new one replacing it); for REORDER_TO_FRONT
	 * the topmost one; for singleTop the front one.
	 */
	private ActivityController<? extends Activity> reused(Class<?> cls, ActivityInfo ai, int flags, List<ActivityController<? extends Activity>> cleared) {
		// Launch modes are read from the manifest entry; the flags come from the intent.
		boolean singleTask = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		boolean singleTop = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		// The walk goes from the front down. Other classes and finishing instances of cls pile up
		// in cleared until the first live instance of cls decides the outcome.
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getClass() != cls || c.get().isFinishing()) {
				cleared.add(c);
			} else if (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// For example, with the stack [B, A] from the front and a CLEAR_TOP intent for a
				// standard A, cleared becomes [B, A]. Both are finished and null is returned, so a
				// fresh A replaces them. Adding SINGLE_TOP leaves cleared as [B] and returns A,
				// which then gets newIntent.
				if (!singleTask && !singleTop) cleared.add(c);
				for (ActivityController<? extends Activity> f : cleared) f.get().finish();
				return singleTask || singleTop ? c : null;
			} else {
				cleared.clear();
				// The && binds tighter than ||, so REORDER_TO_FRONT reuses an instance at any
				// depth and leaves the activities above it in place, while singleTop reuses only
				// the front one.
				return (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 || singleTop && c == stack.peek() ? c : null;
			}
		}
		// No live instance exists, so nothing is destroyed and a new activity is started.
		cleared.clear();
		return null;
	}

	/** The manifest's entry for the activity of the intent; an undeclared explicit class as a standard one. */
	private ActivityInfo activityInfo(Intent intent) {
		ActivityInfo ai = null;
		try {
			if (intent.getComponent() != null) {
				// For a class missing from the manifest this throws; the catch below swallows the
				// exception.
				ai = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			} else {
				ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
				if (ri != null) ai = ri.activityInfo;
			}
		} catch (Exception e) {
			// not declared: an explicit class name is taken as it is
		}
		if (ai == null) {
			// An implicit intent that resolves to nothing cannot be started.
			if (intent.getComponent() == null) throw new IllegalStateException("No activity for " + intent);
			// A fresh ActivityInfo has launchMode 0, LAUNCH_MULTIPLE, and a null targetActivity,
			// so the class is treated as standard.
			ai = new ActivityInfo();
			ai.name = intent.getComponent().getClassName();
		}
		return ai;
	}

	/**
	 * Android's order: the finished front pauses, the first activity beneath it that is not finishing
	 * resumes (the finished ones above that are destroyed unseen), then the finished one stops.
	 */
	private void finishFront() {
		// Popping first makes front() refer to the activity beneath the finished one.
		ActivityController<? extends Activity> done = stack.pop();
		Activity finished = done.get();
		done.pause();
		// The request code is taken before the loop below, which drops the codes of the finishing
		// activities beneath.
		Integer requestCode = forResult.remove(finished);
		while (!stack.isEmpty() && front().isFinishing()) forResult.remove(stack.pop().destroy().get());
		if (!stack.isEmpty()) {
			if (requestCode != null) {
				// The result is delivered before the receiving activity restarts and resumes, the
				// same order as onActivityResult before onResume. If the stack emptied, the result
				// goes nowhere.
				shadowOf(front()).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			}
			stack.peek().restart().resume();
		}
		// The finished activity is stopped and destroyed only after the next one has resumed.
		done.stop().destroy();
	}

	/** The device turns when the front activity asks for the other orientation; the activity is recreated. */
	private boolean rotate(Activity front) {
		// Only LANDSCAPE and PORTRAIT requests turn the device; any other requested orientation
		// returns false.
		int wanted = front.getRequestedOrientation();
		int now = front.getResources().getConfiguration().orientation;
		String qualifier;
		if (wanted == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && now != Configuration.ORIENTATION_LANDSCAPE) qualifier = "+land";
		else if (wanted == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && now != Configuration.ORIENTATION_PORTRAIT) qualifier = "+port";
		else return false;
		// "+land" or "+port" adds to Robolectric's current qualifiers instead of replacing them.
		RuntimeEnvironment.setQualifiers(qualifier);
		// After recreate the configuration matches the request, so the next step's rotate returns
		// false and the loop ends.
		stack.peek().recreate();
		return true;
	}

	/** The window manager gives each laid-out SurfaceView its surface. */
	private static void createSurfaces(View v) {
		// Only SurfaceViews whose shadow is a DisplaySurfaceView get a surface. The walk covers
		// every child, whatever its visibility.
		if (v instanceof SurfaceView && Shadow.extract(v) instanceof DisplaySurfaceView) ((DisplaySurfaceView) Shadow.extract(v)).createSurface();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) createSurfaces(g.getChildAt(i));
		}
	}

	/** Hands a start intent to the service, creating it first, as Android does. */
	private void deliver(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			// An implicit start that resolves to no service is dropped silently.
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri == null) return;
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		Service service = running(cn);
		// If the bind produced no record, service is null and the start is lost. Start flags are
		// always 0.
		if (service != null) service.onStartCommand(intent, 0, ++startId);
	}

	/** The running instance of a service, created (and kept alive as a started service) if needed. */
	private Service running(ComponentName cn) {
		Service service = record(cn);
		if (service == null) {
			// The connection does nothing and is never unbound; the binding alone keeps the
			// service alive between starts.
			ServiceConnection keep = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			app.bindService(new Intent().setComponent(cn), keep, Context.BIND_AUTO_CREATE);
			dropLastStart(); // Robolectric records a bind as a start too: this bind is no start
			// Idling runs the bind, which creates the service, so the second lookup finds the new
			// record.
			shadowOf(Looper.getMainLooper()).idle();
			service = record(cn);
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		// The cast is unchecked and relies on the component resolving to an instance of cls.
		return (T) running(new ComponentName(app, cls));
	}

	/** The instance Robolectric's real bound services keep for the component, or null. */
	private static Service record(ComponentName cn) {
		try {
			// This reads private Robolectric fields by name, so a renamed field shows up as an
			// IllegalStateException.
			Object instr = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Object bound = field(ShadowInstrumentation.class, "realBoundServices").get(instr);
			Map<?, ?> records = (Map<?, ?>) field(bound.getClass(), "records").get(bound);
			Object record = records.get(cn);
			return record == null ? null : (Service) field(record.getClass(), "service").get(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void dropLastStart() {
		try {
			java.util.List<?> started = (java.util.List<?>) field(ShadowInstrumentation.class, "startedServices")
					.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
			// This removes the last entry on the assumption that the bind just appended it; an
			// empty list throws IndexOutOfBoundsException.
			started.remove(started.size() - 1);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		// getDeclaredField searches only cls itself, not its superclasses.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The first view of the tree under v, v included, that the test holds for, or null. */
	public static View find(View v, Predicate<View> test) {
		// The search is depth-first in pre-order, so a matching parent wins over its children, and
		// earlier children over later ones.
		if (test.test(v)) return v;
		// Views that are not ViewGroups fail the loop condition at once and have no children
		// searched.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null) return found;
		}
		return null;
	}

	/** The texts the front screen shows: its class and title, then every visible text and list item, then a dialog's. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = front();
		if (a == null) return "(no activity)\n";
		sb.append('[').append(a.getClass().getName()).append("] ").append(a.getTitle()).append('\n');
		dump(a.getWindow().getDecorView(), sb, "  ");
		// Only the most recently created dialog is considered, and only while it is still showing.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("[dialog]\n");
			dump(d.getWindow().getDecorView(), sb, "  ");
		}
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb, String indent) {
		// INVISIBLE and GONE views hide their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Buttons and EditTexts are TextViews too, so their text is listed; empty text adds no
			// line.
			if (t != null && t.length() > 0) sb.append(indent).append(t).append('\n');
		}
		// An adapter view with no laid-out rows is printed from its adapter, each item built with
		// a null convertView and indented with "- ", so "  " becomes "  - ". Once rows exist, they
		// are dumped as ordinary children instead.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && ((ViewGroup) v).getChildCount() == 0) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				dump(list.getAdapter().getView(i, null, list), sb, indent + "- ");
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb, indent);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored instead of thrown. Later Thread.sleep calls then
			// throw at once, so the pump loops keep running without pausing.
			Thread.currentThread().interrupt();
		}
	}
}
