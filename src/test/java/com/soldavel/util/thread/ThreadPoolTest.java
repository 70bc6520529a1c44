/*
 * Blocks the pool with a first job that waits on a latch and queues three recording jobs behind
 * it. It then releases the latch and expects the three jobs to finish within ten seconds in the
 * order 1, 2, 3.
 */
package com.soldavel.util.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The pool that runs background work such as hash loads and sorts.
 */
class ThreadPoolTest
{
    @Test
    void queuedJobsRunInTheOrderTheyWereQueued() throws Exception
    {
        ThreadPool pool = new ThreadPool("ThreadPoolTest", 1);
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(3);
        // Synchronized because the jobs add from pool threads while the test thread reads.
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        try {
            pool.runJob(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch swallowed.
                    Thread.currentThread().interrupt();
                }
            });
            for (int i = 1; i <= 3; i++) {
                // An effectively final copy of i for the lambda.
                int job = i;
                pool.runJob(() -> {
                    order.add(job);
                    done.countDown();
                });
            }
            busy.countDown();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(List.of(1, 2, 3), order);
        } finally {
            pool.shutdown();
        }
    }
}
