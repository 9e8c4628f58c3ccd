package com.veldevel.tools.loaddump.schema;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.base.IDefiner;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.math.BigDecimal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sequence options read for one sequence. Each mode renders them through buildSequenceGrammar, and
 * buildDefinition adds the CREATE SEQUENCE head.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractSequence extends AbstractOwnership implements IDefiner {

    private BigDecimal minValue;
    private BigDecimal maxValue;
    private BigDecimal increment;
    private BigDecimal cache;
    private BigDecimal start;
    private BigDecimal nextValue;

    /**
     * Y/YES for cycle, anything else for no cycle
     */
    private String cycle;

    /**
     * Y/YES for order, anything else for no order
     */
    private String order;

    /**
     * The sequence policy: "preserve" continues from the next value, otherwise the start value is
     * used.
     */
    private String mode;

    public AbstractSequence(AbstractSchema schema) {
        super(schema);
    }

    /**
     * The options after the sequence name, each with a leading space.
     */
    public abstract StringBuilder buildSequenceGrammar();

    /**
     * The identity clause of a column that uses this sequence.
     */
    public StringBuilder buildIdentityGrammar() {
        // Modes that do not override this throw, so call it only for a mode that supports identity
        // columns.
        throw new UnsupportedOperationException("Not Implement");
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder(128);
        // Nothing is inserted between the name and the options, so buildSequenceGrammar must start
        // each option with a space.
        sb.append("CREATE SEQUENCE ").append(getSchemaObjectName()).append(buildSequenceGrammar());
        // Each sequence yields exactly one definition, keyed by its unqualified name. terminate
        // adds the statement end.
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.SEQUENCE, getSimpleObjectName(), terminate(sb)));
    }
}
