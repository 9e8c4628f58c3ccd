/*
 * Rate limiter counted in rows: TransRowsTunnel charges each batch its read row count, and all
 * behavior is inherited.
 */
package com.veldevel.tools.migrator.core.tunnel.limiter;

import com.veldevel.tools.migrator.core.meta.JobMeta;

/**
 * 行数限流 N row/sec
 */
public class RowRateLimiter extends AbstractRateLimiter {

    public RowRateLimiter(JobMeta jobMeta, int defaultRate, String limiterName) {
        super(jobMeta, defaultRate, limiterName);
    }
}
