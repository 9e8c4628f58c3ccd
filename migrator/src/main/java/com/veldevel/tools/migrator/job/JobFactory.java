/*
 * Creates the job metadata for an id and picks the AbstractJob subclass for its job type,
 * attaching the metadata before returning.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.core.JobMetaFactorySingleton;
import com.veldevel.tools.migrator.core.meta.JobMeta;

public class JobFactory {

    public static AbstractJob getJob(String jobId) throws JobException {
        // Metadata is created first because the job type that selects the subclass comes from it.
        JobMeta jobMeta = JobMetaFactorySingleton.getInstance().create(jobId);
        AbstractJob job;
        switch (jobMeta.getJobType()) {
            case MIGRATE:
                job = new MigrateJob();
                break;
            case CHECK:
                job = new CheckJob();
                break;
            case DELETE:
                job = new DeleteJob();
                break;
            case QUICK_DELETE:
                job = new QuickDeleteJob();
                break;
            case ROLLBACK:
                job = new RollbackJob();
                break;
            default:
                // An unlisted type throws without building a job.
                throw new RuntimeException("Invalid Job Type");
        }
        job.setJobMeta(jobMeta);
        return job;
    }
}
