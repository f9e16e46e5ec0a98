package be.syvirex.m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's services as Android does, where Robolectric only records startService: each
 * started service is created once, its binder answers later bindService calls, and every start
 * intent reaches its onStartCommand. Robolectric records the intents of bindService calls as
 * started too; they get an onStartCommand as well, which for the app's one bound service
 * (ChatService, bound with an intent without action or extras) does nothing.
 */
public final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> created = new HashMap<>();
    private int startId;

    /** Hands each intent started since the last call to its service; returns whether there was any. */
    public boolean runStarted() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info != null && app.getPackageName().equals(info.serviceInfo.packageName)) {
                service(info.serviceInfo.name, intent).withIntent(intent).startCommand(0, ++startId);
                any = true;
            }
        }
        return any;
    }

    /** The running service of this class, created (and made bindable) when it is not running yet. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName(), new Intent(app, type)).get());
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className, Intent intent) {
        ServiceController<? extends Service> controller = created.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            created.put(className, controller);
            ComponentName component = new ComponentName(app, className);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                    component, controller.get().onBind(intent));
        }
        return controller;
    }

    /** Runs the main looper and the started services while the network threads work, until the condition holds (10 s at most). */
    public void pumpUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStarted();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys the services, as when the app's process ends. */
    public void stopAll() {
        for (ServiceController<? extends Service> controller : created.values()) {
            controller.destroy();
        }
        created.clear();
    }
}
