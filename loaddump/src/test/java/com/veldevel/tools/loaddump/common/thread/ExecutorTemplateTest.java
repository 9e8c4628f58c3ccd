/*
 * Checks ExecutorTemplate, which collects the results of submitted tasks. waitForResult returns
 * them in submission order whatever order they finish in, leaves the pool shut down, and rethrows
 * a task's failure. One test passes in a ready pool; the other lets the template build its own
 * from a thread name prefix and a size.
 */
package com.veldevel.tools.loaddump.common.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutorTemplateTest {

    @Test
    void resultsComeInSubmissionOrderAndThePoolEnds() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("test-"));
        ExecutorTemplate<Integer> template = new ExecutorTemplate<>(pool);
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 4; i++) {
            int n = i;
            // the first tasks finish last
            template.submit(() -> {
                // Task n sleeps 40 * (4 - n) ms: 160 ms for task 0 down to 40 ms for task 3. So
                // they complete in the reverse of submission order.
                Thread.sleep(40L * (4 - n));
                return n;
            });
        }
        // a task without a result holds its place with null
        template.submit(() -> {
            ran.incrementAndGet();
        });
        // The results follow submission order, not completion order; the Runnable ran once and its
        // slot holds null. Waiting also shut the pool down.
        assertEquals(Arrays.asList(0, 1, 2, 3, null), template.waitForResult());
        assertEquals(1, ran.get());
        assertTrue(pool.isShutdown());
    }

    @Test
    void aTaskFailureIsRethrownUnchecked() {
        // A template built from a prefix and a size creates its own pool.
        ExecutorTemplate<String> template = new ExecutorTemplate<>("test-", 2);
        IllegalStateException failure = new IllegalStateException("broken");
        template.submit(() -> "ok");
        template.submit(() -> {
            throw failure;
        });
        // A runtime exception comes back as the same instance, not wrapped.
        assertSame(failure, assertThrows(IllegalStateException.class, template::waitForResult));

        ExecutorTemplate<String> checked = new ExecutorTemplate<>("test-", 1);
        checked.submit(() -> {
            throw new IOException("disk");
        });
        // A checked exception is wrapped in a RuntimeException whose cause is the original
        // IOException.
        RuntimeException e = assertThrows(RuntimeException.class, checked::waitForResult);
        assertTrue(e.getCause() instanceof IOException);
    }
}
