package com.garribex.ariane.controller.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Non-blocking, non-reentrant busy flag of one display layer: tryLock fails while a redraw runs.
 * Not owned by a thread: any thread may unlock it.
 */
public class SingleLock implements Lock {

    private final AtomicBoolean locked = new AtomicBoolean(false);

    @Override
    public boolean tryLock() {
        return locked.compareAndSet(false, true);
    }

    @Override
    public void unlock() {
        locked.set(false);
    }

    public boolean isNotLocked() {
        return !locked.get();
    }

    // the map only polls with tryLock; waiting forms are not used
    @Override
    public void lock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void lockInterruptibly() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException();
    }
}
