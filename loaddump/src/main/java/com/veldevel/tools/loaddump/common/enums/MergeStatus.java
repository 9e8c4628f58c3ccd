/*
 * Classifies a merge status given as a numeric code or a status string. Only code 0 or the string
 * "IDLE" map to IDLE, and every other input maps to OTHERS.
 */
package com.veldevel.tools.loaddump.common.enums;

import java.util.Arrays;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum MergeStatus {

    IDLE(0L, "IDLE"),
    /**
     * OTHERS has a null code and status and serves as the fallback. Both lookups reject null
     * input, so OTHERS is never found by matching.
     */
    OTHERS(null, null),

    ;

    private final Long code;
    private final String status;

    MergeStatus(Long code, String status) {
        this.code = code;
        this.status = status;
    }

    public static MergeStatus getByCode(@NonNull Long code) {
        // Objects.equals compares the Long values, so 0L finds IDLE and 5L falls back to OTHERS.
        return Arrays.stream(MergeStatus.values()).filter(s -> Objects.equals(code, s.code)).findFirst()
                .orElse(OTHERS);
    }

    public static MergeStatus getByStatus(@NonNull String status) {
        return Arrays.stream(MergeStatus.values()).filter(s -> StringUtils.equalsIgnoreCase(status, s.status))
                .findFirst().orElse(OTHERS);
    }

}
