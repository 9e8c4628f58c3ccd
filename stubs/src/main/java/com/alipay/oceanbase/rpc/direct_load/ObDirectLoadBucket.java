/*
 * Stand-in for the direct-load RPC client's row bucket: the rows of one write, each a full row of
 * the table in column order.
 */
package com.alipay.oceanbase.rpc.direct_load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObDirectLoadBucket {

    private final List<Object[]> rows = new ArrayList<>();

    public void addRow(Object[] row) {
        rows.add(row);
    }

    public int getRowNum() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    List<Object[]> getRows() {
        return Collections.unmodifiableList(rows);
    }
}
