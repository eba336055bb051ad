/*
 * Harness shared by the Robolectric tests. start() resets LocalBroadcastManager's singleton and
 * the service table, then registers binders to the one instance of each service kept in services.
 * Tests then pump work with until(), settle() or await(). Each round delivers queued startService
 * intents to those same instances, skips Robolectric's entries for plain binds, and advances the
 * main looper by 10 ms. record() and find() collect local broadcasts and search them.
 */
package com.lanrimex.banghajimp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrimex.banghajimp3offline.stubs.RemoteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The part of Android that Robolectric leaves to its user: it runs the services that the app
 * starts, hands bound clients the binders of AudioService and AudioCacheService, gives
 * MediaPlayer its media (every track lasts TRACK_MS), and starts the remote server stand-in.
 */
final class Host {
	/**
	 * Every track's length in ms; tests idle the looper past it to reach the end of a track.
	 */
	static final int TRACK_MS = 60000;

	/**
	 * One instance per service class. Direct calls, binds and started intents all share it, so a
	 * test inspects the same object that the app talks to.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static final List<Intent> bindIntents = new ArrayList<Intent>();
	/**
	 * Increases with every delivered start and keeps counting across tests, since start() does not
	 * reset it.
	 */
	private static int startId;

	private Host() {
	}

	static void start() throws Exception {
		// Each test has a new application: the broadcast manager of the last one goes with it.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// The private static field is cleared through reflection, so the next getInstance creates
		// a manager for the new application.
		instance.setAccessible(true);
		instance.set(null, null);
		// Services from the previous test belong to the old application, so they are dropped
		// before new ones are built.
		services.clear();
		bindIntents.clear();
		RemoteServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source gets a duration of TRACK_MS and a preparation delay of 10 ms.
				return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// The cache service is bound with no action, and AudioService under both its play and
		// start actions, because a binding matches only an equal intent.
		bindable(new Intent(app, AudioCacheService.class));
		bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
		bindable(new Intent("com.lanrimex.banghajimp3offline.audio.action.START", null, app, AudioService.class));
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate once; later calls reuse this instance.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Binding with this intent (action and component) connects to the service it names. */
	@SuppressWarnings("unchecked")
	private static void bindable(Intent intent) throws ClassNotFoundException {
		ComponentName name = intent.getComponent();
		// The binder comes from the same instance that started intents will later reach.
		Service service = service((Class<? extends Service>) Class.forName(name.getClassName()));
		bindIntents.add(intent);
		// onBind is called once here, and every later bind with an equal intent receives this
		// binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, name, service.onBind(intent));
	}

	/**
	 * Runs the started services and the main looper, its clock 10 ms on each round, until done()
	 * holds or timeoutMs of real time pass.
	 */
	static boolean until(Callable<Boolean> done, long timeoutMs) throws Exception {
		// The deadline is in real time, while the looper's clock advances only 10 ms per round.
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Started intents are delivered before the looper runs, so anything posted by
			// onStartCommand runs in the same round.
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.call()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			// The real-time sleep gives worker threads and local servers time to progress between
			// rounds.
			Thread.sleep(10);
		}
	}

	/** Runs everything for a while. */
	static void settle(long ms) throws Exception {
		// The condition is never true, so this always runs the full ms of real time.
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** Collects the local broadcasts with these actions, from now on. */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Intents that carry the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Broadcasts arrive on the main looper, so the list grows while until() idles it.
		return received;
	}

	/** Waits for a broadcast of this action among those recorded. */
	static Intent await(final List<Intent> received, final String action, long timeoutMs) throws Exception {
		// The result of until is ignored; a timeout shows up as a null return.
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(received, action) != null;
			}
		}, timeoutMs);
		return find(received, action);
	}

	/**
	 * Returns the first match in arrival order, or null when none matches.
	 */
	static Intent find(List<Intent> received, String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** Robolectric lists a binding among the started services; a plain bind starts nothing. */
	private static boolean isBindOnly(Intent intent) {
		for (Intent bind : bindIntents) {
			// A plain bind carries no extras. A real start with the same action and component
			// carries extras, so it is still delivered.
			if (bind.filterEquals(intent) && intent.getExtras() == null) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static void deliverStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every queued start, including any queued by onStartCommand during this loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (isBindOnly(intent)) {
				continue;
			}
			Class<? extends Service> type =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each delivery gets a fresh start id.
			service(type).onStartCommand(intent, 0, ++startId);
		}
	}
}
