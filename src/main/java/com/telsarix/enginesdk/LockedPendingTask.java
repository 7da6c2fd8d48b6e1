package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

/**
 * A PrePendingTask whose latch is held until its owner counts it down once.
 */
class LockedPendingTask implements PrePendingTask {
    private final CountDownLatch lock = new CountDownLatch(1);

    @Override
    public CountDownLatch getLock() {
        return lock;
    }
}
