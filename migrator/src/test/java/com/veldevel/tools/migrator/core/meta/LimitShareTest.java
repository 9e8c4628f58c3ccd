/*
 * Checks how ClusterMeta and TenantMeta divide a read or write size limit by the used quota set on
 * them, and how they clamp values out of range.
 */
package com.veldevel.tools.migrator.core.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LimitShareTest {

    @Test
    void clusterLimitIsSharedByTheJobsUsingIt() {
        ClusterMeta cluster = new ClusterMeta();
        cluster.setReadSizeLimit(1000);
        cluster.setReadUsedQuota(4);
        cluster.setWriteSizeLimit(1000);
        cluster.setWriteUsedQuota(0);
        // A limit of 1000 over a read quota of 4 gives 250, while a write quota of 0 leaves the
        // full 1000.
        assertEquals(250, cluster.getAvgReadSizeLimit());
        assertEquals(1000, cluster.getAvgWriteSizeLimit());

        cluster.setReadSizeLimit(-5);
        cluster.setWriteSizeLimit(Long.MAX_VALUE);
        // A negative limit comes out as 0, and a limit beyond the int range as Integer.MAX_VALUE.
        assertEquals(0, cluster.getAvgReadSizeLimit());
        assertEquals(Integer.MAX_VALUE, cluster.getAvgWriteSizeLimit());
    }

    @Test
    void tenantWithoutLimitIsUnlimited() {
        TenantMeta tenant = new TenantMeta();
        tenant.setReadSizeLimit(100);
        tenant.setReadUsedQuota(2);
        tenant.setWriteSizeLimit(0);
        // Until setLimit(true), a tenant reports Integer.MAX_VALUE whatever sizes it holds.
        assertEquals(Integer.MAX_VALUE, tenant.getAvgReadSizeLimit());
        assertEquals(Integer.MAX_VALUE, tenant.getAvgWriteSizeLimit());

        tenant.setLimit(true);
        // 100 over a quota of 2 gives 50; a write limit of 0 stays 0 once limiting is on.
        assertEquals(50, tenant.getAvgReadSizeLimit());
        assertEquals(0, tenant.getAvgWriteSizeLimit());
    }
}
