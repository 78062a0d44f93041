// Host stand-in: the system's binding of the app's own services. Robolectric hands a bound
// service's caller no binder; here the service is created and its onBind binder delivered.
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {
    private static final Map<ServiceConnection, ServiceController<? extends Service>> bound = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = intent.getComponent();
        if (component == null) {
            return super.bindService(intent, connection, flags);
        }
        final Class<? extends Service> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return super.bindService(intent, connection, flags);
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Bound from a worker thread: the system still creates the service on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bindService(intent, connection, 0);
                }
            });
            return true;
        }
        // onCreate/onDestroy are called directly: the controller's own calls would idle the main
        // looper, which never ends while a screen runs an endless animation.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
        controller.get().onCreate();
        final IBinder binder = controller.get().onBind(intent);
        synchronized (bound) {
            bound.put(connection, controller);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(component, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(final ServiceConnection connection) {
        final ServiceController<? extends Service> controller;
        synchronized (bound) {
            controller = bound.remove(connection);
        }
        if (controller == null) {
            super.unbindService(connection);
            return;
        }
        Runnable unbind = new Runnable() {
            @Override
            public void run() {
                controller.get().onUnbind(controller.getIntent());
                controller.get().onDestroy();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            unbind.run();
        } else {
            new Handler(Looper.getMainLooper()).post(unbind);
        }
    }
}
