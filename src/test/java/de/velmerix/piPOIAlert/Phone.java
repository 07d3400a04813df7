package de.velmerix.piPOIAlert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The phone under Robolectric: does the system's part that Robolectric leaves out. Services are
 * created, started, bound, unbound and destroyed as Android does it (lifecycle calls posted to the
 * main looper, the running-services list kept current at the call), a receiver registered twice
 * with the same filter gets each broadcast once, activities that the app starts are launched and
 * finished ones destroyed. GPS fixes go through the location manager. Used by the tests and by
 * the start (Start).
 */
public class Phone {
	/** A service as the system keeps it: its instance is made on the main thread after the call. */
	static class Record {
		final String mName;
		Service mService;
		IBinder mBinder;
		boolean mStarted;
		Record(String aName) { mName = aName; }
	}

	static final Map<String, Record> sServices = new LinkedHashMap<>();
	static final Map<ServiceConnection, Record> sBindings = new HashMap<>();
	static final Map<Activity, ActivityController<?>> sActivities = new LinkedHashMap<>();
	static int sStartId = 0;
	static long sFixTime = 0;

	/** The system side of ContextImpl for services and receivers. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class PhoneContext extends ShadowContextImpl {
		@Implementation
		protected ComponentName startService(Intent aIntent) {
			final Record record = record(aIntent);
			record.mStarted = true;
			final int startId = ++sStartId;
			post(() -> { if (alive(record)) record.mService.onStartCommand(aIntent, 0, startId); });
			return aIntent.getComponent();
		}

		@Implementation
		protected boolean stopService(Intent aIntent) {
			Record record = sServices.get(aIntent.getComponent().getClassName());
			return record != null && stop(record);
		}

		@Implementation
		protected boolean bindService(Intent aIntent, ServiceConnection aConnection, int aFlags) {
			final Record record = record(aIntent);
			sBindings.put(aConnection, record);
			post(() -> {
				if (sBindings.get(aConnection) != record || !alive(record)) return;
				if (record.mBinder == null) record.mBinder = record.mService.onBind(aIntent);
				aConnection.onServiceConnected(aIntent.getComponent(), record.mBinder);
			});
			return true;
		}

		@Implementation
		protected void unbindService(ServiceConnection aConnection) {
			Record record = sBindings.remove(aConnection);
			if (record == null) throw new IllegalArgumentException("Service not registered: " + aConnection);
			destroyIfUnused(record);
		}

		@Implementation
		protected Intent registerReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter) {
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				if (w.broadcastReceiver == aReceiver && sameActions(w.intentFilter, aFilter)) return null;
			return super.registerReceiver(aReceiver, aFilter);
		}
	}

	/** stopSelf() ends a started service as the system does. */
	@Implements(Service.class)
	public static class PhoneService extends ShadowService {
		@org.robolectric.annotation.RealObject Service mRealService;

		@Implementation
		protected void stopSelf() {
			for (Record record : new ArrayList<>(sServices.values()))
				if (record.mService == mRealService) stop(record);
		}
	}

	/** Android keeps the GpsStatus API for apps that target R or lower, as this one does. */
	@Implements(LocationManager.class)
	public static class PhoneLocation extends org.robolectric.shadows.ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(android.location.GpsStatus.Listener aListener) {
			gpsStatusListeners().add(aListener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(android.location.GpsStatus.Listener aListener) {
			gpsStatusListeners().remove(aListener);
		}

		private java.util.Set<android.location.GpsStatus.Listener> gpsStatusListeners() {
			return org.robolectric.util.ReflectionHelpers.getField(this, "gpsStatusListeners");
		}
	}

	/** Robolectric resets no custom shadow: the start forgets the last test's phone. */
	static void reset() {
		sServices.clear(); sBindings.clear(); sActivities.clear();
		sStartId = 0; sFixTime = 0;
	}

	static boolean sameActions(IntentFilter aF1, IntentFilter aF2) {
		if (aF1.countActions() != aF2.countActions()) return false;
		for (int i = 0; i < aF1.countActions(); i++) if (!aF2.hasAction(aF1.getAction(i))) return false;
		return true;
	}

	static boolean alive(Record aRecord) {
		return sServices.get(aRecord.mName) == aRecord && aRecord.mService != null;
	}

	/** The running service of aIntent; a new one is created on the main thread. */
	static Record record(final Intent aIntent) {
		final String name = aIntent.getComponent().getClassName();
		Record record = sServices.get(name);
		if (record == null) {
			final Record created = record = new Record(name);
			sServices.put(name, record);
			updateRunningServices();
			post(() -> {
				if (sServices.get(name) != created) return;
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
					org.robolectric.android.controller.ServiceController<? extends Service> controller = Robolectric.buildService(type, aIntent);
					created.mService = controller.get();
					controller.create();
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
			});
		}
		return record;
	}

	static boolean stop(Record aRecord) {
		boolean started = aRecord.mStarted;
		aRecord.mStarted = false;
		if (started) destroyIfUnused(aRecord);
		return started;
	}

