package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.core.meta.JobMeta;

/**
 * The task generator's read tunnel: it gives the job itself (getJobMeta), holds no items and has
 * no producer.
 */
public class JobTunnel extends BufferTunnel<JobMeta> {

    /**
     * Its queue is an ordinary 32-slot BufferTunnel queue; the job is reached through getJobMeta.
     */
    public JobTunnel(JobMeta jobMeta) {
        super(jobMeta);
    }
}
