package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Base of a view. Together, text and fullText decide whether the stored text is a query or a
 * complete CREATE statement.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractView extends AbstractOwnership implements IDefiner {

    /**
     * The query of the view, or its whole CREATE statement when fullText is set.
     */
    private String text;

    /**
     * Y when the view was created WITH READ ONLY
     */
    private String readOnly;

    private boolean fullText;

    public AbstractView(AbstractSchema schema) {
        super(schema);
    }
}
