package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

/**
 * A task that a queued task must wait for. A null latch, or one already at zero, means nothing to
 * wait for.
 */
public interface PrePendingTask {
    CountDownLatch getLock();
}
