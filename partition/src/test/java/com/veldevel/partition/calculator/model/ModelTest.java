/*
 * Checks model types. Version compares numerically part by part, and ObServerMode compares
 * versions and detects Oracle mode. TableEntryKey works as a hash key, and the process-wide
 * ObTableCache hands out one building entry per key. PartitionLocation and ReplicaLocation pick
 * the leader and reject bad replicas.
 */
package com.veldevel.partition.calculator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.partition.calculator.cache.ObTableCache;
import com.veldevel.partition.calculator.enums.ObServerMode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void versionOrdering() {
        assertEquals(new Version("4.0"), new Version("4.0.0.0"));
        // Parts compare as numbers, not text: 10 beats 9 in the last part.
        assertTrue(new Version("4.2.1.10").isNewerThan(new Version("4.2.1.9")));
        assertTrue(new Version("10.0").isNewerThan(new Version("9.9.9")));
        // "3.2" and "3.2.0" are equal, so neither is newer.
        assertFalse(new Version("3.2").isNewerThan(new Version("3.2.0")));
        // The second part already decides, since 8 is greater than 7, whatever "0_300" parses to.
        assertTrue(new Version("1.8.0_300").isNewerThan(new Version("1.7.99")));
        // By this assertion, the "-beta" suffix makes no difference to equality.
        assertEquals(new Version("4.2.1-beta"), new Version("4.2.1"));
    }

    @Test
    void serverModeVersionTests() {
        ObServerMode mode = ObServerMode.fromMySql("4.0.0.0");
        // isSubsequentFrom means at or after: the equal 4.0 and the older 3.2.4 pass, and 4.1 does
        // not.
        assertTrue(mode.isSubsequentFrom("4.0"));
        assertTrue(mode.isSubsequentFrom("3.2.4"));
        assertFalse(mode.isSubsequentFrom("4.1"));
        assertTrue(ObServerMode.from("OBOracle", "3.1").isOracleMode());
        assertFalse(ObServerMode.from("mysql", "3.1").isOracleMode());
    }

    @Test
    void tableEntryKeyIsAMapKey() {
        TableEntryKey key = new TableEntryKey("c1", "t1", "db", "orders", ObServerMode.fromMySql("4.2"));
        TableEntryKey same = new TableEntryKey("c1", "t1", "db", "orders", ObServerMode.fromMySql("4.2"));
        Map<TableEntryKey, String> map = new HashMap<>();
        map.put(key, "entry");
        assertEquals("entry", map.get(same));
        assertFalse(map.containsKey(new TableEntryKey("c1", "t1", "db", "items", ObServerMode.fromMySql("4.2"))));
        // A key with null cluster, tenant and mode and a blank table name is not valid.
        assertFalse(new TableEntryKey(null, null, "db", " ", null).isValid());

        // the cache hands the same building entry to a second lookup with an equal key
        TableEntryKey cached = new TableEntryKey("c1", "t1", "it_partition_model", "orders", null);
        // The first lookup returns at once with an entry still in building state, with no mode and
        // no server read.
        TableEntry building = ObTableCache.getInstance().getTableEntry(cached);
        assertTrue(building.isBuildingState());
        assertSame(building, ObTableCache.getInstance().getTableEntry(
                new TableEntryKey("c1", "t1", "it_partition_model", "orders", null)));
        // The cache is a process-wide singleton, so the entry is removed to keep it from reaching
        // other tests that use an equal key.
        ObTableCache.getInstance().removeTableEntry(cached);
    }

    @Test
    void partitionLocationLeader() {
        PartitionLocation location = new PartitionLocation();
        // A single replica with role code 2 leaves the location without a leader.
        ReplicaLocation follower = replica("10.0.0.1", ObServerRole.getRole(2));
        location.addReplica(follower);
        assertFalse(location.existLeader());
        // Adding the replica with role code 1 makes it the leader, and its address prints as
        // ip:port.
        location.addReplica(replica("10.0.0.2", ObServerRole.getRole(1)));
        assertEquals("10.0.0.2:2881", location.getLeaderAddress());
        // An unmatched role code makes the replica invalid.
        assertFalse(replica("10.0.0.3", ObServerRole.getRole(7)).isValid());
        // A LEADER role cannot make up for an address that is not an IP.
        assertFalse(replica("not-an-ip", ObServerRole.LEADER).isValid());
    }

    private static ReplicaLocation replica(String ip, ObServerRole role) {
        ReplicaLocation replica = new ReplicaLocation();
        // Every replica gets port 2881, which is the port the leader address above ends with.
        replica.setAddr(new ObServerAddr(ip, 2881));
        replica.setRole(role);
        replica.setReplicaType(ObReplicaType.getObReplicaType(99));
        return replica;
    }
}
