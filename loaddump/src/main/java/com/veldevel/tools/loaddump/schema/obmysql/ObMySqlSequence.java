/*
 * Renders the option tail of a sequence definition from the inherited start, increment, bounds,
 * cache, cycle and order values. Each clause carries a leading space, and the NO form is chosen
 * when a value is absent.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.schema.AbstractSequence;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ObMySqlSequence extends AbstractSequence {

    private static final BigDecimal MAX_VALUE = BigDecimal.valueOf(Long.MAX_VALUE);

    public ObMySqlSequence(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public StringBuilder buildSequenceGrammar() {
        StringBuilder sb = new StringBuilder(32);
        BigDecimal start = this.getStart();
        if (start != null) {
            sb.append(" START WITH ").append(start);
        }
        BigDecimal increment = this.getIncrement();
        if (increment != null) {
            sb.append(" INCREMENT BY ").append(increment);
        }

        BigDecimal min = this.getMinValue();
        if (min != null) {
            sb.append(" MINVALUE ").append(min);
        } else {
            sb.append(" NOMINVALUE");
        }

        BigDecimal max = this.getMaxValue();
        if (max != null) {
            sb.append(" MAXVALUE ").append(max);
            // CYCLE is only emitted when a maximum exists. The cycle and order flags match exactly
            // "Y" or "YES", case-sensitive, so null or "y" gives the negative form.
            String cycle = this.getCycle();
            if (!"Y".equals(cycle) && !"YES".equals(cycle)) {
                sb.append(" NOCYCLE");
            } else {
                sb.append(" CYCLE");
            }
        } else {
            sb.append(" NOMAXVALUE");
        }

        BigDecimal cache = this.getCache();
        if (cache != null) {
            sb.append(" CACHE ").append(cache);
        } else {
            sb.append(" NOCACHE");
        }

        // With start 1, increment 1, max 100 and everything else null, the result is " START WITH
        // 1 INCREMENT BY 1 NOMINVALUE MAXVALUE 100 NOCYCLE NOCACHE NOORDER".
        String order = this.getOrder();
        if (!"Y".equals(order) && !"YES".equals(order)) {
            sb.append(" NOORDER");
        } else {
            sb.append(" ORDER");
        }
        return sb;
    }


    @Override
    public String getQuotaCharacter() {
        return "`";
    }

}
