/*
 * Adds per-direction rate limiting and timing statistics to the buffered TransRows tunnel.
 * putInternal first hands the batch to BufferTunnel and then, for each limiter that is set, waits
 * on the put row limiter and the put size limiter. takeInternal does the same after taking, but
 * skips the limiters when the taken batch is null. Each wait is timed with a TimeClicker and added
 * to the job's JobStat, and the put and take counters are incremented even when no limiter is set.
 * Subclasses install limiters through the setters and override updateRateLimit to refresh them.
 */
package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.common.util.TimeClicker;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.tunnel.limiter.AbstractRateLimiter;

public class TransRowsTunnel extends BufferTunnel<TransRows> {
    private AbstractRateLimiter putRowRateLimiter = null;
    private AbstractRateLimiter putSizeRateLimiter = null;
    private AbstractRateLimiter takeRowRateLimiter = null;
    private AbstractRateLimiter takeSizeRateLimiter = null;

    public TransRowsTunnel(JobMeta jobMeta) {
        super(jobMeta);
    }

    @Override
    public void putInternal(TransRows t) throws InterruptedException {
        // 添加最终的入队等待耗时
        TimeClicker clicker = new TimeClicker();
        // The limiter waits come after the batch is already queued, so throttling delays this
        // producer's next put rather than this one.
        super.putInternal(t);
        getJobMeta().getJobStat().addPutWaitTimeUs(clicker.click());
        // 添加消息 行数 限流 耗时
        if (putRowRateLimiter != null) {
            clicker.click(); // 清零
            putRowRateLimiter.acquire(t.getReadRowCount());
            getJobMeta().getJobStat().addPutRowLimitWaitTimeUs(clicker.click());
        }
        // 添加消息 流量（数据量） 限流 耗时
        if (putSizeRateLimiter != null) {
            clicker.click();
            // The cast applies to getDataSize before the division, and anything under 1024 bytes
            // is charged as 1 KB. For example, 3000 bytes gives 2 and 500 bytes gives 1.
            int dataSizeKb = (int) t.getDataSize() / 1024;
            if (dataSizeKb <= 0)
                dataSizeKb = 1;
            putSizeRateLimiter.acquire(dataSizeKb);
            getJobMeta().getJobStat().addPutSizeLimitWaitTimeUs(clicker.click());
        }
        getJobMeta().getJobStat().incPutTimes();
    }

    @Override
    public TransRows takeInternal() throws InterruptedException {
        TransRows t = null;
        // 添加最终的出队等待耗时
        TimeClicker clicker = new TimeClicker();
        t = super.takeInternal();
        getJobMeta().getJobStat().addTakeWaitTimeUs(clicker.click());
        // 添加消息 行数 限流 耗时
        if (t != null) {
            if (takeRowRateLimiter != null) {
                clicker.click();
                takeRowRateLimiter.acquire(t.getReadRowCount());
                getJobMeta().getJobStat().addTaskRowLimitWaitTimeUs(clicker.click());
            }
            // 添加消息 流量（数据量） 限流 耗时
            if (takeSizeRateLimiter != null) {
                clicker.click();
                int dataSizeKb = (int) t.getDataSize() / 1024;
                if (dataSizeKb <= 0)
                    dataSizeKb = 1;
                takeSizeRateLimiter.acquire(dataSizeKb);
                getJobMeta().getJobStat().addTaskSizeLimitWaitTimeUs(clicker.click());
            }
        }
        getJobMeta().getJobStat().incTakeTimes();

        return t;
    }

    public void setPutRowRateLimiter(AbstractRateLimiter putRowRateLimiter) {
        this.putRowRateLimiter = putRowRateLimiter;
    }

    public void setPutSizeRateLimiter(AbstractRateLimiter putSizeRateLimiter) {
        this.putSizeRateLimiter = putSizeRateLimiter;
    }

    public void setTakeRowRateLimiter(AbstractRateLimiter takeRowRateLimiter) {
        this.takeRowRateLimiter = takeRowRateLimiter;
    }

    public void setTakeSizeRateLimiter(AbstractRateLimiter takeSizeRateLimiter) {
        this.takeSizeRateLimiter = takeSizeRateLimiter;
    }

    public AbstractRateLimiter getPutRowRateLimiter() {
        return putRowRateLimiter;
    }

    public AbstractRateLimiter getPutSizeRateLimiter() {
        return putSizeRateLimiter;
    }

    public AbstractRateLimiter getTakeRowRateLimiter() {
        return takeRowRateLimiter;
    }

    public AbstractRateLimiter getTakeSizeRateLimiter() {
        return takeSizeRateLimiter;
    }

    /**
     * Nothing to refresh at this level; subclasses override this to reread their limits from
     * jobMeta.
     */
    public void updateRateLimit() {

    }


}
