/*
 * Renders an Oracle sequence's settings as sequence option clauses and reuses the same clauses
 * inside an identity column definition. buildSequenceGrammar writes every clause with a leading
 * space, and buildIdentityGrammar trims that space before wrapping the text in AS IDENTITY (...).
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.schema.AbstractSequence;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;

/**
 * Oracle sequence
 */
@EqualsAndHashCode(callSuper = true)
public class ObOracleSequence extends AbstractSequence {

    private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999999999999999999");

    public ObOracleSequence(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public StringBuilder buildSequenceGrammar() {
        // Example: start 1, increment 1, no minimum, maximum 100, cycle N, cache 20 and no order
        // give " START WITH 1 INCREMENT BY 1 NOMINVALUE MAXVALUE 100 NOCYCLE CACHE 20 NOORDER".
        StringBuilder sb = new StringBuilder(32);
        // start value
        BigDecimal start = getStart();
        BigDecimal nextValue = getNextValue();
        // In preserve mode (any letter case) the captured next value replaces the start value, and
        // a missing next value fails the build instead of falling back to start. In other modes a
        // null start omits START WITH entirely.
        if ("preserve".equalsIgnoreCase(this.getMode())) {
            if (nextValue == null) {
                throw new IllegalStateException(
                        "Failed to get next value of the sequence, may use --restart policy to work around");
            }
            sb.append(" START WITH ").append(nextValue);
        } else if (start != null) {
            sb.append(" START WITH ").append(start);
        }
        // increment by value 
        BigDecimal increment = getIncrement();
        if (increment != null) {
            sb.append(" INCREMENT BY ").append(increment);
        }
        // min value
        BigDecimal min = getMinValue();
        if (min != null) {
            sb.append(" MINVALUE ").append(min);
        } else {
            sb.append(" NOMINVALUE");
        }
        // max value
        BigDecimal max = getMaxValue();
        // CYCLE or NOCYCLE is written only when a maximum exists; a null maximum yields NOMAXVALUE
        // with no cycle clause at all. Cycle and order flags match only the exact uppercase Y or
        // YES.
        if (max != null) {
            sb.append(" MAXVALUE ").append(max);
            String cycle = getCycle();
            if ("Y".equals(cycle) || "YES".equals(cycle)) {
                sb.append(" CYCLE");
            } else {
                sb.append(" NOCYCLE");
            }
        } else {
            sb.append(" NOMAXVALUE");
        }
        // cache
        BigDecimal cache = getCache();
        // Only a cache strictly above 1 is kept; null, 0, 1 or a negative value all become
        // NOCACHE.
        if (cache != null && cache.compareTo(BigDecimal.ONE) > 0) {
            sb.append(" CACHE ").append(cache);
        } else {
            sb.append(" NOCACHE");
        }
        // order
        String order = getOrder();
        if ("Y".equals(order) || "YES".equals(order)) {
            sb.append(" ORDER");
        } else {
            sb.append(" NOORDER");
        }
        return sb;
    }

    @Override
    public StringBuilder buildIdentityGrammar() {
        StringBuilder sb = new StringBuilder(32);
        sb.append(" AS IDENTITY (");
        // Trimming removes the leading space, so the options start right after the parenthesis, as
        // in " AS IDENTITY (START WITH 1 ... NOORDER)".
        sb.append(buildSequenceGrammar().toString().trim());
        return sb.append(")");
    }

    public ObOracleSequence() {}

}
