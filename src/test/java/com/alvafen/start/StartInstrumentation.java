package com.alvafen.start;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Host side of the start: Robolectric's Instrumentation shadow, which only records service calls,
 * hands each startService, bindService and unbindService to {@link Host}, which runs the service
 * the way Android would; and before the application is created, the start puts back the app's
 * storage that it kept (see {@link Start}).
 */
@Implements(Instrumentation.class)
public class StartInstrumentation extends ShadowInstrumentation {

    /** A bindService call: the intent and the connection that gets the binder. */
    static final class Bind {
        final Intent intent;
        final ServiceConnection connection;

        Bind(Intent intent, ServiceConnection connection) {
            this.intent = intent;
            this.connection = connection;
        }
    }

    static final Queue<Intent> STARTS = new ConcurrentLinkedQueue<>();
    static final Queue<Bind> BINDS = new ConcurrentLinkedQueue<>();
    static final Queue<ServiceConnection> UNBINDS = new ConcurrentLinkedQueue<>();

    @Override
    protected ComponentName startService(Intent intent) {
        STARTS.add(new Intent(intent));
        return super.startService(intent);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        BINDS.add(new Bind(new Intent(intent), connection));
        return true;
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        BINDS.add(new Bind(new Intent(intent), connection));
        return true;
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        UNBINDS.add(connection);
    }

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        Start.restoreStorage(app);
        Reflector.reflector(InstrumentationDirect.class, realObject).callApplicationOnCreate(app);
    }

    @ForType(Instrumentation.class)
    interface InstrumentationDirect {
        @Direct
        void callApplicationOnCreate(Application app);
    }
}
