/*
 * Base for network executors: subclasses provide the RestTemplate and a log tag, and callers
 * serialize remote work through one reentrant lock per instance. On destroy, the lock is released
 * only if the destroying thread holds it.
 */
package com.alvafen.net;

import android.content.Context;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;

import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.web.client.RestTemplate;

@EBean
public abstract class RemoteExecutor implements DisposableBean {
    private final ReentrantLock REENTRANT_LOCK = new ReentrantLock();

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    protected abstract RestTemplate getRestTemplate();

    protected abstract String getTag();

    @Override
    public void destroy() {
        unlockIfNeeded();
    }

    public boolean isLocked() {
        // Reports whether any thread holds the lock, not only the calling thread.
        return REENTRANT_LOCK.isLocked();
    }

    public void lock() {
        AviOnLogger.d(getTag(), "Locking");
        REENTRANT_LOCK.lock();
    }

    public void unlock() {
        AviOnLogger.d(getTag(), "Unlocking");
        REENTRANT_LOCK.unlock();
    }

    public void unlockIfNeeded() {
        // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread is not
        // the holder, so this check avoids that; it releases only one hold of a reentrantly taken
        // lock.
        if (REENTRANT_LOCK.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