	static void destroyIfUnused(final Record aRecord) {
		if (aRecord.mStarted || sBindings.containsValue(aRecord) || sServices.get(aRecord.mName) != aRecord) return;
		sServices.remove(aRecord.mName);
		updateRunningServices();
		post(() -> { if (aRecord.mService != null) aRecord.mService.onDestroy(); });
	}

	static void updateRunningServices() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : sServices.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(RuntimeEnvironment.getApplication().getPackageName(), name);
			list.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	static void post(Runnable aRunnable) {
		new Handler(Looper.getMainLooper()).post(aRunnable);
	}

	// --- the user's side ---

	/** Runs what is posted to the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean isRunning(Class<? extends Service> aService) {
		return sServices.containsKey(aService.getName());
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> aService) {
		Record record = sServices.get(aService.getName());
		return record == null ? null : (T) record.mService;
	}

	/** Launches an activity as the launcher or the system does, and runs what it posts. */
	static <T extends Activity> T launch(Class<T> aActivity, Intent aIntent) {
		ActivityController<T> controller = Robolectric.buildActivity(aActivity, aIntent).setup();
		sActivities.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Starts the app from the launcher. */
	static ActivityCompass start() {
		reset();
		return launch(ActivityCompass.class, new Intent(RuntimeEnvironment.getApplication(), ActivityCompass.class));
	}

	/** Starts the app, dismisses the fewer-than-five warning and imports aLines as a POI file. */
	static ActivityCompass startWith(String aLines) throws java.io.IOException {
		ActivityCompass compass = start();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "pois.csv");
		java.nio.file.Files.write(file.toPath(), aLines.getBytes("UTF-8"));
		org.junit.Assert.assertEquals(aLines.split("\n").length + " POIs imported", importFile(compass, file.getAbsolutePath()));
		return compass;
	}

	/**
	 * Does what the system does after the user acted on aActivity: destroys the screens that
	 * finished and launches the activity it started, which it returns (else aActivity).
	 */
	@SuppressWarnings("unchecked")
	static Activity follow(Activity aActivity) {
		idle();
		Intent next = shadowOf(aActivity).getNextStartedActivity();
		Activity result = aActivity;
		if (next != null) {
			try {
				result = launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		for (Activity activity : new ArrayList<>(sActivities.keySet())) {
			if (activity.isFinishing()) {
				sActivities.remove(activity).pause().stop().destroy();
			}
		}
		idle();
		return result;
	}

	/** One GPS fix, one second after the last one, delivered through the location manager. */
	static void fix(double aLongitude, double aLatitude, float aSpeed) {
		fix(aLongitude, aLatitude, aSpeed, () -> {});
	}

	/** A fix as above; aBeforeBroadcast runs after the location manager took it, before its broadcasts arrive. */
	static void fix(double aLongitude, double aLatitude, float aSpeed, Runnable aBeforeBroadcast) {
		sFixTime += 1000;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(aLongitude);
		location.setLatitude(aLatitude);
		location.setSpeed(aSpeed);
		location.setAccuracy(5);
		location.setTime(sFixTime);
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		aBeforeBroadcast.run();
		idle();
	}

	/** The texts of the toasts shown since the first aFrom ones. */
	static List<String> toastsSince(int aFrom) {
		List<String> texts = new ArrayList<>();
		List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (android.widget.Toast toast : toasts.subList(aFrom, toasts.size()))
			texts.add(org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text"));
		return texts;
	}

	static int toastCount() {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
	}

	/** Waits, as the user does, for the result toasts of the import that runs on its own thread. */
	static String awaitImportToasts(int aToastsBefore) {
		for (int i = 0; i < 3000; i++) {
			idle();
			List<String> texts = toastsSince(aToastsBefore);
			if (!texts.isEmpty()) return String.join(" / ", texts);
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
		return "";
	}

	/** Imports a file as the user does: menu "import from file", the file picked in FileDialog. */
	static String importFile(Activity aActivity, String aPath) {
		int toasts = toastCount();
		shadowOf(aActivity).clickMenuItem(R.id.import_pois_from_file);
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(aActivity).getNextStartedActivityForResult();
		shadowOf(aActivity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", aPath));
		return awaitImportToasts(toasts);
	}

	/** The overlay windows (mini view, popup alert, panic button) that are shown. */
	static List<View> overlays() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) overlays.add(view);
		return overlays;
	}

	/** What the screen shows, without its closed navigation drawer. */
	static List<String> screenTexts(Activity aActivity) {
		View drawer = aActivity.findViewById(R.id.main);
		return texts(drawer instanceof ViewGroup ? ((ViewGroup) drawer).getChildAt(0) : aActivity.getWindow().getDecorView());
	}

	/** The texts of all shown TextViews below aView, in layout order. */
	static List<String> texts(View aView) {
		List<String> texts = new ArrayList<>();
		collect(aView, texts);
		return texts;
	}

	private static void collect(View aView, List<String> aTexts) {
		if (aView.getVisibility() != View.VISIBLE) return;
		if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) aTexts.add(((TextView) aView).getText().toString());
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) collect(((ViewGroup) aView).getChildAt(i), aTexts);
	}
}
