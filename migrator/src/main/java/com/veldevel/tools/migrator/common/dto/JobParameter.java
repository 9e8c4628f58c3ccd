/*
 * Per-job options parsed from JSON; column auto repair defaults to off.
 */
package com.veldevel.tools.migrator.common.dto;

import lombok.Data;

@Data
public class JobParameter {

    private Boolean enableColumnAutoRepair = false;

    private String minPrimaryKey;

}
