/*
 * Describes a key range between two ObPartItem bounds, each end inclusive unless its flag is
 * cleared; a new range includes both ends and has null bounds until set.
 */
package com.veldevel.partition.metadata.desc;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObRange {
    /**
     * start key of the range.
     */
    private ObPartItem startKey;
    /**
     * end key of the range.
     */
    private ObPartItem endKey;

    private boolean startInclusive = true;

    private boolean endInclusive = true;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObRange [ ");
        sb.append("StartKey: ").append(startKey);
        sb.append(", EndKey: ").append(endKey);
        sb.append(", StartInclusive: ").append(startInclusive);
        sb.append(", EndInclusive: ").append(endInclusive);
        return sb.append(" ]").toString();
    }

}
