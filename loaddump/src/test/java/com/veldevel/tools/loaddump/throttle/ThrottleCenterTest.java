package com.veldevel.tools.loaddump.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.common.model.Record;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Tests ThrottleCenter's all-or-nothing acquire across several throttles, using a counting stub,
 * and RateLimiterThrottle against real elapsed time. CountingThrottle grants until held reaches
 * permits and lowers held on release, so the test can read back exactly how many grants each
 * throttle still keeps.
 */
class ThrottleCenterTest {

    /** Grants while it has permits left; counts what it holds. */
    static class CountingThrottle extends AbstractReentrantThrottle {
        int permits;
        int held;

        CountingThrottle(int permits) {
            this.permits = permits;
        }

        @Override
        protected long pollingDuration() {
            return 5L;
        }

        @Override
        public boolean tryAcquire(Payload payload) {
            if (held >= permits) {
                return false;
            }
            held++;
            return true;
        }

        @Override
        public void release(Payload payload) {
            held--;
        }

        @Override
        public String getName() {
            return "counting";
        }

        @Override
        public String toLogString() {
            return "held " + held;
        }

        @Override
        public void close() {}
    }

    /**
     * Builds a payload of count one-value records; the rate limiter is charged per record.
     */
    static Payload records(int count) {
        Payload payload = new Payload();
        for (int i = 0; i < count; i++) {
            payload.addRecord(new Record(Collections.singletonList("v" + i)));
        }
        return payload;
    }

    @Test
    void grantsOnlyWhenAllThrottlesGrantAndGivesBackOnFailure() throws Exception {
        CountingThrottle first = new CountingThrottle(5);
        CountingThrottle second = new CountingThrottle(1);
        try (ThrottleCenter center = new ThrottleCenter(Arrays.asList(first, second))) {
            // Both throttles grant, and second is now at its single permit.
            assertTrue(center.tryAcquire(records(1), 50, TimeUnit.MILLISECONDS));
            // second refuses. first.held staying at 1 rather than 2 shows that the center returned
            // first's grant after second refused.
            assertFalse(center.tryAcquire(records(1), 50, TimeUnit.MILLISECONDS));
            assertEquals(1, first.held);
            // Releasing through the center lowers both counts: first goes from 1 to 0 and second
            // from 1 to 0.
            center.release(records(1));
            assertEquals(0, first.held);
            assertEquals(0, second.held);
            assertTrue(center.tryAcquire(records(1)));
        }
    }

    @Test
    void rateLimiterHoldsTheRecordRate() throws Exception {
        // The budget is 100 records per second.
        RateLimiterThrottle limited = new RateLimiterThrottle(100);
        assertTrue(limited.tryAcquire(records(60), 0, TimeUnit.MILLISECONDS));
        // the 60 records spent 0.6 s of the budget
        assertFalse(limited.tryAcquire(records(1), 100, TimeUnit.MILLISECONDS));
        long begin = System.nanoTime();
        // With 60 records already spent, the next one waits for part of the 0.6 s that the limiter
        // charged for them.
        limited.acquire(records(1));
        // 300 ms is a loose lower bound on that wait.
        assertTrue(System.nanoTime() - begin > TimeUnit.MILLISECONDS.toNanos(300));

        // At Integer.MAX_VALUE records per second, 1000 records are granted three times over with
        // no wait.
        RateLimiterThrottle unlimited = new RateLimiterThrottle(Integer.MAX_VALUE);
        for (int i = 0; i < 3; i++) {
            assertTrue(unlimited.tryAcquire(records(1000), 0, TimeUnit.MILLISECONDS));
        }
    }
}
