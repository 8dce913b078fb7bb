/*
 * Runs app services for the tests. IntentService intents each get a new controller, whose worker
 * looper is idled until the intent is done. Other services share one controller per class, kept in
 * running, and bindable registers that same instance as the bind target. runDuring works with
 * LoopbackServer.Held to deliver more intents while a download is blocked. Because running is
 * static, reset must be called after a test, or the instances carry over into the next test.
 */
package com.ralrolin.djmixermusic2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves out: it runs the services that the app starts, each
 * with its intent, until nothing is left to run. A plain service keeps one instance, which is also
 * the one that bindService connects to.
 */
final class Host {

    /**
     * Keyed by service class, so every start of a class reaches the same instance until reset
     * clears the map.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    private Host() {
    }

    /**
     * Creates the bound service and hands its binder to whoever binds to it.
     */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // The instance comes from the shared controller, so later starts through run reach this
        // same object.
        T service = serviceClass.cast(controller(serviceClass).get());
        // onBind is called once, directly, and its binder is registered for the component, so
        // every bindService to this class gets that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    private static ServiceController<? extends Service> controller(Class<?> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            // Only create is called here; onStartCommand runs later, once per intent, in run.
            controller = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
            running.put(serviceClass, controller);
        }
        return controller;
    }

    /**
     * Runs every started service and idles the main looper until no service is left to start.
     */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Async tasks then run inline on the calling thread, so their background work is finished
        // before the idle that follows delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after each run lets services started by the previous one's broadcasts or
        // callbacks join the queue; the loop ends when no started service remains.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void run(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Each IntentService intent gets a new instance that is created, started, drained and
            // destroyed, so no queued work carries over to the next intent.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create();
                controller.startCommand(0, 1);
                // onHandleIntent runs on the service's own looper thread; idling that looper runs
                // the queued intent before destroy.
                shadowOf(workerLooper((IntentService) controller.get())).idle();
                controller.destroy();
            } else if (intent.getAction() != null) {
                // Robolectric lists a bind among the started services too; the app's binds
                // carry no action.
                controller(serviceClass).withIntent(intent).startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs an IntentService's intent whose request the server holds until released; meanwhile
     * the other intents reach the same instance, as they would while it is busy.
     */
    static void runDuring(LoopbackServer.Held held, Intent intent, Intent... others) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
        controller.startCommand(0, 1);
        // Waiting for the request shows that onHandleIntent is blocked inside the download, so the
        // other intents act on a running download. If no request arrives within 10 seconds, the
        // test fails.
        if (!held.requested.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no request");
        }
        for (int i = 0; i < others.length; i++) {
            // The held intent used startId 1, so the others follow with 2, 3 and so on.
            controller.withIntent(others[i]).startCommand(0, i + 2);
        }
        Looper worker = workerLooper((IntentService) controller.get());
        // A cancel may have called stopSelf. This is checked before the release, so the destroy
        // below happens while the download is still blocked.
        boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
        if (stopped) {
            // As on a device, a service that stopped itself is destroyed before its running
            // intent ends, and the intents still queued are dropped.
            controller.destroy();
        }
        // Releasing the held response lets onHandleIntent finish.
        held.release.countDown();
        if (stopped) {
            // IntentService.onDestroy quits the worker looper, so it can no longer be idled;
            // joining its thread waits up to 10 seconds for the running intent to end.
            worker.getThread().join(10000);
        } else {
            shadowOf(worker).idle();
        }
        // Delivers the broadcasts that the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The thread that runs an IntentService's intents.
     */
    static Looper workerLooper(IntentService service) throws ReflectiveOperationException {
        // IntentService keeps its worker looper in a private field, so the looper is read by
        // reflection; this depends on the framework class keeping that field name.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    /**
     * Records the local broadcasts of these actions, as the app's receivers get them.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category match only a filter that lists it, and adding
        // it still lets intents with no category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The list is filled on the main thread as broadcasts arrive, so callers idle the main
        // looper before reading it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Stops the running services, as the end of the process would.
     */
    static void reset() {
        // Destroying each shared controller runs onDestroy on the instances that run and bindable
        // kept.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }
}
