package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.schema.AbstractRoutine;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A stored function or procedure as information_schema.ROUTINES and PARAMETERS give it; the
 * function or procedure class builds its statement from it.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ObMySqlRoutine extends AbstractRoutine {

    private String routineName;
    /**
     * FUNCTION or PROCEDURE
     */
    private String routineType;
    private String characterSetName;
    private String collationName;
    /**
     * the body, e.g. BEGIN ... END or RETURN ...
     */
    private String routineDefinition;
    /**
     * YES or NO
     */
    private String isDeterministic;
    /**
     * DEFINER or INVOKER
     */
    private String securityType;
    private String definer;
    private String comment;
    /**
     * the return type of a function
     */
    private String dtdIdentifier;
    /**
     * Final and never replaced. Parameters are added to the list the getter returns, and the
     * builders join them in list order.
     */
    private final List<RoutineParam> parameters = new ArrayList<>();

    /**
     * One row of information_schema.PARAMETERS for this routine.
     */
    @Data
    public static class RoutineParam {
        private String parameterName;
        /**
         * IN, OUT or INOUT; null for a function parameter
         */
        private String parameterMode;
        /**
         * the type, e.g. int(11)
         */
        private String dtdIdentifier;
    }
}
