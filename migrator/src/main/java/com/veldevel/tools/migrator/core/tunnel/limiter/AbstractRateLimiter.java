/*
 * Wraps a Guava RateLimiter in a permits-per-second rate where 0 means paused rather than
 * unlimited. acquire first sleeps, in steps of the framework's config-update interval, while the
 * rate is 0. It then blocks for the requested permits if a Guava limiter exists. updateRate
 * changes the rate and creates the Guava limiter on the first positive value.
 */
package com.veldevel.tools.migrator.core.tunnel.limiter;

import com.google.common.util.concurrent.RateLimiter;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.framework.MainFramework;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 限流器。
 */
public abstract class AbstractRateLimiter {
    private static final Logger log = LoggerFactory.getLogger(AbstractRateLimiter.class);
    protected JobMeta jobMeta = null;
    protected RateLimiter rateLimiter = null;
    protected int rate = 0;
    private String limiterName;

    protected AbstractRateLimiter(JobMeta jobMeta, int defaultRate, String limiterName) {
        if (defaultRate < 0) {
            throw new UnExpectedException(String.format("invalid rate, rate = %d", defaultRate));
        }
        this.limiterName = limiterName;
        this.jobMeta = jobMeta;
        rate = defaultRate;
        if (defaultRate > 0) { // 如果Rate为 0 ，暂时不启用 rateLimiter
            rateLimiter = RateLimiter.create(rate);
        }
    }

    public void acquire(int permits) {
        // The loop ends when updateRate sets a positive rate, when the job is marked to stop, or
        // when the sleep is interrupted. Thread.sleep clears the interrupt flag when it throws.
        while (rate == 0) {
            // 获取速率限制，如果为0 等待配置 更新为非 0
            try {
                if (!jobMeta.isToStop()) {
                    int sleepTime = MainFramework.getUpdateConfigInterval();
                    log.info("{} Current Rate Limit is active, Sleep {} S", limiterName, sleepTime);
                    Thread.sleep(sleepTime * 1000L);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }

        if (this.rateLimiter != null) {
            // Guava's acquire returns the seconds spent sleeping, and only waits longer than one
            // second are logged.
            double t = this.rateLimiter.acquire(permits);

            if (t > 1) {
                log.info("{} Reach Rate Limit And Sleep {} S", limiterName, t);
            }
        }

    }

    /**
     * 更新 Rate、rateLimiter 上下文数据用于下次获取
     *
     * @param rate
     */
    public void updateRate(int rate) {
        this.rate = rate;
        if (rate > 0) {
            if (this.rateLimiter != null) {
                this.rateLimiter.setRate(rate);
            } else {
                // 为空实例化
                this.rateLimiter = RateLimiter.create(rate);
            }
        }
    }
}
