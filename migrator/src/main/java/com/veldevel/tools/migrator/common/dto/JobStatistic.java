/*
 * Holds per-job throughput and queue-wait figures, filled either from a column-keyed map or from a
 * live JobStat. Counters default to 0, but the map constructor replaces every one of them with
 * whatever the map holds. Neither constructor sets cpuLimit or memLimit.
 */
package com.veldevel.tools.migrator.common.dto;

import com.veldevel.tools.migrator.core.stat.JobStat;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class JobStatistic {
    private String jobId;
    private Long dataSize  = 0L;
    private Long dataSizePs = 0L;
    private Long rowCount = 0L;
    private Long rowCountPs = 0L;
    private Long avgPutWaitTimeUs = 0L;
    private Long avgTakeWaitTimeUs = 0L;
    private Long unmatchedRowCount = 0L;
    private Long readRowCount = 0L;
    private Long readRowCountPs = 0L;
    private Long totalRowCount = 0L;
    private String cpuLimit;
    private String memLimit;


    /**
     * Each value is cast straight to Long. A missing key leaves that field null rather than 0, and
     * a value of any other type, such as an Integer, throws ClassCastException.
     */
    public JobStatistic(Map<String, Object> jobEntry){
        jobId = (String) jobEntry.get("job_id");
        dataSize = (Long) jobEntry.get("data_size");
        dataSizePs = (Long) jobEntry.get("data_size_ps");
        rowCount = (Long) jobEntry.get("row_count");
        rowCountPs= (Long) jobEntry.get("row_count_ps");
        avgPutWaitTimeUs = (Long) jobEntry.get("avg_put_wait_time_us");
        avgTakeWaitTimeUs = (Long) jobEntry.get("avg_take_wait_time_us");
        unmatchedRowCount = (Long) jobEntry.get("unmatched_row_count");
        readRowCount = (Long) jobEntry.get("read_row_count");
        readRowCountPs = (Long) jobEntry.get("read_row_count_ps");
        totalRowCount = (Long) jobEntry.get("total_row_count");
    }

    /**
     * Copies the JobStat counters and turns the total put and take wait times into per-call
     * averages.
     */
    public JobStatistic(String jobId, JobStat jobStat){
        this.jobId = jobId;
        dataSize = jobStat.getDataSize();
        dataSizePs = jobStat.getAvgDataSize();
        rowCount = jobStat.getRowCount();
        rowCountPs = jobStat.getAvgRowCount();
        // The divisor is held at 1 or more to avoid dividing by zero. For example, 5000 us over 4
        // puts gives 1250, while 0 puts returns the total as it stands.
        avgPutWaitTimeUs = jobStat.getPutWaitTimeUs() / (jobStat.getPutTimes() >0 ? jobStat.getPutTimes(): 1) ;
        avgTakeWaitTimeUs = jobStat.getTakeWaitTimeUs() / (jobStat.getTakeTimes() >0 ? jobStat.getTakeTimes(): 1);
        unmatchedRowCount = jobStat.getUnMatchedRowCount();
        readRowCount = jobStat.getReadRowCount();
        readRowCountPs = jobStat.getAvgReadRowCount();
        totalRowCount = jobStat.getTotalRowCount();
    }

}
