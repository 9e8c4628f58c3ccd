package com.veldevel.tools.migrator.common.dto;

import lombok.Data;

/**
 * JSON parameter of a worker command, e.g. {"jobId":"..."}.
 */
@Data
public class WorkerCommandParam {
    /**
     * This stays null when the JSON has no jobId.
     */
    private String jobId;
}
