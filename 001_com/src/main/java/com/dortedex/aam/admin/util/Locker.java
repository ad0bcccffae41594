/*
 * Serialises work on shared resources with one ReentrantLock per LockType, created on first use in
 * a concurrent map. Each acquisition is wrapped in an AutoCloseable, so try with resources
 * releases it. Nested acquisitions each return their own LockingObject and need their own close.
 */
package com.dortedex.aam.admin.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

/**
 * Hands out one reentrant lock per {@link LockType}. A thread that holds a lock may take it again,
 * so a locked method can call another method that takes the same lock.
 */
@Component
public class Locker {

    private final Map<LockType, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Waits until the lock of the type is free and takes it. Close the returned object (try with
     * resources) to release it.
     */
    public LockingObject acquireLock(LockType type) {
        // computeIfAbsent creates at most one lock per type even when threads race, so every
        // caller of a type shares the same lock.
        ReentrantLock lock = locks.computeIfAbsent(type, key -> new ReentrantLock());
        // lock() waits with no timeout and does not react to interruption.
        lock.lock();
        return new LockingObject(lock);
    }

    /**
     * A held lock; closing it releases the lock once.
     */
    public static final class LockingObject implements AutoCloseable {

        private final ReentrantLock lock;

        /**
         * Guards against double release: a second close does nothing, so it cannot drop a hold
         * that an outer acquisition still owns. close must run on the thread that acquired,
         * because ReentrantLock.unlock on any other thread throws IllegalMonitorStateException.
         */
        private boolean released;

        private LockingObject(ReentrantLock lock) {
            this.lock = lock;
        }

        @Override
        public void close() {
            if (!released) {
                released = true;
                lock.unlock();
            }
        }
    }
}
